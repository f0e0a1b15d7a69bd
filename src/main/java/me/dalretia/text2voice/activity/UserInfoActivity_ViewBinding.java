/*
 * Binds the activity's annotated view fields to views looked up by id under a root view, and
 * clears them again on unbind. The one-argument constructor uses the window's decor view as the
 * root, so it must run after setContentView. Each lookup is required and fails when the view is
 * missing or has another type.
 */
package me.dalretia.text2voice.activity;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import me.dalretia.text2voice.R;
import me.dalretia.text2voice.view.CircleImageView;

public class UserInfoActivity_ViewBinding implements Unbinder {
  /**
   * Held only so unbind can reach the activity; it is null once unbound.
   */
  private UserInfoActivity target;

  public UserInfoActivity_ViewBinding(UserInfoActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public UserInfoActivity_ViewBinding(UserInfoActivity target, View source) {
    this.target = target;

    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.iv_avatar = Utils.findRequiredViewAsType(source, R.id.iv_avatar, "field 'iv_avatar'", CircleImageView.class);
    target.tv_nickname = Utils.findRequiredViewAsType(source, R.id.tv_nickname, "field 'tv_nickname'", TextView.class);
    target.tv_user_id = Utils.findRequiredViewAsType(source, R.id.tv_user_id, "field 'tv_user_id'", TextView.class);
    // The two rows are plain Views, so they are looked up without a type check.
    target.row_nick = Utils.findRequiredView(source, R.id.row_nick, "field 'row_nick'");
    target.row_gender = Utils.findRequiredView(source, R.id.row_gender, "field 'row_gender'");
    target.tv_nick_value = Utils.findRequiredViewAsType(source, R.id.tv_nick_value, "field 'tv_nick_value'", TextView.class);
    target.tv_gender_value = Utils.findRequiredViewAsType(source, R.id.tv_gender_value, "field 'tv_gender_value'", TextView.class);
    target.tv_vip_level_value = Utils.findRequiredViewAsType(source, R.id.tv_vip_level_value, "field 'tv_vip_level_value'", TextView.class);
    target.tv_score_value = Utils.findRequiredViewAsType(source, R.id.tv_score_value, "field 'tv_score_value'", TextView.class);
    target.tv_reg_time_value = Utils.findRequiredViewAsType(source, R.id.tv_reg_time_value, "field 'tv_reg_time_value'", TextView.class);
    target.tv_vip_end_time_value = Utils.findRequiredViewAsType(source, R.id.tv_vip_end_time_value, "field 'tv_vip_end_time_value'", TextView.class);
    target.tv_last_checkin_value = Utils.findRequiredViewAsType(source, R.id.tv_last_checkin_value, "field 'tv_last_checkin_value'", TextView.class);
    target.tv_checkin = Utils.findRequiredViewAsType(source, R.id.tv_checkin, "field 'tv_checkin'", TextView.class);
  }

  @Override
  public void unbind() {
    UserInfoActivity target = this.target;
    // Calling unbind twice throws, because the first call clears target before it clears the
    // fields.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Releases every bound view so the activity no longer holds references to its old layout.
    target.toolbar = null;
    target.iv_avatar = null;
    target.tv_nickname = null;
    target.tv_user_id = null;
    target.row_nick = null;
    target.row_gender = null;
    target.tv_nick_value = null;
    target.tv_gender_value = null;
    target.tv_vip_level_value = null;
    target.tv_score_value = null;
    target.tv_reg_time_value = null;
    target.tv_vip_end_time_value = null;
    target.tv_last_checkin_value = null;
    target.tv_checkin = null;
  }
}
