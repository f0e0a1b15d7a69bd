/*
 * Binds WxListActivity's toolbar, view pager and bottom navigation to its fields by view ID, and
 * clears them again on unbind. The one-argument constructor searches the window decor view. Each
 * lookup throws if the ID is missing or the view has another type.
 */
package me.dalretia.text2voice.wx;

import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import me.dalretia.text2voice.R;

public class WxListActivity_ViewBinding implements Unbinder {
  private WxListActivity target;

  public WxListActivity_ViewBinding(WxListActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public WxListActivity_ViewBinding(WxListActivity target, View source) {
    this.target = target;

    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.vp = Utils.findRequiredViewAsType(source, R.id.vp, "field 'vp'", ViewPager.class);
    target.bnv_menu = Utils.findRequiredViewAsType(source, R.id.bnv_menu, "field 'bnv_menu'", BottomNavigationView.class);
  }

  @Override
  public void unbind() {
    // A second unbind finds target already null and throws, so the bindings can be cleared only
    // once.
    WxListActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.vp = null;
    target.bnv_menu = null;
  }
}
