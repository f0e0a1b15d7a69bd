/*
 * Fills MubanFragment's toolbar, tab and list fields from the inflated layout and clears them
 * again. Each lookup throws if its id is missing or has the wrong view type, and the message names
 * the field.
 */
package me.dalretia.text2voice.fragment;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.tabs.TabLayout;

import me.dalretia.recyclerview.view.SmartRecyclerview;
import me.dalretia.text2voice.R;

public class MubanFragment_ViewBinding implements Unbinder {
  private MubanFragment target;

  @UiThread
  public MubanFragment_ViewBinding(MubanFragment target, View source) {
    this.target = target;

    target.toolbarMuban = Utils.findRequiredViewAsType(source, R.id.toolbarMuban, "field 'toolbarMuban'", Toolbar.class);
    target.tabLayout = Utils.findRequiredViewAsType(source, R.id.tabLayout, "field 'tabLayout'", TabLayout.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'recyclerView'", SmartRecyclerview.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MubanFragment target = this.target;
    // Bindings can be cleared once only; target is nulled first, so a second unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbarMuban = null;
    target.tabLayout = null;
    target.recyclerView = null;
  }
}
