/*
 * Connects Audio2TextActivity's annotated fields to views in its layout and releases them again.
 * Each field is found by resource id and cast to its declared type. unbind() clears every field
 * and can run only once per binding.
 */
package me.dalretia.text2voice.activity;

import android.view.View;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import me.dalretia.text2voice.R;

public class Audio2TextActivity_ViewBinding implements Unbinder {
  private Audio2TextActivity target;

  public Audio2TextActivity_ViewBinding(Audio2TextActivity target) {
    // Uses the window's decor view as the root, so lookups search the whole content layout.
    this(target, target.getWindow().getDecorView());
  }

  public Audio2TextActivity_ViewBinding(Audio2TextActivity target, View source) {
    this.target = target;

    // Throws if the id is missing from the layout or the view has a different type, so a layout
    // mismatch fails during binding instead of later.
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.ll_short = Utils.findRequiredViewAsType(source, R.id.ll_short, "field 'll_short'", LinearLayoutCompat.class);
    target.ll_timing = Utils.findRequiredViewAsType(source, R.id.ll_timing, "field 'll_timing'", LinearLayoutCompat.class);
    target.ll_timing2 = Utils.findRequiredViewAsType(source, R.id.ll_timing2, "field 'll_timing2'", LinearLayoutCompat.class);
    target.ll_file = Utils.findRequiredViewAsType(source, R.id.ll_file, "field 'll_file'", LinearLayoutCompat.class);
    target.ll_list = Utils.findRequiredViewAsType(source, R.id.ll_list, "field 'll_list'", LinearLayoutCompat.class);
  }

  @Override
  public void unbind() {
    Audio2TextActivity target = this.target;
    // target is cleared on the first unbind, so calling unbind a second time throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clearing the fields releases the activity's references to its views after unbinding.
    target.toolbar = null;
    target.ll_short = null;
    target.ll_timing = null;
    target.ll_timing2 = null;
    target.ll_file = null;
    target.ll_list = null;
  }
}
