/*
 * Binds MyListActivity's toolbar and list from a view tree and clears both on unbind.
 */
package me.dalretia.text2voice.activity;

import android.view.View;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import me.dalretia.recyclerview.view.SmartRecyclerview;
import me.dalretia.text2voice.R;

public class MyListActivity_ViewBinding implements Unbinder {
  private MyListActivity target;

  /**
   * Uses the decor view, so the content view must already be set.
   */
  public MyListActivity_ViewBinding(MyListActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public MyListActivity_ViewBinding(MyListActivity target, View source) {
    this.target = target;

    // Both lookups are required and throw when the id is missing or holds another view type.
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'recyclerView'", SmartRecyclerview.class);
  }

  @Override
  public void unbind() {
    MyListActivity target = this.target;
    // Makes a second unbind throw.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.recyclerView = null;
  }
}
