/*
 * Binds six WxFragment view fields to views found by id under the source root: a
 * SwipeRefreshLayout, a SmartRecyclerview, a LinearLayoutCompat and three TextViews. Each lookup
 * throws if its view is missing or of another type, so the layout must contain all six. unbind
 * nulls every field and the stored target, and throws if it is called a second time.
 */
package me.dalretia.text2voice.fragment;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import me.dalretia.recyclerview.view.SmartRecyclerview;
import me.dalretia.text2voice.R;

public class WxFragment_ViewBinding implements Unbinder {
  private WxFragment target;

  public WxFragment_ViewBinding(WxFragment target, View source) {
    this.target = target;

    target.srl = Utils.findRequiredViewAsType(source, R.id.srl, "field 'srl'", SwipeRefreshLayout.class);
    // The recyclerView field is bound to id rv, not to an id of the same name.
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.rv, "field 'recyclerView'", SmartRecyclerview.class);
    target.ll_caozuo = Utils.findRequiredViewAsType(source, R.id.ll_caozuo, "field 'll_caozuo'", LinearLayoutCompat.class);
    target.tv_cancel = Utils.findRequiredViewAsType(source, R.id.tv_cancel, "field 'tv_cancel'", TextView.class);
    target.tv_hc = Utils.findRequiredViewAsType(source, R.id.tv_hc, "field 'tv_hc'", TextView.class);
    target.tv_del = Utils.findRequiredViewAsType(source, R.id.tv_del, "field 'tv_del'", TextView.class);
  }

  @Override
  public void unbind() {
    WxFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.srl = null;
    target.recyclerView = null;
    target.ll_caozuo = null;
    target.tv_cancel = null;
    target.tv_hc = null;
    target.tv_del = null;
  }
}
