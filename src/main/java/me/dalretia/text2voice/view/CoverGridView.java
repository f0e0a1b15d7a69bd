/*
 * Draws a list of bitmaps as a grid of three columns with rounded corners and reports which cell a
 * tap lands on. setSlices stores the bitmaps and row count, then asks for layout and redraw.
 * onMeasure derives the height from the width and row count. onDraw and onTouchEvent split the
 * view into the same three columns and rows, so a drawn cell and a tapped cell share one index.
 */
package me.dalretia.text2voice.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 封面网格：每行 3 列，用 Canvas 直接绘制圆角切片。
 */
public class CoverGridView extends View {

    public interface OnSliceClickListener {
        void onSliceClick(int sliceIndex);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Path clipPath = new Path();
    private final RectF dstRect = new RectF();

    private final List<Bitmap> slices = new ArrayList<>();
    private OnSliceClickListener listener;
    private int rows = 1;

    /**
     * Field initializers run after the superclass constructor, so getResources works here; at
     * density 3 a 2dp gap is 6 pixels.
     */
    private final float gap = dp(2.0f);
    private final float corner = dp(3.0f);

    public CoverGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSlices(List<Bitmap> list, int rowCount) {
        slices.clear();
        if (list != null) {
            slices.addAll(list);
        }
        // Kept at least 1 so the row height division in drawing and touch handling never divides
        // by zero.
        rows = Math.max(1, rowCount);
        requestLayout();
        invalidate();
    }

    public void setOnSliceClickListener(OnSliceClickListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Each cell is a third of the width wide and four ninths of it tall; for width 900 and 2
        // rows the height is 800 and each cell 300 by 400.
        int height = Math.round((width * 4.0f * rows) / 9.0f);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (slices.isEmpty()) {
            return;
        }

        int w = getWidth();
        int h = getHeight();
        float cellW = w / 3.0f;
        float cellH = h / (float) rows;

        for (int i = 0; i < slices.size(); i++) {
            Bitmap bitmap = slices.get(i);
            if (bitmap == null || bitmap.isRecycled()) {
                continue;
            }
            int col = i % 3;
            int row = i / 3;
            // Insetting each side by half the gap leaves a full gap between neighbouring cells.
            dstRect.set(
                    col * cellW + gap / 2f,
                    row * cellH + gap / 2f,
                    (col + 1) * cellW - gap / 2f,
                    (row + 1) * cellH - gap / 2f
            );

            clipPath.reset();
            clipPath.addRoundRect(dstRect, corner, corner, Path.Direction.CW);

            // Save and restore confine the rounded clip to this slice; the null source rectangle
            // scales the whole bitmap into the cell.
            canvas.save();
            canvas.clipPath(clipPath);
            canvas.drawBitmap(bitmap, null, dstRect, paint);
            canvas.restore();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            int w = getWidth();
            int h = getHeight();
            if (w <= 0 || h <= 0 || slices.isEmpty()) {
                return true;
            }
            float cellW = w / 3.0f;
            float cellH = h / (float) rows;
            int col = Math.max(0, Math.min(2, (int) (event.getX() / cellW)));
            // Clamping keeps edge taps inside the grid; the size check then drops taps on empty
            // cells of a partly filled last row.
            int row = Math.max(0, Math.min(rows - 1, (int) (event.getY() / cellH)));
            int sliceIndex = row * 3 + col;
            if (sliceIndex >= 0 && sliceIndex < slices.size() && listener != null) {
                listener.onSliceClick(sliceIndex);
            }
        }
        // Returning true for every event, the down event included, is what lets this view receive
        // the later up event.
        return true;
    }

    private float dp(float dp) {
        return dp * getResources().getDisplayMetrics().density;
    }
}
