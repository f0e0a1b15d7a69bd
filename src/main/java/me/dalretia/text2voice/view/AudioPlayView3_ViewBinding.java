/*
 * Binds the child views of an AudioPlayView3 to its fields by looking each one up by resource id,
 * and clears those fields again on unbind. The one-argument constructor searches the target's own
 * hierarchy, the two-argument one does the lookups, and unbind is meant to run once, since a
 * second call throws.
 */
package me.dalretia.text2voice.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import me.dalretia.text2voice.R;

public class AudioPlayView3_ViewBinding implements Unbinder {
  /**
   * Set while bindings are live; null once unbind has run.
   */
  private AudioPlayView3 target;

  public AudioPlayView3_ViewBinding(AudioPlayView3 target) {
    // Passes the target as the source, so lookups search within the view itself.
    this(target, target);
  }

  public AudioPlayView3_ViewBinding(AudioPlayView3 target, View source) {
    this.target = target;

    // Each lookup fails if the id is absent or the view has another class; the quoted text names
    // the field in that error.
    target.tv_current = Utils.findRequiredViewAsType(source, R.id.tv_current, "field 'tv_current'", TextView.class);
    target.tv_duration = Utils.findRequiredViewAsType(source, R.id.tv_duration, "field 'tv_duration'", TextView.class);
    // The id here is sb, not seekBar.
    target.seekBar = Utils.findRequiredViewAsType(source, R.id.sb, "field 'seekBar'", SeekBar.class);
    target.iv_mode = Utils.findRequiredViewAsType(source, R.id.iv_mode, "field 'iv_mode'", ImageView.class);
    target.iv_play = Utils.findRequiredViewAsType(source, R.id.iv_play, "field 'iv_play'", ImageView.class);
    target.iv_last = Utils.findRequiredViewAsType(source, R.id.iv_last, "field 'iv_last'", ImageView.class);
    target.iv_next = Utils.findRequiredViewAsType(source, R.id.iv_next, "field 'iv_next'", ImageView.class);
    target.iv_list = Utils.findRequiredViewAsType(source, R.id.iv_list, "field 'iv_list'", ImageView.class);
    target.tv_content = Utils.findRequiredViewAsType(source, R.id.tv_content, "field 'tv_content'", me.dalretia.voiceread.views.SpanTextView.class);
    target.ll_time = Utils.findRequiredViewAsType(source, R.id.ll_time, "field 'll_time'", LinearLayout.class);
    target.iv_timer = Utils.findRequiredViewAsType(source, R.id.iv_timer, "field 'iv_timer'", ImageView.class);
    target.tv_beisu = Utils.findRequiredViewAsType(source, R.id.tv_beisu, "field 'tv_beisu'", TextView.class);
  }

  @Override
  public void unbind() {
    AudioPlayView3 target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields, so any later unbind hits the check above.
    this.target = null;

    // Dropping each reference lets the target stop holding the views.
    target.tv_current = null;
    target.tv_duration = null;
    target.seekBar = null;
    target.iv_mode = null;
    target.iv_play = null;
    target.iv_last = null;
    target.iv_next = null;
    target.iv_list = null;
    target.tv_content = null;
    target.ll_time = null;
    target.iv_timer = null;
    target.tv_beisu = null;
  }
}
