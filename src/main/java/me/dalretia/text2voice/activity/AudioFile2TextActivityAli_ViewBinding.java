/*
 * Fills AudioFile2TextActivityAli's toolbar and three row fields with views looked up by id under
 * a root view, and sets them back to null on unbind. The one-argument constructor uses the
 * window's decor view as the root, so the content view must already be set. A binding can be
 * cleared only once.
 */
package me.dalretia.text2voice.activity;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import me.dalretia.text2voice.R;

public class AudioFile2TextActivityAli_ViewBinding implements Unbinder {
  private AudioFile2TextActivityAli target;

  @UiThread
  public AudioFile2TextActivityAli_ViewBinding(AudioFile2TextActivityAli target) {
    // The decor view contains the layout set by setContentView, so every id below can be found
    // under it.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public AudioFile2TextActivityAli_ViewBinding(AudioFile2TextActivityAli target, View source) {
    this.target = target;

    // If the id is missing or has the wrong type, this throws, and the message uses the quoted
    // field description.
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.ll_xunfei = Utils.findRequiredViewAsType(source, R.id.ll_xunfei, "field 'll_xunfei'", LinearLayoutCompat.class);
    target.ll_ali = Utils.findRequiredViewAsType(source, R.id.ll_ali, "field 'll_ali'", LinearLayoutCompat.class);
    target.ll_baidu = Utils.findRequiredViewAsType(source, R.id.ll_baidu, "field 'll_baidu'", LinearLayoutCompat.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    AudioFile2TextActivityAli target = this.target;
    // A second unbind call fails here instead of quietly clearing the fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first releases the activity from this binding before its fields are nulled.
    this.target = null;

    target.toolbar = null;
    target.ll_xunfei = null;
    target.ll_ali = null;
    target.ll_baidu = null;
  }
}
