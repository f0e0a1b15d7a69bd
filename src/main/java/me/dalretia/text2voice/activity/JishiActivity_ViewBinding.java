/*
 * Binds an activity's toolbar, list and empty-message fields to views found by id, and sets them
 * back to null on unbind, which may run only once.
 */
package me.dalretia.text2voice.activity;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import me.dalretia.recyclerview.view.SmartRecyclerview;
import me.dalretia.text2voice.R;

public class JishiActivity_ViewBinding implements Unbinder {
    private JishiActivity target;

    public JishiActivity_ViewBinding(JishiActivity target) {
        // Searches the window's decor view, so the activity's content must already be set.
        this(target, target.getWindow().getDecorView());
    }

    public JishiActivity_ViewBinding(JishiActivity target, View source) {
        this.target = target;

        // Throws if the id is absent or the view has another type; the quoted string names the
        // field in that error.
        target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
        target.recyclerView = Utils.findRequiredViewAsType(source, R.id.rv_list, "field 'recyclerView'", SmartRecyclerview.class);
        target.tv_empty = Utils.findRequiredViewAsType(source, R.id.tv_empty, "field 'tv_empty'", TextView.class);
    }

    @Override
    public void unbind() {
        JishiActivity target = this.target;
        // A second unbind call fails here.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.toolbar = null;
        target.recyclerView = null;
        target.tv_empty = null;
    }
}
