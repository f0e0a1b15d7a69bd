/*
 * Opens the feedback page in a WebView. For a signed-in user, the nickname, avatar and id are sent
 * as a form POST so the page can identify them; otherwise the page loads by a plain GET. Back
 * moves through the page history before it leaves the screen.
 */
package me.dalretia.text2voice.activity;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.widget.Toolbar;

import java.nio.charset.StandardCharsets;

import me.dalretia.text2voice.R;
import me.dalretia.text2voice.base.BaseActivity;
import me.dalretia.text2voice.base.Conf;

/**
 * User feedback on the third-party platform (Tencent 兔小巢) that the consent dialog in SetActivity
 * names: its product page in a WebView, given the signed-in user's nick, avatar and id.
 */
public class FeedBackActivity extends BaseActivity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("意见反馈");
        toolbar.setNavigationIcon(R.drawable.icon_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        webView = findViewById(R.id.webView);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // A plain WebViewClient keeps links opening inside this WebView instead of an external
        // browser.
        webView.setWebViewClient(new WebViewClient());
        String url = getString(R.string.feedback_url);
        if (Conf.login && Conf.user != null) {
            // A missing nick or photo becomes an empty value. Both are URL-encoded so that
            // characters such as & or = don't split the form fields.
            String data = "nickname=" + Uri.encode(Conf.user.getNick() == null ? "" : Conf.user.getNick())
                    + "&avatar=" + Uri.encode(Conf.user.getPhoto() == null ? "" : Conf.user.getPhoto())
                    + "&openid=" + Conf.user.getId();
            webView.postUrl(url, data.getBytes(StandardCharsets.UTF_8));
        } else {
            webView.loadUrl(url);
        }
    }

    @Override
    public void onBackPressed() {
        // Back steps through the web pages first and closes the screen only when there is no page
        // history left.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
