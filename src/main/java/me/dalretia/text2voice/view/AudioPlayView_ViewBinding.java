/*
 * Binds nine child views of an AudioPlayView to its fields by resource id and nulls them again on
 * unbind. Lookup happens once in the constructor, and the binding keeps its target only until the
 * first unbind call.
 */
package me.dalretia.text2voice.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import me.dalretia.text2voice.R;

public class AudioPlayView_ViewBinding implements Unbinder {
  private AudioPlayView target;

  /**
   * Searches inside the target's own view tree, so the layout must be inflated into it before this
   * runs.
   */
  public AudioPlayView_ViewBinding(AudioPlayView target) {
    this(target, target);
  }

  public AudioPlayView_ViewBinding(AudioPlayView target, View source) {
    this.target = target;

    target.tv_current = Utils.findRequiredViewAsType(source, R.id.tv_current, "field 'tv_current'", TextView.class);
    target.tv_duration = Utils.findRequiredViewAsType(source, R.id.tv_duration, "field 'tv_duration'", TextView.class);
    // Reads the view with id sb into the seekBar field; the id and field name differ.
    target.seekBar = Utils.findRequiredViewAsType(source, R.id.sb, "field 'seekBar'", SeekBar.class);
    target.iv_mode = Utils.findRequiredViewAsType(source, R.id.iv_mode, "field 'iv_mode'", ImageView.class);
    target.iv_play = Utils.findRequiredViewAsType(source, R.id.iv_play, "field 'iv_play'", ImageView.class);
    target.iv_last = Utils.findRequiredViewAsType(source, R.id.iv_last, "field 'iv_last'", ImageView.class);
    target.iv_next = Utils.findRequiredViewAsType(source, R.id.iv_next, "field 'iv_next'", ImageView.class);
    target.iv_list = Utils.findRequiredViewAsType(source, R.id.iv_list, "field 'iv_list'", ImageView.class);
    target.tv_content = Utils.findRequiredViewAsType(source, R.id.tv_content, "field 'tv_content'", TextView.class);
  }

  @Override
  public void unbind() {
    AudioPlayView target = this.target;
    // Clearing the target first makes any later unbind call throw here.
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
  }
}
