package me.dalretia.voiceread.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The read-aloud screens' name for the app's SpanTextView; the behaviour is that class's.
 */
public class SpanTextView extends me.dalretia.text2voice.view.SpanTextView {

    public SpanTextView(Context context) {
        super(context);
    }

    public SpanTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SpanTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
