/*
 * Looks up MusicMixActivity's toolbar by id and assigns it, then clears that field on unbind. A
 * second unbind throws IllegalStateException.
 */
package me.dalretia.text2voice.activity;

import android.view.View;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import me.dalretia.text2voice.R;

public class MusicMixActivity_ViewBinding implements Unbinder {
  private MusicMixActivity target;

  public MusicMixActivity_ViewBinding(MusicMixActivity target) {
    // The one-argument form searches the activity's whole decor view.
    this(target, target.getWindow().getDecorView());
  }

  public MusicMixActivity_ViewBinding(MusicMixActivity target, View source) {
    this.target = target;

    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
  }

  @Override
  public void unbind() {
    MusicMixActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
  }
}
