/*
 * Binds the views of AudioPlayView2: the constructor looks up twelve views by id in source, checks
 * their types and assigns them to the target's fields. Utils.findRequiredViewAsType throws when a
 * view is absent or of the wrong class. unbind sets those fields to null and works once; a second
 * call throws IllegalStateException.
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
import me.dalretia.voiceread.views.SpanTextView;

public class AudioPlayView2_ViewBinding implements Unbinder {
    private AudioPlayView2 target;

    public AudioPlayView2_ViewBinding(AudioPlayView2 target) {
        // Uses the target itself as the root to search, for when the target is the view that holds
        // the bound children.
        this(target, target);
    }

    public AudioPlayView2_ViewBinding(AudioPlayView2 target, View source) {
        this.target = target;

        target.tv_current = Utils.findRequiredViewAsType(source, R.id.tv_current, "field 'tv_current'", TextView.class);
        target.tv_duration = Utils.findRequiredViewAsType(source, R.id.tv_duration, "field 'tv_duration'", TextView.class);
        target.seekBar = Utils.findRequiredViewAsType(source, R.id.sb, "field 'seekBar'", SeekBar.class);
        target.iv_mode = Utils.findRequiredViewAsType(source, R.id.iv_mode, "field 'iv_mode'", ImageView.class);
        target.iv_play = Utils.findRequiredViewAsType(source, R.id.iv_play, "field 'iv_play'", ImageView.class);
        target.iv_last = Utils.findRequiredViewAsType(source, R.id.iv_last, "field 'iv_last'", ImageView.class);
        target.iv_next = Utils.findRequiredViewAsType(source, R.id.iv_next, "field 'iv_next'", ImageView.class);
        target.iv_list = Utils.findRequiredViewAsType(source, R.id.iv_list, "field 'iv_list'", ImageView.class);
        // The content view is bound as a SpanTextView, so the layout must use that class for this
        // id.
        target.tv_content = Utils.findRequiredViewAsType(source, R.id.tv_content, "field 'tv_content'", SpanTextView.class);
        target.ll_time = Utils.findRequiredViewAsType(source, R.id.ll_time, "field 'll_time'", LinearLayout.class);
        target.iv_timer = Utils.findRequiredViewAsType(source, R.id.iv_timer, "field 'iv_timer'", ImageView.class);
        target.tv_beisu = Utils.findRequiredViewAsType(source, R.id.tv_beisu, "field 'tv_beisu'", TextView.class);
    }

    @Override
    public void unbind() {
        AudioPlayView2 target = this.target;
        // target is cleared on the first unbind, so calling it again fails here.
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
        target.tv_beisu = null;
    }
}
