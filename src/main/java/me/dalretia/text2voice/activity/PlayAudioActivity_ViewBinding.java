/*
 * ButterKnife binding for PlayAudioActivity. It looks up each bound view id in a view tree, casts
 * it and assigns it to the matching activity field. unbind nulls those fields and may only run
 * once.
 */
package me.dalretia.text2voice.activity;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import me.dalretia.text2voice.R;
import me.dalretia.text2voice.view.AudioPlayView5;

public class PlayAudioActivity_ViewBinding implements Unbinder {
  private PlayAudioActivity target;

  @UiThread
  public PlayAudioActivity_ViewBinding(PlayAudioActivity target) {
    // Without an explicit root, views are searched from the window's decor view, so the content
    // view must already be set.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public PlayAudioActivity_ViewBinding(PlayAudioActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is absent or the view is not of the stated class.
    // The quoted field name is used in that error message.
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.audioPlayView = Utils.findRequiredViewAsType(source, R.id.apv, "field 'audioPlayView'", AudioPlayView5.class);
    target.tv_name = Utils.findRequiredViewAsType(source, R.id.tv_name, "field 'tv_name'", TextView.class);
    target.tv_size = Utils.findRequiredViewAsType(source, R.id.tv_size, "field 'tv_size'", TextView.class);
    target.tv_format = Utils.findRequiredViewAsType(source, R.id.tv_format, "field 'tv_format'", TextView.class);
    target.tv_long = Utils.findRequiredViewAsType(source, R.id.tv_long, "field 'tv_long'", TextView.class);
    target.tv_time = Utils.findRequiredViewAsType(source, R.id.tv_time, "field 'tv_time'", TextView.class);
    target.tv_path = Utils.findRequiredViewAsType(source, R.id.tv_path, "field 'tv_path'", TextView.class);
    target.tv_content = Utils.findRequiredViewAsType(source, R.id.tv_content, "field 'tv_content'", TextView.class);
    target.ll_audioinfo = Utils.findRequiredViewAsType(source, R.id.ll_audioinfo, "field 'll_audioinfo'", LinearLayoutCompat.class);
    target.sv = Utils.findRequiredViewAsType(source, R.id.sv, "field 'sv'", ScrollView.class);
    target.fl_content = Utils.findRequiredViewAsType(source, R.id.fl_content, "field 'fl_content'", FrameLayout.class);
    target.tv_tips = Utils.findRequiredViewAsType(source, R.id.tv_tips, "field 'tv_tips'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    PlayAudioActivity target = this.target;
    // A second unbind call fails here, because the first one cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.audioPlayView = null;
    target.tv_name = null;
    target.tv_size = null;
    target.tv_format = null;
    target.tv_long = null;
    target.tv_time = null;
    target.tv_path = null;
    target.tv_content = null;
    target.ll_audioinfo = null;
    target.sv = null;
    target.fl_content = null;
    target.tv_tips = null;
  }
}
