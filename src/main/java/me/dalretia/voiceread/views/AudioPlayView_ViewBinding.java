/*
 * Butter Knife view binding for AudioPlayView. The constructor fills the player's twelve view
 * fields from a source tree: the seek bar, the two time labels, the content text, the control
 * icons, the speed label and the time row. unbind() sets each of them back to null.
 */
package me.dalretia.voiceread.views;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import me.dalretia.text2voice.R;

/**
 * Binds the player's views from layout_audio3, which the view inflates into itself before binding.
 */
public class AudioPlayView_ViewBinding implements Unbinder {
  private AudioPlayView target;

  public AudioPlayView_ViewBinding(AudioPlayView target) {
    this(target, target);
  }

  public AudioPlayView_ViewBinding(AudioPlayView target, View source) {
    this.target = target;

    // Each lookup throws, with the field name in the message, when its id is absent, so a layout
    // lacking any of the twelve ids fails here rather than later.
    target.sb = Utils.findRequiredViewAsType(source, R.id.sb, "field 'sb'", SeekBar.class);
    target.tv_current = Utils.findRequiredViewAsType(source, R.id.tv_current, "field 'tv_current'", TextView.class);
    target.tv_duration = Utils.findRequiredViewAsType(source, R.id.tv_duration, "field 'tv_duration'", TextView.class);
    // tv_content must be the voiceread SpanTextView subclass; a plain TextView or the base
    // SpanTextView under this id fails the type check.
    target.tv_content = Utils.findRequiredViewAsType(source, R.id.tv_content, "field 'tv_content'", SpanTextView.class);
    target.iv_play = Utils.findRequiredViewAsType(source, R.id.iv_play, "field 'iv_play'", ImageView.class);
    target.iv_mode = Utils.findRequiredViewAsType(source, R.id.iv_mode, "field 'iv_mode'", ImageView.class);
    target.iv_next = Utils.findRequiredViewAsType(source, R.id.iv_next, "field 'iv_next'", ImageView.class);
    target.iv_last = Utils.findRequiredViewAsType(source, R.id.iv_last, "field 'iv_last'", ImageView.class);
    target.iv_list = Utils.findRequiredViewAsType(source, R.id.iv_list, "field 'iv_list'", ImageView.class);
    target.iv_timer = Utils.findRequiredViewAsType(source, R.id.iv_timer, "field 'iv_timer'", ImageView.class);
    target.tv_beisu = Utils.findRequiredViewAsType(source, R.id.tv_beisu, "field 'tv_beisu'", TextView.class);
    target.ll_time = Utils.findRequiredViewAsType(source, R.id.ll_time, "field 'll_time'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    AudioPlayView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first makes a repeated unbind() throw instead of running twice.
    this.target = null;

    // Nulling the fields releases the views from the player object; any use of them after unbind
    // gives a NullPointerException.
    target.sb = null;
    target.tv_current = null;
    target.tv_duration = null;
    target.tv_content = null;
    target.iv_play = null;
    target.iv_mode = null;
    target.iv_next = null;
    target.iv_last = null;
    target.iv_list = null;
    target.iv_timer = null;
    target.tv_beisu = null;
    target.ll_time = null;
  }
}
