/*
 * Wires each view field of a PayVipActivity to the view with the matching id under a root view,
 * cast to the field's declared type. The constructor fills every field at once, and unbind() later
 * sets the same fields back to null. unbind() can run only once per binding, because it clears the
 * stored target on its first call.
 */
package me.dalretia.text2voice.activity;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import me.dalretia.text2voice.R;
import me.dalretia.text2voice.view.FlowRadioGroup;

public class PayVipActivity_ViewBinding implements Unbinder {
    private PayVipActivity target;

    /**
     * Uses the activity window's decor view as the root, so lookups cover the whole window
     * content.
     */
    public PayVipActivity_ViewBinding(PayVipActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    public PayVipActivity_ViewBinding(PayVipActivity target, View source) {
        this.target = target;

        // Each lookup is required: ButterKnife's findRequiredViewAsType throws if the id is absent
        // or the view has another type, and the quoted text names the field in that error.
        target.rg = Utils.findRequiredViewAsType(source, R.id.rg, "field 'rg'", FlowRadioGroup.class);
        target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
        target.tv_zhifubao = Utils.findRequiredViewAsType(source, R.id.tv_zhifubao, "field 'tv_zhifubao'", TextView.class);
        target.tv_weixin = Utils.findRequiredViewAsType(source, R.id.tv_weixin, "field 'tv_weixin'", TextView.class);
        target.et_key = Utils.findRequiredViewAsType(source, R.id.et_key, "field 'et_key'", EditText.class);
        target.tv_ok = Utils.findRequiredViewAsType(source, R.id.tv_ok, "field 'tv_ok'", TextView.class);
        target.tv_name = Utils.findRequiredViewAsType(source, R.id.tv_name, "field 'tv_name'", TextView.class);
        target.tv_time = Utils.findRequiredViewAsType(source, R.id.tv_time, "field 'tv_time'", TextView.class);
        target.tv_charge = Utils.findRequiredViewAsType(source, R.id.tv_charge, "field 'tv_charge'", TextView.class);
        target.tv_score = Utils.findRequiredViewAsType(source, R.id.tv_score, "field 'tv_score'", TextView.class);
        target.rb_1 = Utils.findRequiredViewAsType(source, R.id.rb_1, "field 'rb_1'", RadioButton.class);
        target.rb_2 = Utils.findRequiredViewAsType(source, R.id.rb_2, "field 'rb_2'", RadioButton.class);
        target.rb_3 = Utils.findRequiredViewAsType(source, R.id.rb_3, "field 'rb_3'", RadioButton.class);
        target.rb_4 = Utils.findRequiredViewAsType(source, R.id.rb_4, "field 'rb_4'", RadioButton.class);
        target.iv_more_vip = Utils.findRequiredViewAsType(source, R.id.iv_more_vip, "field 'iv_more_vip'", ImageView.class);
    }

    @Override
    public void unbind() {
        PayVipActivity target = this.target;
        // A second unbind() call finds target already null and throws instead of silently doing
        // nothing.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        // Clears the stored reference before nulling the fields, so the binding no longer keeps
        // the activity reachable.
        this.target = null;

        target.rg = null;
        target.toolbar = null;
        target.tv_zhifubao = null;
        target.tv_weixin = null;
        target.et_key = null;
        target.tv_ok = null;
        target.tv_name = null;
        target.tv_time = null;
        target.tv_charge = null;
        target.tv_score = null;
        target.rb_1 = null;
        target.rb_2 = null;
        target.rb_3 = null;
        target.rb_4 = null;
        target.iv_more_vip = null;
    }
}
