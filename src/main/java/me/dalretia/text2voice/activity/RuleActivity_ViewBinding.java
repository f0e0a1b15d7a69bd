/*
 * Binds a RuleActivity's toolBar and webView fields from the given root view, looking them up by
 * their ids and required types, and nulls them in unbind(). The one-argument constructor searches
 * the window's decor view. A second unbind() throws, because target is already cleared.
 */
package me.dalretia.text2voice.activity;

import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import me.dalretia.text2voice.R;

public class RuleActivity_ViewBinding implements Unbinder {
  private RuleActivity target;

  public RuleActivity_ViewBinding(RuleActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public RuleActivity_ViewBinding(RuleActivity target, View source) {
    this.target = target;

    target.toolBar = Utils.findRequiredViewAsType(source, R.id.toolBar, "field 'toolBar'", Toolbar.class);
    target.webView = Utils.findRequiredViewAsType(source, R.id.webview, "field 'webView'", WebView.class);
  }

  @Override
  public void unbind() {
    RuleActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolBar = null;
    target.webView = null;
  }
}
