/*
 * Binds ZoneActivity's grid (view id recyclerView) and toolbar fields from a source view, or from
 * the window's decor view when no source is given. unbind nulls both fields once, and a second
 * call throws because the target reference is already cleared.
 */
package me.dalretia.text2voice.activity;

import android.view.View;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import me.dalretia.recyclerview.view.SmartRecyclerview;
import me.dalretia.text2voice.R;

public class ZoneActivity_ViewBinding implements Unbinder {
  private ZoneActivity target;

  public ZoneActivity_ViewBinding(ZoneActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public ZoneActivity_ViewBinding(ZoneActivity target, View source) {
    this.target = target;

    // The lookup fails if no view has this id or if the view is not a SmartRecyclerview.
    target.smartRecyclerview = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'smartRecyclerview'", SmartRecyclerview.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
  }

  @Override
  public void unbind() {
    ZoneActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.smartRecyclerview = null;
    target.toolbar = null;
  }
}
