/*
 * Assigns PlayVoiceActivity's toolbar and audioPlayView fields from views found by id in the decor
 * view or a given root; findRequiredViewAsType throws when a view is missing or is not of the
 * expected type. unbind nulls the fields and the target, so a second call throws
 * IllegalStateException.
 */
package me.dalretia.text2voice.activity;

import android.view.View;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import me.dalretia.text2voice.R;
import me.dalretia.text2voice.view.AudioPlayView2;

public class PlayVoiceActivity_ViewBinding implements Unbinder {
  private PlayVoiceActivity target;

  public PlayVoiceActivity_ViewBinding(PlayVoiceActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public PlayVoiceActivity_ViewBinding(PlayVoiceActivity target, View source) {
    this.target = target;

    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.audioPlayView = Utils.findRequiredViewAsType(source, R.id.apv, "field 'audioPlayView'", AudioPlayView2.class);
  }

  @Override
  public void unbind() {
    PlayVoiceActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.audioPlayView = null;
  }
}
