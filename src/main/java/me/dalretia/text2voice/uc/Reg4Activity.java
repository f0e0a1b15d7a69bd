/*
 * Final registration step: it collects the profile details and creates the account for the
 * verified phone number. initView reads the number from the Intent and tries to read the device
 * ID. When tv_ok is tapped and the password has at least 6 characters, reg builds a CoreUser from
 * the inputs plus fixed starting values and signs it up. On success the new user is stored in
 * Conf.user, an "ACTION_REG" broadcast is sent and the screen closes. On failure a toast shows the
 * message.
 */
package me.dalretia.text2voice.uc;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.bmob.v3.listener.SaveListener;

import me.dalretia.text2voice.R;
import me.dalretia.text2voice.base.BaseActivity;
import me.dalretia.text2voice.base.Conf;
import me.dalretia.text2voice.entity.CoreUser;
import me.dalretia.text2voice.view.SystemBarTintManager;

/**
 * @Description: 注册完善个人资料
 */
public class Reg4Activity extends BaseActivity implements View.OnClickListener {
    private EditText et_age, et_password;
    private CheckBox cb_sex;
    private TextView tv_ok;
    /**
     * imei stays empty when the device ID cannot be read; tel comes from the previous screen.
     */
    private String imei="",tel="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reg4);
        initView();
        initStatus();
    }

    private void initStatus() {
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
            Window window = getWindow();
            window.setFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            SystemBarTintManager tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setStatusBarTintResource(R.color.global_bg);
        }
    }

    private void initView() {
        getSupportActionBar().setIcon(R.drawable.logo_gray);
        getSupportActionBar().setTitle("注册");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Drawable dw = getResources().getDrawable(R.drawable.color_bg);
        getSupportActionBar().setBackgroundDrawable(dw);

        et_age = findViewById(R.id.et_age);
        et_password = findViewById(R.id.et_password);
        cb_sex = findViewById(R.id.cb_sex);
        tv_ok = findViewById(R.id.tv_ok);

        tv_ok.setOnClickListener(this);

        // getDeviceId throws SecurityException without the phone-state permission; catching it
        // lets registration continue with an empty imei.
        TelephonyManager tm= (TelephonyManager) getSystemService(this.TELEPHONY_SERVICE);
        try {
            imei=tm.getDeviceId();
        } catch (SecurityException e) {
            imei="";
        }

        // Requires the "tel" extra from Reg3Activity; getExtras() must not be null.
        tel=getIntent().getExtras().getString("tel");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_ok:
                // Only the password length is checked; "12345" has 5 characters and is rejected,
                // while an empty age is accepted and stored as an empty string.
                if (et_password.getText().toString().trim().length() < 6) {
                    Toast.makeText(this, "密码不能少于6位哦~", Toast.LENGTH_SHORT).show();
                } else {
                    reg();
                }
                break;
        }
    }

    /**
     * 注册
     */

    private void reg() {
        // Declared final so the sign-up callback can store this same object in Conf.user.
        final CoreUser cu = new CoreUser();
        // The phone number becomes the username, which is the field Reg2Activity queries to detect
        // existing accounts.
        cu.setUsername(tel);
        cu.setPassword(et_password.getText().toString().trim());
        cu.setAge(et_age.getText().toString().trim());
        cu.setImei(imei);
        if (cb_sex.isChecked()) {
            cu.setSex(true);
        } else {
            cu.setSex(false);
        }
        // Fixed starting values for every new account: empty nick, score 0, the "text2voice" type,
        // days 50 and all three flags false.
        cu.setNick("");
        cu.setScore(0);
        cu.setType("text2voice");
        cu.setDays(50);
        cu.setVip(false);
        cu.setMusic0(false);
        cu.setMp3(false);
        // Sign-up runs asynchronously, and exactly one of the two callbacks below reports the
        // outcome.
        cu.signUp(this, new SaveListener() {
            @Override
            public void onSuccess() {
                Toast.makeText(Reg4Activity.this, "注册成功", Toast.LENGTH_SHORT).show();
                // Conf.user is set before the broadcast, so code reacting to "ACTION_REG" can
                // already read the new user.
                Conf.user=cu;
                Intent intent=new Intent("ACTION_REG");
                sendBroadcast(intent);
                finish();
            }

            @Override
            public void onFailure(int code, String msg) {
                // On failure the screen stays open with the inputs intact, so the user can retry.
                Toast.makeText(Reg4Activity.this, "注册失败:" + msg, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
