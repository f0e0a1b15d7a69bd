/*
 * Binds the toolbar, the web view and the two choice buttons of VoiceCloneAgreementActivity by id,
 * and releases them on unbind. Each lookup throws if its id is missing from the layout or the view
 * has a different type.
 */
package me.dalretia.text2voice.activity;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import me.dalretia.text2voice.R;

public class VoiceCloneAgreementActivity_ViewBinding implements Unbinder {
  private VoiceCloneAgreementActivity target;

  public VoiceCloneAgreementActivity_ViewBinding(VoiceCloneAgreementActivity target) {
    // Uses the decor view as the root, so the layout must already be set.
    this(target, target.getWindow().getDecorView());
  }

  public VoiceCloneAgreementActivity_ViewBinding(VoiceCloneAgreementActivity target, View source) {
    this.target = target;

    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.webView = Utils.findRequiredViewAsType(source, R.id.webview, "field 'webView'", WebView.class);
    target.tvDisagree = Utils.findRequiredViewAsType(source, R.id.tv_disagree, "field 'tvDisagree'", TextView.class);
    target.tvAgree = Utils.findRequiredViewAsType(source, R.id.tv_agree, "field 'tvAgree'", TextView.class);
  }

  @Override
  public void unbind() {
    VoiceCloneAgreementActivity target = this.target;
    // The target is nulled before the fields are cleared, so a second unbind throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.webView = null;
    target.tvDisagree = null;
    target.tvAgree = null;
  }
}
