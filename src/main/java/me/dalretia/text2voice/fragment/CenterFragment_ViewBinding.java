/*
 * Connects CenterFragment's view fields to the views in its layout. The constructor looks up each
 * id in the given root view and assigns the view, typed to match the field. A view that is missing
 * or of the wrong type makes findRequiredViewAsType throw, so a layout without any of these ids
 * fails at bind time. unbind sets every field back to null and clears the stored target. A second
 * unbind call throws.
 */
package me.dalretia.text2voice.fragment;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import me.dalretia.text2voice.R;

public class CenterFragment_ViewBinding implements Unbinder {
  /**
   * Holds the fragment from construction until unbind. Its null value is how unbind detects a
   * repeated call.
   */
  private CenterFragment target;

  @UiThread
  public CenterFragment_ViewBinding(CenterFragment target, View source) {
    this.target = target;

    // The quoted field name is used in the exception message when the lookup fails.
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.ll_login = Utils.findRequiredViewAsType(source, R.id.ll_login, "field 'll_login'", LinearLayout.class);
    target.tv_user_badge = Utils.findRequiredViewAsType(source, R.id.tv_user_badge, "field 'tv_user_badge'", TextView.class);
    target.tv_user_id = Utils.findRequiredViewAsType(source, R.id.tv_user_id, "field 'tv_user_id'", TextView.class);
    target.ll_score = Utils.findRequiredViewAsType(source, R.id.ll_score, "field 'll_score'", LinearLayout.class);
    target.ll_score_detail = Utils.findRequiredViewAsType(source, R.id.ll_score_detail, "field 'll_score_detail'", LinearLayout.class);
    target.iv_photo = Utils.findRequiredViewAsType(source, R.id.iv_photo, "field 'iv_photo'", ImageView.class);
    target.iv_vip = Utils.findRequiredViewAsType(source, R.id.iv_vip, "field 'iv_vip'", ImageView.class);
    target.tv_name = Utils.findRequiredViewAsType(source, R.id.tv_name, "field 'tv_name'", TextView.class);
    target.tv_checkin = Utils.findRequiredViewAsType(source, R.id.tv_checkin, "field 'tv_checkin'", TextView.class);
    target.tv_earn_score = Utils.findRequiredViewAsType(source, R.id.tv_earn_score, "field 'tv_earn_score'", TextView.class);
    target.scrollview = Utils.findRequiredViewAsType(source, R.id.scrollview, "field 'scrollview'", ScrollView.class);
    target.tv_loginout = Utils.findRequiredViewAsType(source, R.id.tv_loginout, "field 'tv_loginout'", TextView.class);
    target.tv_vip = Utils.findRequiredViewAsType(source, R.id.tv_vip, "field 'tv_vip'", TextView.class);
    target.tv_all = Utils.findRequiredViewAsType(source, R.id.tv_all, "field 'tv_all'", TextView.class);
    target.fl_vip = Utils.findRequiredViewAsType(source, R.id.fl_vip, "field 'fl_vip'", FrameLayout.class);
    target.tv_time = Utils.findRequiredViewAsType(source, R.id.tv_time, "field 'tv_time'", TextView.class);
    target.tv_favorite = Utils.findRequiredViewAsType(source, R.id.tv_favorite, "field 'tv_favorite'", TextView.class);
    target.tv_order = Utils.findRequiredViewAsType(source, R.id.tv_order, "field 'tv_order'", TextView.class);
    target.tv_feedback = Utils.findRequiredViewAsType(source, R.id.tv_feedback, "field 'tv_feedback'", TextView.class);
    target.tv_help = Utils.findRequiredViewAsType(source, R.id.tv_help, "field 'tv_help'", TextView.class);
    target.tv_about = Utils.findRequiredViewAsType(source, R.id.tv_about, "field 'tv_about'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    CenterFragment target = this.target;
    // Reading target into a local and then clearing the field makes any later call hit this check.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // After this, the fragment no longer holds any views, and code that uses these fields needs a
    // new bind first.
    target.toolbar = null;
    target.ll_login = null;
    target.tv_user_badge = null;
    target.tv_user_id = null;
    target.ll_score = null;
    target.ll_score_detail = null;
    target.iv_photo = null;
    target.iv_vip = null;
    target.tv_name = null;
    target.tv_checkin = null;
    target.tv_earn_score = null;
    target.scrollview = null;
    target.tv_loginout = null;
    target.tv_vip = null;
    target.tv_all = null;
    target.fl_vip = null;
    target.tv_time = null;
    target.tv_favorite = null;
    target.tv_order = null;
    target.tv_feedback = null;
    target.tv_help = null;
    target.tv_about = null;
  }
}
