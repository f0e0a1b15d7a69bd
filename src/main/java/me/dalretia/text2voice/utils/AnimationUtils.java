package me.dalretia.text2voice.utils;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * Touch feedback for image buttons.
 */
public class AnimationUtils {
    private static final int PRESSED_SHADE = Color.argb(80, 0, 0, 0);

    /**
     * Darkens the image while it is pressed. With keepClick the touch goes on to the view's own
     * click handling; without it the touch ends here.
     */
    @SuppressLint("ClickableViewAccessibility")
    public static void addTouchDrak(ImageView imageView, final boolean keepClick) {
        imageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ImageView iv = (ImageView) v;
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        iv.setColorFilter(PRESSED_SHADE);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        iv.clearColorFilter();
                        break;
                }
                return !keepClick;
            }
        });
    }
}
