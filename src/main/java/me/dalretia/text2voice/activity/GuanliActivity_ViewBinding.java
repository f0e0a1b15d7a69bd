/*
 * Assigns GuanliActivity's toolbar field from the view with id R.id.toolbar. It throws if that
 * view is absent or of another type, and clears the field again on unbind.
 */
package me.dalretia.text2voice.activity;

import android.view.View;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import me.dalretia.text2voice.R;

public class GuanliActivity_ViewBinding implements Unbinder {
  private GuanliActivity target;

  public GuanliActivity_ViewBinding(GuanliActivity target) {
    // This constructor searches the activity window's decor view.
    this(target, target.getWindow().getDecorView());
  }

  public GuanliActivity_ViewBinding(GuanliActivity target, View source) {
    this.target = target;

    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
  }

  @Override
  public void unbind() {
    GuanliActivity target = this.target;
    // A second unbind throws, because target is nulled the first time.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
  }
}
