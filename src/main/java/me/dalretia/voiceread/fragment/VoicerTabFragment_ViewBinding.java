/*
 * Binds the fragment's srv field to the view with id srv in the inflated layout and clears it on
 * unbind. findRequiredViewAsType fails when that view is missing or of another type, and a second
 * unbind throws IllegalStateException.
 */
package me.dalretia.voiceread.fragment;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import me.dalretia.recyclerview.view.SmartRecyclerview;
import me.dalretia.text2voice.R;

public class VoicerTabFragment_ViewBinding implements Unbinder {
  private VoicerTabFragment target;

  public VoicerTabFragment_ViewBinding(VoicerTabFragment target, View source) {
    this.target = target;

    target.srv = Utils.findRequiredViewAsType(source, R.id.srv, "field 'srv'", SmartRecyclerview.class);
  }

  @Override
  public void unbind() {
    VoicerTabFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.srv = null;
  }
}
