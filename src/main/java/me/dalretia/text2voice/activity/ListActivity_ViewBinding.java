/*
 * Binds ListActivity's list, three radio buttons, toolbar, optional file-picker label and flow
 * radio group from a view tree, and nulls them on unbind.
 */
package me.dalretia.text2voice.activity;

import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import me.dalretia.recyclerview.view.SmartRecyclerview;
import me.dalretia.text2voice.R;
import me.dalretia.text2voice.view.FlowRadioGroup;

public class ListActivity_ViewBinding implements Unbinder {
  private ListActivity target;

  /**
   * Looks the views up under the window's decor view, so the activity's layout must already be
   * set.
   */
  public ListActivity_ViewBinding(ListActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public ListActivity_ViewBinding(ListActivity target, View source) {
    this.target = target;

    // The field recyclerView is bound to the id rv.
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.rv, "field 'recyclerView'", SmartRecyclerview.class);
    target.rb_1 = Utils.findRequiredViewAsType(source, R.id.rb_1, "field 'rb_1'", RadioButton.class);
    target.rb_2 = Utils.findRequiredViewAsType(source, R.id.rb_2, "field 'rb_2'", RadioButton.class);
    target.rb_3 = Utils.findRequiredViewAsType(source, R.id.rb_3, "field 'rb_3'", RadioButton.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    // The only optional binding: if the layout lacks tv_pick_file the field stays null, so
    // ListActivity must check it before use.
    target.tvPickFile = Utils.findOptionalViewAsType(source, R.id.tv_pick_file, "field 'tvPickFile'", TextView.class);
    target.rg = Utils.findRequiredViewAsType(source, R.id.rg, "field 'rg'", FlowRadioGroup.class);
  }

  @Override
  public void unbind() {
    ListActivity target = this.target;
    // A second unbind throws because target was already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.recyclerView = null;
    target.rb_1 = null;
    target.rb_2 = null;
    target.rb_3 = null;
    target.toolbar = null;
    target.tvPickFile = null;
    target.rg = null;
  }
}
