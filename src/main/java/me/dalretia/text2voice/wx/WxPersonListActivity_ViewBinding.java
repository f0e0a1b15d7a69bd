/*
 * Fills WxPersonListActivity's toolbar, list, action row and three text buttons from the view tree
 * by ID, and sets them back to null on unbind. Passing only the activity makes the window decor
 * view the search root. Any missing or mistyped view makes the constructor throw.
 */
package me.dalretia.text2voice.wx;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import me.dalretia.recyclerview.view.SmartRecyclerview;
import me.dalretia.text2voice.R;

public class WxPersonListActivity_ViewBinding implements Unbinder {
  private WxPersonListActivity target;

  public WxPersonListActivity_ViewBinding(WxPersonListActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public WxPersonListActivity_ViewBinding(WxPersonListActivity target, View source) {
    this.target = target;

    // The quoted field names are what the exception reports when a required view is absent.
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.rv, "field 'recyclerView'", SmartRecyclerview.class);
    target.ll_caozuo = Utils.findRequiredViewAsType(source, R.id.ll_caozuo, "field 'll_caozuo'", LinearLayoutCompat.class);
    target.tv_cancel = Utils.findRequiredViewAsType(source, R.id.tv_cancel, "field 'tv_cancel'", TextView.class);
    target.tv_hc = Utils.findRequiredViewAsType(source, R.id.tv_hc, "field 'tv_hc'", TextView.class);
    target.tv_del = Utils.findRequiredViewAsType(source, R.id.tv_del, "field 'tv_del'", TextView.class);
  }

  @Override
  public void unbind() {
    // Clearing this.target before the fields means a repeated unbind hits the null check and
    // throws instead of clearing twice.
    WxPersonListActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.recyclerView = null;
    target.ll_caozuo = null;
    target.tv_cancel = null;
    target.tv_hc = null;
    target.tv_del = null;
  }
}
