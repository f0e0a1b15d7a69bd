/*
 * Shows one stored code from its Intent extras. It regenerates the picture from content at 500
 * pixels, shows the time and text, and offers a copy to the clipboard. The toolbar title is "扫描结果"
 * for scans and otherwise the type's name from Utils.getCodeType. An open button appears only when
 * content parses with an http, https or tel scheme.
 */
package me.dalretia.text2voice.qrcode;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import me.dalretia.text2voice.R;
import me.dalretia.text2voice.base.BaseActivity;
import me.dalretia.text2voice.utils.QRCode;
import me.dalretia.text2voice.utils.Utils;

/**
 * One scanned or made code: its picture, content and time (extras scanType, type, time, content).
 * Links and phone numbers open in the app that handles them.
 */
public class QRCodeDetailActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode_detail);
        String scanType = getIntent().getStringExtra("scanType");
        String type = getIntent().getStringExtra("type");
        // A missing time extra falls back to now, so the screen shows the current time rather than
        // the epoch.
        long time = getIntent().getLongExtra("time", System.currentTimeMillis());
        // A missing content extra becomes "", so the code picture, the text view and the Uri parse
        // below never get null.
        final String content = getIntent().getStringExtra("content") == null ? "" : getIntent().getStringExtra("content");

        Toolbar toolbar = find(R.id.toolbar);
        toolbar.setTitle("scanHistory".equals(scanType) ? "扫描结果" : Utils.getCodeType(type == null ? "" : type));
        toolbar.setContentInsetStartWithNavigation(0);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());

        ImageView iv_code = find(R.id.iv_code);
        iv_code.setImageBitmap(QRCode.createQRCode(content, 500));
        ((TextView) find(R.id.tv_time)).setText(Utils.getDate(time));
        ((TextView) find(R.id.tv_content)).setText(content);
        find(R.id.tv_copy).setOnClickListener(v -> {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText("qrcode", content));
            showToast("已经复制到剪贴板");
        });
        // Uri.parse does no validation. Plain text with no colon has a null scheme, so it matches
        // none of the three and the button stays hidden.
        String scheme = Uri.parse(content).getScheme();
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme) || "tel".equalsIgnoreCase(scheme)) {
            View tv_open = find(R.id.tv_open);
            tv_open.setVisibility(View.VISIBLE);
            tv_open.setOnClickListener(v -> {
                try {
                    // Throws when no app handles the Uri, for example tel: on a device without a
                    // dialer; the toast covers that case.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(content)));
                } catch (Exception e) {
                    showToast("没有可以打开它的应用");
                }
            });
        }
    }
}
