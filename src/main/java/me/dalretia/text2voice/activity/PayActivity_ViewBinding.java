/*
 * Looks up PayActivity's toolbar, package radio group, three package buttons and two
 * payment-channel text views under a root view, stores them in the activity's fields, and clears
 * them on unbind.
 */
package me.dalretia.text2voice.activity;

import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import me.dalretia.text2voice.R;
import me.dalretia.text2voice.view.FlowRadioGroup;

public class PayActivity_ViewBinding implements Unbinder {
  private PayActivity target;

  /**
   * Uses the window's decor view as the root, so the activity's layout must be set before this
   * runs.
   */
  public PayActivity_ViewBinding(PayActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public PayActivity_ViewBinding(PayActivity target, View source) {
    this.target = target;

    // Each required lookup fails if its id is missing from the layout or the view is not of the
    // named type.
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.rg = Utils.findRequiredViewAsType(source, R.id.rg, "field 'rg'", FlowRadioGroup.class);
    target.rb_1 = Utils.findRequiredViewAsType(source, R.id.rb_1, "field 'rb_1'", RadioButton.class);
    target.rb_2 = Utils.findRequiredViewAsType(source, R.id.rb_2, "field 'rb_2'", RadioButton.class);
    target.rb_3 = Utils.findRequiredViewAsType(source, R.id.rb_3, "field 'rb_3'", RadioButton.class);
    target.tv_zhifubao = Utils.findRequiredViewAsType(source, R.id.tv_zhifubao, "field 'tv_zhifubao'", TextView.class);
    target.tv_weixin = Utils.findRequiredViewAsType(source, R.id.tv_weixin, "field 'tv_weixin'", TextView.class);
  }

  @Override
  public void unbind() {
    PayActivity target = this.target;
    // Unbinding twice throws. The target is dropped first, then every bound field is set to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.rg = null;
    target.rb_1 = null;
    target.rb_2 = null;
    target.rb_3 = null;
    target.tv_zhifubao = null;
    target.tv_weixin = null;
  }
}
