/*
 * Binds the fragment's srv field to the SmartRecyclerview with id srv in the given root view, and
 * throws if that view is missing. unbind clears the field once; a second call throws
 * IllegalStateException.
 */
package me.dalretia.text2voice.fragment;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import me.dalretia.recyclerview.view.SmartRecyclerview;
import me.dalretia.text2voice.R;

public class BgmTabFragment_ViewBinding implements Unbinder {
  private BgmTabFragment target;

  public BgmTabFragment_ViewBinding(BgmTabFragment target, View source) {
    this.target = target;

    target.srv = Utils.findRequiredViewAsType(source, R.id.srv, "field 'srv'", SmartRecyclerview.class);
  }

  @Override
  public void unbind() {
    BgmTabFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.srv = null;
  }
}
