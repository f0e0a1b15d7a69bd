/*
 * Shows the voice-clone agreement from an HTML file in the app's assets and reports the user's
 * choice to the caller. Agreeing sets RESULT_OK and closes the screen. Disagreeing or tapping the
 * toolbar's back arrow only closes it, which leaves Android's default RESULT_CANCELED.
 */
package me.dalretia.text2voice.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import me.dalretia.text2voice.R;
import me.dalretia.text2voice.base.BaseAppActivity;

public class VoiceCloneAgreementActivity extends BaseAppActivity {

    @BindView(R.id.toolbar)
    Toolbar toolbar;

    @BindView(R.id.webview)
    WebView webView;

    @BindView(R.id.tv_disagree)
    TextView tvDisagree;

    @BindView(R.id.tv_agree)
    TextView tvAgree;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice_clone_agreement);
        // Binding must follow setContentView, because the views are looked up in the inflated
        // layout.
        ButterKnife.bind(this);
        initView();
    }

    private void initView() {
        toolbar.setNavigationOnClickListener(v -> finish());
        WebSettings settings = webView.getSettings();
        // Scripts, pinch zoom and zoom controls are all off. The asset is decoded as UTF-8 unless
        // the page declares another encoding.
        settings.setJavaScriptEnabled(false);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDefaultTextEncodingName("utf-8");
        webView.setBackgroundColor(0xFFFFFFFF);
        webView.loadUrl("file:///android_asset/voice_clone_agreement.html");
        tvDisagree.setOnClickListener(v -> finish());
        tvAgree.setOnClickListener(v -> {
            setResult(RESULT_OK);
            finish();
        });
    }

    @Override
    protected void onDestroy() {
        // The WebView is hidden, stripped of its children and destroyed before the activity itself
        // is torn down. The field is then nulled so nothing reuses the destroyed instance.
        if (webView != null) {
            webView.setVisibility(View.GONE);
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }
}
