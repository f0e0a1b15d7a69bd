/*
 * Wires the views of Voice2TextActivity to its fields and later clears them. The constructor looks
 * up each view by id under a root view and stores it in the matching field of the activity. unbind
 * then drops those references and marks the binding spent, so it can run only once.
 */
package me.dalretia.text2voice.activity;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import me.dalretia.text2voice.R;

public class Voice2TextActivity_ViewBinding implements Unbinder {
  private Voice2TextActivity target;

  public Voice2TextActivity_ViewBinding(Voice2TextActivity target) {
    // Searches from the window's decor view, so the activity's content view must already be set
    // when this runs.
    this(target, target.getWindow().getDecorView());
  }

  public Voice2TextActivity_ViewBinding(Voice2TextActivity target, View source) {
    this.target = target;

    target.et_neirong = Utils.findRequiredViewAsType(source, R.id.et_neirong, "field 'et_neirong'", EditText.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.tv_copy = Utils.findRequiredViewAsType(source, R.id.tv_copy, "field 'tv_copy'", TextView.class);
    target.tv_save = Utils.findRequiredViewAsType(source, R.id.tv_save, "field 'tv_save'", TextView.class);
    target.tv_clear = Utils.findRequiredViewAsType(source, R.id.tv_clear, "field 'tv_clear'", TextView.class);
  }

  @Override
  public void unbind() {
    Voice2TextActivity target = this.target;
    // A second unbind finds the target already nulled and throws instead of clearing again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.et_neirong = null;
    target.toolbar = null;
    target.tv_copy = null;
    target.tv_save = null;
    target.tv_clear = null;
  }
}
