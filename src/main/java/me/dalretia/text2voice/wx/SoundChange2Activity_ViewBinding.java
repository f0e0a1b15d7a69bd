/*
 * Assigns SoundChange2Activity's view fields by id. These are eight container and checkbox pairs,
 * four seek bars with four current-value text views, a toolbar, and the listen, mp3 and send text
 * views. The view-taking constructor fills every field from one source view, and unbind sets them
 * all back to null, which works only once per binding.
 */
package me.dalretia.text2voice.wx;

import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import me.dalretia.text2voice.R;

public class SoundChange2Activity_ViewBinding implements Unbinder {
  private SoundChange2Activity target;

  /**
   * This form roots every lookup at the window's decor view, so setContentView must already have
   * run.
   */
  public SoundChange2Activity_ViewBinding(SoundChange2Activity target) {
    this(target, target.getWindow().getDecorView());
  }

  /**
   * Every field is required, so an absent id or a view of another class stops the binding with an
   * exception whose message carries the quoted field name.
   */
  public SoundChange2Activity_ViewBinding(SoundChange2Activity target, View source) {
    this.target = target;

    target.tv_listen = Utils.findRequiredViewAsType(source, R.id.tv_listen, "field 'tv_listen'", TextView.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    // Rows ll1 to ll8 are LinearLayoutCompat views, each paired with its CheckBox cb1 to cb8. The
    // layout must use exactly these classes, or the typed lookup fails.
    target.ll1 = Utils.findRequiredViewAsType(source, R.id.ll1, "field 'll1'", LinearLayoutCompat.class);
    target.cb1 = Utils.findRequiredViewAsType(source, R.id.cb1, "field 'cb1'", CheckBox.class);
    target.ll2 = Utils.findRequiredViewAsType(source, R.id.ll2, "field 'll2'", LinearLayoutCompat.class);
    target.cb2 = Utils.findRequiredViewAsType(source, R.id.cb2, "field 'cb2'", CheckBox.class);
    target.ll3 = Utils.findRequiredViewAsType(source, R.id.ll3, "field 'll3'", LinearLayoutCompat.class);
    target.cb3 = Utils.findRequiredViewAsType(source, R.id.cb3, "field 'cb3'", CheckBox.class);
    target.ll4 = Utils.findRequiredViewAsType(source, R.id.ll4, "field 'll4'", LinearLayoutCompat.class);
    target.cb4 = Utils.findRequiredViewAsType(source, R.id.cb4, "field 'cb4'", CheckBox.class);
    target.ll5 = Utils.findRequiredViewAsType(source, R.id.ll5, "field 'll5'", LinearLayoutCompat.class);
    target.cb5 = Utils.findRequiredViewAsType(source, R.id.cb5, "field 'cb5'", CheckBox.class);
    target.ll6 = Utils.findRequiredViewAsType(source, R.id.ll6, "field 'll6'", LinearLayoutCompat.class);
    target.cb6 = Utils.findRequiredViewAsType(source, R.id.cb6, "field 'cb6'", CheckBox.class);
    target.ll7 = Utils.findRequiredViewAsType(source, R.id.ll7, "field 'll7'", LinearLayoutCompat.class);
    target.cb7 = Utils.findRequiredViewAsType(source, R.id.cb7, "field 'cb7'", CheckBox.class);
    target.ll8 = Utils.findRequiredViewAsType(source, R.id.ll8, "field 'll8'", LinearLayoutCompat.class);
    target.cb8 = Utils.findRequiredViewAsType(source, R.id.cb8, "field 'cb8'", CheckBox.class);
    // The four SeekBars are bound here: seekBar under its plain id, and the others under the
    // pitch, rate and tempo ids.
    target.seekBar = Utils.findRequiredViewAsType(source, R.id.seekBar, "field 'seekBar'", SeekBar.class);
    target.seekBar_pitch = Utils.findRequiredViewAsType(source, R.id.seekBar_pitch, "field 'seekBar_pitch'", SeekBar.class);
    target.seekBar_rate = Utils.findRequiredViewAsType(source, R.id.seekBar_rate, "field 'seekBar_rate'", SeekBar.class);
    target.seekBar_tempo = Utils.findRequiredViewAsType(source, R.id.seekBar_tempo, "field 'seekBar_tempo'", SeekBar.class);
    // These four TextViews carry sample, pitch, rate and tempo ids and are looked up in the same
    // source as the seek bars.
    target.tv_current_sample = Utils.findRequiredViewAsType(source, R.id.tv_current_sample, "field 'tv_current_sample'", TextView.class);
    target.tv_current_pitch = Utils.findRequiredViewAsType(source, R.id.tv_current_pitch, "field 'tv_current_pitch'", TextView.class);
    target.tv_current_rate = Utils.findRequiredViewAsType(source, R.id.tv_current_rate, "field 'tv_current_rate'", TextView.class);
    target.tv_current_tempo = Utils.findRequiredViewAsType(source, R.id.tv_current_tempo, "field 'tv_current_tempo'", TextView.class);
    target.tv_mp3 = Utils.findRequiredViewAsType(source, R.id.tv_mp3, "field 'tv_mp3'", TextView.class);
    target.tv_send = Utils.findRequiredViewAsType(source, R.id.tv_send, "field 'tv_send'", TextView.class);
  }

  @Override
  public void unbind() {
    // target is copied to a local first, so the fields can still be cleared after this.target is
    // reset.
    SoundChange2Activity target = this.target;
    // A second unbind throws IllegalStateException instead of clearing the fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling every field releases the views even while the activity object itself is still
    // reachable.
    target.tv_listen = null;
    target.toolbar = null;
    target.ll1 = null;
    target.cb1 = null;
    target.ll2 = null;
    target.cb2 = null;
    target.ll3 = null;
    target.cb3 = null;
    target.ll4 = null;
    target.cb4 = null;
    target.ll5 = null;
    target.cb5 = null;
    target.ll6 = null;
    target.cb6 = null;
    target.ll7 = null;
    target.cb7 = null;
    target.ll8 = null;
    target.cb8 = null;
    target.seekBar = null;
    target.seekBar_pitch = null;
    target.seekBar_rate = null;
    target.seekBar_tempo = null;
    target.tv_current_sample = null;
    target.tv_current_pitch = null;
    target.tv_current_rate = null;
    target.tv_current_tempo = null;
    target.tv_mp3 = null;
    target.tv_send = null;
  }
}
