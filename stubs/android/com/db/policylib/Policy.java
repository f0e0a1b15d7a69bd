// Stand-in for PolicyLib's Policy: the privacy-rule dialog (agree/refuse, two linked documents) and a permission check.
package com.db.policylib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

public class Policy {
    private static final Policy INSTANCE = new Policy();

    public interface PolicyClick {
        void policyCancelClick(int requestCode);
    }

    public interface RuleListener {
        void rule(boolean agree);

        void oneClick();

        void twoClick();
    }

    public static Policy getInstance() {
        return INSTANCE;
    }

    public boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** The first 《…》 in text links to oneClick(), the second to twoClick(), both in linkColor. */
    public void showRuleDialog(Context context, String title, String text, int linkColor, final RuleListener listener) {
        SpannableString span = new SpannableString(text);
        final int color = ContextCompat.getColor(context, linkColor);
        int from = 0;
        for (int n = 0; n < 2; n++) {
            int start = text.indexOf('《', from);
            int end = start < 0 ? -1 : text.indexOf('》', start);
            if (end < 0) {
                break;
            }
            final boolean first = n == 0;
            span.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    if (first) {
                        listener.oneClick();
                    } else {
                        listener.twoClick();
                    }
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setColor(color);
                    ds.setUnderlineText(false);
                }
            }, start, end + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            from = end + 1;
        }
        TextView tv = new TextView(context);
        int pad = (int) (20 * context.getResources().getDisplayMetrics().density);
        tv.setPadding(pad, pad / 2, pad, pad / 2);
        tv.setTextSize(14);
        tv.setText(span);
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        ScrollView scroll = new ScrollView(context);
        scroll.addView(tv);
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(scroll)
                .setCancelable(false)
                .setPositiveButton("同意", (d, w) -> listener.rule(true))
                .setNegativeButton("不同意", (d, w) -> listener.rule(false))
                .show();
    }
}
