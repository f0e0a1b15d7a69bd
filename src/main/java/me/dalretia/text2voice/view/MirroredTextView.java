/*
 * Text view that can draw its text flipped left to right. When the mirror flag is set, onDraw
 * moves and flips the canvas before the normal text drawing runs.
 */
package me.dalretia.text2voice.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class MirroredTextView extends AppCompatTextView {

    private boolean isMirror = false;

    public MirroredTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (isMirror)
        {
            // The translate has to come first so that the flipped x range lands back inside the
            // view. For example, with width 200 a glyph at x 10 is drawn at 200 - 10 = 190.
            canvas.translate(getWidth(), 0);
            canvas.scale(-1, 1);
        }
        super.onDraw(canvas);
    }

    public void setIsMirror(boolean isMirror)
    {
        this.isMirror = isMirror;
        // Redraws at once so the new orientation shows without waiting for a text change.
        invalidate();
    }
}
