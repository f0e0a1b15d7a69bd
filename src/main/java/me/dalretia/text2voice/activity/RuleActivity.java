/*
 * Shows one of two rule pages in a WebView under a toolbar. It loads the intent's url when one is
 * given, and otherwise a bundled asset page chosen by the privateRule flag. That asset page is
 * also the fallback when a load fails. Links stay inside the WebView, so the back key walks its
 * history before it leaves the screen.
 */
package me.dalretia.text2voice.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import me.dalretia.text2voice.R;
import me.dalretia.text2voice.base.BaseActivity;

/**
 * The user agreement (extra privateRule false) or the privacy policy (true), loaded from extra
 * "url". When that page can't load, the copy bundled in assets is shown.
 */
public class RuleActivity extends BaseActivity {

    @BindView(R.id.toolBar)
    Toolbar toolBar;
    @BindView(R.id.webview)
    WebView webView;

    /**
     * Asset address set in onCreate before any load starts, so the error handler always has
     * something to compare against.
     */
    private String localPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rule);
        ButterKnife.bind(this);
        boolean privateRule = getIntent().getBooleanExtra("privateRule", false);
        String url = getIntent().getStringExtra("url");
        localPage = "file:///android_asset/" + (privateRule ? "privateRule.html" : "userRule.html");

        toolBar.setTitle(privateRule ? R.string.uc_private_rule : R.string.uc_user_rule);
        toolBar.setContentInsetStartWithNavigation(0);
        setSupportActionBar(toolBar);
        toolBar.setNavigationIcon(R.drawable.icon_back);
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toolbar arrow leaves at once, unlike the back key, which first steps back
                // through visited pages.
                finish();
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView follow links itself, which builds the history
                // that onBackPressed steps back through.
                return false;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Skipping the reload when the asset page itself failed stops an endless
                // error-and-reload cycle.
                if (!localPage.equals(failingUrl)) {
                    view.loadUrl(localPage);
                }
            }
        });
        webView.loadUrl(TextUtils.isEmpty(url) ? localPage : url);
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
