package me.dalretia.text2voice.qrcode;

import android.text.InputType;
import android.util.Patterns;

/**
 * 网址二维码: a scanner opens the link.
 */
public class UrlQRCodeActivity extends TextQRCodeActivity {

    @Override
    protected void initInput() {
        tv_tip.setText("输入网址，扫码后直接打开");
        et_content.setHint("例如 https://www.example.com");
        et_content.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
    }

    @Override
    protected String makeContent(String input) {
        // A bare address gets http:// so that scanners take it for a link.
        String url = input.matches("(?i)^[a-z][a-z0-9+.-]*://.*") ? input : "http://" + input;
        if (input.isEmpty() || !Patterns.WEB_URL.matcher(url).matches()) {
            showToast("请输入正确的网址");
            return null;
        }
        return url;
    }
}
