// Stand-in for pager2banner's IndicatorView: a row of dots, the current page's dot in the selector colour.
package com.to.aboomy.pager2banner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

public class IndicatorView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private final float spacing;
    private int color = 0x88888888;
    private int selectorColor = 0xffffffff;
    private int count;
    private int current;

    public IndicatorView(Context context) {
        super(context);
        float dp = context.getResources().getDisplayMetrics().density;
        radius = 3 * dp;
        spacing = 8 * dp;
    }

    public IndicatorView setIndicatorColor(int color) {
        this.color = color;
        invalidate();
        return this;
    }

    public IndicatorView setIndicatorSelectorColor(int color) {
        this.selectorColor = color;
        invalidate();
        return this;
    }

    void setCount(int count) {
        this.count = count;
        requestLayout();
        invalidate();
    }

    void setCurrent(int current) {
        this.current = current;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = (int) (count * 2 * radius + Math.max(0, count - 1) * spacing) + getPaddingLeft() + getPaddingRight();
        int h = (int) (2 * radius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cy = getHeight() / 2f;
        float x = getPaddingLeft() + radius;
        for (int i = 0; i < count; i++) {
            paint.setColor(i == current ? selectorColor : color);
            canvas.drawCircle(x, cy, radius, paint);
            x += 2 * radius + spacing;
        }
    }
}
