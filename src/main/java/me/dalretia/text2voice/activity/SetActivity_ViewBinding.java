/*
 * Fills the settings screen's view fields in a SetActivity and clears them again, in the
 * ButterKnife binding style. The constructor looks up every view once. unbind drops those
 * references, so the activity no longer holds its views. A binding may be unbound only once.
 */
package me.dalretia.text2voice.activity;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import me.dalretia.text2voice.R;

public class SetActivity_ViewBinding implements Unbinder {
    /**
     * The activity being filled; it becomes null on unbind, which is how a second unbind is
     * detected.
     */
    private SetActivity target;

    public SetActivity_ViewBinding(SetActivity target) {
        // Searches the window's decor view, so the activity's content view must already be set
        // before this constructor runs.
        this(target, target.getWindow().getDecorView());
    }

    public SetActivity_ViewBinding(SetActivity target, View source) {
        this.target = target;

        // Each lookup throws when the id is absent from the layout or the view has another type,
        // and the message names the field. The layout must therefore hold every one of these ids
        // with these exact view types.
        target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
        target.tv_order = Utils.findRequiredViewAsType(source, R.id.tv_order, "field 'tv_order'", TextView.class);
        // Three fields (sc, sc_cjmm, sc_float) are SwitchCompat; apart from the toolbar, the
        // others are TextViews.
        target.sc = Utils.findRequiredViewAsType(source, R.id.sc, "field 'sc'", SwitchCompat.class);
        target.tv_pay = Utils.findRequiredViewAsType(source, R.id.tv_pay, "field 'tv_pay'", TextView.class);
        target.tv_window = Utils.findRequiredViewAsType(source, R.id.tv_window, "field 'tv_window'", TextView.class);
        target.tv_help = Utils.findRequiredViewAsType(source, R.id.tv_help, "field 'tv_help'", TextView.class);
        target.tv_fankui = Utils.findRequiredViewAsType(source, R.id.tv_fankui, "field 'tv_fankui'", TextView.class);
        target.tv_guanyu = Utils.findRequiredViewAsType(source, R.id.tv_guanyu, "field 'tv_guanyu'", TextView.class);
        target.tv_jiance = Utils.findRequiredViewAsType(source, R.id.tv_jiance, "field 'tv_jiance'", TextView.class);
        target.tv_lock = Utils.findRequiredViewAsType(source, R.id.tv_lock, "field 'tv_lock'", TextView.class);
        target.sc_cjmm = Utils.findRequiredViewAsType(source, R.id.sc_cjmm, "field 'sc_cjmm'", SwitchCompat.class);
        target.tv_rule = Utils.findRequiredViewAsType(source, R.id.tv_rule, "field 'tv_rule'", TextView.class);
        target.tv_rank = Utils.findRequiredViewAsType(source, R.id.tv_rank, "field 'tv_rank'", TextView.class);
        target.tv_delete_account = Utils.findRequiredViewAsType(source, R.id.tv_delete_account, "field 'tv_delete_account'", TextView.class);
        target.tv_set_read = Utils.findRequiredViewAsType(source, R.id.tv_set_read, "field 'tv_set_read'", TextView.class);
        target.tv_xieyi = Utils.findRequiredViewAsType(source, R.id.tv_xieyi, "field 'tv_xieyi'", TextView.class);
        target.tv_invite = Utils.findRequiredViewAsType(source, R.id.tv_invite, "field 'tv_invite'", TextView.class);
        target.sc_float = Utils.findRequiredViewAsType(source, R.id.sc_float, "field 'sc_float'", SwitchCompat.class);
        target.tv_float = Utils.findRequiredViewAsType(source, R.id.tv_float, "field 'tv_float'", TextView.class);
    }

    @Override
    public void unbind() {
        SetActivity target = this.target;
        if (target == null) {
            // A second unbind stops here, before any field is touched.
            throw new IllegalStateException("Bindings already cleared.");
        }
        // Cleared before the fields, so any later unbind call reaches the exception above.
        this.target = null;

        // From here on the activity's bound fields are null, and code that touches them after
        // unbind throws a NullPointerException.
        target.toolbar = null;
        target.tv_order = null;
        target.sc = null;
        target.tv_pay = null;
        target.tv_window = null;
        target.tv_help = null;
        target.tv_fankui = null;
        target.tv_guanyu = null;
        target.tv_jiance = null;
        target.tv_lock = null;
        target.sc_cjmm = null;
        target.tv_rule = null;
        target.tv_rank = null;
        target.tv_delete_account = null;
        target.tv_set_read = null;
        target.tv_xieyi = null;
        target.tv_invite = null;
        target.sc_float = null;
        target.tv_float = null;
    }
}
