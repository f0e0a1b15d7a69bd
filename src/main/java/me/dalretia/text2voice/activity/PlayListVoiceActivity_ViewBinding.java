/*
 * Assigns PlayListVoiceActivity's toolbar and audioPlayView fields from views found by id, in
 * either the window's decor view or a given root; findRequiredViewAsType throws when a view is
 * missing or has another type. unbind nulls both fields and the stored target, so calling it a
 * second time throws IllegalStateException.
 */
package me.dalretia.text2voice.activity;

import android.view.View;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import me.dalretia.text2voice.R;
import me.dalretia.text2voice.view.AudioPlayView3;

public class PlayListVoiceActivity_ViewBinding implements Unbinder {
  private PlayListVoiceActivity target;

  public PlayListVoiceActivity_ViewBinding(PlayListVoiceActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public PlayListVoiceActivity_ViewBinding(PlayListVoiceActivity target, View source) {
    this.target = target;

    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.audioPlayView = Utils.findRequiredViewAsType(source, R.id.apv, "field 'audioPlayView'", AudioPlayView3.class);
  }

  @Override
  public void unbind() {
    PlayListVoiceActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.audioPlayView = null;
  }
}
