/*
 * Phone version of the text code screen: it swaps in its own hints and builds "tel:" content.
 */
package me.dalretia.text2voice.qrcode;

import android.text.InputType;

/**
 * 电话二维码: a "tel:" code, which a scanner offers to dial.
 */
public class TelQRCodeActivity extends TextQRCodeActivity {

    @Override
    protected void initInput() {
        tv_tip.setText("输入电话号码，扫码后可直接拨打");
        et_content.setHint("请输入电话号码");
        et_content.setInputType(InputType.TYPE_CLASS_PHONE);
    }

    @Override
    protected String makeContent(String input) {
        // Spaces and dashes are removed first, so "138-0013 8000" becomes "13800138000". After
        // that, only an optional + followed by 3 to 20 digits passes.
        String number = input.replaceAll("[\\s-]", "");
        if (!number.matches("\\+?\\d{3,20}")) {
            showToast("请输入正确的电话号码");
            return null;
        }
        return "tel:" + number;
    }
}
