/*
 * Binds HomeActivity's annotated view fields to the views found by id under a root view, and nulls
 * them all again on unbind.
 */
package me.dalretia.text2voice.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import me.dalretia.text2voice.R;

public class HomeActivity_ViewBinding implements Unbinder {
  private HomeActivity target;

  /**
   * Searches from the window's decor view, so the content view must already be set, as onCreate
   * does before binding.
   */
  public HomeActivity_ViewBinding(HomeActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public HomeActivity_ViewBinding(HomeActivity target, View source) {
    this.target = target;

    // Each lookup throws an exception naming the field when the id is missing or the view has
    // another type, so a layout that drops any of these ids fails at binding time.
    target.viewPager = Utils.findRequiredViewAsType(source, R.id.vp, "field 'viewPager'", ViewPager.class);
    target.linearLayoutOne = Utils.findRequiredViewAsType(source, R.id.one, "field 'linearLayoutOne'", LinearLayout.class);
    target.linearLayoutTwo = Utils.findRequiredViewAsType(source, R.id.two, "field 'linearLayoutTwo'", LinearLayout.class);
    target.linearLayoutThree = Utils.findRequiredViewAsType(source, R.id.three, "field 'linearLayoutThree'", LinearLayout.class);
    target.linearLayoutFour = Utils.findRequiredViewAsType(source, R.id.four, "field 'linearLayoutFour'", LinearLayout.class);
    target.iv_1 = Utils.findRequiredViewAsType(source, R.id.iv_1, "field 'iv_1'", ImageView.class);
    target.tv_1 = Utils.findRequiredViewAsType(source, R.id.tv_1, "field 'tv_1'", TextView.class);
    target.iv_2 = Utils.findRequiredViewAsType(source, R.id.iv_2, "field 'iv_2'", ImageView.class);
    target.tv_2 = Utils.findRequiredViewAsType(source, R.id.tv_2, "field 'tv_2'", TextView.class);
    target.iv_3 = Utils.findRequiredViewAsType(source, R.id.iv_3, "field 'iv_3'", ImageView.class);
    target.tv_3 = Utils.findRequiredViewAsType(source, R.id.tv_3, "field 'tv_3'", TextView.class);
    target.iv_4 = Utils.findRequiredViewAsType(source, R.id.iv_4, "field 'iv_4'", ImageView.class);
    target.tv_4 = Utils.findRequiredViewAsType(source, R.id.tv_4, "field 'tv_4'", TextView.class);
  }

  /**
   * Clears the stored target before nulling the fields, so a second unbind hits the null check and
   * throws instead of running twice.
   */
  @Override
  public void unbind() {
    HomeActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.viewPager = null;
    target.linearLayoutOne = null;
    target.linearLayoutTwo = null;
    target.linearLayoutThree = null;
    target.linearLayoutFour = null;
    target.iv_1 = null;
    target.tv_1 = null;
    target.iv_2 = null;
    target.tv_2 = null;
    target.iv_3 = null;
    target.tv_3 = null;
    target.iv_4 = null;
    target.tv_4 = null;
  }
}
