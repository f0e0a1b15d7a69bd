/*
 * Shows one OCR result passed in through the launching intent: an optional image card, an optional
 * type tag, and the recognized content built as native views. onCreate reads the extras and closes
 * the screen early when there is neither plain text nor any block. Otherwise it binds the image,
 * then the tag, then the blocks. renderBlocks turns each parsed block into a styled TextView or a
 * grid of LinearLayouts inside llBlocks, and shows the plain-text view instead when the block list
 * is empty. The plainText and imagePath fields are shared with the copy action and the full-screen
 * preview dialog, which later click listeners open.
 */
package me.dalretia.text2voice.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.List;

import me.dalretia.text2voice.R;
import me.dalretia.text2voice.base.BaseActivity;
import me.dalretia.text2voice.utils.OcrUtil;

import uk.co.senab.photoview.PhotoView;

public class OcrResultActivity extends BaseActivity {

    private LinearLayout llBlocks;
    private TextView tvPlain;
    /**
     * Starts as "" and is reset to "" in onCreate when the extra is missing, so after onCreate it
     * never holds null.
     */
    private String plainText = "";
    /**
     * Holds the raw extra, which may be null. Both readers check it with TextUtils.isEmpty before
     * building a File from it.
     */
    private String imagePath = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ocr_result);

        ((Toolbar) find(R.id.toolbar)).setNavigationOnClickListener(v -> finish());

        llBlocks = find(R.id.ll_blocks);
        tvPlain  = find(R.id.tv_plain);

        find(R.id.btn_continue).setOnClickListener(v -> finish());
        find(R.id.btn_copy).setOnClickListener(v -> copyResult());

        imagePath = getIntent().getStringExtra("imagePath");
        plainText = getIntent().getStringExtra("plainText");
        if (plainText == null) plainText = "";
        List<OcrUtil.Block> blocks = OcrUtil.blocksFromJson(getIntent().getStringExtra("blocksJson"));

        // The screen closes with a toast only when both sources are empty. The return keeps the
        // bind calls from running on a finishing activity.
        if (TextUtils.isEmpty(plainText) && blocks.isEmpty()) {
            showToast("暂无识别结果");
            finish();
            return;
        }

        bindImage();
        bindTypeTag(getIntent().getStringExtra("typeName"));
        renderBlocks(blocks);
    }

    private void bindImage() {
        LinearLayout card = find(R.id.card_image);
        if (TextUtils.isEmpty(imagePath)) {
            card.setVisibility(View.GONE);
            return;
        }
        card.setVisibility(View.VISIBLE);
        ImageView iv = find(R.id.iv_image);
        Glide.with(this).load(new File(imagePath)).into(iv);
        iv.setOnClickListener(v -> previewImage());
    }

    private void bindTypeTag(String typeName) {
        TextView tv = find(R.id.tv_type_tag);
        if (TextUtils.isEmpty(typeName)) {
            tv.setVisibility(View.GONE);
        } else {
            tv.setText(typeName);
            tv.setVisibility(View.VISIBLE);
        }
    }

    /** Build native Views for each parsed block with typography. */
    private void renderBlocks(List<OcrUtil.Block> blocks) {
        // Clears earlier children so that a repeated call does not append a second copy of the
        // blocks.
        llBlocks.removeAllViews();
        if (blocks == null || blocks.isEmpty()) {
            // Fallback: render the plain text.
            tvPlain.setText(plainText);
            tvPlain.setVisibility(View.VISIBLE);
            return;
        }
        tvPlain.setVisibility(View.GONE);
        for (OcrUtil.Block b : blocks) {
            // A null type maps to "" and, like any unrecognised type, falls through to default and
            // adds no view.
            String type = b.type == null ? "" : b.type;
            switch (type) {
                case "paragraph":
                    // Paragraphs get 14sp text, 5dp extra line spacing and a 10dp gap after them.
                    // Single lines below are tighter: 13sp text, 2dp spacing and a 4dp gap.
                    addTextBlock(b.text, 14, dp(10), dp(5));
                    break;
                case "line":
                    addTextBlock(b.text, 13, dp(4), dp(2));
                    break;
                case "kv":
                    addKvBlock(b);
                    break;
                case "table":
                    addTableBlock(b.rows);
                    break;
                default:
                    break;
            }
        }
    }

    private void addTextBlock(String text, int sizeSp, int afterMarginPx, int lineSpacingPx) {
        // Null or empty text adds nothing, so empty blocks leave no blank gap in the list.
        if (TextUtils.isEmpty(text)) return;
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextSize(sizeSp);
        tv.setTextColor(getResources().getColor(R.color.tool_title_text));
        // Adds lineSpacingPx pixels between lines on top of the normal line height, with a
        // multiplier of 1.
        tv.setLineSpacing(lineSpacingPx, 1f);
        tv.setTextIsSelectable(true);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = afterMarginPx;
        llBlocks.addView(tv, lp);
    }

    private void addKvBlock(OcrUtil.Block b) {
        String k = b.key == null ? "" : b.key;
        String v = b.value == null ? "" : b.value;
        // Null parts become "" first. The block is dropped only when both key and value are empty.
        if (TextUtils.isEmpty(k) && TextUtils.isEmpty(v)) return;
        TextView tv = new TextView(this);
        android.text.SpannableStringBuilder sb = new android.text.SpannableStringBuilder();
        if (!TextUtils.isEmpty(k)) {
            // The span covers only the key's characters. For example, key "Name" and value "Tom"
            // give "Name：Tom" with just "Name" in the item colour. The full-width colon is added
            // only when both parts exist.
            int start = sb.length();
            sb.append(k);
            sb.setSpan(new android.text.style.ForegroundColorSpan(
                    getResources().getColor(R.color.tool_item_text)), start, sb.length(), 0);
        }
        if (!TextUtils.isEmpty(k) && !TextUtils.isEmpty(v)) sb.append("：");
        if (!TextUtils.isEmpty(v)) sb.append(v);
        tv.setText(sb);
        tv.setTextSize(14);
        tv.setTextColor(getResources().getColor(R.color.tool_title_text));
        tv.setLineSpacing(dp(4), 1f);
        tv.setTextIsSelectable(true);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = dp(8);
        llBlocks.addView(tv, lp);
    }

    private void addTableBlock(List<List<String>> rows) {
        if (rows == null || rows.isEmpty()) return;
        LinearLayout table = new LinearLayout(this);
        table.setOrientation(LinearLayout.VERTICAL);
        for (List<String> row : rows) {
            // Null or empty rows are skipped rather than drawn as zero-height lines.
            if (row == null || row.isEmpty()) continue;
            LinearLayout line = new LinearLayout(this);
            line.setOrientation(LinearLayout.HORIZONTAL);
            for (String cell : row) {
                TextView tv = new TextView(this);
                tv.setText(cell == null ? "" : cell);
                tv.setTextSize(12);
                tv.setTextColor(getResources().getColor(R.color.tool_title_text));
                tv.setGravity(Gravity.CENTER_VERTICAL);
                tv.setPadding(dp(7), dp(7), dp(7), dp(7));
                tv.setTextIsSelectable(true);
                tv.setBackgroundResource(R.drawable.bg_ocr_table_cell);
                // Width 0 with weight 1 splits each row equally among that row's own cells, so
                // three cells get a third each. Rows with different cell counts therefore get
                // different column widths.
                LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                // The 1dp margin on every side leaves a thin gap between neighbouring cell
                // backgrounds.
                cp.setMargins(dp(1), dp(1), dp(1), dp(1));
                line.addView(tv, cp);
            }
            LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rp.bottomMargin = dp(2);
            table.addView(line, rp);
        }
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = dp(10);
        llBlocks.addView(table, lp);
    }

    private void previewImage() {
        // Returns without opening a dialog when there is no image path.
        if (TextUtils.isEmpty(imagePath)) return;
        // The fullscreen no-title theme lets the black root cover the whole screen, status bar
        // included.
        android.app.Dialog dialog = new android.app.Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF000000);
        PhotoView pv = new PhotoView(this);
        root.addView(pv, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        android.widget.ProgressBar loading = new android.widget.ProgressBar(this);
        // The 32dp spinner sits centred above the PhotoView until the load listener hides it.
        root.addView(loading, new FrameLayout.LayoutParams(dp(32), dp(32), Gravity.CENTER));
        // 右上角关闭按钮
        TextView btnClose = new TextView(this);
        btnClose.setText("×");
        btnClose.setTextSize(26);
        btnClose.setTextColor(0xFFFFFFFF);
        btnClose.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dp(44), dp(44), Gravity.TOP | Gravity.END);
        lp.topMargin = dp(24);
        lp.rightMargin = dp(12);
        // Both the close button and a tap on the photo dismiss the same dialog instance captured
        // by these lambdas.
        btnClose.setOnClickListener(v -> dialog.dismiss());
        root.addView(btnClose, lp);
        // 点击空白/图片也关闭
        pv.setOnClickListener(v -> dialog.dismiss());
        // The dialog is shown before the load starts, so the spinner is visible while Glide
        // decodes the file.
        dialog.setContentView(root);
        dialog.show();
        Glide.with(this).load(new File(imagePath))
                .listener(new com.bumptech.glide.request.RequestListener<Drawable>() {
                    @Override public boolean onLoadFailed(@Nullable com.bumptech.glide.load.engine.GlideException e, Object model, com.bumptech.glide.request.target.Target<Drawable> t, boolean f) { loading.setVisibility(View.GONE); return false; }
                    @Override public boolean onResourceReady(Drawable r, Object model, com.bumptech.glide.request.target.Target<Drawable> t, com.bumptech.glide.load.DataSource ds, boolean f) { loading.setVisibility(View.GONE); return false; }
                })
                .into(pv);
    }

    private void copyResult() {
        // Copies only plainText, not the text of the rendered blocks. With empty text it shows the
        // no-result toast instead.
        if (TextUtils.isEmpty(plainText)) { showToast("暂无识别结果"); return; }
        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // If the clipboard service is unavailable, nothing is copied and no toast is shown.
        if (cm != null) {
            cm.setPrimaryClip(ClipData.newPlainText("ocr", plainText));
            showToast("已复制全文");
        }
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel. At density 2.75, dp(10) is 27.5 + 0.5
     * = 28.0, giving 28. At density 1.5, dp(7) is 10.5 + 0.5 = 11.0, giving 11.
     */
    private int dp(int v) {
        return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
    }
}
