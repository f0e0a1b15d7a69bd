/*
 * Fills nine view fields of a Voice2TextActivityAli by id and clears them on unbind, in the
 * ButterKnife binding style.
 */
package me.dalretia.text2voice.activity;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import me.dalretia.text2voice.R;

public class Voice2TextActivityAli_ViewBinding implements Unbinder {
    private Voice2TextActivityAli target;

    public Voice2TextActivityAli_ViewBinding(Voice2TextActivityAli target) {
        // Searches the window's decor view, so the activity's layout must be set before this
        // constructor runs.
        this(target, target.getWindow().getDecorView());
    }

    public Voice2TextActivityAli_ViewBinding(Voice2TextActivityAli target, View source) {
        this.target = target;

        // Every lookup throws when the id is missing or the view has a different type, and the
        // message carries the field name.
        target.tv_clear = Utils.findRequiredViewAsType(source, R.id.tv_clear, "field 'tv_clear'", TextView.class);
        target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
        target.imageView = Utils.findRequiredViewAsType(source, R.id.imageView, "field 'imageView'", ImageView.class);
        target.tv_tips = Utils.findRequiredViewAsType(source, R.id.tv_tips, "field 'tv_tips'", TextView.class);
        target.iv_play = Utils.findRequiredViewAsType(source, R.id.iv_play, "field 'iv_play'", ImageView.class);
        target.tv_copy = Utils.findRequiredViewAsType(source, R.id.tv_copy, "field 'tv_copy'", TextView.class);
        target.tv_save = Utils.findRequiredViewAsType(source, R.id.tv_save, "field 'tv_save'", TextView.class);
        target.et_neirong = Utils.findRequiredViewAsType(source, R.id.et_neirong, "field 'et_neirong'", EditText.class);
        target.ll_tips = Utils.findRequiredViewAsType(source, R.id.ll_tips, "field 'll_tips'", LinearLayoutCompat.class);
    }

    @Override
    public void unbind() {
        Voice2TextActivityAli target = this.target;
        // unbind works only once; a second call throws because target is already null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // The activity's fields are null from here on, so using them later throws a
        // NullPointerException.
        target.tv_clear = null;
        target.toolbar = null;
        target.imageView = null;
        target.tv_tips = null;
        target.iv_play = null;
        target.tv_copy = null;
        target.tv_save = null;
        target.et_neirong = null;
        target.ll_tips = null;
    }
}
