/*
 * Text view that splits its text into pieces, makes each piece clickable and marks the chosen
 * piece in blue. setTextString gets the pieces from Utils.stringList and adds one click span per
 * piece. A click passes the piece's index and text to the listener, then calls setForgroundSpan.
 * setForgroundSpan rebuilds every span on the plain text, colors the chosen piece and stores it as
 * currentIndex. clickSpan runs the same path from code.
 */
package me.dalretia.text2voice.view;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import java.util.ArrayList;

import me.dalretia.text2voice.entity.TextString;
import me.dalretia.text2voice.utils.Utils;

public class SpanTextView extends AppCompatTextView {

    /**
     * Pieces with their begin and end offsets into the shown text. The list is replaced on each
     * setTextString call.
     */
    private ArrayList<TextString> list = new ArrayList<>();
    private OnSpanClickListener onSpanClickListener;
    /**
     * Parallel to list: entry i is the span for piece i, and clickSpan relies on that match.
     */
    private ArrayList<NoLineClickSpan> clickSpans = new ArrayList<>();
    /**
     * Index of the highlighted piece. setCurrentIndex changes it without repainting.
     */
    private int currentIndex = 0;

    public SpanTextView(Context context) {
        super(context);
        init(context);
    }

    public SpanTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SpanTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {

    }

    public void setTextString(String value) {
        setText(value);

        list.clear();
        // Offsets are taken from the text the view holds after setText, and the spans below are
        // placed at those offsets.
        list.addAll(Utils.stringList(getText().toString()));

        SpannableString spannableString = new SpannableString(value);
        clickSpans.clear();
        for (int i = 0; i < list.size(); i++) {
            TextString textString = list.get(i);
            final int position = i;
            NoLineClickSpan click = new NoLineClickSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    // The listener is called without a null check, so setOnSpanClickListener must
                    // be called before any piece can be clicked.
                    onSpanClickListener.OnSpanClickListener(position, textString.getText());
                    setForgroundSpan(position);
                }
            };
            spannableString.setSpan(click, textString.getBegin(), textString.getEnd(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            clickSpans.add(click);
        }

        setHighlightColor(Color.TRANSPARENT);
        // LinkMovementMethod makes the spans respond to taps. The transparent highlight hides the
        // default tint shown while a span is pressed.
        setMovementMethod(LinkMovementMethod.getInstance());
        setText(spannableString);
    }

    //设置选中
    public void setForgroundSpan(int position) {
        // Starts again from plain text and drops all earlier spans, so only one piece is ever
        // blue. The click spans are rebuilt because the old spannable is thrown away.
        SpannableString spannableString = new SpannableString(getText().toString());
        clickSpans.clear();
        for (int i = 0; i < list.size(); i++) {
            TextString textString = list.get(i);
            final int pos = i;
            NoLineClickSpan click = new NoLineClickSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    onSpanClickListener.OnSpanClickListener(pos, textString.getText());
                    setForgroundSpan(pos);
                }
            };
            spannableString.setSpan(click, textString.getBegin(), textString.getEnd(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            clickSpans.add(click);
        }

        // position must lie in 0 to size - 1, or list.get throws.
        spannableString.setSpan(new ForegroundColorSpan(Color.BLUE), list.get(position).getBegin(), list.get(position).getEnd(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        setText(spannableString);
        // currentIndex is updated only after the text is redrawn.
        currentIndex = position;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public int getMaxSize() {
        return list.size();
    }

    public ArrayList<TextString> getList() {
        return list;
    }

    public TextString getCurrentTextString() {
        // Throws when the list is empty or currentIndex is out of range.
        return list.get(currentIndex);
    }

    public void clickSpan(int index) {
        // Has the same effect as tapping piece index, including the listener call and the
        // highlight.
        clickSpans.get(index).onClick(this);
    }

    class NoLineClickSpan extends ClickableSpan {

        @Override
        public void updateDrawState(@NonNull TextPaint ds) {
            // Pieces are drawn in plain black with no link underline.
            ds.setColor(Color.BLACK);
            ds.setUnderlineText(false);
        }

        @Override
        public void onClick(@NonNull View widget) {

        }
    }

    public interface OnSpanClickListener {
        void OnSpanClickListener(int position, String text);
    }

    public void setOnSpanClickListener(OnSpanClickListener onSpanClickListener) {
        this.onSpanClickListener = onSpanClickListener;
    }
}
