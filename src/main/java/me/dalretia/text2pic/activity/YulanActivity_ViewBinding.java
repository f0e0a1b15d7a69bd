/*
 * Links YulanActivity's toolbar field to the view with the toolbar id, and clears the field again
 * on unbind. The one-argument constructor searches the window's decor view.
 */
package me.dalretia.text2pic.activity;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.luck.picture.lib.R;

public class YulanActivity_ViewBinding implements Unbinder {
  private YulanActivity target;

  public YulanActivity_ViewBinding(YulanActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public YulanActivity_ViewBinding(YulanActivity target, View source) {
    this.target = target;

    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    YulanActivity target = this.target;
    // target is nulled on the first unbind, so a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
  }
}
