/*
 * Butter Knife binding that fills QRCodeShowActivity's code image, save and change texts and
 * toolbar from a view tree, and clears them again on unbind.
 */
package me.dalretia.text2voice.qrcode;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import me.dalretia.text2voice.R;

public class QRCodeShowActivity_ViewBinding implements Unbinder {
    private QRCodeShowActivity target;

    public QRCodeShowActivity_ViewBinding(QRCodeShowActivity target) {
        // With no source view given, it binds against the activity's decor view, so the layout
        // must already be set.
        this(target, target.getWindow().getDecorView());
    }

    public QRCodeShowActivity_ViewBinding(QRCodeShowActivity target, View source) {
        this.target = target;

        // Each lookup throws if the id is missing or the view is not of the given class.
        target.iv_code = Utils.findRequiredViewAsType(source, R.id.iv_code, "field 'iv_code'", ImageView.class);
        target.tv_save = Utils.findRequiredViewAsType(source, R.id.tv_save, "field 'tv_save'", TextView.class);
        target.tv_change = Utils.findRequiredViewAsType(source, R.id.tv_change, "field 'tv_change'", TextView.class);
        target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    }

    @Override
    public void unbind() {
        QRCodeShowActivity target = this.target;
        // A second unbind throws, because the first one cleared target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.iv_code = null;
        target.tv_save = null;
        target.tv_change = null;
        target.toolbar = null;
    }
}
