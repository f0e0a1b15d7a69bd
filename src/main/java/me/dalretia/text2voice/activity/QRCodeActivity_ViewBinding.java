/*
 * Connects a QRCodeActivity to its views: the constructors look up the toolbar and eight
 * LinearLayout sections by id in the given root view and store them in the activity's fields.
 * unbind() nulls those fields again. Each lookup fails during construction if the id is missing or
 * the view has another type.
 */
package me.dalretia.text2voice.activity;

import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import me.dalretia.text2voice.R;

public class QRCodeActivity_ViewBinding implements Unbinder {
  private QRCodeActivity target;

  /**
   * Passes on the window's decor view, which holds the whole window hierarchy, so the content view
   * must already be set before this runs.
   */
  public QRCodeActivity_ViewBinding(QRCodeActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public QRCodeActivity_ViewBinding(QRCodeActivity target, View source) {
    this.target = target;

    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.ll_text = Utils.findRequiredViewAsType(source, R.id.ll_text, "field 'll_text'", LinearLayout.class);
    target.ll_tel = Utils.findRequiredViewAsType(source, R.id.ll_tel, "field 'll_tel'", LinearLayout.class);
    target.ll_image = Utils.findRequiredViewAsType(source, R.id.ll_image, "field 'll_image'", LinearLayout.class);
    target.ll_wifi = Utils.findRequiredViewAsType(source, R.id.ll_wifi, "field 'll_wifi'", LinearLayout.class);
    target.ll_url = Utils.findRequiredViewAsType(source, R.id.ll_url, "field 'll_url'", LinearLayout.class);
    target.ll_audio = Utils.findRequiredViewAsType(source, R.id.ll_audio, "field 'll_audio'", LinearLayout.class);
    target.ll_history = Utils.findRequiredViewAsType(source, R.id.ll_history, "field 'll_history'", LinearLayout.class);
    target.ll_make = Utils.findRequiredViewAsType(source, R.id.ll_make, "field 'll_make'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    QRCodeActivity target = this.target;
    // The first call already set target to null, so a second unbind() throws instead of passing
    // silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling every field lets the activity drop its references to the view hierarchy.
    target.toolbar = null;
    target.ll_text = null;
    target.ll_tel = null;
    target.ll_image = null;
    target.ll_wifi = null;
    target.ll_url = null;
    target.ll_audio = null;
    target.ll_history = null;
    target.ll_make = null;
  }
}
