/*
 * Registration step that takes a phone number and checks whether an account already uses it. The
 * tv_ok button checks the number's length first. It then asks the backend for CoreUser records
 * whose username equals the number. A free number opens Reg3Activity with that number and
 * reg=true, then closes this screen. A taken number or a failed query only shows a toast. The
 * tv_reg button opens Reg1Activity on top of this screen.
 */
package me.dalretia.text2voice.uc;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.listener.FindListener;

import java.util.List;

import me.dalretia.text2voice.R;
import me.dalretia.text2voice.base.BaseActivity;
import me.dalretia.text2voice.entity.CoreUser;
import me.dalretia.text2voice.utils.ToastUtil;
import me.dalretia.text2voice.view.SystemBarTintManager;

/**
 * @Description:手机注册
 */
public class Reg2Activity extends BaseActivity implements View.OnClickListener{
    /**
     * Phone input; its trimmed text is read separately by the validation, the query and the Intent
     * extra.
     */
    private EditText et_tel;
    private TextView tv_ok,tv_reg;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reg2);
        initView();
        initStatus();
    }

    /**
     * On API 19 and above the status bar is made translucent and then tinted with global_bg
     * through SystemBarTintManager; on older versions the window is left unchanged.
     */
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

    /**
     * Needs a theme that provides a support action bar, because getSupportActionBar() is
     * dereferenced directly here.
     */
    private void initView() {
        getSupportActionBar().setIcon(R.drawable.logo_gray);
        getSupportActionBar().setTitle("手机注册");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Drawable dw=getResources().getDrawable(R.drawable.color_bg);
        getSupportActionBar().setBackgroundDrawable(dw);

        et_tel= findViewById(R.id.et_tel);

        tv_ok= findViewById(R.id.tv_ok);
        tv_reg  = findViewById(R.id.tv_reg);

        tv_ok.setOnClickListener(this);
        tv_reg.setOnClickListener(this);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow finishes this screen, but the event is still passed to super and its result
        // is returned.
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
                // Only the trimmed length is checked, empty first and then under 11, so non-digits
                // and numbers longer than 11 pass; for example " 1380 " trims to 4 characters and
                // gets the second toast.
                if (et_tel.getText().toString().trim().length()==0){
                    Toast.makeText(this,"手机不能空哦~",Toast.LENGTH_SHORT).show();
                }else if(et_tel.getText().toString().trim().length()<11){
                    Toast.makeText(this,"手机号不能少于11位哦~",Toast.LENGTH_SHORT).show();
                }else {
                    reg();
                }
                break;
            case R.id.tv_reg:
                // The current screen is not finished, so going back returns here.
                Intent intent=new Intent(this,Reg1Activity.class);
                startActivity(intent);
                break;
        }
    }

    /**
     * 注册：查询手机号是否被注册
     */
    private void reg() {
        BmobQuery<CoreUser> query=new BmobQuery<>();
        // The phone number is matched against the username field, the same field Reg4Activity
        // fills with the number at sign-up.
        query.addWhereEqualTo("username",et_tel.getText().toString().trim());
        query.findObjects(this, new FindListener<CoreUser>() {
            @Override
            public void onSuccess(List<CoreUser> object) {
                // Any match means the number is taken; only an empty result lets registration
                // continue.
                if (object.size()>0){
                    ToastUtil.showToast(Reg2Activity.this,"手机号码已注册，请登录");
                }else {
                    Intent intent=new Intent(Reg2Activity.this,Reg3Activity.class);
                    // Reg3Activity reads both extras in initView, and reg=true sends it on to
                    // Reg4Activity after the code is verified.
                    intent.putExtra("tel",et_tel.getText().toString().trim());
                    intent.putExtra("reg",true);
                    startActivity(intent);
                    // Finishing removes this step from the back stack once the number is accepted.
                    finish();
                }
            }

            @Override
            public void onError(int code, String msg) {
                // A query error only shows the message, so the user can tap tv_ok again.
                ToastUtil.showToast(Reg2Activity.this,"查询失败："+msg);
            }
        });
    }
}
