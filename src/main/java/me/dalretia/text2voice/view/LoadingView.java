/*
 * A dialog whose content is a layout resource, layout_loading unless a constructor passes another,
 * optionally with a theme.
 */
package me.dalretia.text2voice.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import me.dalretia.text2voice.R;

public class LoadingView extends Dialog {

    Context context;
    public int layoutRes = R.layout.layout_loading;

    public LoadingView(Context context) {
        super(context);
        this.context = context;
    }

    public LoadingView(Context context, int layoutRes) {
        super(context);
        this.context = context;
        this.layoutRes = layoutRes;
    }

    public LoadingView(Context context, int themeResId, int layoutres) {
        super(context, themeResId);
        this.context = context;
        this.layoutRes = layoutres;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // layoutRes is read only when the dialog is created, so it must be set before the dialog
        // is first shown.
        setContentView(layoutRes);
    }


}
