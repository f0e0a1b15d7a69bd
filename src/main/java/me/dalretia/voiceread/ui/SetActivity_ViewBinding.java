/*
 * Connects a SetActivity's view fields to the views in its layout and later disconnects them,
 * under ButterKnife's Unbinder contract. A constructor looks up each view by resource id under a
 * source view and assigns it to the matching field of the target. unbind clears those same fields
 * and the target reference. Construction must come after the activity's content view is set,
 * because every lookup is required and fails if the view is absent.
 */
package me.dalretia.voiceread.ui;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.luck.picture.lib.R;

public class SetActivity_ViewBinding implements Unbinder {
  /**
   * Held only until unbind. Null afterwards marks this binding as spent.
   */
  private SetActivity target;

  public SetActivity_ViewBinding(SetActivity target) {
    // Uses the window's decor view as the lookup root, so the whole activity hierarchy is
    // searched.
    this(target, target.getWindow().getDecorView());
  }

  public SetActivity_ViewBinding(SetActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is not found under source or the view is not of the
    // given class, and the quoted field name goes into that error message. The toolbar id comes
    // from the com.luck.picture.lib R class, while every other id here comes from the app's R.
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.sw = Utils.findRequiredViewAsType(source, me.dalretia.text2voice.R.id.sw, "field 'sw'", Switch.class);
    target.sw_read = Utils.findRequiredViewAsType(source, me.dalretia.text2voice.R.id.sw_read, "field 'sw_read'", Switch.class);
    target.tv_type = Utils.findRequiredViewAsType(source, me.dalretia.text2voice.R.id.tv_type, "field 'tv_type'", TextView.class);
    target.radioGroup = Utils.findRequiredViewAsType(source, me.dalretia.text2voice.R.id.rg, "field 'radioGroup'", RadioGroup.class);
    target.rb_all = Utils.findRequiredViewAsType(source, me.dalretia.text2voice.R.id.rb_all, "field 'rb_all'", RadioButton.class);
    target.rb_link = Utils.findRequiredViewAsType(source, me.dalretia.text2voice.R.id.rb_link, "field 'rb_link'", RadioButton.class);
    target.rb_text = Utils.findRequiredViewAsType(source, me.dalretia.text2voice.R.id.rb_text, "field 'rb_text'", RadioButton.class);
    target.ll_speaker = Utils.findRequiredViewAsType(source, me.dalretia.text2voice.R.id.ll_speaker, "field 'll_speaker'", LinearLayout.class);
    target.tv_fayinren = Utils.findRequiredViewAsType(source, me.dalretia.text2voice.R.id.tv_fayinren, "field 'tv_fayinren'", TextView.class);
    target.tv_yusu = Utils.findRequiredViewAsType(source, me.dalretia.text2voice.R.id.tv_yusu, "field 'tv_yusu'", TextView.class);
    target.ll_yusu = Utils.findRequiredViewAsType(source, me.dalretia.text2voice.R.id.ll_yusu, "field 'll_yusu'", LinearLayout.class);
    target.sw_float = Utils.findRequiredViewAsType(source, me.dalretia.text2voice.R.id.sw_float, "field 'sw_float'", Switch.class);
    target.ll_yudiao = Utils.findRequiredViewAsType(source, me.dalretia.text2voice.R.id.ll_yudiao, "field 'll_yudiao'", LinearLayout.class);
    target.tv_yudiao = Utils.findRequiredViewAsType(source, me.dalretia.text2voice.R.id.tv_yudiao, "field 'tv_yudiao'", TextView.class);
  }

  @Override
  public void unbind() {
    SetActivity target = this.target;
    // The first call nulls target, so a second call fails here instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulls every field set in the constructor, so the activity no longer holds references to
    // those views after unbinding.
    target.toolbar = null;
    target.sw = null;
    target.sw_read = null;
    target.tv_type = null;
    target.radioGroup = null;
    target.rb_all = null;
    target.rb_link = null;
    target.rb_text = null;
    target.ll_speaker = null;
    target.tv_fayinren = null;
    target.tv_yusu = null;
    target.ll_yusu = null;
    target.sw_float = null;
    target.ll_yudiao = null;
    target.tv_yudiao = null;
  }
}
