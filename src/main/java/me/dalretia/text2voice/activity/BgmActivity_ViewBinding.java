/*
 * Looks up the activity's toolbar, tab strip and pager by id in the given view and stores them in
 * its fields, throwing if any is missing or of the wrong type. unbind clears those fields and the
 * stored target.
 */
package me.dalretia.text2voice.activity;

import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.tabs.TabLayout;

import me.dalretia.text2voice.R;

public class BgmActivity_ViewBinding implements Unbinder {
  private BgmActivity target;

  public BgmActivity_ViewBinding(BgmActivity target) {
    // With no view given, the search starts from the window's decor view, so setContentView must
    // already have run.
    this(target, target.getWindow().getDecorView());
  }

  public BgmActivity_ViewBinding(BgmActivity target, View source) {
    this.target = target;

    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.tabLayout = Utils.findRequiredViewAsType(source, R.id.tabLayout, "field 'tabLayout'", TabLayout.class);
    target.vp = Utils.findRequiredViewAsType(source, R.id.vp, "field 'vp'", ViewPager.class);
  }

  @Override
  public void unbind() {
    BgmActivity target = this.target;
    // A second unbind is rejected rather than ignored.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.tabLayout = null;
    target.vp = null;
  }
}
