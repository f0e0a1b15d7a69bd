/*
 * Gives AudioFile2TextActivity its toolbar and three row views by looking each id up under a root
 * view, and removes those references on unbind. When only the activity is passed, the root is the
 * window's decor view, so setContentView must run first. After one unbind, any further unbind
 * throws.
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

public class AudioFile2TextActivity_ViewBinding implements Unbinder {
  private AudioFile2TextActivity target;

  @UiThread
  public AudioFile2TextActivity_ViewBinding(AudioFile2TextActivity target) {
    // Delegates with the decor view as the root so lookups search the whole window.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public AudioFile2TextActivity_ViewBinding(AudioFile2TextActivity target, View source) {
    this.target = target;

    // A missing or mistyped id raises an exception naming the field, not a later null dereference.
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.ll_xunfei = Utils.findRequiredViewAsType(source, R.id.ll_xunfei, "field 'll_xunfei'", LinearLayoutCompat.class);
    target.ll_ali = Utils.findRequiredViewAsType(source, R.id.ll_ali, "field 'll_ali'", LinearLayoutCompat.class);
    target.ll_baidu = Utils.findRequiredViewAsType(source, R.id.ll_baidu, "field 'll_baidu'", LinearLayoutCompat.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    AudioFile2TextActivity target = this.target;
    // Guards against a repeated unbind; the first call leaves target null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling these lets the views be collected even while the activity object lives on.
    target.toolbar = null;
    target.ll_xunfei = null;
    target.ll_ali = null;
    target.ll_baidu = null;
  }
}
