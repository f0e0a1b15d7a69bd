/*
 * Binds ShengChengActivity's toolbar field to its view and clears the field again on unbind.
 */
package me.dalretia.text2pic.activity;

import android.view.View;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.luck.picture.lib.R;

public class ShengChengActivity_ViewBinding implements Unbinder {
  private ShengChengActivity target;

  public ShengChengActivity_ViewBinding(ShengChengActivity target) {
    // With no source view given, lookups start from the window's decor view.
    this(target, target.getWindow().getDecorView());
  }

  public ShengChengActivity_ViewBinding(ShengChengActivity target, View source) {
    this.target = target;

    // Throws if the layout has no view with this id, and the description names the field.
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
  }

  @Override
  public void unbind() {
    ShengChengActivity target = this.target;
    // A second unbind fails, because the first one cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
  }
}
