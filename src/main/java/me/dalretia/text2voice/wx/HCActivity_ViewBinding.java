/*
 * Fills HCActivity's eight annotated view fields from a view hierarchy and sets them back to null
 * on unbind, one binding per activity instance.
 */
package me.dalretia.text2voice.wx;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import me.dalretia.text2voice.R;

public class HCActivity_ViewBinding implements Unbinder {
  private HCActivity target;

  /**
   * Uses the window's decor view as the root, so the content view must already be set when this
   * runs.
   */
  public HCActivity_ViewBinding(HCActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public HCActivity_ViewBinding(HCActivity target, View source) {
    this.target = target;

    // Each lookup throws when the id is missing or the view has another type, and the quoted text
    // names the field in that exception.
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.ll_voice2 = Utils.findRequiredViewAsType(source, R.id.ll_voice2, "field 'll_voice2'", LinearLayout.class);
    target.iv_voice = Utils.findRequiredViewAsType(source, R.id.iv_voice, "field 'iv_voice'", ImageView.class);
    target.tv_duration = Utils.findRequiredViewAsType(source, R.id.tv_duration, "field 'tv_duration'", TextView.class);
    target.iv_toText = Utils.findRequiredViewAsType(source, R.id.iv_toText, "field 'iv_toText'", ImageView.class);
    target.tv_share = Utils.findRequiredViewAsType(source, R.id.tv_share, "field 'tv_share'", TextView.class);
    target.tv_zhuanfa = Utils.findRequiredViewAsType(source, R.id.tv_zhuanfa, "field 'tv_zhuanfa'", TextView.class);
    target.tv_biansheng = Utils.findRequiredViewAsType(source, R.id.tv_biansheng, "field 'tv_biansheng'", TextView.class);
  }

  @Override
  public void unbind() {
    HCActivity target = this.target;
    // A second call to unbind throws, because the first call has already nulled target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields drops the activity's references to its views.
    target.toolbar = null;
    target.ll_voice2 = null;
    target.iv_voice = null;
    target.tv_duration = null;
    target.iv_toText = null;
    target.tv_share = null;
    target.tv_zhuanfa = null;
    target.tv_biansheng = null;
  }
}
