/*
 * Lets the user take or pick an image, copies it into the app cache, shows a thumbnail with its
 * size, and uploads it with a chosen recognition type, opening a result screen when text comes
 * back. onCreate binds views and builds the type chips from OcrUtil.TYPE_GROUPS; a chip click
 * changes activeTypeId and restyles every chip. Camera and gallery go through EasyPermissions, and
 * @AfterPermissionGranted re-runs the open method once the permission is granted. onActivityResult
 * passes the picked Uri to handleImage, which sets imagePath. startRecognize then reads imagePath,
 * activeTypeId and the table checkbox, and the recognizing flag blocks a second upload until a
 * callback clears it.
 */
package me.dalretia.text2voice.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.db.policylib.PermissionPolicy;
import com.db.policylib.Policy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.dalretia.text2voice.R;
import me.dalretia.text2voice.api.ApiServerClient;
import me.dalretia.text2voice.api.ResultListener;
import me.dalretia.text2voice.api.ResultObserver;
import me.dalretia.text2voice.base.BaseActivity;
import me.dalretia.text2voice.base.Conf;
import me.dalretia.text2voice.uc.Login2Activity;
import me.dalretia.text2voice.utils.OcrUtil;
import me.dalretia.text2voice.view.SmartDialog;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

import retrofit2.HttpException;

import uk.co.senab.photoview.PhotoView;

// 图片文字识别 工具页：选图 -> 选类型 -> 识别 -> 结果页
public class OcrTextActivity extends BaseActivity implements EasyPermissions.PermissionCallbacks, EasyPermissions.RationaleCallbacks, Policy.PolicyClick {

    private static final int REQ_GALLERY = 2101; // 相册请求码
    private static final int REQ_CAMERA = 2102;  // 拍照请求码

    private LinearLayout llEmpty, llImage, llTypes;   // 空态、图片区、类型列表
    private ImageView ivPreview;                      // 图片预览
    private TextView tvSize, btnRecognize;            // 大小文本、识别按钮
    private LinearLayout cardTableOption;    // 表格保留选项容器
    private CheckBox cbTable;                         // 表格保留选项
    private SmartDialog smartDialog;                  // 统一 loading
    private TextView tvProgress;                      // loading 文案

