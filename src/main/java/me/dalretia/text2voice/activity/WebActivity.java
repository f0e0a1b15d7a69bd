/*
 * Configures the WebView and its two clients before reading the extra, so progress and title
 * callbacks are in place when loadUrl starts. An empty extra shows a toast and closes the screen
 * without loading anything. onDestroy stops loading and destroys the WebView before the base class
 * tears the activity down.
 */
package me.dalretia.text2voice.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;

import me.dalretia.text2voice.R;
import me.dalretia.text2voice.base.BaseActivity;

/**
 * A web page inside the app: the URL of extra "url", titled by the page. Back goes back in the
 * page's history first.
 */
public class WebActivity extends BaseActivity {

    private WebView webView;
    private ProgressBar progressBar;
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        toolbar = find(R.id.toolbar);
        // The toolbar arrow closes the screen at once and skips the page history that the back key
        // walks first.
        toolbar.setNavigationOnClickListener(v -> finish());
        progressBar = find(R.id.pb_web);
        webView = find(R.id.web_view);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Lays the page out at its own viewport width, and the next setting zooms it out to fit
        // the screen.
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Web links stay in this view; other schemes (app links) are not followed.
                return !(url.startsWith("http://") || url.startsWith("https://"));
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
                // Progress runs from 0 to 100, so the bar hides when loading finishes and shows
                // again when the next load reports progress.
                progressBar.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                // Empty titles are ignored, so the toolbar keeps the last non-empty title.
                if (!TextUtils.isEmpty(title)) toolbar.setTitle(title);
            }
        });

        String url = getIntent().getStringExtra("url");
        if (TextUtils.isEmpty(url)) {
            showToast("链接无效");
            // finish does not end onCreate, so the return below is needed to keep loadUrl from
            // running with an empty URL.
            finish();
            return;
        }
        webView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Stops loading before destroy, and the field is not used again after this.
        if (webView != null) {
            webView.stopLoading();
            webView.destroy();
        }
        super.onDestroy();
    }
}
