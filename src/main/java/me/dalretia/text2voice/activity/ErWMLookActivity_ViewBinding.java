/*
 * Binds ErWMLookActivity's toolbar field to the R.id.toolbar view found from the decor view or a
 * given root, and nulls it on unbind. A missing id makes binding throw, and calling unbind twice
 * throws IllegalStateException.
 */
package me.dalretia.text2voice.activity;

import android.view.View;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import me.dalretia.text2voice.R;

public class ErWMLookActivity_ViewBinding implements Unbinder {
    private ErWMLookActivity target;

    public ErWMLookActivity_ViewBinding(ErWMLookActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    public ErWMLookActivity_ViewBinding(ErWMLookActivity target, View source) {
        this.target = target;

        target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    }

    @Override
    public void unbind() {
        // Clearing target first makes any later unbind call fail instead of clearing again.
        ErWMLookActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.toolbar = null;
    }
}
