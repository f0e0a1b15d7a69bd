/*
 * Binds SettingActivity's ten view fields to the views in its layout and releases them on unbind,
 * under the same contract as SetActivity_ViewBinding. The constructor resolves each id under the
 * source view and writes the matching field. unbind clears those fields and refuses a second call.
 */
package me.dalretia.voiceread.ui;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.luck.picture.lib.R;

public class SettingActivity_ViewBinding implements Unbinder {
  private SettingActivity target;

  public SettingActivity_ViewBinding(SettingActivity target) {
    // Searches from the decor view, so any view in the window can match.
    this(target, target.getWindow().getDecorView());
  }

  public SettingActivity_ViewBinding(SettingActivity target, View source) {
    this.target = target;

    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.ll_hclipper = Utils.findRequiredViewAsType(source, me.dalretia.text2voice.R.id.ll_hclipper, "field 'll_hclipper'", LinearLayout.class);
    target.sc_hclipper = Utils.findRequiredViewAsType(source, me.dalretia.text2voice.R.id.sc_hclipper, "field 'sc_hclipper'", SwitchCompat.class);
    target.sc_clipper = Utils.findRequiredViewAsType(source, me.dalretia.text2voice.R.id.sc_clipper, "field 'sc_clipper'", SwitchCompat.class);
    // view_clipper is declared as a plain View, so it is found without a type check. Every other
    // field is checked against its declared class and fails if the view has another type.
    target.view_clipper = Utils.findRequiredView(source, me.dalretia.text2voice.R.id.view_clipper, "field 'view_clipper'");
    target.ll_clipper = Utils.findRequiredViewAsType(source, me.dalretia.text2voice.R.id.ll_clipper, "field 'll_clipper'", LinearLayout.class);
    target.tv_float = Utils.findRequiredViewAsType(source, me.dalretia.text2voice.R.id.tv_float, "field 'tv_float'", TextView.class);
    target.sc_float = Utils.findRequiredViewAsType(source, me.dalretia.text2voice.R.id.sc_float, "field 'sc_float'", SwitchCompat.class);
    target.tv_floatD = Utils.findRequiredViewAsType(source, me.dalretia.text2voice.R.id.tv_floatD, "field 'tv_floatD'", TextView.class);
    target.sc_floatD = Utils.findRequiredViewAsType(source, me.dalretia.text2voice.R.id.sc_floatD, "field 'sc_floatD'", SwitchCompat.class);
  }

  @Override
  public void unbind() {
    SettingActivity target = this.target;
    // target is nulled after the first unbind, so a repeated call throws instead of clearing the
    // fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.ll_hclipper = null;
    target.sc_hclipper = null;
    target.sc_clipper = null;
    target.view_clipper = null;
    target.ll_clipper = null;
    target.tv_float = null;
    target.sc_float = null;
    target.tv_floatD = null;
    target.sc_floatD = null;
  }
}
