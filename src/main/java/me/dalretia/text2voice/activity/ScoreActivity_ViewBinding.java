/*
 * Binds eight views of a ScoreActivity into its fields and clears them again. The constructor
 * looks each view up by id under a source view and casts it to the field's type. ButterKnife's
 * required lookup throws when a view is missing or has the wrong type. unbind() nulls every field
 * and can run only once per binding.
 */
package me.dalretia.text2voice.activity;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import me.dalretia.recyclerview.view.SmartRecyclerview;
import me.dalretia.text2voice.R;

public class ScoreActivity_ViewBinding implements Unbinder {
  private ScoreActivity target;

  /**
   * Uses the window's decor view as the source, so the activity's content view must already be set
   * or every required lookup fails.
   */
  public ScoreActivity_ViewBinding(ScoreActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public ScoreActivity_ViewBinding(ScoreActivity target, View source) {
    this.target = target;

    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.tv_score = Utils.findRequiredViewAsType(source, R.id.tv_score, "field 'tv_score'", TextView.class);
    target.tv_package_score = Utils.findRequiredViewAsType(source, R.id.tv_package_score, "field 'tv_package_score'", TextView.class);
    target.ll_package = Utils.findRequiredViewAsType(source, R.id.ll_package, "field 'll_package'", LinearLayout.class);
    target.tv_tab_gain = Utils.findRequiredViewAsType(source, R.id.tv_tab_gain, "field 'tv_tab_gain'", TextView.class);
    target.tv_tab_cost = Utils.findRequiredViewAsType(source, R.id.tv_tab_cost, "field 'tv_tab_cost'", TextView.class);
    // The field is filled from the layout id rv_list, so the id and the field name differ here.
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.rv_list, "field 'recyclerView'", SmartRecyclerview.class);
    target.tv_empty = Utils.findRequiredViewAsType(source, R.id.tv_empty, "field 'tv_empty'", TextView.class);
  }

  @Override
  public void unbind() {
    // The target is read and then nulled before the fields are cleared, so a second unbind() finds
    // null and throws instead of running twice.
    ScoreActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling each field drops the activity's references to views from the discarded layout.
    target.toolbar = null;
    target.tv_score = null;
    target.tv_package_score = null;
    target.ll_package = null;
    target.tv_tab_gain = null;
    target.tv_tab_cost = null;
    target.recyclerView = null;
    target.tv_empty = null;
  }
}
