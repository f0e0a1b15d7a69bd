/*
 * Builds the text of a Wi-Fi QR code from a name, a password and an encryption choice, then shows
 * it. The radio group turns the password field on or off. The OK handler checks the input for the
 * chosen type, escapes the name and password, and assembles the string. It then passes the string
 * to TextQRCodeActivity.keep under "wifi" and starts QRCodeShowActivity with "type" and "content"
 * extras. The second button only opens the system Wi-Fi settings.
 */
package me.dalretia.text2voice.qrcode;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import me.dalretia.text2voice.R;
import me.dalretia.text2voice.base.BaseActivity;

/**
 * WIFI二维码: name, password and encryption in the "WIFI:T:..;S:..;P:..;;" form that phone
 * cameras join directly.
 */
public class WifiQRCodeActivity extends BaseActivity implements View.OnClickListener {
    /**
     * ButterKnife.bind in onCreate fills these fields, so they are usable only after that call.
     */
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.et_name)
    EditText et_name;
    @BindView(R.id.et_password)
    EditText et_password;
    @BindView(R.id.rg_type)
    RadioGroup rg_type;
    @BindView(R.id.rb_wpa)
    RadioButton rb_wpa;
    @BindView(R.id.rb_wep)
    RadioButton rb_wep;
    @BindView(R.id.rb_none)
    RadioButton rb_none;
    @BindView(R.id.tv_ok)
    TextView tv_ok;
    @BindView(R.id.tv_connect)
    TextView tv_connect;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_qrcode);
        ButterKnife.bind(this);
        toolbar.setTitle("WIFI二维码");
        toolbar.setContentInsetStartWithNavigation(0);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());
        // An open network has no password.
        rg_type.setOnCheckedChangeListener((group, checkedId) -> et_password.setEnabled(checkedId != R.id.rb_none));
        tv_ok.setOnClickListener(this);
        tv_connect.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_ok:
                String name = et_name.getText().toString();
                String password = et_password.getText().toString();
                // Only an all-blank name is refused; the name is used untrimmed, so outer spaces
                // stay in the code.
                if (name.trim().isEmpty()) {
                    showToast("请输入WIFI名称");
                    return;
                }
                // None is checked before WEP, and anything else counts as WPA, so with no button
                // checked the code is WPA.
                String type = rb_none.isChecked() ? "nopass" : rb_wep.isChecked() ? "WEP" : "WPA";
                // WPA needs at least 8 characters, WEP needs any, and nopass skips both checks.
                if (type.equals("WPA") && password.length() < 8) {
                    showToast("WPA密码至少8位");
                    return;
                }
                if (type.equals("WEP") && password.isEmpty()) {
                    showToast("请输入WIFI密码");
                    return;
                }
                // Example: WPA, name "Home", password "12345678" gives
                // WIFI:T:WPA;S:Home;P:12345678;; while nopass drops the P part, giving
                // WIFI:T:nopass;S:Home;; and the last ";" closes the record.
                String content = "WIFI:T:" + type + ";S:" + escape(name) + ";"
                        + (type.equals("nopass") ? "" : "P:" + escape(password) + ";") + ";";
                TextQRCodeActivity.keep(this, "wifi", content);
                Intent intent = new Intent(this, QRCodeShowActivity.class);
                intent.putExtra("type", "wifi");
                intent.putExtra("content", content);
                startActivity(intent);
                break;
            case R.id.tv_connect:
                // The system page lists the networks in reach and the saved ones.
                try {
                    startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                } catch (Exception e) {
                    showToast("无法打开WIFI设置");
                }
                break;
        }
    }

    /**
     * The WIFI: form takes \ ; , : and " literally only after a backslash.
     */
    static String escape(String text) {
        // Each matched character gets one backslash in front, e.g. a;b:c becomes a\;b\:c and a\b
        // becomes a\\b.
        return text.replaceAll("([\\\\;,:\"])", "\\\\$1");
    }
}