    private final Map<String, TextView> chipViews = new HashMap<>(); // 类型 chip 视图映射
    /**
     * updateTypeStyles compares chip ids against this value, so if no chip has this id, none is
     * highlighted until the user taps one.
     */
    private String activeTypeId = "Advanced";     // 当前选中类型（默认高级）
    /**
     * Empty means no image has been accepted yet; previewImage and startRecognize return early in
     * that case.
     */
    private String imagePath = "";                    // 当前图片路径
    /**
     * Set just before the camera starts, and saved in onSaveInstanceState, so the path is still
     * known if the activity is recreated while the camera app is in front.
     */
    private String currentPhotoPath = "";             // 拍照临时路径
    /**
     * Set before the upload starts and cleared in both callbacks, so repeated taps on the button
     * start only one request.
     */
    private boolean recognizing = false;              // 是否识别中

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored before the views are built because onActivityResult may run right after
        // recreation and needs this path.
        if (savedInstanceState != null) {
            currentPhotoPath = savedInstanceState.getString("currentPhotoPath", "");
        }
        setContentView(R.layout.activity_ocr_text);
        ((Toolbar) find(R.id.toolbar)).setNavigationOnClickListener(view -> finish()); // 返回
        llEmpty = find(R.id.ll_empty);
        llImage = find(R.id.ll_image);
        ivPreview = find(R.id.iv_preview);
        tvSize = find(R.id.tv_size);
        llTypes = find(R.id.ll_types);
        cardTableOption = find(R.id.card_table_option);
        cbTable = find(R.id.cb_table);
        btnRecognize = find(R.id.btn_recognize);
        llEmpty.setOnClickListener(view -> showImageSourceDialog()); // 空态选择图片
        find(R.id.tv_change).setOnClickListener(view -> showImageSourceDialog()); // 重新选择图片
        ivPreview.setOnClickListener(view -> previewImage()); // 点击缩略图预览原图
        btnRecognize.setOnClickListener(view -> startRecognize()); // 开始识别
        // Must run after the find calls, since it fills llTypes and ends by toggling
        // cardTableOption and cbTable.
        buildTypeGroups(); // 渲染类型分组
    }

    // 构建类型分类与类型 chip
    private void buildTypeGroups() {
        // Clearing the container and the map first means the method can be run again without
        // duplicating titles or chips.
        llTypes.removeAllViews(); // 清理旧类型分类
        chipViews.clear();        // 清理旧 chip
        for (OcrUtil.OcrTypeGroup group : OcrUtil.TYPE_GROUPS) {
            TextView title = new TextView(this); // 渲染分类标题
            title.setText(group.name);
            title.setTextColor(getResources().getColor(R.color.tool_tip_text));
            title.setTextSize(12f);
            LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            tp.topMargin = dp(12); tp.bottomMargin = dp(8);
            llTypes.addView(title, tp);
            LinearLayout row = null; // 当前行
            for (int i = 0; i < group.types.size(); i++) {
                // Starts a new row at indices 0, 3, 6 and so on; a group of 5 types gets one row
                // of 3 and one row of 2.
                if (i % 3 == 0) { // 每行 3 个 chip
                    row = new LinearLayout(this);
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    rp.bottomMargin = dp(8);
                    llTypes.addView(row, rp);
                }
                OcrUtil.OcrType type = group.types.get(i);
                TextView chip = new TextView(this); // 类型 chip
                chip.setText(type.name);
                chip.setGravity(Gravity.CENTER);
                chip.setTextSize(13f);
                chip.setPadding(0, dp(9), 0, dp(9));
                LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(
                        0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f); // 平分一行
                // The last chip of each row gets no right margin, so the row ends flush with the
                // container edge.
                cp.rightMargin = (i % 3 == 2) ? 0 : dp(8);
                chip.setLayoutParams(cp);
                chip.setOnClickListener(view -> selectType(type.id)); // 点击切换类型
                row.addView(chip);
                chipViews.put(type.id, chip); // 记录 chip 视图
            }
            // For 5 types, fill is 2, so k takes only the value 2 and one spacer is added. The
            // short row then splits into three equal weights like a full row.
            int fill = group.types.size() % 3; // 末行补空占位，保证 chip 宽度对齐
            // When a group has no types, both row and fill stay empty, so no spacers are added.
            if (row != null && fill != 0) {
                for (int k = fill; k < 3; k++) {
                    View space = new View(this);
                    LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(
                            0, 1, 1f);
                    sp.rightMargin = (k == 2) ? 0 : dp(8);
                    row.addView(space, sp);
                }
            }
        }
        // Runs once after all chips exist so the default type starts highlighted and the table
        // option is shown or hidden to match.
        updateTypeStyles(); // 刷新初始选中样式与选项可见性
    }

    // 切换选择类型
    private void selectType(String id) {
        // An empty id or a tap on the chip that is already selected is ignored, so nothing is
        // restyled.
        if (TextUtils.isEmpty(id) || id.equals(activeTypeId)) return; // 去重
        activeTypeId = id; // 更新当前类型
        updateTypeStyles(); // 刷新 chip 高亮
    }

    // 刷新类型 chip 选中样式与表格保留选项可见性
    private void updateTypeStyles() {
        for (Map.Entry<String, TextView> e : chipViews.entrySet()) {
            TextView chip = e.getValue();
            boolean selected = e.getKey().equals(activeTypeId); // 是否当前选中
            chip.setBackgroundResource(selected ? R.drawable.bg_tool_chip_active : R.drawable.bg_tool_chip);
            chip.setTextColor(getResources().getColor(selected ? R.color.tool_blue : R.color.tool_item_text));
            chip.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
        }
        // The checkbox card is shown only for types that OcrUtil reports as supporting the table
        // option.
        boolean show = OcrUtil.supportsTableOption(activeTypeId); // 仅支持表格选项的类型显示
        cardTableOption.setVisibility(show ? View.VISIBLE : View.GONE);
        // Unchecking a hidden box means it cannot carry over to another type. startRecognize also
        // checks supportsTableOption again.
        if (!show) cbTable.setChecked(false); // 不显示时清空勾选
    }

    // 弹出图片来源选择：拍照 / 相册
    private void showImageSourceDialog() {
        String[] items = {"拍照", "从相册选择"};
        new AlertDialog.Builder(this)
                .setItems(items, (dialog, which) -> {
                    // Index 0 is the first item, the camera. Any other index opens the gallery.
                    if (which == 0) openCamera();        // 拍照
                    else openGallery();                  // 相册
                }).show();
    }

    // 打开相册选择图片
    @AfterPermissionGranted(REQ_GALLERY)
    private void openGallery() {
        String[] perms = {Manifest.permission.READ_EXTERNAL_STORAGE}; // 相册权限
        // If the permission is granted, the picker opens now. Otherwise a request with an
        // explanation is shown, and on grant the annotation calls this method again.
        if (EasyPermissions.hasPermissions(this, perms)) {
            Intent intent = new Intent(Intent.ACTION_PICK); // 系统选图
            intent.setType("image/*");
            try {
                startActivityForResult(intent, REQ_GALLERY);
            } catch (Exception e) {
                showToast("未找到图片选择器");
            }
        } else {
            ArrayList<PermissionPolicy> policies = new ArrayList<>(); // 权限说明
            PermissionPolicy pr = new PermissionPolicy();
            pr.setPermission(perms[0]);
            pr.setTitle("相册权限");
            pr.setDes("用于从相册选择图片进行文字识别。");
            pr.setRequest(true);
            policies.add(pr);
            EasyPermissions.requestPermissions(this, "需要相册权限", REQ_GALLERY, policies, perms);
        }
    }

    // 使用 fileProvider 打开系统相机
    @AfterPermissionGranted(REQ_CAMERA)
    private void openCamera() {
        String[] perms = {Manifest.permission.CAMERA}; // 拍照权限
        if (EasyPermissions.hasPermissions(this, Manifest.permission.CAMERA)) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE); // 获取相机
            // A null result means no installed app handles ACTION_IMAGE_CAPTURE.
            if (intent.resolveActivity(getPackageManager()) == null) {
                showToast("无法启动相机");
                return;
            }
            File photoFile = null;
            try {
                // A timestamp name gives each shot its own file, so a new photo never overwrites
                // one still being shown.
                photoFile = new File(getExternalCacheDir(), "ocr_" + System.currentTimeMillis() + ".jpg"); // 原图临时文件
                // The path is recorded before the launch because the camera result usually carries
                // no data and onActivityResult reads this field instead.
                currentPhotoPath = photoFile.getAbsolutePath();
                // FileProvider.getUriForFile throws if the file is not under a path configured for
                // this authority. The catch below turns that into a toast.
                Uri photoURI = FileProvider.getUriForFile(this, getPackageName() + ".fileProvider", photoFile); // 选择内容URI
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                // Lets the camera app write the picture into the content Uri passed as
                // EXTRA_OUTPUT.
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION); //写访问
                startActivityForResult(intent, REQ_CAMERA);
            } catch (Exception e) {
                showToast("无法创建拍照文件");
            }
        } else {
            ArrayList<PermissionPolicy> policies = new ArrayList<>(); // 权限说明
            PermissionPolicy pr = new PermissionPolicy();
            pr.setPermission(perms[0]);
            pr.setTitle("相机权限");
            pr.setDes("用于拍照进行文字识别。");
            pr.setRequest(true);
            policies.add(pr);
            EasyPermissions.requestPermissions(this, "需要相机权限", REQ_CAMERA, policies, perms);
        }
    }

    // 处理相册/拍照结果
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored, so the previously chosen image stays in place.
        if (resultCode != RESULT_OK) return;
        // The gallery returns the chosen image as a content Uri in data.getData().
        if (requestCode == REQ_GALLERY && data != null && data.getData() != null) {
            handleImage(data.getData());           // 相册图片
        } else if (requestCode == REQ_CAMERA && !TextUtils.isEmpty(currentPhotoPath)) {
            handleImage(Uri.fromFile(new File(currentPhotoPath)));   // 拍照原图（直接按 File 处理）
        }
    }

    // 将选中图片复制到应用缓存并校验大小
    private void handleImage(Uri uri) {
        try {
            // A missing type or a non-image type falls back to image/jpeg. This also covers file
            // Uris, for which the resolver may report no type.
            String mime = getContentResolver().getType(uri);
            if (TextUtils.isEmpty(mime) || !mime.startsWith("image/")) {
                mime = "image/jpeg";
            }
            // Drops the 6-character "image/" prefix: "image/png" gives "png", and "image/jpeg"
            // gives "jpeg", which the next line turns into "jpg".
            String suffix = mime.substring(6);
            if ("jpeg".equalsIgnoreCase(suffix)) suffix = "jpg";
            // The image is copied into the private cache so that preview, upload and the result
            // screen all work from a plain file path.
            File dst = new File(getCacheDir(), "ocr_in_" + System.currentTimeMillis() + "." + suffix); // 输入缓存
            try (InputStream is = getContentResolver().openInputStream(uri)) {
                // openInputStream can return null, for example when the provider has no data. The
                // copy is then abandoned with a toast.
                if (is == null) {
                    showToast("无法读取图片");
                    return;
                }
                try (FileOutputStream os = new FileOutputStream(dst)) {
                    byte[] buf = new byte[8192];
                    int len;
                    while ((len = is.read(buf)) != -1) {
                        os.write(buf, 0, len);
                    }
                    os.flush();
                }
            }
            // 10485760 is 10 × 1024 × 1024 bytes. The size is checked on the copy, and an
            // oversized copy is deleted before returning.
            if (dst.length() > 10485760L) { // 校验 <=10MB
                dst.delete();
                showToast("图片不能超过 10MB");
                return;
            }
            // The previous cached copy is removed when a new image replaces it, unless both names
            // resolve to the same file.
            if (!TextUtils.isEmpty(imagePath)) {
                File old = new File(imagePath);
                if (old.exists() && !old.getAbsolutePath().equals(dst.getAbsolutePath())) {
                    old.delete(); // 重新选图删除旧缓存
                }
            }
            // imagePath changes only after a successful copy, so a failed or oversized pick keeps
            // the earlier image and its preview.
            imagePath = dst.getAbsolutePath();
            llEmpty.setVisibility(View.GONE);
            llImage.setVisibility(View.VISIBLE);
            tvSize.setText("大小：" + OcrUtil.formatFileSize(dst.length()));
            Glide.with(this).load(dst).into(ivPreview);
        } catch (Exception e) {
            showToast("无法读取图片");
        }
    }

    // 点击预览原图（PhotoView 全屏）
    private void previewImage() {
        if (TextUtils.isEmpty(imagePath)) return;
        // A full-screen, title-less dialog with a black background holds the zoomable image.
        final Dialog dlg = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF000000);
        PhotoView photo = new PhotoView(this);
        root.addView(photo, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        final ProgressBar pb = new ProgressBar(this);
        // The spinner stays centred over the image until the Glide listener hides it, whether
        // loading succeeds or fails.
        root.addView(pb, new FrameLayout.LayoutParams(dp(32), dp(32), Gravity.CENTER)); // 加载圈
        TextView close = new TextView(this); // 关闭按钮
        close.setText("×");
        close.setTextSize(26f);
        close.setTextColor(0xFFFFFFFF);
        close.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams(dp(44), dp(44), Gravity.END | Gravity.TOP);
        cp.topMargin = dp(24);
        cp.rightMargin = dp(12);
        close.setOnClickListener(view -> dlg.dismiss());
        root.addView(close, cp);
        // Tapping the image itself also closes the preview, besides the × button.
        photo.setOnClickListener(view -> dlg.dismiss());
        dlg.setContentView(root);
        dlg.show();
        // Loading starts after show(), so the dialog appears at once with the spinner while the
        // file decodes.
        Glide.with(this).load(new File(imagePath))
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        pb.setVisibility(View.GONE);
                        // Returning false lets Glide still apply its own failure handling to the
                        // target after the spinner is hidden.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                        pb.setVisibility(View.GONE);
                        // Returning false lets Glide set the drawable on the PhotoView as usual.
                        return false;
                    }
                })
                .into(photo);
    }

    // 开始识别：上传图片 -> 跳转结果页
    private void startRecognize() {
        if (recognizing) return;
        // Recognition requires login; without it the login screen opens and nothing is uploaded.
        if (!Conf.login) {
            showToast("图片识别请先登录");
            startActivity(new Intent(OcrTextActivity.this, Login2Activity.class));
            return;
        }
        if (TextUtils.isEmpty(imagePath)) {
            showToast("请先选择图片");
            return;
        }
        final File src = new File(imagePath);
        // The cached copy may have been deleted since it was picked, so its existence is checked
        // again here.
        if (!src.exists()) {
            showToast("图片已失效，请重新选择");
            return;
        }
        recognizing = true;
        btnRecognize.setAlpha(0.6f);
        showLoading("识别中...");
        // typeId and typeName are captured now, so tapping another chip during the upload does not
        // change what the result screen shows.
        final String typeId = activeTypeId;
        // The table flag is sent only when the box is checked and the type supports it.
        final boolean table = cbTable.isChecked() && OcrUtil.supportsTableOption(typeId);
        final String typeName = OcrUtil.getType(typeId).name;
        // The file is sent as raw bytes under the multipart field "file", with the cached file
        // name as its filename.
        RequestBody body = RequestBody.create(MediaType.parse("application/octet-stream"), src);
        MultipartBody.Part part = MultipartBody.Part.createFormData("file", src.getName(), body);
        ApiServerClient.getInstance(this).ocrRecognizeAllText(part, typeId, table,
                new ResultObserver<>(new ResultListener<OcrUtil.OcrResult>() {
                    @Override
                    public void complete(OcrUtil.OcrResult result) {
                        // Both callbacks undo the same three loading steps, so the button is
                        // usable again whatever the outcome.
                        hideLoading();
                        recognizing = false;
                        btnRecognize.setAlpha(1f);
                        // A null result or empty plainText counts as "no text found", and no
                        // result screen opens.
                        if (result == null || TextUtils.isEmpty(result.plainText)) {
                            showToast("未识别到文字");
                            return;
                        }
                        Intent intent = new Intent(OcrTextActivity.this, OcrResultActivity.class);  // 跳转结果页
                        // The result screen gets the cache path, not the original Uri. The blocks
                        // are turned into a JSON string so they fit in an intent extra.
                        intent.putExtra("imagePath", imagePath);
                        intent.putExtra("typeName", typeName);
                        intent.putExtra("plainText", result.plainText);
                        intent.putExtra("blocksJson", OcrUtil.blocksToJson(result.blocks));
                        intent.putExtra("requestId", result.requestId);
                        startActivity(intent);
                    }

                    @Override
                    public void onError(Throwable e) {
                        hideLoading();
                        recognizing = false;
                        btnRecognize.setAlpha(1f);
                        String msg;
                        // HTTP 401 gets a re-login message and IOException gets a network message.
                        // Any other error shows its own message, or a generic one if that is
                        // empty.
                        if (e instanceof HttpException && ((HttpException) e).code() == 401) {
                            msg = "登录凭证失效，请重新登录";
                        } else if (e instanceof IOException) {
                            msg = "上传或识别失败，请检查网络后重试";
                        } else {
                            // A null throwable gives an empty message, which the next line
                            // replaces with the generic text.
                            String m = e == null ? "" : e.getLocalizedMessage(); // 透出错误原因
                            msg = TextUtils.isEmpty(m) ? "上传或识别失败" : m;
                        }
                        showToast(msg);
                    }
                }));
    }

    // 显示统一加载弹窗
    private void showLoading(String msg) {
        // The dialog is created on first use and reused for every later load.
        if (smartDialog == null) {
            smartDialog = new SmartDialog(this, R.style.loadingDialog, R.layout.layout_loading);
        }
        // The label is looked up on every call so each load can show different text.
        tvProgress = smartDialog.findViewById(R.id.tv_progress);
        if (tvProgress != null) tvProgress.setText(msg);
        if (!smartDialog.isShowing()) {
            smartDialog.setCanceledOnTouchOutside(false);
            // Back can dismiss the dialog, but the request keeps running and recognizing stays
            // true until a callback arrives.
            smartDialog.setCancelable(true);
            smartDialog.show();
        }
    }

    // 关闭加载弹窗
    private void hideLoading() {
        if (smartDialog != null && smartDialog.isShowing()) smartDialog.dismiss();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("currentPhotoPath", currentPhotoPath);
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed before destruction so it does not outlive the activity's window.
        hideLoading(); // 关闭弹窗
        super.onDestroy();
    }

    @Override
    public void policyCancelClick(int position) { }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding the result lets EasyPermissions call onPermissionsGranted or
        // onPermissionsDenied and run the @AfterPermissionGranted method.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this); // 回交权限结果
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // The same message is shown for both request codes.
        showToast("权限被拒绝，无法获取图片"); // 相机/相册权限被拒
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) { }

    @Override
    public void onRationaleAccepted(int requestCode) { }

    @Override
    public void onRationaleDenied(int requestCode) { }

    // dp 转 px
    private int dp(int v) {
        // Multiplies by screen density and adds 0.5 before truncating, which rounds to the nearest
        // pixel: 9 dp at density 2.75 is 24.75 + 0.5 = 25.25, giving 25 px.
        return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
    }
}
