/*
 * Connects BackGroundActivity's toolbar field to its view when ButterKnife binds the activity, and
 * clears it again on unbind.
 */
package me.dalretia.text2pic.activity;

import android.view.View;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.luck.picture.lib.R;

public class BackGroundActivity_ViewBinding implements Unbinder {
  private BackGroundActivity target;

  public BackGroundActivity_ViewBinding(BackGroundActivity target) {
    // Uses the window's decor view as the search root, so the content view must already be set.
    this(target, target.getWindow().getDecorView());
  }

  public BackGroundActivity_ViewBinding(BackGroundActivity target, View source) {
    this.target = target;

    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
  }

  @Override
  public void unbind() {
    BackGroundActivity target = this.target;
    // unbind can run only once; a second call throws because the target has already been cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
  }
}
