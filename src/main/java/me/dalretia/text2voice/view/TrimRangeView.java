/*
 * Horizontal bar with two draggable handles that marks a start and end percent from 0 to 100, plus
 * an optional playhead marker. Dragging picks the handle nearest the finger on touch-down, moves
 * it while keeping a minimum gap, then redraws and tells the listener. setRange and setPlayPercent
 * set values from code and do not notify. onDraw and the touch code map percent to x in the same
 * way: the track is inset by half a handle width at each end.
 */
package me.dalretia.text2voice.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 双滑块进度条，返回截取范围百分比（0-100）。
 */
public class TrimRangeView extends View {

    /**
     * Called only after a touch changes the range, never from setRange. Values are percents.
     */
    public interface OnRangeChangedListener {
        void onRangeChanged(float startPercent, float endPercent);
    }

    private static final int COLOR_TRACK = 0xFFE8EEF3;
    private static final int COLOR_DIM = 0x8CB4C4D2;
    private static final int COLOR_ACTIVE_START = 0xFF7A9BF5;
    private static final int COLOR_ACTIVE_END = 0xFF4B78F0;
    private static final int COLOR_BLUE = 0xFF4B78F0;
    /**
     * Which handle the current drag moves. It is set on ACTION_DOWN and reset on ACTION_UP or
     * ACTION_CANCEL.
     */
    private static final int HANDLE_NONE = 0;
    private static final int HANDLE_START = 1;
    private static final int HANDLE_END = 2;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint activePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint handleStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint playheadPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint playheadStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    /**
     * Sizes in pixels, converted once from dp with the screen density in the constructor.
     */
    private final float trackHeight;
    private final float handleWidth;
    private final float handleHeight;
    private final float playheadWidth;
    private final float playheadHeight;
    private OnRangeChangedListener listener;

    /**
     * startPercent stays at or below endPercent. minGapPercent is enforced only while dragging.
     * playPercent below 0 hides the playhead.
     */
    private float startPercent = 0f;
    private float endPercent = 100f;
    private float minGapPercent = 0.5f;
    private float playPercent = -1f;
    private int activeHandle = HANDLE_NONE;

    public TrimRangeView(Context context) {
        this(context, null);
    }

    public TrimRangeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TrimRangeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = context.getResources().getDisplayMetrics().density;
        trackHeight = 6f * density;
        handleWidth = 16f * density;
        handleHeight = 34f * density;
        playheadWidth = 3f * density;
        playheadHeight = 22f * density;

