/*
 * Looks up the views of an EditActivity layout and stores them in the activity's fields, then
 * clears those fields again in unbind. A binding is built around a root view, and the constructor
 * fills each field with one required lookup. unbind may run only once; after that the binding no
 * longer holds the activity.
 */
package me.dalretia.voiceread.ui;

import android.view.View;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.luck.picture.lib.R;

public class EditActivity_ViewBinding implements Unbinder {
  /**
   * The activity being bound. It is set by the constructor and cleared by unbind, which treats
   * null as the already-unbound marker.
   */
  private EditActivity target;

  @UiThread
  public EditActivity_ViewBinding(EditActivity target) {
    // Uses the window's decor view as the root, so any view in the activity's window can be found.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public EditActivity_ViewBinding(EditActivity target, View source) {
    this.target = target;

    // The toolbar id comes from com.luck.picture.lib.R and every other id from
    // me.dalretia.text2voice.R. Each must exist in the layout under source.
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    // findRequiredViewAsType fails with an exception when the id is missing under source or the
    // view has another type. The quoted text names the field in that message.
    target.et_title = Utils.findRequiredViewAsType(source, me.dalretia.text2voice.R.id.et_title, "field 'et_title'", EditText.class);
    target.et_content = Utils.findRequiredViewAsType(source, me.dalretia.text2voice.R.id.et_content, "field 'et_content'", EditText.class);
    target.tv_read = Utils.findRequiredViewAsType(source, me.dalretia.text2voice.R.id.tv_read, "field 'tv_read'", TextView.class);
    target.tv_1 = Utils.findRequiredViewAsType(source, me.dalretia.text2voice.R.id.tv_1, "field 'tv_1'", TextView.class);
    target.tv_2 = Utils.findRequiredViewAsType(source, me.dalretia.text2voice.R.id.tv_2, "field 'tv_2'", TextView.class);
    target.tv_3 = Utils.findRequiredViewAsType(source, me.dalretia.text2voice.R.id.tv_3, "field 'tv_3'", TextView.class);
    target.tv_4 = Utils.findRequiredViewAsType(source, me.dalretia.text2voice.R.id.tv_4, "field 'tv_4'", TextView.class);
    target.tv_5 = Utils.findRequiredViewAsType(source, me.dalretia.text2voice.R.id.tv_5, "field 'tv_5'", TextView.class);
    target.tv_duoyinzi = Utils.findRequiredViewAsType(source, me.dalretia.text2voice.R.id.tv_duoyinzi, "field 'tv_duoyinzi'", TextView.class);
    target.tv_clear = Utils.findRequiredViewAsType(source, me.dalretia.text2voice.R.id.tv_clear, "field 'tv_clear'", TextView.class);
    // tingdun and hsv are both HorizontalScrollView fields, bound to different ids.
    target.tingdun = Utils.findRequiredViewAsType(source, me.dalretia.text2voice.R.id.tingdun, "field 'tingdun'", HorizontalScrollView.class);
    target.ll_fayinren = Utils.findRequiredViewAsType(source, me.dalretia.text2voice.R.id.ll_fayinren, "field 'll_fayinren'", LinearLayout.class);
    target.ll_yusu = Utils.findRequiredViewAsType(source, me.dalretia.text2voice.R.id.ll_yusu, "field 'll_yusu'", LinearLayout.class);
    target.ll_yindiao = Utils.findRequiredViewAsType(source, me.dalretia.text2voice.R.id.ll_yindiao, "field 'll_yindiao'", LinearLayout.class);
    target.ll_yinliang = Utils.findRequiredViewAsType(source, me.dalretia.text2voice.R.id.ll_yinliang, "field 'll_yinliang'", LinearLayout.class);
    target.ll_jiuzheng = Utils.findRequiredViewAsType(source, me.dalretia.text2voice.R.id.ll_jiuzheng, "field 'll_jiuzheng'", LinearLayout.class);
    target.ll_tingdun = Utils.findRequiredViewAsType(source, me.dalretia.text2voice.R.id.ll_tingdun, "field 'll_tingdun'", LinearLayout.class);
    target.tv_yusu = Utils.findRequiredViewAsType(source, me.dalretia.text2voice.R.id.tv_yusu, "field 'tv_yusu'", TextView.class);
    target.tv_yindiao = Utils.findRequiredViewAsType(source, me.dalretia.text2voice.R.id.tv_yindiao, "field 'tv_yindiao'", TextView.class);
    target.tv_yinliang = Utils.findRequiredViewAsType(source, me.dalretia.text2voice.R.id.tv_yinliang, "field 'tv_yinliang'", TextView.class);
    target.tv_voicer = Utils.findRequiredViewAsType(source, me.dalretia.text2voice.R.id.tv_voicer, "field 'tv_voicer'", TextView.class);
    // iv_voicer is the only ImageView binding. The other fields are TextView, EditText,
    // LinearLayout, HorizontalScrollView or Toolbar.
    target.iv_voicer = Utils.findRequiredViewAsType(source, me.dalretia.text2voice.R.id.iv_voicer, "field 'iv_voicer'", ImageView.class);
    target.tv_try = Utils.findRequiredViewAsType(source, me.dalretia.text2voice.R.id.tv_try, "field 'tv_try'", TextView.class);
    target.ll_paste = Utils.findRequiredViewAsType(source, me.dalretia.text2voice.R.id.ll_paste, "field 'll_paste'", LinearLayout.class);
    target.hsv = Utils.findRequiredViewAsType(source, me.dalretia.text2voice.R.id.hsv, "field 'hsv'", HorizontalScrollView.class);
    target.ll_core = Utils.findRequiredViewAsType(source, me.dalretia.text2voice.R.id.ll_core, "field 'll_core'", LinearLayout.class);
    // A new view field in EditActivity needs a lookup here and a matching null assignment in
    // unbind.
    target.tv_yinqing = Utils.findRequiredViewAsType(source, me.dalretia.text2voice.R.id.tv_yinqing, "field 'tv_yinqing'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    EditActivity target = this.target;
    // A second call fails here because the first call already set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The local copy keeps the activity reachable for the field resets below after the binding
    // drops its own reference.
    this.target = null;

    // Nulls every field the constructor set, in the same order, so the activity no longer holds
    // the views after unbinding.
    target.toolbar = null;
    target.et_title = null;
    target.et_content = null;
    target.tv_read = null;
    target.tv_1 = null;
    target.tv_2 = null;
    target.tv_3 = null;
    target.tv_4 = null;
    target.tv_5 = null;
    target.tv_duoyinzi = null;
    target.tv_clear = null;
    target.tingdun = null;
    target.ll_fayinren = null;
    target.ll_yusu = null;
    target.ll_yindiao = null;
    target.ll_yinliang = null;
    target.ll_jiuzheng = null;
    target.ll_tingdun = null;
    target.tv_yusu = null;
    target.tv_yindiao = null;
    target.tv_yinliang = null;
    target.tv_voicer = null;
    target.iv_voicer = null;
    target.tv_try = null;
    target.ll_paste = null;
    target.hsv = null;
    target.ll_core = null;
    target.tv_yinqing = null;
  }
}
