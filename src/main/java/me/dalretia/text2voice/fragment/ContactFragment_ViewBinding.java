package me.dalretia.text2voice.fragment;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import me.dalretia.recyclerview.view.SmartRecyclerview;
import me.dalretia.text2voice.R;

/**
 * Binds ContactFragment's list from the inflated view; a missing rv or one of another type throws.
 */
public class ContactFragment_ViewBinding implements Unbinder {
  private ContactFragment target;

  public ContactFragment_ViewBinding(ContactFragment target, View source) {
    this.target = target;

    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.rv, "field 'recyclerView'", SmartRecyclerview.class);
  }

  @Override
  public void unbind() {
    ContactFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.recyclerView = null;
  }
}
