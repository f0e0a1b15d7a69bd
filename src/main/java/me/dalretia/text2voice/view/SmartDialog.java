/*
 * Dialog whose content comes from a layout resource id held in layoutRes and inflated in onCreate.
 * The one-argument constructor leaves layoutRes at 0, so the public field has to be set before the
 * dialog is first shown.
 */
package me.dalretia.text2voice.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.PopupWindow;
import android.widget.TextView;

public class SmartDialog extends Dialog {

    Context context;
    public int layoutRes;
    private PopupWindow popupWindow;
    public TextView tv_username;

    public SmartDialog(Context context) {
        super(context);
        this.context = context;
    }

    public SmartDialog(Context context, int layout) {
        super(context);
        this.context = context;
        layoutRes = layout;
    }

    public SmartDialog(Context context, int themeResId, int layout) {
        // themeResId goes to Dialog and styles the dialog window.
        super(context, themeResId);
        this.context = context;
        layoutRes = layout;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Dialog calls onCreate once, on the first show, so a later change to layoutRes has no
        // effect on a dialog already created.
        setContentView(layoutRes);
    }
}
