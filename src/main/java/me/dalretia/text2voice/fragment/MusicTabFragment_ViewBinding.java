/*
 * Fills MusicTabFragment's srv list field from the inflated layout, throwing if the id is missing
 * or the wrong type, and clears it on unbind. Bindings can be cleared once only; target is nulled
 * first, so a second unbind throws.
 */
package me.dalretia.text2voice.fragment;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import me.dalretia.recyclerview.view.SmartRecyclerview;
import me.dalretia.text2voice.R;

public class MusicTabFragment_ViewBinding implements Unbinder {
  private MusicTabFragment target;

  @UiThread
  public MusicTabFragment_ViewBinding(MusicTabFragment target, View source) {
    this.target = target;

    target.srv = Utils.findRequiredViewAsType(source, R.id.srv, "field 'srv'", SmartRecyclerview.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MusicTabFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.srv = null;
  }
}
