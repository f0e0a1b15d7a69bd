/*
 * Binds VoicerActivity's toolbar, tab layout and pager fields to views found under a source view,
 * and clears them on unbind. A second unbind throws because target is already null.
 */
package me.dalretia.voiceread.ui;

import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.tabs.TabLayout;
import com.luck.picture.lib.R;

public class VoicerActivity_ViewBinding implements Unbinder {
  private VoicerActivity target;

  public VoicerActivity_ViewBinding(VoicerActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public VoicerActivity_ViewBinding(VoicerActivity target, View source) {
    this.target = target;

    // The toolbar id is taken from the com.luck.picture.lib R class, and the other two from the
    // app's R. Each lookup throws if the id is missing or the view has another type.
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.tabLayout = Utils.findRequiredViewAsType(source, me.dalretia.text2voice.R.id.tabLayout, "field 'tabLayout'", TabLayout.class);
    target.vp = Utils.findRequiredViewAsType(source, me.dalretia.text2voice.R.id.vp, "field 'vp'", ViewPager.class);
  }

  @Override
  public void unbind() {
    VoicerActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.tabLayout = null;
    target.vp = null;
  }
}
