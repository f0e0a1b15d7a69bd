/*
 * Scrolls a single line by drawing the text itself at an offset, which a self-reposting Runnable
 * lowers every 16 ms; when not scrolling, normal TextView drawing is used. The scrolling flag
 * decides both whether the ticker restarts on attach and which drawing path onDraw takes.
 */
package me.dalretia.text2voice.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * One-line notice that, once started, runs its text from the right edge to the left, over and
 * over, until stopped.
 */
public class MarqueeTextView extends AppCompatTextView {

    private static final long FRAME_MS = 16;
    private final float step;
    private float offsetX;
    private boolean scrolling;

    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            offsetX -= step;
            // Once the whole text has left on the left, it comes in again from the right.
            if (offsetX < -getPaint().measureText(getText().toString())) {
                // Example: with a width of 400, a text 600 px wide and a step of 2, the offset
                // reaches -602 after 501 frames and jumps back to 400.
                offsetX = getWidth();
            }
            invalidate();
            postDelayed(this, FRAME_MS);
        }
    };

    public MarqueeTextView(Context context) {
        this(context, null);
    }

    public MarqueeTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public MarqueeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setSingleLine(true);
        // One dp per frame in pixels, roughly 60 dp a second at a 16 ms frame.
        step = context.getResources().getDisplayMetrics().density;
    }

    public void startScroll() {
        // Removing first keeps a single ticker chain when start is called again. If called before
        // layout, getWidth() is 0 and the text starts at the left padding.
        removeCallbacks(ticker);
        scrolling = true;
        offsetX = getWidth();
        post(ticker);
    }

    public void stopScroll() {
        scrolling = false;
        removeCallbacks(ticker);
        offsetX = 0;
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the ticker while detached; onAttachedToWindow restarts it if scrolling is still
        // set.
        removeCallbacks(ticker);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrolling) {
            removeCallbacks(ticker);
            post(ticker);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!scrolling) {
            super.onDraw(canvas);
            return;
        }
        Paint paint = getPaint();
        paint.setColor(getCurrentTextColor());
        Paint.FontMetrics fm = paint.getFontMetrics();
        // fm.top is negative, so this puts the middle of the font's box at the middle of the view.
        float baseline = (getHeight() - fm.bottom - fm.top) / 2f;
        canvas.drawText(getText().toString(), getPaddingLeft() + offsetX, baseline, paint);
    }
}
