/*
 * Binds the toolbar and the SmartRecyclerview of VoiceFileListActivity by id and clears both on
 * unbind. A missing id or a wrong view type throws during binding, and a second unbind throws as
 * well.
 */
package me.dalretia.text2voice.activity;

import android.view.View;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import me.dalretia.recyclerview.view.SmartRecyclerview;
import me.dalretia.text2voice.R;

public class VoiceFileListActivity_ViewBinding implements Unbinder {
  private VoiceFileListActivity target;

  public VoiceFileListActivity_ViewBinding(VoiceFileListActivity target) {
    // Searches from the decor view, so the content view must be set before this constructor runs.
    this(target, target.getWindow().getDecorView());
  }

  public VoiceFileListActivity_ViewBinding(VoiceFileListActivity target, View source) {
    this.target = target;

    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.rv, "field 'recyclerView'", SmartRecyclerview.class);
  }

  @Override
  public void unbind() {
    VoiceFileListActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.recyclerView = null;
  }
}
