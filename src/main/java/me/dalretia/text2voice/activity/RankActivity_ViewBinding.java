/*
 * Binds a RankActivity's SmartRecyclerview and Toolbar fields from the given root view, looking
 * each up by id and required type, and clears them in unbind(). The one-argument constructor
 * searches the window's decor view. Calling unbind() a second time throws, because target is
 * already null.
 */
package me.dalretia.text2voice.activity;

import android.view.View;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import me.dalretia.recyclerview.view.SmartRecyclerview;
import me.dalretia.text2voice.R;

public class RankActivity_ViewBinding implements Unbinder {
  private RankActivity target;

  public RankActivity_ViewBinding(RankActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public RankActivity_ViewBinding(RankActivity target, View source) {
    this.target = target;

    target.smartRecyclerview = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'smartRecyclerview'", SmartRecyclerview.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
  }

  @Override
  public void unbind() {
    RankActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.smartRecyclerview = null;
    target.toolbar = null;
  }
}
