/*
 * Binds Login2Activity's toolbar, its two rule links, the QQ and WeChat texts and images, and the
 * agreement checkbox to its fields, and sets them all back to null on unbind.
 */
package me.dalretia.text2voice.uc;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import me.dalretia.text2voice.R;

public class Login2Activity_ViewBinding implements Unbinder {
  private Login2Activity target;

  public Login2Activity_ViewBinding(Login2Activity target) {
    // The search starts at the window's decor view, so the content view must already be set when
    // this runs.
    this(target, target.getWindow().getDecorView());
  }

  public Login2Activity_ViewBinding(Login2Activity target, View source) {
    this.target = target;

    // Each lookup throws, naming the quoted field, if the id is missing or the view has another
    // type, so all eight views must exist in the layout.
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.tv_userRule = Utils.findRequiredViewAsType(source, R.id.tv_userRule, "field 'tv_userRule'", TextView.class);
    target.tv_private = Utils.findRequiredViewAsType(source, R.id.tv_private, "field 'tv_private'", TextView.class);
    target.tv_weixin = Utils.findRequiredViewAsType(source, R.id.tv_weixin, "field 'tv_weixin'", TextView.class);
    target.tv_qq = Utils.findRequiredViewAsType(source, R.id.tv_qq, "field 'tv_qq'", TextView.class);
    target.iv_qq = Utils.findRequiredViewAsType(source, R.id.iv_qq, "field 'iv_qq'", ImageView.class);
    target.iv_weixin = Utils.findRequiredViewAsType(source, R.id.iv_weixin, "field 'iv_weixin'", ImageView.class);
    target.cb_rule = Utils.findRequiredViewAsType(source, R.id.cb_rule, "field 'cb_rule'", CheckBox.class);
  }

  @Override
  public void unbind() {
    Login2Activity target = this.target;
    // A second unbind throws, because the first one cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.tv_userRule = null;
    target.tv_private = null;
    target.tv_weixin = null;
    target.tv_qq = null;
    target.iv_qq = null;
    target.iv_weixin = null;
    target.cb_rule = null;
  }
}
