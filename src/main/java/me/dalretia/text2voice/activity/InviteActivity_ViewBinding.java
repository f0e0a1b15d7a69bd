/*
 * Fills InviteActivity's @BindView fields with views found in its layout, and clears them again on
 * unbind, as ButterKnife expects.
 */
package me.dalretia.text2voice.activity;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import me.dalretia.text2voice.R;

public class InviteActivity_ViewBinding implements Unbinder {
    private InviteActivity target;

    public InviteActivity_ViewBinding(InviteActivity target) {
        // The single-argument form searches the whole window through its decor view.
        this(target, target.getWindow().getDecorView());
    }

    public InviteActivity_ViewBinding(InviteActivity target, View source) {
        this.target = target;

        // Each lookup fails, naming the quoted field, if the id is absent or the view is of
        // another type.
        target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
        target.tv_invite = Utils.findRequiredViewAsType(source, R.id.tv_invite, "field 'tv_invite'", TextView.class);
        target.et_content = Utils.findRequiredViewAsType(source, R.id.et_content, "field 'et_content'", EditText.class);
        target.tv_ok = Utils.findRequiredViewAsType(source, R.id.tv_ok, "field 'tv_ok'", TextView.class);
        target.tv_haibao = Utils.findRequiredViewAsType(source, R.id.tv_haibao, "field 'tv_haibao'", TextView.class);
        target.tv_textshare = Utils.findRequiredViewAsType(source, R.id.tv_textshare, "field 'tv_textshare'", TextView.class);
        target.tv_shouyi = Utils.findRequiredViewAsType(source, R.id.tv_shouyi, "field 'tv_shouyi'", TextView.class);
    }

    @Override
    public void unbind() {
        InviteActivity target = this.target;
        // The target is set to null before the fields are cleared, so a second unbind is detected
        // and throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.toolbar = null;
        target.tv_invite = null;
        target.et_content = null;
        target.tv_ok = null;
        target.tv_haibao = null;
        target.tv_textshare = null;
        target.tv_shouyi = null;
    }
}
