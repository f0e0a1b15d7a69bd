/*
 * Finds the toolbar and the SmartRecyclerview by id in the given view and assigns them to the
 * activity's fields, failing if either is absent or of the wrong type. unbind sets them back to
 * null.
 */
package me.dalretia.text2voice.activity;

import android.view.View;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import me.dalretia.recyclerview.view.SmartRecyclerview;
import me.dalretia.text2voice.R;

public class ConvertFileListActivity_ViewBinding implements Unbinder {
  private ConvertFileListActivity target;

  public ConvertFileListActivity_ViewBinding(ConvertFileListActivity target) {
    // Uses the window's decor view as the search root, so the content view must be set first.
    this(target, target.getWindow().getDecorView());
  }

  public ConvertFileListActivity_ViewBinding(ConvertFileListActivity target, View source) {
    this.target = target;

    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.rv, "field 'recyclerView'", SmartRecyclerview.class);
  }

  @Override
  public void unbind() {
    ConvertFileListActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.recyclerView = null;
  }
}
