/*
 * Builds QR code images from typed text with a chosen foreground color, background color,
 * quiet-zone margin and optional center logo. It also reads QR content back into the input, either
 * from a camera-scan broadcast or from a picked gallery image. The current choices live in the
 * foreground, background, margin and logoPath fields. Every accepted edit to text, color, margin
 * or logo goes through invalidateQr, which drops the current bitmap and disables Save until the
 * next generation. Generating validates the input, optionally passes it through a remote content
 * check for logged-in users, then renders modules and logo into a 720-pixel square kept in
 * qrBitmap. Saving and image decoding run on worker threads and report back on the UI thread.
 */
package me.dalretia.text2voice.activity;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.db.policylib.PermissionPolicy;
import com.db.policylib.Policy;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.WriterException;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import me.dalretia.text2voice.R;
import me.dalretia.text2voice.api.ApiServerClient;
import me.dalretia.text2voice.api.ResultListener;
import me.dalretia.text2voice.api.ResultObserver;
import me.dalretia.text2voice.base.BaseActivity;
import me.dalretia.text2voice.base.Conf;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * 二维码生成器
 * <p>
 * 生成：ZXing QRCodeWriter（ErrorCorrectionLevel.H） + Canvas 自绘前/背景色 + Logo
 * 识别：CaptureActivity 扫码广播回流，或 ZXing MultiFormatReader 解码本地图片
 * 保存：写入系统相册「二维码」目录
 */
