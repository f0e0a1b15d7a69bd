/*
 * Connects TiCiFragment's list, add button and toolbar fields to views under the given root, and
 * clears them again in unbind.
 */
package me.dalretia.text2voice.tici;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import me.dalretia.recyclerview.view.SmartRecyclerview;
import me.dalretia.text2voice.R;

/**
 * Fills the fragment's view fields from its inflated layout when ButterKnife.bind is called.
 */
public class TiCiFragment_ViewBinding implements Unbinder {
  private TiCiFragment target;

  /**
   * source is the fragment's inflated root; a view that is missing or of the wrong class throws
   * here.
   */
  @UiThread
  public TiCiFragment_ViewBinding(TiCiFragment target, View source) {
    this.target = target;

    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.rv, "field 'recyclerView'", SmartRecyclerview.class);
    target.iv_add = Utils.findRequiredViewAsType(source, R.id.iv_add, "field 'iv_add'", ImageView.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    TiCiFragment target = this.target;
    // unbind works once; calling it again throws, since target is already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.recyclerView = null;
    target.iv_add = null;
    target.toolbar = null;
  }
}
