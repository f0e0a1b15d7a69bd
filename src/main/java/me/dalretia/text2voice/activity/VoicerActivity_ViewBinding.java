/*
 * Butter Knife binding for VoicerActivity: the constructor writes the five views into the
 * activity's fields, and unbind hands them back as null. Each instance can be unbound only once.
 */
package me.dalretia.text2voice.activity;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import me.dalretia.text2voice.R;

/**
 * Fills toolbar, etSearch, rvCategory, rvVoicerList and tvEmpty from the layout. Each view is
 * required, so a missing id fails at bind time.
 */
public class VoicerActivity_ViewBinding implements Unbinder {
  private VoicerActivity target;

  /**
   * Searches the window's decor view, so the views must already be in the window, which means
   * setContentView must have run first.
   */
  public VoicerActivity_ViewBinding(VoicerActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public VoicerActivity_ViewBinding(VoicerActivity target, View source) {
    this.target = target;

    // The string names the field in the exception raised for a missing id or a view of the wrong
    // class.
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.etSearch = Utils.findRequiredViewAsType(source, R.id.et_search, "field 'etSearch'", EditText.class);
    target.rvCategory = Utils.findRequiredViewAsType(source, R.id.rv_category, "field 'rvCategory'", RecyclerView.class);
    target.rvVoicerList = Utils.findRequiredViewAsType(source, R.id.rv_voicer_list, "field 'rvVoicerList'", RecyclerView.class);
    target.tvEmpty = Utils.findRequiredViewAsType(source, R.id.tv_empty, "field 'tvEmpty'", TextView.class);
  }

  @Override
  public void unbind() {
    VoicerActivity target = this.target;
    // A second unbind on the same instance throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields are nulled, so a second call reaches the check above.
    this.target = null;

    // Nulling the fields stops the activity from holding views after unbind, so they are null if
    // read afterwards.
    target.toolbar = null;
    target.etSearch = null;
    target.rvCategory = null;
    target.rvVoicerList = null;
    target.tvEmpty = null;
  }
}
