/*
 * Butter Knife view binding for MainActivity: the constructor looks up the two views by id in a
 * source tree and stores them in the activity's fields, and unbind() clears those fields so the
 * activity no longer holds the views.
 */
package me.dalretia.voiceread.ui;

import android.view.View;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import me.dalretia.recyclerview.view.SmartRecyclerview;
import me.dalretia.text2voice.R;

/**
 * Binds toolbar and recyclerView for MainActivity. Any missing or mistyped view throws during
 * binding.
 */
public class MainActivity_ViewBinding implements Unbinder {
  private MainActivity target;

  public MainActivity_ViewBinding(MainActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public MainActivity_ViewBinding(MainActivity target, View source) {
    this.target = target;

    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'recyclerView'", SmartRecyclerview.class);
  }

  @Override
  public void unbind() {
    MainActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first makes each binding single-use: a second unbind() finds null and
    // throws.
    this.target = null;

    target.toolbar = null;
    target.recyclerView = null;
  }
}