public class QrcodeGenActivity extends BaseActivity implements EasyPermissions.PermissionCallbacks,
        EasyPermissions.RationaleCallbacks, Policy.PolicyClick {

    /**
     * Action the receiver filters on; a broadcast with this action and a "content" string extra is
     * treated as a recognized result and fills the input.
     */
    private static final String ACTION_QRCODE = "ACTION_QRCODE";

    private static final int REQ_CAMERA_SCAN = 2301;
    private static final int REQ_PICK_LOGO = 2302;
    private static final int REQ_PICK_DECODE = 2303;
    private static final int REQ_STORAGE = 2304;

    /**
     * Margins and logo padding are expressed against BASE_SIZE and multiplied by QR_SIZE /
     * BASE_SIZE, about 2.77, so a base margin of 16 becomes 44 output pixels.
     */
    private static final int QR_SIZE = 720;          // 生成图边长 px
    private static final int BASE_SIZE = 260;        // 边距备选值对应的基准尺寸
    private static final float LOGO_RATIO = 0.20f;   // Logo 占二维码比例
    private static final int LOGO_PAD = 6;           // Logo 外白边
    /**
     * Generation checks this against the trimmed text, and recognized text is cut to it. The
     * counter shows the raw, untrimmed length.
     */
    private static final int MAX_TEXT_LENGTH = 500;  // 内容上限
    private static final String SAVE_FOLDER = "二维码";

    // 预设色板（选色圆点用）
    private static final String[] FG_PRESETS = {
            "#000000", "#1d82d0", "#e54d42", "#07c160"};
    private static final String[] BG_PRESETS = {
            "#ffffff", "#f7f7f7", "#eef6fc", "#fff8e6"};
    /**
     * Twenty-four entries; the picker lays them out six per row, giving four rows.
     */
    private static final String[] COLOR_PALETTE = {
            "#000000", "#333333", "#666666", "#999999", "#cccccc", "#ffffff",
            "#e54d42", "#ff976a", "#ffc82c", "#07c160", "#1d82d0", "#7232dd",
            "#8b4513", "#ff69b4", "#00ced1", "#ffa500", "#90ee90", "#dda0dd",
            "#f7f7f7", "#eef6fc", "#fff8e6", "#ffe8e8", "#e8fff0", "#f0e8ff"
    };

    // 边距预设（位于基准尺寸 260px 下，按比例换算到 720px）
    private static final int[] MARGIN_VALUES = {0, 8, 16, 24, 32};
    /**
     * Index-aligned with MARGIN_VALUES: both arrays are read with the same index i in
     * buildMarginOptions and refreshMarginState, so they must keep equal length.
     */
    private static final String[] MARGIN_LABELS = {"无", "小", "中", "大", "特大"};

    // UI
    private EditText etContent;
    private EditText etFg;
    private EditText etBg;
    private TextView tvCount;
    private TextView tvError;
    private LinearLayout llError;
    private TextView tvPlaceholder;
    private ImageView ivQrcode;
    private TextView tvSave;
    private TextView tvCopy;
    private TextView tvRecognize;
    private View vFgPreview;
    private View vBgPreview;
    private ImageView ivLogo;
    private TextView tvLogoEmpty;
    private TextView tvChooseLogo;
    private TextView tvRemoveLogo;
    private LinearLayout llFgPresets;
    private LinearLayout llBgPresets;
    private LinearLayout llMargins;

    /**
     * Each swatch carries its hex string as its view tag, which refreshColorState reads back to
     * decide which one to outline.
     */
    private final List<View> fgSwatches = new ArrayList<>();
    private final List<View> bgSwatches = new ArrayList<>();
    /**
     * Filled in MARGIN_VALUES order, which refreshMarginState relies on when it pairs chip i with
     * value i.
     */
    private final List<TextView> marginChips = new ArrayList<>();

    // 状态
    private String foreground = "#000000";
    private String background = "#ffffff";
    /**
     * A chip shows as active only when its preset equals this value; the default 16 matches the
     * third preset.
     */
    private int margin = 16;                // 当前边距（px，基准 260 下）
    /**
     * Empty means no logo, and drawLogo then draws nothing. A set value is the path of a copy in
     * the app cache made by copyUriToCache.
     */
    private String logoPath = "";           // 本地缓存的 Logo 路径
    /**
     * invalidateQr sets this to null without recycling, so a save already running on a worker
     * thread keeps a usable reference to the old bitmap.
     */
    private Bitmap qrBitmap;                 // 当前已生成的二维码（720×720）

    private ProgressDialog progressDialog;
    /**
     * 识别回流广播接收器（字段持有以便在 onDestroy 中注销）
     */
    private BroadcastReceiver qrCodeReceiver;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode_gen);

        Toolbar toolbar = find(R.id.toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());

        etContent = find(R.id.et_content);
        etFg = find(R.id.et_fg);
        etBg = find(R.id.et_bg);
        tvCount = find(R.id.tv_count);
        tvError = find(R.id.tv_error);
        tvPlaceholder = find(R.id.tv_placeholder);
        tvSave = find(R.id.tv_save);
        tvCopy = find(R.id.tv_copy);
        tvRecognize = find(R.id.tv_recognize);
        tvLogoEmpty = find(R.id.tv_logo_empty);
        tvChooseLogo = find(R.id.tv_choose_logo);
        tvRemoveLogo = find(R.id.tv_remove_logo);
        ivQrcode = find(R.id.iv_qrcode);
        ivLogo = find(R.id.iv_logo);
        vFgPreview = find(R.id.v_fg_preview);
        vBgPreview = find(R.id.v_bg_preview);
        llError = find(R.id.ll_error);
        llFgPresets = find(R.id.ll_fg_presets);
        llBgPresets = find(R.id.ll_bg_presets);
        llMargins = find(R.id.ll_margins);
        FrameLayout flLogo = find(R.id.fl_logo);

        // These run after all views are bound because they use the view fields; the refresh calls
        // below need the swatches and chips to exist first.
        setupInputListeners();
        buildSwatches(llFgPresets, FG_PRESETS, true, fgSwatches);
        buildSwatches(llBgPresets, BG_PRESETS, false, bgSwatches);
        buildMarginOptions();

        // Initial paint: the default black and white swatches and the third margin chip are
        // outlined, the counter reads 0/500, and Save and Copy start disabled because there is
        // neither a bitmap nor any content.
        refreshColorState();
        refreshMarginState();
        updateCounter();
        updateActionState();

        tvRecognize.setOnClickListener(v -> showRecognizeDialog());
        find(R.id.tv_fg_pick).setOnClickListener(v -> showColorPicker(true));
        find(R.id.tv_bg_pick).setOnClickListener(v -> showColorPicker(false));
        flLogo.setOnClickListener(v -> chooseLogo());
        tvChooseLogo.setOnClickListener(v -> chooseLogo());
        tvRemoveLogo.setOnClickListener(v -> removeLogo());
        find(R.id.tv_generate).setOnClickListener(v -> onGenerateTap());
        tvSave.setOnClickListener(v -> onSaveTap());
        tvCopy.setOnClickListener(v -> onCopyTap());

        // Registered for the whole life of the screen and unregistered in onDestroy.
        registerQrReceiver();
    }

    // ===== 输入监听 =====

    private void setupInputListeners() {
        // Any content change clears a shown error and drops the generated code, so Save stays
        // disabled until the user generates again.
        etContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateCounter();
                hideError();
                invalidateQr();
            }
        });

        // Only complete, valid hex text changes the stored color; see ColorWatcher.
        etFg.addTextChangedListener(new ColorWatcher(true));
        etBg.addTextChangedListener(new ColorWatcher(false));

        // On losing focus the field is rewritten to the last valid value, so half-typed text like
        // "#1d82" reverts. That setText fires ColorWatcher, which reapplies the same value and
        // invalidates the code once more.
        etFg.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                etFg.setText(foreground);
            }
        });
        etBg.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                etBg.setText(background);
            }
        });
    }

    /**
     * Text watcher shared by both color fields; the flag picks which state field is updated.
     */
    private class ColorWatcher implements TextWatcher {
        private final boolean isForeground;

        ColorWatcher(boolean isForeground) {
            this.isForeground = isForeground;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Incomplete input such as "#1d" returns null, leaving the stored color, the swatch
            // highlight and the current code untouched while the user keeps typing.
            String value = normalizeHexOrNull(s.toString());
            if (value == null) {
                return;
            }
            if (isForeground) {
                foreground = value;
            } else {
                background = value;
            }
            refreshColorState();
            hideError();
            invalidateQr();
        }
    }

    private void updateCounter() {
        // Uses the raw length, whitespace included, so it can differ from the trimmed length
        // checked in onGenerateTap.
        tvCount.setText(etContent.getText().length() + "/" + MAX_TEXT_LENGTH);
    }

    private void updateActionState() {
        // Save is enabled only for a non-null, non-recycled bitmap, and is shown at 45% opacity
        // otherwise.
        boolean hasQr = qrBitmap != null && !qrBitmap.isRecycled();
        tvSave.setEnabled(hasQr);
        tvSave.setAlpha(hasQr ? 1f : 0.45f);
        // Copy depends only on trimmed content, not on whether a code has been generated.
        boolean hasContent = etContent.getText().toString().trim().length() > 0;
        tvCopy.setEnabled(hasContent);
        tvCopy.setAlpha(hasContent ? 1f : 0.45f);
    }

    private void showError(String message) {
        tvError.setText(message);
        llError.setVisibility(View.VISIBLE);
    }

    private void hideError() {
        llError.setVisibility(View.GONE);
    }

    /**
     * Only clears the reference and the view; the bitmap is not recycled here.
     */
    private void invalidateQr() {
        qrBitmap = null;
        ivQrcode.setImageDrawable(null);
        ivQrcode.setVisibility(View.GONE);
        tvPlaceholder.setVisibility(View.VISIBLE);
        updateActionState();
    }

    // ===== 色板 =====

    private void buildSwatches(LinearLayout container, String[] presets, boolean isForeground,
                               List<View> store) {
        // Clearing both the container and the list lets this rebuild without leaving duplicate or
        // orphaned swatches.
        container.removeAllViews();
        store.clear();
        for (String hex : presets) {
            View v = new View(this);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(28), dp(28));
            lp.rightMargin = dp(10);
            lp.bottomMargin = dp(8);
            v.setLayoutParams(lp);
            v.setTag(hex);
            // The lambda captures this iteration's hex, so each swatch applies its own color.
            v.setOnClickListener(view -> applyColor(hex, isForeground));
            container.addView(v);
            store.add(v);
        }
    }

    private void buildMarginOptions() {
        llMargins.removeAllViews();
        marginChips.clear();
        for (int i = 0; i < MARGIN_VALUES.length; i++) {
            final int value = MARGIN_VALUES[i];
            TextView chip = new TextView(this);
            chip.setText(MARGIN_LABELS[i]);
            chip.setTextSize(12);
            chip.setGravity(Gravity.CENTER);
            chip.setPadding(dp(14), 0, dp(14), 0);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, dp(32));
            lp.rightMargin = dp(8);
            chip.setLayoutParams(lp);
            // Stores the base-size value; the scaled pixel inset is computed later in generateQr.
            chip.setOnClickListener(view -> {
                margin = value;
                refreshMarginState();
                hideError();
                invalidateQr();
            });
            llMargins.addView(chip);
            marginChips.add(chip);
        }
    }

    private void refreshColorState() {
        for (View swatch : fgSwatches) {
            String hex = (String) swatch.getTag();
            // Selection is matched ignoring case, and the stored colors are kept lowercase by the
            // normalizers.
            swatch.setBackground(swatchDrawable(hex, hex.equalsIgnoreCase(foreground)));
        }
        for (View swatch : bgSwatches) {
            String hex = (String) swatch.getTag();
            swatch.setBackground(swatchDrawable(hex, hex.equalsIgnoreCase(background)));
        }
        // 预览小块跟随当前值
        vFgPreview.setBackground(colorDrawable(foreground, Color.parseColor("#E8E8E8"), 1));
        // The thin gray border keeps a white or near-white preview visible against a light page.
        vBgPreview.setBackground(colorDrawable(background, Color.parseColor("#E8E8E8"), 1));
    }

    private void refreshMarginState() {
        for (int i = 0; i < marginChips.size(); i++) {
            TextView chip = marginChips.get(i);
            boolean active = MARGIN_VALUES[i] == margin;
            chip.setBackgroundResource(active ? R.drawable.bg_qrcode_option_active
                    : R.drawable.bg_qrcode_option);
            chip.setTextColor(active ? ContextCompat.getColor(this, R.color.qrcode_blue)
                    : Color.parseColor("#666666"));
            chip.setTypeface(null, active ? Typeface.BOLD : Typeface.NORMAL);
        }
    }

    private void applyColor(String hex, boolean isForeground) {
        if (isForeground) {
            foreground = hex;
            // setText is skipped when the field already shows this hex. When it does run, it fires
            // ColorWatcher, which parses the same hex and applies an identical value.
            if (!hex.equals(etFg.getText().toString())) {
                etFg.setText(hex);
            }
        } else {
            background = hex;
            if (!hex.equals(etBg.getText().toString())) {
                etBg.setText(hex);
            }
        }
        refreshColorState();
        hideError();
        invalidateQr();
    }

    private void showColorPicker(boolean isForeground) {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_qrcode_palette, null, false);
        TextView tvTitle = dialogView.findViewById(R.id.tv_palette_title);
        tvTitle.setText(isForeground ? "选择前景色" : "选择背景色");

        LinearLayout container = dialogView.findViewById(R.id.ll_palette);
        String current = isForeground ? foreground : background;

        // The dialog is created before the swatches so each click lambda can dismiss it after
        // applying the color.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(dialogView)
                .create();

        // 每行 6 个
        LinearLayout row = null;
        for (int i = 0; i < COLOR_PALETTE.length; i++) {
            // A new row starts at indices 0, 6, 12 and 18.
            if (i % 6 == 0) {
                row = new LinearLayout(this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                container.addView(row);
            }
            final String hex = COLOR_PALETTE[i];
            View v = new View(this);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(32), dp(32));
            lp.rightMargin = dp(7);
            lp.bottomMargin = dp(7);
            v.setLayoutParams(lp);
            v.setBackground(swatchDrawable(hex, hex.equalsIgnoreCase(current)));
            v.setOnClickListener(view -> {
                applyColor(hex, isForeground);
                dialog.dismiss();
            });
            if (row != null) {
                row.addView(v);
            }
        }
        dialog.show();
    }

    private android.graphics.drawable.GradientDrawable colorDrawable(String hex, int strokeColor,
                                                                     int strokeWidth) {
        android.graphics.drawable.GradientDrawable gd = new android.graphics.drawable.GradientDrawable();
        // Color.parseColor throws IllegalArgumentException on text it cannot parse; that case
        // paints the swatch white instead of failing.
        try {
            gd.setColor(Color.parseColor(hex));
        } catch (Exception ignored) {
            gd.setColor(Color.WHITE);
        }
        gd.setCornerRadius(dp(8));
        // The stroke width is given in dp: swatchDrawable passes 2 for the selected swatch and 1
        // otherwise.
        gd.setStroke(dp(strokeWidth), strokeColor);
        return gd;
    }

    private android.graphics.drawable.GradientDrawable swatchDrawable(String hex, boolean selected) {
        // Selected swatches get the blue theme color and the thicker border, all others the light
        // gray one.
        return colorDrawable(hex, selected ? ContextCompat.getColor(this, R.color.qrcode_blue)
                : Color.parseColor("#E8E8E8"), selected ? 2 : 1);
    }

    // ===== Logo =====

    @AfterPermissionGranted(REQ_PICK_LOGO)
    private void chooseLogo() {
        // Without read permission this asks for it and returns; after a grant EasyPermissions
        // reruns this method through the REQ_PICK_LOGO annotation, and the picked image comes back
        // in onActivityResult with the same code.
        String[] perms = {Manifest.permission.READ_EXTERNAL_STORAGE};
        if (!EasyPermissions.hasPermissions(this, perms)) {
            EasyPermissions.requestPermissions(this, "需要相册权限", REQ_PICK_LOGO,
                    buildPolicy(Manifest.permission.READ_EXTERNAL_STORAGE, "相册权限", "用于选择 Logo 图片。"),
                    perms);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        try {
            // Throws ActivityNotFoundException when no app handles ACTION_PICK for images, which
            // is turned into a toast.
            startActivityForResult(intent, REQ_PICK_LOGO);
        } catch (Exception e) {
            showToast("未找到图片选择器");
        }
    }

    private void removeLogo() {
        // Clears only the path; the cached copy of the image stays on disk.
        logoPath = "";
        ivLogo.setImageDrawable(null);
        ivLogo.setVisibility(View.GONE);
        tvLogoEmpty.setVisibility(View.VISIBLE);
        tvRemoveLogo.setVisibility(View.GONE);
        tvChooseLogo.setText("选择图片");
        invalidateQr();
    }

    private void applyLogo(String path) {
        logoPath = path;
        ivLogo.setVisibility(View.VISIBLE);
        tvLogoEmpty.setVisibility(View.GONE);
        tvRemoveLogo.setVisibility(View.VISIBLE);
        tvChooseLogo.setText("更换");
        try {
            // Glide only fills the small preview. The logo drawn into the code is decoded
            // separately from the same path in drawLogo.
            Glide.with(this).load(path).into(ivLogo);
        } catch (Exception ignored) {
            ivLogo.setImageResource(android.R.color.transparent);
        }
        invalidateQr();
    }

    // ===== 识别 =====

    private void showRecognizeDialog() {
        new AlertDialog.Builder(this)
                .setItems(new String[]{"扫一扫", "从相册选择"}, (dialog, which) -> {
                    // Item 0 is the camera scan and item 1 is picking from the album.
                    if (which == 0) {
                        scanByCamera();
                    } else {
                        scanByAlbum();
                    }
                })
                .show();
    }

    @AfterPermissionGranted(REQ_CAMERA_SCAN)
    private void scanByCamera() {
        String[] perms = {Manifest.permission.CAMERA};
        if (!EasyPermissions.hasPermissions(this, perms)) {
            EasyPermissions.requestPermissions(this, "需要相机权限", REQ_CAMERA_SCAN,
                    buildPolicy(Manifest.permission.CAMERA, "相机权限", "用于扫描二维码。"),
                    perms);
            return;
        }
        // No result is read from the scanner here; its content reaches this screen only through
        // the ACTION_QRCODE receiver registered in onCreate.
        Intent intent = new Intent(QrcodeGenActivity.this, CaptureActivity.class);
        // With CLEAR_TOP, if a scanner instance is already in the task, the activities above it
        // are finished and that instance is brought forward.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @AfterPermissionGranted(REQ_PICK_DECODE)
    private void scanByAlbum() {
        String[] perms = {Manifest.permission.READ_EXTERNAL_STORAGE};
        if (!EasyPermissions.hasPermissions(this, perms)) {
            EasyPermissions.requestPermissions(this, "需要相册权限", REQ_PICK_DECODE,
                    buildPolicy(Manifest.permission.READ_EXTERNAL_STORAGE, "相册权限", "用于从相册识别二维码。"),
                    perms);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        try {
            startActivityForResult(intent, REQ_PICK_DECODE);
        } catch (Exception e) {
            showToast("未找到图片选择器");
        }
    }

    /**
     * 注册二维码识别结果广播（扫码回流时填充输入框）
     */
    private void registerQrReceiver() {
        qrCodeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The action is checked again so an intent with any other action is ignored.
                if (intent != null && ACTION_QRCODE.equals(intent.getAction())) {
                    applyRecognized(intent.getStringExtra("content"));
                }
            }
        };
        registerReceiver(qrCodeReceiver, new IntentFilter(ACTION_QRCODE));
    }

    private void applyRecognized(String content) {
        // Null is treated as empty, so null, empty and whitespace-only content all end in the
        // "nothing recognized" toast.
        String value = content == null ? "" : content.trim();
        if (TextUtils.isEmpty(value)) {
            showToast("未识别到内容");
            return;
        }
        // For example, a 620-character result is cut to its first 500 characters before it fills
        // the input.
        if (value.length() > MAX_TEXT_LENGTH) {
            value = value.substring(0, MAX_TEXT_LENGTH);
        }
        // setText fires the content watcher, which already hides the error and invalidates the
        // code; setSelection then puts the cursor at the end.
        etContent.setText(value);
        etContent.setSelection(value.length());
        hideError();
        invalidateQr();
        showToast("识别成功");
    }

    /**
     * 从本地图片识别二维码并上屏
     */
    private void decodeQrFromPath(final String path) {
        // The dialog is shown on the UI thread before the worker starts, and is dismissed in the
        // posted callback whichever way decoding ends.
        showLoading("识别中...");
        new Thread(() -> {
            String result;
            try {
                result = decodeQr(path);
            } catch (Throwable e) {
                result = null;
            }
            final String finalResult = result;
            runOnUiThread(() -> {
                // The dialog is dismissed before the isFinishing check so it is closed even when
                // the screen is going away.
                dismissLoading();
                if (isFinishing()) {
                    return;
                }
                if (TextUtils.isEmpty(finalResult)) {
                    showToast("未识别到二维码内容");
                    return;
                }
                applyRecognized(finalResult);
            });
        }).start();
    }

    /**
     * 解码本地图片中的二维码（ZXing，必要时对大图做 inSampleSize 下采样加速）
     */
    private String decodeQr(String path) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // The first pass reads only the image size, without allocating pixels.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        int maxSide = Math.max(opts.outWidth, opts.outHeight);
        int sampleSize = 1;
        // Halves until the longer side is at most 1600: a 4000x3000 image tries 4000, 2000 and
        // 1000, ends at sampleSize 4, and decodes at 1000x750.
        while (maxSide / sampleSize > 1600) {
            sampleSize *= 2;
        }
        BitmapFactory.Options decodeOpts = new BitmapFactory.Options();
        decodeOpts.inSampleSize = sampleSize;
        // ARGB_8888 makes getPixels return full ARGB ints, the form RGBLuminanceSource expects.
        decodeOpts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bitmap = BitmapFactory.decodeFile(path, decodeOpts);
        // Null when the file is not a decodable image. In that case the bounds pass reports a size
        // of -1, so the loop above never ran.
        if (bitmap == null) {
            return null;
        }
        try {
            int[] buffer = new int[bitmap.getWidth() * bitmap.getHeight()];
            bitmap.getPixels(buffer, 0, bitmap.getWidth(), 0, 0,
                    bitmap.getWidth(), bitmap.getHeight());
            RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(),
                    bitmap.getHeight(), buffer);
            BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(source));
            Hashtable<DecodeHintType, Object> hints = new Hashtable<>();
            hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
            // TRY_HARDER spends more time searching, and POSSIBLE_FORMATS limits the reader to QR
            // codes.
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
            hints.put(DecodeHintType.POSSIBLE_FORMATS,
                    Arrays.asList(BarcodeFormat.QR_CODE));
            MultiFormatReader reader = new MultiFormatReader();
            // When no code is found, MultiFormatReader throws NotFoundException rather than
            // returning null; the catch below maps that to null.
            Result result = reader.decode(binaryBitmap, hints);
            return result == null ? null : result.getText();
        } catch (Throwable t) {
            return null;
        } finally {
            // Pixels were copied into the buffer, so the bitmap can be recycled on every path,
            // including after an exception.
            bitmap.recycle();
        }
    }

    // ===== 生成 =====

    private void onGenerateTap() {
        String content = etContent.getText().toString().trim();
        if (TextUtils.isEmpty(content)) {
            showError("请输入要生成二维码的内容");
            return;
        }
        // The limit applies to the trimmed text, so leading and trailing spaces don't count toward
        // 500.
        if (content.length() > MAX_TEXT_LENGTH) {
            showError("内容最多 " + MAX_TEXT_LENGTH + " 个字符");
            return;
        }
        // Invalid field text falls back to black or white instead of raising an error, so a
        // half-typed color still generates.
        String fg = normalizeHex(etFg.getText().toString(), "#000000");
        String bg = normalizeHex(etBg.getText().toString(), "#ffffff");
        // Both values are normalized first, so "#FFF" and "#ffffff" are caught as the same color.
        if (fg.equals(bg)) {
            showError("前景色与背景色不能相同，否则无法识别");
            return;
        }
        foreground = fg;
        background = bg;
        // The fields are rewritten before generation: setText fires ColorWatcher, which calls
        // invalidateQr, so doing this after generateQr would wipe the freshly drawn code.
        if (!fg.equals(etFg.getText().toString())) {
            etFg.setText(fg);
        }
        if (!bg.equals(etBg.getText().toString())) {
            etBg.setText(bg);
        }
        hideError();

        // Logged-in users go through the remote check first; everyone else generates immediately.
        if (Conf.login) {
            checkContentThenGenerate(content);
        } else {
            generateQr(content);
        }
    }

    /**
     * 登录用户：先做内容安全检测，通过后再生成，未通过时弹窗提示
     */
    private void checkContentThenGenerate(final String content) {
        showLoading("内容检测中...");
        // generateQr receives the content captured at tap time, not whatever the field holds when
        // the check returns.
        ApiServerClient.getInstance(this).secCheck(content, "二维码生成",
                new ResultObserver<>(new ResultListener<ResponseBody>() {
                    @Override
                    public void complete(ResponseBody body) {
                        dismissLoading();
                        try {
                            // An OkHttp body can be read only once; parse and read failures both
                            // land in the catch below.
                            JSONObject result = new JSONObject(body.string());
                            // optInt yields 0 when "code" is missing, so only a present, nonzero
                            // code stops here with the server's message or a default one.
                            if (result.optInt("code") != 0) {
                                String msg = result.optString("msg");
                                showToast(TextUtils.isEmpty(msg) ? "内容检测失败" : msg);
                                return;
                            }
                            JSONObject data = result.optJSONObject("data");
                            // A missing data object gives an empty suggestion, which is not
                            // "risky", so generation proceeds.
                            String suggest = data == null ? "" : data.optString("suggest");
                            // Only a "risky" suggestion blocks generation; any other value
                            // continues to generateQr.
                            if ("risky".equalsIgnoreCase(suggest)) {
                                new AlertDialog.Builder(QrcodeGenActivity.this)
                                        .setTitle("内容检测未通过")
                                        .setMessage(buildRiskyMessage(data))
                                        .setPositiveButton("知道了", null)
                                        .show();
                                return;
                            }
                            generateQr(content);
                        } catch (Exception e) {
                            showToast("内容检测失败，请稍后重试");
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        dismissLoading();
                        showToast("内容检测失败，请稍后重试");
                    }
                }));
    }

    /**
     * 根据检测结果构造违规提示语
     */
    private String buildRiskyMessage(JSONObject data) {
        if (data == null) {
            return "内容检测未通过，请修改后重试";
        }
        // 优先展示命中的关键词
        StringBuilder keywords = new StringBuilder();
        // Each detail item whose own suggestion is "risky" adds its keyword. For example, two such
        // items with keywords A and B give the message ending in "A、B".
        JSONArray detail = data.optJSONArray("detail");
        if (detail != null) {
            for (int i = 0; i < detail.length(); i++) {
                JSONObject item = detail.optJSONObject(i);
                if (item == null) {
                    continue;
                }
                if (!"risky".equalsIgnoreCase(item.optString("suggest"))) {
                    continue;
                }
                String word = item.optString("keyword");
                if (!TextUtils.isEmpty(word)) {
                    if (keywords.length() > 0) {
                        keywords.append("、");
                    }
                    keywords.append(word);
                }
            }
        }
        if (keywords.length() > 0) {
            return "内容含有违规词：" + keywords;
        }
        // 否则按 label 给出基础中文提示
        int label = data.optInt("label");
        switch (label) {
            case 20001:
                return "内容含有违规内容（时政）";
            case 20002:
                return "内容含有违规内容（色情）";
            case 20003:
                return "内容含有违规内容（辱骂）";
            case 20006:
                return "内容含有违规内容（违法犯罪）";
            case 20008:
                return "内容含有违规内容（欺诈）";
            case 20012:
                return "内容含有违规内容（低俗）";
            case 20013:
                return "内容含有违规内容（版权）";
            default:
                return "内容含有违法违规内容";
        }
    }

    /**
     * 解析参数生成二维码并绘制到画布
     */
    private void generateQr(String content) {
        // With the default margin 16: inset = round(16 × 720 / 260) = round(44.31) = 44 and
        // contentSize = 720 − 88 = 632.
        int inset = Math.round(margin * QR_SIZE / (float) BASE_SIZE);          // 边距同比缩放
        int contentSize = QR_SIZE - inset * 2;
        // With the current presets the largest margin, 32, gives inset 89 and contentSize 542, so
        // this guard does not trigger for any preset.
        if (contentSize < 80) {
            showError("边距过大，请减小边距后重试");
            return;
        }
        try {
            // These parse the stored fields, which hold normalized six-digit hex.
            int fg = Color.parseColor(foreground);
            int bg = Color.parseColor(background);

            Hashtable<EncodeHintType, Object> hints = new Hashtable<>();
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
            // Level H is used so the code can still be read with the center covered by the logo
            // plate.
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
            // The quiet zone is drawn by hand through inset. ZXing still scales modules by a
            // whole-number factor and centers the result, so a few background pixels can remain
            // inside the matrix.
            hints.put(EncodeHintType.MARGIN, 0);

            QRCodeWriter writer = new QRCodeWriter();
            BitMatrix matrix = writer.encode(content, BarcodeFormat.QR_CODE,
                    contentSize, contentSize, hints);

            int[] pixels = new int[QR_SIZE * QR_SIZE];
            // The whole canvas starts as background, which also forms the margin band around the
            // modules.
            Arrays.fill(pixels, bg);
            for (int y = 0; y < contentSize; y++) {
                // Index of the first pixel of matrix row y on the full canvas: for y = 0 and inset
                // 44 that is 44 × 720 + 44 = 31724.
                int row = (y + inset) * QR_SIZE + inset;
                for (int x = 0; x < contentSize; x++) {
                    if (matrix.get(x, y)) {
                        pixels[row + x] = fg;
                    }
                }
            }

            Bitmap bitmap = Bitmap.createBitmap(QR_SIZE, QR_SIZE, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, QR_SIZE, 0, 0, QR_SIZE, QR_SIZE);
            // The logo is painted on the finished bitmap, over the module pixels.
            drawLogo(bitmap, contentSize, inset);

            qrBitmap = bitmap;
            // The view and qrBitmap share the same bitmap instance.
            ivQrcode.setImageBitmap(bitmap);
            ivQrcode.setVisibility(View.VISIBLE);
            tvPlaceholder.setVisibility(View.GONE);
            hideError();
            updateActionState();
        } catch (WriterException e) {
            // QRCodeWriter throws WriterException when the content does not fit even the largest
            // QR version at level H.
            showError("内容过长，无法生成二维码，请减少内容后重试");
        } catch (Exception e) {
            showError("生成二维码失败，请稍后重试");
        }
    }

    /**
     * 在二维码中心绘制白色底板（遮盖区）+ Logo 图片
     */
    private void drawLogo(Bitmap bitmap, int contentSize, int inset) {
        // No logo path or an undecodable file leaves the code unchanged, without any error shown.
        if (TextUtils.isEmpty(logoPath)) {
            return;
        }
        Bitmap logo = BitmapFactory.decodeFile(logoPath);
        if (logo == null) {
            return;
        }
        try {
            // At contentSize 632: logoSize = floor(126.4) = 126, logoPad = round(6 × 2.77) = 17,
            // and left = top = 44 + (632 − 126) / 2 = 297.
            int logoSize = (int) Math.floor(contentSize * LOGO_RATIO);
            int logoPad = Math.round(LOGO_PAD * ((float) QR_SIZE / BASE_SIZE));
            int left = inset + (contentSize - logoSize) / 2;
            int top = inset + (contentSize - logoSize) / 2;

            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.WHITE);
            // The plate is white whatever the background color. At the numbers above it spans 280
            // to 440, covering about 6.4% of the module area, well inside what level H can
            // recover.
            canvas.drawRect(left - logoPad, top - logoPad,
                    left + logoSize + logoPad, top + logoSize + logoPad, paint);
            android.graphics.Rect src = new android.graphics.Rect(0, 0,
                    logo.getWidth(), logo.getHeight());
            android.graphics.Rect dst = new android.graphics.Rect(left, top,
                    left + logoSize, top + logoSize);
            Paint drawPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            // The whole logo is scaled into a square, so a non-square image is stretched rather
            // than cropped.
            canvas.drawBitmap(logo, src, dst, drawPaint);
        } finally {
            // The logo is decoded anew on every generation and recycled here; the target bitmap
            // belongs to the caller.
            logo.recycle();
        }
    }

    // ===== 保存 =====

    private void onSaveTap() {
        // A second check, beside the disabled button, against tapping without a live bitmap.
        if (qrBitmap == null || qrBitmap.isRecycled()) {
            return;
        }
        if (hasStoragePermission()) {
            doSave();
        } else {
            requestStoragePermission();
        }
    }

    @AfterPermissionGranted(REQ_STORAGE)
    private void requestStoragePermission() {
        if (hasStoragePermission()) {
            doSave();
            return;
        }
        EasyPermissions.requestPermissions(this, "需要存储权限才能保存到相册", REQ_STORAGE,
                buildPolicy(Manifest.permission.WRITE_EXTERNAL_STORAGE, "存储权限", "用于保存二维码图片到相册。"),
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private boolean hasStoragePermission() {
        // From Android Q the MediaStore insert used for saving needs no write permission, and
        // below M permissions are granted at install, so only versions in between check at
        // runtime.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return true;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        int granted = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return granted == PackageManager.PERMISSION_GRANTED;
    }

    private void doSave() {
        // Taken into a local so that a later invalidateQr, which nulls the field, does not affect
        // the running save.
        final Bitmap bitmap = qrBitmap;
        if (bitmap == null) {
            return;
        }
        showLoading("保存中...");
        new Thread(() -> {
            // The millisecond timestamp keeps names distinct between saves, for example "二维码_"
            // followed by the current millis and ".png".
            String fileName = SAVE_FOLDER + "_" + System.currentTimeMillis() + ".png";
            final boolean ok = saveBitmapToGallery(bitmap, fileName);
            runOnUiThread(() -> {
                dismissLoading();
                if (isFinishing()) {
                    return;
                }
                showToast(ok ? "已保存到相册" : "保存失败");
            });
        }).start();
    }

    /**
     * 把位图写入系统相册的「二维码」目录（Android Q+ 用 MediaStore，低版本直接写公共目录）
     */
    private boolean saveBitmapToGallery(Bitmap bitmap, String fileName) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentResolver resolver = getContentResolver();
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
                values.put(MediaStore.Images.Media.RELATIVE_PATH,
                        Environment.DIRECTORY_PICTURES + "/" + SAVE_FOLDER);
                // IS_PENDING = 1 keeps the entry hidden from other apps until its bytes are
                // written.
                values.put(MediaStore.Images.Media.IS_PENDING, 1);
                Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    return false;
                }
                OutputStream os = null;
                try {
                    os = resolver.openOutputStream(uri);
                    if (os == null) {
                        // On a missing or failing stream the pending row is deleted, so no empty
                        // image entry is left in the gallery.
                        resolver.delete(uri, null, null);
                        return false;
                    }
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
                    os.flush();
                } catch (Exception e) {
                    resolver.delete(uri, null, null);
                    return false;
                } finally {
                    if (os != null) {
                        os.close();
                    }
                }
                ContentValues done = new ContentValues();
                // Clearing IS_PENDING publishes the finished image.
                done.put(MediaStore.Images.Media.IS_PENDING, 0);
                resolver.update(uri, done, null, null);
                return true;
            } else {
                File dir = new File(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES), SAVE_FOLDER);
                // A directory that can't be created ends the save as a failure.
                if (!dir.exists() && !dir.mkdirs()) {
                    return false;
                }
                File file = new File(dir, fileName);
                FileOutputStream fos = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
                fos.close();
                // The media scan lets gallery apps see the new file without waiting for a full
                // rescan.
                MediaScannerConnection.scanFile(this,
                        new String[]{file.getAbsolutePath()},
                        new String[]{"image/png"}, null);
                return true;
            }
        } catch (Exception e) {
            return false;
        }
    }

    // ===== 复制 =====

    private void onCopyTap() {
        // The copied text is the trimmed content, the same value that enables the Copy button.
        String value = etContent.getText().toString().trim();
        if (TextUtils.isEmpty(value)) {
            return;
        }
        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (cm == null) {
            return;
        }
        cm.setPrimaryClip(ClipData.newPlainText("qrcode_content", value));
        showToast("已复制内容");
    }

    // ===== 图片选择回调 =====

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks, missing data and a missing URI are all ignored silently.
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        Uri uri = data.getData();
        if (requestCode == REQ_PICK_LOGO) {
            // The picked image is copied to the cache first, so Glide and BitmapFactory.decodeFile
            // can read it by file path.
            String path = copyUriToCache(uri, "qr_logo_");
            if (TextUtils.isEmpty(path)) {
                showToast("无法读取图片");
                return;
            }
            applyLogo(path);
        } else if (requestCode == REQ_PICK_DECODE) {
            String path = copyUriToCache(uri, "qr_decode_");
            if (TextUtils.isEmpty(path)) {
                showToast("无法读取图片");
                return;
            }
            decodeQrFromPath(path);
        }
    }

    /**
     * 将 content uri 复制到应用缓存目录，便于 ZXing / Glide 读取
     */
    private String copyUriToCache(Uri uri, String prefix) {
        try {
            // The extension comes from the MIME type: "image/png" gives "png", and an unknown or
            // non-image type falls back to "jpg".
            String mime = getContentResolver().getType(uri);
            String ext = "jpg";
            if (!TextUtils.isEmpty(mime) && mime.startsWith("image/")) {
                // "image/" is six characters, so substring(6) keeps only the subtype.
                ext = mime.substring(6);
            }
            // A timestamped name keeps each pick in its own file.
            File dest = new File(getCacheDir(), prefix + System.currentTimeMillis() + "." + ext);
            InputStream is = getContentResolver().openInputStream(uri);
            if (is == null) {
                return null;
            }
            // The nested finally blocks close the output and then the input, even when the copy
            // fails partway.
            try {
                FileOutputStream fos = new FileOutputStream(dest);
                try {
                    byte[] buf = new byte[8192];
                    int len;
                    while ((len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                    }
                    fos.flush();
                } finally {
                    fos.close();
                }
            } finally {
                is.close();
            }
            return dest.getAbsolutePath();
        } catch (Exception e) {
            return null;
        }
    }

    // ===== 颜色规范化 =====

    /**
     * 校验并规范化 hex 色值：合法则返回小写 #rrggbb，非法返回 null（供输入实时联动用）
     */
    private String normalizeHexOrNull(String value) {
        String trimmed = value == null ? "" : value.trim();
        // Six-digit form: "#1D82D0" becomes "#1d82d0".
        if (trimmed.matches("^#[0-9a-fA-F]{6}$")) {
            return trimmed.toLowerCase();
        }
        // Three-digit shorthand doubles each digit: "#ABC" becomes "#aabbcc". Anything else, such
        // as "1d82d0" without the hash, returns null.
        if (trimmed.matches("^#[0-9a-fA-F]{3}$")) {
            return ("#" + trimmed.charAt(1) + trimmed.charAt(1)
                    + trimmed.charAt(2) + trimmed.charAt(2)
                    + trimmed.charAt(3) + trimmed.charAt(3)).toLowerCase();
        }
        return null;
    }

    /**
     * 非法输入回落为默认色（点击生成时使用）
     */
    private String normalizeHex(String value, String fallback) {
        // Same rules as normalizeHexOrNull, with the fallback taking the place of null.
        String result = normalizeHexOrNull(value);
        return result == null ? fallback : result;
    }

    // ===== 权限 / 弹窗 =====

    private ArrayList<PermissionPolicy> buildPolicy(String permission, String title, String des) {
        // Wraps one permission with its title and description into the single-element list the
        // policy dialog takes.
        ArrayList<PermissionPolicy> list = new ArrayList<>();
        PermissionPolicy p = new PermissionPolicy();
        p.setPermission(permission);
        p.setTitle(title);
        p.setDes(des);
        p.setRequest(true);
        list.add(p);
        return list;
    }

    @Override
    public void policyCancelClick(int requestCode) {
        // 什么都不做
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding lets EasyPermissions call the granted and denied callbacks below and rerun
        // the matching @AfterPermissionGranted method.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // One generic message for every request code, whether camera, album or storage.
        showToast("权限被拒绝，无法继续操作");
    }

    @Override
    public void onRationaleAccepted(int requestCode) {
    }

    @Override
    public void onRationaleDenied(int requestCode) {
    }

    // ===== loading =====

    private void showLoading(String message) {
        // Skipped while finishing, since a dialog shown then would outlive the window.
        if (isFinishing()) {
            return;
        }
        // One dialog is created lazily and reused; a second call while showing only changes its
        // message.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCanceledOnTouchOutside(false);
        }
        progressDialog.setMessage(message);
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    private void dismissLoading() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private int dp(int v) {
        // Converts dp to pixels: at density 3, dp(28) = 84.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (qrCodeReceiver != null) {
            try {
                // unregisterReceiver throws IllegalArgumentException for a receiver that isn't
                // registered, so that case is swallowed.
                unregisterReceiver(qrCodeReceiver);
            } catch (Exception ignored) {
            }
            qrCodeReceiver = null;
        }
        // Dismissing here keeps a still-open loading dialog from leaking its window after the
        // screen is destroyed.
        dismissLoading();
    }
}
