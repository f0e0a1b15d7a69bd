/*
 * Binds the views of a YulanActivity layout to its fields and later clears them. Construction
 * looks up each required view by id in the given source view, or in the window's decor view when
 * no source is given, and casts it to the field's type. unbind nulls every field it set and drops
 * the target, so it may be called only once.
 */
package me.dalretia.text2voice.activity;

import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import me.dalretia.text2voice.R;

public class YulanActivity_ViewBinding implements Unbinder {
  private YulanActivity target;

  public YulanActivity_ViewBinding(YulanActivity target) {
    // With no source given, lookups search the whole window, so the activity's content view must
    // already be set when this runs.
    this(target, target.getWindow().getDecorView());
  }

  public YulanActivity_ViewBinding(YulanActivity target, View source) {
    this.target = target;

    target.tv_play = Utils.findRequiredViewAsType(source, R.id.tv_play, "field 'tv_play'", TextView.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.tv_fayinren = Utils.findRequiredViewAsType(source, R.id.tv_fayinren, "field 'tv_fayinren'", TextView.class);
    target.tv_qinggan = Utils.findRequiredViewAsType(source, R.id.tv_qinggan, "field 'tv_qinggan'", TextView.class);
    target.tv_yusu = Utils.findRequiredViewAsType(source, R.id.tv_yusu, "field 'tv_yusu'", TextView.class);
    target.tv_yindiao = Utils.findRequiredViewAsType(source, R.id.tv_yindiao, "field 'tv_yindiao'", TextView.class);
    target.tv_yinliang = Utils.findRequiredViewAsType(source, R.id.tv_yinliang, "field 'tv_yinliang'", TextView.class);
    target.tv_yinpinliu = Utils.findRequiredViewAsType(source, R.id.tv_yinpinliu, "field 'tv_yinpinliu'", TextView.class);
    target.tv_music = Utils.findRequiredViewAsType(source, R.id.tv_music, "field 'tv_music'", TextView.class);
    // The field tv_content is filled from the view with id tv_neirong, so renaming either the
    // field or the id means changing this line as well.
    target.tv_content = Utils.findRequiredViewAsType(source, R.id.tv_neirong, "field 'tv_content'", TextView.class);
    target.sv = Utils.findRequiredViewAsType(source, R.id.sv, "field 'sv'", ScrollView.class);
  }

  @Override
  public void unbind() {
    YulanActivity target = this.target;
    // A second call throws, because the first call already nulled target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tv_play = null;
    target.toolbar = null;
    target.tv_fayinren = null;
    target.tv_qinggan = null;
    target.tv_yusu = null;
    target.tv_yindiao = null;
    target.tv_yinliang = null;
    target.tv_yinpinliu = null;
    target.tv_music = null;
    target.tv_content = null;
    target.sv = null;
  }
}
