/*
 * Binds the views of WifiQRCodeActivity's layout onto its fields and later clears them. The
 * constructor looks up nine views by resource id under a root view and casts each to its declared
 * widget type. unbind() must be called at most once: it drops the target reference and nulls every
 * field it filled.
 */
package me.dalretia.text2voice.qrcode;

import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import me.dalretia.text2voice.R;

public class WifiQRCodeActivity_ViewBinding implements Unbinder {
    private WifiQRCodeActivity target;

    /**
     * Uses the activity window's decor view as the root, so every id is searched across the whole
     * window content.
     */
    public WifiQRCodeActivity_ViewBinding(WifiQRCodeActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    public WifiQRCodeActivity_ViewBinding(WifiQRCodeActivity target, View source) {
        this.target = target;

        // Each lookup is ButterKnife's required lookup, so a missing id or a view of another type
        // throws at once, naming the field in the message, instead of leaving a null field.
        target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
        target.et_name = Utils.findRequiredViewAsType(source, R.id.et_name, "field 'et_name'", EditText.class);
        target.et_password = Utils.findRequiredViewAsType(source, R.id.et_password, "field 'et_password'", EditText.class);
        target.rg_type = Utils.findRequiredViewAsType(source, R.id.rg_type, "field 'rg_type'", RadioGroup.class);
        target.rb_wpa = Utils.findRequiredViewAsType(source, R.id.rb_wpa, "field 'rb_wpa'", RadioButton.class);
        target.rb_wep = Utils.findRequiredViewAsType(source, R.id.rb_wep, "field 'rb_wep'", RadioButton.class);
        target.rb_none = Utils.findRequiredViewAsType(source, R.id.rb_none, "field 'rb_none'", RadioButton.class);
        target.tv_ok = Utils.findRequiredViewAsType(source, R.id.tv_ok, "field 'tv_ok'", TextView.class);
        target.tv_connect = Utils.findRequiredViewAsType(source, R.id.tv_connect, "field 'tv_connect'", TextView.class);
    }

    @Override
    public void unbind() {
        // The target is read into a local and the stored reference is cleared before the fields
        // are nulled, so a second unbind() finds null and throws instead of running again.
        WifiQRCodeActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.toolbar = null;
        target.et_name = null;
        target.et_password = null;
        target.rg_type = null;
        target.rb_wpa = null;
        target.rb_wep = null;
        target.rb_none = null;
        target.tv_ok = null;
        target.tv_connect = null;
    }
}
