/*
 * Binds LanguageActivity's toolbar, radio group and four radio buttons from a view tree onto the
 * activity's fields, and clears them again on unbind.
 */
package me.dalretia.text2voice.activity;

import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import me.dalretia.text2voice.R;

public class LanguageActivity_ViewBinding implements Unbinder {
    private LanguageActivity target;

    /**
     * Uses the window's decor view, so it must run after setContentView has inflated the layout.
     */
    public LanguageActivity_ViewBinding(LanguageActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    public LanguageActivity_ViewBinding(LanguageActivity target, View source) {
        this.target = target;

        // Each lookup is required: a missing id or a wrong view type throws, and the message
        // carries the quoted field name.
        target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
        target.rg = Utils.findRequiredViewAsType(source, R.id.rg, "field 'rg'", RadioGroup.class);
        target.rb_putonghua = Utils.findRequiredViewAsType(source, R.id.rb_putonghua, "field 'rb_putonghua'", RadioButton.class);
        target.rb_yueyu = Utils.findRequiredViewAsType(source, R.id.rb_yueyu, "field 'rb_yueyu'", RadioButton.class);
        target.rb_henanhua = Utils.findRequiredViewAsType(source, R.id.rb_henanhua, "field 'rb_henanhua'", RadioButton.class);
        target.rb_yingyu = Utils.findRequiredViewAsType(source, R.id.rb_yingyu, "field 'rb_yingyu'", RadioButton.class);
    }

    @Override
    public void unbind() {
        // Clearing target first makes a second unbind throw instead of passing silently. The
        // fields are then nulled so the activity no longer holds the views.
        LanguageActivity target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.toolbar = null;
        target.rg = null;
        target.rb_putonghua = null;
        target.rb_yueyu = null;
        target.rb_henanhua = null;
        target.rb_yingyu = null;
    }
}
