/*
 * Connects the prompter board activity's twelve view fields to the views of its layout, and
 * disconnects them again. The one-argument constructor searches the activity's decor view, so it
 * must run after setContentView. The two-argument constructor takes any root and sets every field
 * from it. unbind nulls the same fields and forgets the target.
 */
package me.dalretia.text2voice.tici;

import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.LinearLayoutCompat;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import me.dalretia.text2voice.R;
import me.dalretia.text2voice.view.MirroredTextView;

/**
 * Fills the board's view fields from its window when ButterKnife.bind is called.
 */
public class TiCiBanActivity_ViewBinding implements Unbinder {
  private TiCiBanActivity target;

  @UiThread
  public TiCiBanActivity_ViewBinding(TiCiBanActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public TiCiBanActivity_ViewBinding(TiCiBanActivity target, View source) {
    this.target = target;

    // Each lookup is required: a missing id or a view of another class throws, and the quoted text
    // names the field in that error.
    target.tv_content = Utils.findRequiredViewAsType(source, R.id.tv_content, "field 'tv_content'", MirroredTextView.class);
    target.iv_back = Utils.findRequiredViewAsType(source, R.id.iv_back, "field 'iv_back'", ImageView.class);
    target.iv_set = Utils.findRequiredViewAsType(source, R.id.iv_set, "field 'iv_set'", ImageView.class);
    target.tv_shuping = Utils.findRequiredViewAsType(source, R.id.tv_shuping, "field 'tv_shuping'", TextView.class);
    target.tv_hengping = Utils.findRequiredViewAsType(source, R.id.tv_hengping, "field 'tv_hengping'", TextView.class);
    target.iv_play = Utils.findRequiredViewAsType(source, R.id.iv_play, "field 'iv_play'", ImageView.class);
    target.tv_count = Utils.findRequiredViewAsType(source, R.id.tv_count, "field 'tv_count'", TextView.class);
    target.iv_voice = Utils.findRequiredViewAsType(source, R.id.iv_voice, "field 'iv_voice'", ImageView.class);
    // view_line is only needed as a plain View, so no class check is made.
    target.view_line = Utils.findRequiredView(source, R.id.view_line, "field 'view_line'");
    target.sv = Utils.findRequiredViewAsType(source, R.id.sv, "field 'sv'", ScrollView.class);
    target.ll_control = Utils.findRequiredViewAsType(source, R.id.ll_control, "field 'll_control'", LinearLayoutCompat.class);
    target.ll_root = Utils.findRequiredViewAsType(source, R.id.ll_root, "field 'll_root'", LinearLayoutCompat.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    TiCiBanActivity target = this.target;
    // A second unbind throws, because the first one already cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tv_content = null;
    target.iv_back = null;
    target.iv_set = null;
    target.tv_shuping = null;
    target.tv_hengping = null;
    target.iv_play = null;
    target.tv_count = null;
    target.iv_voice = null;
    target.view_line = null;
    target.sv = null;
    target.ll_control = null;
    target.ll_root = null;
  }
}
