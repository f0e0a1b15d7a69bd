/*
 * Butter Knife view binding for PlayVoice2Activity: the constructor looks up the toolbar and the
 * AudioPlayView by id in a source tree and assigns them to the activity's fields, and unbind()
 * nulls them.
 */
package me.dalretia.voiceread.ui;

import android.view.View;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import me.dalretia.text2voice.R;
import me.dalretia.voiceread.views.AudioPlayView;

/**
 * Binds toolbar and the player (apv) for PlayVoice2Activity. Any missing or mistyped view throws
 * during binding.
 */
public class PlayVoice2Activity_ViewBinding implements Unbinder {
  private PlayVoice2Activity target;

  public PlayVoice2Activity_ViewBinding(PlayVoice2Activity target) {
    // With only the activity given, views are looked up in its window's decor view, so the content
    // view must already be set.
    this(target, target.getWindow().getDecorView());
  }

  public PlayVoice2Activity_ViewBinding(PlayVoice2Activity target, View source) {
    this.target = target;

    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.audioPlayView = Utils.findRequiredViewAsType(source, R.id.apv, "field 'audioPlayView'", AudioPlayView.class);
  }

  @Override
  public void unbind() {
    PlayVoice2Activity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.audioPlayView = null;
  }
}
