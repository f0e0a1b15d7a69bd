/*
 * Finds MusicTabActivity's toolbar, tab layout and view pager by id and assigns them to its
 * fields. unbind clears all three and marks itself used, so a second call throws
 * IllegalStateException.
 */
package me.dalretia.text2voice.activity;

import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.tabs.TabLayout;

import me.dalretia.text2voice.R;

public class MusicTabActivity_ViewBinding implements Unbinder {
  private MusicTabActivity target;

  public MusicTabActivity_ViewBinding(MusicTabActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public MusicTabActivity_ViewBinding(MusicTabActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType throws when a view is missing or has another type. The field-name
    // text is used in that error message.
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.tabLayout = Utils.findRequiredViewAsType(source, R.id.tabLayout, "field 'tabLayout'", TabLayout.class);
    target.vp = Utils.findRequiredViewAsType(source, R.id.vp, "field 'vp'", ViewPager.class);
  }

  @Override
  public void unbind() {
    MusicTabActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.tabLayout = null;
    target.vp = null;
  }
}
