/*
 * Draws nine circles in a centred square and, during a drag, records the cells the finger passes
 * over in order, ignoring repeats. The touch handler and onDraw share the pattern list, the
 * drawing flag and the last touch point. The pattern stays on screen after the finger lifts until
 * clearPattern or the next touch-down.
 */
package me.dalretia.text2voice.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A 3x3 gesture grid: a drag links cells 0-8 (row by row), each at most once; lifting the finger
 * hands the list of linked cells to the listener.
 */
public class LockPatternView extends View {

    public interface OnPatternListener {
        void onPatternDetected(List<Integer> pattern);
    }

    /**
     * Cells in the order they were reached; no cell appears twice.
     */
    private final List<Integer> pattern = new ArrayList<>();
    private final Paint cellPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnPatternListener listener;
    private float touchX, touchY;
    private boolean drawing;

    public LockPatternView(Context context) {
        this(context, null);
    }

    public LockPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Stroke widths are in pixels and are not scaled by screen density.
        cellPaint.setStyle(Paint.Style.STROKE);
        cellPaint.setStrokeWidth(4);
        linePaint.setStrokeWidth(8);
        linePaint.setColor(0xFF1E88E5);
    }

    public void setOnPatternListener(OnPatternListener listener) {
        this.listener = listener;
    }

    public void clearPattern() {
        pattern.clear();
        drawing = false;
        invalidate();
    }

    /** The centre of a cell (0-8) in view coordinates: cells fill a centred square. */
    public float[] cellCenter(int cell) {
        // Example: a 300x400 view gives a side of 300 and a top of 50, so cell 5 (row 1, column 2)
        // is centred at (250, 200).
        float side = Math.min(getWidth(), getHeight());
        float left = (getWidth() - side) / 2f, top = (getHeight() - side) / 2f;
        return new float[]{left + (cell % 3 + 0.5f) * side / 3f, top + (cell / 3 + 0.5f) * side / 3f};
    }

    private float radius() {
        // A tenth of the square's side, for example 30 px for a 300 px side, so the hit circles
        // leave gaps between cells.
        return Math.min(getWidth(), getHeight()) / 10f;
    }

    private int cellAt(float x, float y) {
        float r = radius();
        for (int i = 0; i < 9; i++) {
            float[] c = cellCenter(i);
            float dx = x - c[0], dy = y - c[1];
            // A point in a gap returns -1. Passing between cells therefore adds nothing, and a
            // cell the path jumps over is not added.
            if (dx * dx + dy * dy <= r * r) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        touchX = event.getX();
        touchY = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                pattern.clear();
                drawing = true;
                // falls through: the cell under the finger is the first one
            case MotionEvent.ACTION_MOVE:
                int cell = cellAt(touchX, touchY);
                if (cell >= 0 && !pattern.contains(cell)) {
                    pattern.add(cell);
                }
                break;
            case MotionEvent.ACTION_UP:
                drawing = false;
                if (!pattern.isEmpty() && listener != null) {
                    // The listener receives a copy, so later clearing of the view does not change
                    // it. An empty pattern, from a touch that hit no cell, is not reported.
                    listener.onPatternDetected(new ArrayList<>(pattern));
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture is discarded without calling the listener.
                clearPattern();
                break;
        }
        invalidate();
        // Returning true keeps the move and up events of the gesture coming to this view.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float r = radius();
        for (int i = 0; i < 9; i++) {
            float[] c = cellCenter(i);
            cellPaint.setColor(pattern.contains(i) ? 0xFF1E88E5 : 0xFF999999);
            canvas.drawCircle(c[0], c[1], r, cellPaint);
            if (pattern.contains(i)) {
                canvas.drawCircle(c[0], c[1], r / 3, linePaint);
            }
        }
        for (int i = 1; i < pattern.size(); i++) {
            float[] a = cellCenter(pattern.get(i - 1)), b = cellCenter(pattern.get(i));
            canvas.drawLine(a[0], a[1], b[0], b[1], linePaint);
        }
        // While the finger is down, the path ends with a line from the last linked cell to the
        // finger.
        if (drawing && !pattern.isEmpty()) {
            float[] a = cellCenter(pattern.get(pattern.size() - 1));
            canvas.drawLine(a[0], a[1], touchX, touchY, linePaint);
        }
    }
}