        trackPaint.setColor(COLOR_TRACK);
        dimPaint.setColor(COLOR_DIM);
        activePaint.setColor(COLOR_ACTIVE_END);
        handlePaint.setColor(0xFFFFFFFF);
        handleStrokePaint.setStyle(Paint.Style.STROKE);
        handleStrokePaint.setStrokeWidth(2f * density);
        handleStrokePaint.setColor(COLOR_BLUE);
        playheadPaint.setColor(0xFFFFFFFF);
        playheadStrokePaint.setStyle(Paint.Style.STROKE);
        playheadStrokePaint.setStrokeWidth(1.5f * density);
        playheadStrokePaint.setColor(COLOR_BLUE);
    }

    public void setOnRangeChangedListener(OnRangeChangedListener listener) {
        this.listener = listener;
    }

    public float getStartPercent() {
        return startPercent;
    }

    public float getEndPercent() {
        return endPercent;
    }

    public void setMinGapPercent(float minGapPercent) {
        // The gap has a floor of 0.05 percent, so handles never end up exactly on top of each
        // other through a drag.
        this.minGapPercent = Math.max(0.05f, minGapPercent);
    }

    /**
     * Clamps both values to 0 to 100, then swaps them if they are reversed. For example, (120, 30)
     * becomes (100, 30) and then start 30, end 100. The minimum gap is not applied here.
     */
    public void setRange(float start, float end) {
        start = Math.max(0f, Math.min(100f, start));
        end = Math.max(0f, Math.min(100f, end));
        if (end < start) {
            float tmp = start;
            start = end;
            end = tmp;
        }
        startPercent = start;
        endPercent = end;
        invalidate();
    }

    public void setPlayPercent(float percent) {
        // Any negative value hides the playhead, and other values are clamped, so 150 becomes 100.
        // An unchanged value skips the redraw.
        float next = percent < 0f ? -1f : Math.max(0f, Math.min(100f, percent));
        if (next == playPercent) {
            return;
        }
        playPercent = next;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        float cy = getHeight() / 2f;
        // Handle centers travel between left and right, so handles at 0% and 100% stay inside the
        // padding. For example, with width 300, no padding and density 3 (handle 48 px), left is
        // 24, right is 276 and 50% sits at x 150.
        float left = getPaddingLeft() + handleWidth / 2f;
        float right = getWidth() - getPaddingRight() - handleWidth / 2f;
        // Too narrow to place both ends, so nothing is drawn.
        if (right <= left) {
            return;
        }

        float trackWidth = right - left;
        float handleStartX = left + trackWidth * startPercent / 100f;
        float handleEndX = left + trackWidth * endPercent / 100f;

        float top = cy - trackHeight / 2f;
        float bottom = cy + trackHeight / 2f;

        rect.set(left, top, right, bottom);
        canvas.drawRoundRect(rect, trackHeight / 2f, trackHeight / 2f, trackPaint);

        // The parts outside the selection are dimmed, and each is drawn only when it has some
        // width.
        if (handleStartX > left) {
            rect.set(left, top, handleStartX, bottom);
            canvas.drawRoundRect(rect, trackHeight / 2f, trackHeight / 2f, dimPaint);
        }
        if (handleEndX < right) {
            rect.set(handleEndX, top, right, bottom);
            canvas.drawRoundRect(rect, trackHeight / 2f, trackHeight / 2f, dimPaint);
        }

        if (handleEndX > handleStartX) {
            // The gradient is rebuilt on each draw to span exactly the selected part. It is
            // removed afterwards so the paint holds no stale shader.
            activePaint.setShader(new LinearGradient(
                    handleStartX,
                    0,
                    handleEndX,
                    0,
                    COLOR_ACTIVE_START,
                    COLOR_ACTIVE_END,
                    Shader.TileMode.CLAMP
            ));
            rect.set(handleStartX, top, handleEndX, bottom);
            canvas.drawRoundRect(rect, trackHeight / 2f, trackHeight / 2f, activePaint);
            activePaint.setShader(null);
        }

        // The playhead is drawn after the track and before the handles, so a handle covers it
        // where they overlap.
        if (playPercent >= 0f) {
            float playX = left + trackWidth * playPercent / 100f;
            float pLeft = playX - playheadWidth / 2f;
            float pRight = playX + playheadWidth / 2f;
            float pTop = cy - playheadHeight / 2f;
            float pBottom = cy + playheadHeight / 2f;
            rect.set(pLeft, pTop, pRight, pBottom);
            canvas.drawRoundRect(rect, playheadWidth / 2f, playheadWidth / 2f, playheadPaint);
            canvas.drawRoundRect(rect, playheadWidth / 2f, playheadWidth / 2f, playheadStrokePaint);
        }

        // Handles are drawn last so they sit on top of everything else.
        drawHandle(canvas, handleStartX, cy, density);
        drawHandle(canvas, handleEndX, cy, density);
    }

    private void drawHandle(Canvas canvas, float cx, float cy, float density) {
        float left = cx - handleWidth / 2f;
        float right = cx + handleWidth / 2f;
        float top = cy - handleHeight / 2f;
        float bottom = cy + handleHeight / 2f;
        rect.set(left, top, right, bottom);
        // The corner radius is capped at 8 dp, which equals half the 16 dp handle width.
        float radius = Math.min(handleWidth / 2f, 8f * density);
        canvas.drawRoundRect(rect, radius, radius, handlePaint);
        canvas.drawRoundRect(rect, radius, radius, handleStrokePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) {
                    // Stops parents from taking over the gesture while a handle is dragged.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                // A tap alone also jumps the nearest handle to the finger.
                activeHandle = pickNearestHandle(x);
                updateByTouch(x);
                return true;
            case MotionEvent.ACTION_MOVE:
                // Moves do nothing unless a handle was chosen on touch-down.
                if (activeHandle != HANDLE_NONE) {
                    updateByTouch(x);
                    return true;
                }
                return false;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                activeHandle = HANDLE_NONE;
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private int pickNearestHandle(float x) {
        float density = getResources().getDisplayMetrics().density;
        float left = getPaddingLeft() + handleWidth / 2f;
        float right = getWidth() - getPaddingRight() - handleWidth / 2f;
        if (right <= left) {
            // With no track width the start handle is chosen by default.
            return HANDLE_START;
        }
        float trackWidth = right - left;
        float handleStartX = left + trackWidth * startPercent / 100f;
        float handleEndX = left + trackWidth * endPercent / 100f;
        float dStart = Math.abs(x - handleStartX);
        float dEnd = Math.abs(x - handleEndX);
        if (dStart < dEnd) {
            return HANDLE_START;
        }
        if (dEnd < dStart) {
            return HANDLE_END;
        }
        // Ties happen when the handles meet. A touch at or left of them moves start and a touch to
        // the right moves end, so the handles can be pulled apart again.
        return x <= (handleStartX + handleEndX) / 2f ? HANDLE_START : HANDLE_END;
    }

    private void updateByTouch(float x) {
        float left = getPaddingLeft() + handleWidth / 2f;
        float right = getWidth() - getPaddingRight() - handleWidth / 2f;
        if (right <= left) {
            return;
        }
        // Converts x to a percent of the track. For example, with left 24 and right 276, x 87
        // gives 63 / 252 * 100 = 25.
        float p = (x - left) / (right - left) * 100f;
        p = Math.max(0f, Math.min(100f, p));
        float newStart = startPercent;
        float newEnd = endPercent;
        if (activeHandle == HANDLE_START) {
            // Start stops minGapPercent short of end. For example, with end 40 and a gap of 0.5, a
            // touch at 60 gives 39.5.
            newStart = Math.max(0f, Math.min(p, endPercent - minGapPercent));
        } else if (activeHandle == HANDLE_END) {
            // End stops minGapPercent past start, in the same way as the start handle.
            newEnd = Math.min(100f, Math.max(p, startPercent + minGapPercent));
        }
        // When neither value changed, both the redraw and the listener call are skipped.
        if (newStart == startPercent && newEnd == endPercent) {
            return;
        }
        startPercent = newStart;
        endPercent = newEnd;
        invalidate();
        // Only a touch that really moved a handle reaches the listener.
        if (listener != null) {
            listener.onRangeChanged(startPercent, endPercent);
        }
    }
}
