/*
 * Cuts one picked image into a grid of 3 columns and 1, 2 or 3 rows, with every cell 3:4. It
 * previews the cells and saves them as numbered JPEGs. The system content chooser supplies the
 * image, and onActivityResult decodes a scaled-down bitmap into source. cut rebuilds slices from
 * source and rows whenever either one changes. The slices list is shared by the grid preview, the
 * tap toast and save, so save writes exactly the cells on screen.
 */
package me.dalretia.text2voice.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import me.dalretia.text2voice.R;
import me.dalretia.text2voice.base.BaseActivity;
import me.dalretia.text2voice.utils.Utils;
import me.dalretia.text2voice.view.CoverGridView;

/**
 * 三联屏封面：把一张图片居中裁成 3 列 × 1-3 行、每格 3:4 的切片，按顺序保存，
 * 依次发布后在主页拼成一整张封面。
 */
public class ThreeGridCoverActivity extends BaseActivity {

    private static final int REQ_PICK_IMAGE = 3005;
    /** The longest side that a picked image is decoded to. */
    private static final int MAX_DECODE = 2048;

    /**
     * Cells in row-major order. The list is emptied each time cut runs and refilled only when a
     * source image exists.
     */
    private final List<Bitmap> slices = new ArrayList<>();
    private CoverGridView gridView;
    private TextView tvPickEmpty;
    private LinearLayout llRows;
    private TextView tvSave;
    private Bitmap source;
    /**
     * Ranges from 1 to 3 and is set only by the row chips; the starting value of 1 gives three
     * cells.
     */
    private int rows = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_three_grid_cover);
        ((Toolbar) find(R.id.toolbar)).setNavigationOnClickListener(v -> finish());
        gridView = find(R.id.cover_grid);
        tvPickEmpty = find(R.id.tv_pick_empty);
        llRows = find(R.id.ll_rows);
        tvSave = find(R.id.tv_save);
        tvPickEmpty.setOnClickListener(v -> pickImage());
        find(R.id.tv_repick).setOnClickListener(v -> pickImage());
        tvSave.setOnClickListener(v -> save());
        int[] rowIds = {R.id.tv_rows_1, R.id.tv_rows_2, R.id.tv_rows_3};
        for (int i = 0; i < rowIds.length; i++) {
            final int count = i + 1;
            find(rowIds[i]).setOnClickListener(v -> {
                rows = count;
                renderRows();
                cut();
            });
        }
        gridView.setOnSliceClickListener(index -> showToast("第 " + (index + 1) + " 张，共 " + slices.size() + " 张"));
        // Drawn once at start, so the chips show the one-row default and the editor stays hidden
        // until an image is picked.
        renderRows();
        updateViews();
    }

    private void renderRows() {
        // Assumes every child of llRows is a TextView and that child i stands for i + 1 rows, in
        // the same order as rowIds in onCreate.
        for (int i = 0; i < llRows.getChildCount(); i++) {
            TextView chip = (TextView) llRows.getChildAt(i);
            boolean selected = i + 1 == rows;
            chip.setBackgroundResource(selected ? R.drawable.bg_tool_chip_active : R.drawable.bg_tool_chip);
            chip.setTextColor(getResources().getColor(selected ? R.color.tool_blue : R.color.tool_item_text));
        }
    }

    private void pickImage() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            startActivityForResult(intent, REQ_PICK_IMAGE);
        } catch (Exception e) {
            showToast("未找到图片选择器");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks, other request codes and results without a content Uri are ignored, so
        // any earlier image stays.
        if (requestCode != REQ_PICK_IMAGE || resultCode != RESULT_OK || data == null || data.getData() == null) return;
        Bitmap bitmap = decode(data.getData());
        if (bitmap == null) {
            showToast("图片读取失败");
            return;
        }
        source = bitmap;
        cut();
        updateViews();
    }

    private Bitmap decode(Uri uri) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // The first pass reads only the size and allocates no pixels, so the sample size can
            // be chosen before the real decode.
            bounds.inJustDecodeBounds = true;
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, bounds);
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            // Doubles the sample size until the longest side is at most 2048. For example, 5000 ×
            // 3000 goes 5000 → 2500 → 1250 and ends at 4. If reading the size failed, outWidth is
            // -1 and the loop never runs.
            while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > MAX_DECODE) {
                options.inSampleSize *= 2;
            }
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                return BitmapFactory.decodeStream(in, null, options);
            }
        } catch (Exception e) {
            return null;
        }
    }

    /** Crops the middle of the picture to 9 : 4 × rows, then cuts it into 3 × rows cells of 3:4. */
    private void cut() {
        slices.clear();
        if (source != null) {
            int w = source.getWidth();
            int h = source.getHeight();
            int cropW = w;
            // Starts from the full width and the height of a 9 : 4 × rows box. For example, 1200 ×
            // 1600 at 2 rows gives cropH = round(1066.7) = 1067, then top 266 and cells 400 × 533.
            int cropH = Math.round(w * 4f * rows / 9f);
            // When that box is taller than the image, the height is fixed instead. For example,
            // 1600 × 900 at 3 rows would need 2133, so cropH = 900 and cropW = 675. That gives
            // left 462 and cells 225 × 300.
            if (cropH > h) {
                cropH = h;
                cropW = Math.round(h * 9f / (4f * rows));
            }
            int left = (w - cropW) / 2;
            int top = (h - cropH) / 2;
            int cellW = cropW / 3;
            int cellH = cropH / rows;
            for (int r = 0; r < rows; r++) {
                for (int c = 0; c < 3; c++) {
                    slices.add(Bitmap.createBitmap(source, left + c * cellW, top + r * cellH, cellW, cellH));
                }
            }
        }
        gridView.setSlices(slices, rows);
    }

    private void updateViews() {
        boolean has = source != null;
        tvPickEmpty.setVisibility(has ? View.GONE : View.VISIBLE);
        find(R.id.ll_editor).setVisibility(has ? View.VISIBLE : View.GONE);
        tvSave.setEnabled(has);
    }

    /** Saves the slices as cover_TIME_1.jpg … into Pictures/三联屏封面 of the app's storage. */
    private void save() {
        if (slices.isEmpty()) {
            showToast("请先选择图片");
            return;
        }
        File dir = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "三联屏封面");
        if (!dir.exists() && !dir.mkdirs()) {
            showToast("保存失败");
            return;
        }
        // One timestamp serves the whole batch, so the files of a single save share a prefix and
        // differ only by their 1-based index.
        long time = System.currentTimeMillis();
        for (int i = 0; i < slices.size(); i++) {
            File file = new File(dir, "cover_" + time + "_" + (i + 1) + ".jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                slices.get(i).compress(Bitmap.CompressFormat.JPEG, 95, out);
            } catch (Exception e) {
                showToast("保存失败");
                // Stops at the first failed write; files already written stay on disk.
                return;
            }
            Utils.insertImage(this, file.getAbsolutePath());
        }
        showToast("已保存 " + slices.size() + " 张到 " + dir.getAbsolutePath());
    }
}
