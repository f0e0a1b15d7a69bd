/*
 * Binds eleven child views of an audio player to fields of an AudioPlayView5 by resource id, and
 * clears them again. The constructor finds each view under a source view and assigns it to the
 * target; unbind nulls the same fields and works only once, since it drops its target reference on
 * the first call.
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

public class AudioPlayView5_ViewBinding implements Unbinder {
  private AudioPlayView5 target;

  /**
   * Uses the target itself as the search root, so its own view tree must already hold every listed
   * id.
   */
  public AudioPlayView5_ViewBinding(AudioPlayView5 target) {
    this(target, target);
  }

  /**
   * Each lookup throws if the id is missing under source or the view has another class; fields
   * bound before the failing one stay set.
   */
  public AudioPlayView5_ViewBinding(AudioPlayView5 target, View source) {
    this.target = target;

    target.tv_current = Utils.findRequiredViewAsType(source, R.id.tv_current, "field 'tv_current'", TextView.class);
    target.tv_duration = Utils.findRequiredViewAsType(source, R.id.tv_duration, "field 'tv_duration'", TextView.class);
    // The seekBar field comes from the view with id sb, not an id matching the field name.
    target.seekBar = Utils.findRequiredViewAsType(source, R.id.sb, "field 'seekBar'", SeekBar.class);
    target.iv_mode = Utils.findRequiredViewAsType(source, R.id.iv_mode, "field 'iv_mode'", ImageView.class);
    target.iv_play = Utils.findRequiredViewAsType(source, R.id.iv_play, "field 'iv_play'", ImageView.class);
    target.iv_last = Utils.findRequiredViewAsType(source, R.id.iv_last, "field 'iv_last'", ImageView.class);
    target.iv_next = Utils.findRequiredViewAsType(source, R.id.iv_next, "field 'iv_next'", ImageView.class);
    target.iv_list = Utils.findRequiredViewAsType(source, R.id.iv_list, "field 'iv_list'", ImageView.class);
    target.tv_content = Utils.findRequiredViewAsType(source, R.id.tv_content, "field 'tv_content'", TextView.class);
    target.ll_time = Utils.findRequiredViewAsType(source, R.id.ll_time, "field 'll_time'", LinearLayout.class);
    target.iv_timer = Utils.findRequiredViewAsType(source, R.id.iv_timer, "field 'iv_timer'", ImageView.class);
  }

  @Override
  public void unbind() {
    AudioPlayView5 target = this.target;
    // A second unbind finds the reference already null and throws rather than silently succeeding.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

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
  }
}
