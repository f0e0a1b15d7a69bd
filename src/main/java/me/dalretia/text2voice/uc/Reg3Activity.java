/*
 * Verifies an SMS code for a phone number passed in by the previous screen, in either registration
 * or password-reset mode. initView reads the number and mode from the Intent and then registers an
 * SMS SDK event handler. tv_code requests a code and starts a 60-second countdown that locks the
 * button. tv_ok submits the entered code. The handler reacts to the SDK's answer. A completed
 * verification opens Reg4Activity when reg is true and PasswordActivity otherwise, passing the
 * number along in both cases. onDestroy stops the countdown and unregisters the handler.
 */
package me.dalretia.text2voice.uc;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import me.dalretia.text2voice.R;
import me.dalretia.text2voice.base.BaseActivity;
import me.dalretia.text2voice.view.SystemBarTintManager;

/**
 * @Description:验证码
 */
public class Reg3Activity extends BaseActivity implements View.OnClickListener{
    /**
     * Overwritten from the "tel" extra in initView; used both to request and to submit the code.
     */
    private String tel="";
    /**
     * The default is replaced in initView; Bundle.getBoolean returns false when the "reg" key is
     * absent, which selects the password-reset path.
     */
    private boolean reg=true;//是否是注册，false是忘记密码
    private EditText et_code;
    private TextView tv_ok,tv_code;

    /**
     * The same instance must be passed to unregisterEventHandler in onDestroy.
     */
    private EventHandler eh;

    /**
     * Stays null until the first code request, which is why onDestroy checks it.
     */
    private CountDownTimer cdt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reg3);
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
        // getExtras() must be non-null here; Reg2Activity supplies both "tel" and "reg".
        tel=getIntent().getExtras().getString("tel");
        reg=getIntent().getExtras().getBoolean("reg");
        getSupportActionBar().setIcon(R.drawable.logo_gray);
        if (reg){
            getSupportActionBar().setTitle("手机注册");
        }else {
            getSupportActionBar().setTitle("手机找回密码");
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Drawable dw=getResources().getDrawable(R.drawable.color_bg);
        getSupportActionBar().setBackgroundDrawable(dw);

        et_code= findViewById(R.id.et_code);

        tv_ok= findViewById(R.id.tv_ok);
        tv_code  = findViewById(R.id.tv_code);

        tv_ok.setOnClickListener(this);
        tv_code.setOnClickListener(this);
        // Runs last in initView, so the handler is registered before any button can be tapped.
        regEvent();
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
        switch (v.getId()){
            case R.id.tv_ok:
                // Only emptiness is checked here; whether the code is right comes back through the
                // event handler.
                if (et_code.getText().toString().trim().length()==0){
                    Toast.makeText(this,"验证码不能空哦~",Toast.LENGTH_SHORT).show();
                }else {
                    reg();
                }
                break;
            case R.id.tv_code:
                // A new timer is created on every tap; the button is disabled from the first tick,
                // which blocks repeat requests during the countdown.
                SMSSDK.getVerificationCode("86", tel);
                // 60000 ms total with a 1000 ms interval; the label uses integer division, so a
                // first tick with about 59990 ms left shows 59.
                cdt = new CountDownTimer(60000, 1000) {// 初始化 CountDownTimer

                    // 在倒计时过程中回调
                    @Override
                    public void onTick(long millisUntilFinished) {
                        tv_code.setEnabled(false);
                        tv_code.setClickable(false);
                        tv_code.setText( millisUntilFinished / 1000 + "S后重新获取");
                    }
                    // 在倒计时结束时回调
                    @Override
                    public void onFinish() {
                        // Re-enables the button so a new code can be requested after the 60
                        // seconds.
                        tv_code.setEnabled(true);
                        tv_code.setClickable(true);
                        tv_code.setText("获取验证码");
                    }
                };
                cdt.start();

                break;
        }
    }
    /**
     * 初始化短信SDK并注册验证事件回调
     */
    private void regEvent() {

        // The SDK is initialised before the handler is registered and before any code is
        // requested.
        SMSSDK.initSDK(this, "YOUR_SMSSDK_APP_KEY", "YOUR_SMSSDK_APP_SECRET");

        eh=new EventHandler(){
            @Override
            public void afterEvent(int event, int result, Object data) {
                Log.i("info", event + "-" + result + "-" + data);
                // Only a completed submit event navigates; a completed get-code event is just
                // logged.
                if (result == SMSSDK.RESULT_COMPLETE) {
                    if (event == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE) {//验证码验证成功
                        // Both branches forward the same number and finish this screen so the
                        // verification step leaves the back stack.
                        if (reg) {
                            Intent intent = new Intent(Reg3Activity.this, Reg4Activity.class);
                            intent.putExtra("tel", tel);
                            startActivity(intent);
                            finish();
                        }else {
                            Intent intent = new Intent(Reg3Activity.this, PasswordActivity.class);
                            intent.putExtra("tel", tel);
                            startActivity(intent);
                            finish();
                        }
                    } else if (event == SMSSDK.EVENT_GET_VERIFICATION_CODE) {//发送验证码成功
                        Log.i("info", "发送验证码成功");
                    }
                } else {
                    ((Throwable) data).printStackTrace();
                    // Any non-complete result only reaches the log; nothing is shown on screen and
                    // the user can request or submit again.
                    Log.i("info", "验证码发送错误：" + result + "--" + data.toString());

                }
            }
        };
        SMSSDK.registerEventHandler(eh);
    }
    private void reg() {
        // Only starts verification; moving on happens later, in afterEvent, when
        // EVENT_SUBMIT_VERIFICATION_CODE completes.
        SMSSDK.submitVerificationCode("86", tel, et_code.getText().toString().trim());
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops onTick and onFinish from updating the views of a destroyed screen, and
        // unregistering keeps the handler from starting activities after this screen is gone.
        if (cdt != null) {
            cdt.cancel();
        }
        SMSSDK.unregisterEventHandler(eh);
    }
}
