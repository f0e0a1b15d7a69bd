/*
 * Asks for an email address and requests a password-reset mail for it. On creation it sets the
 * layout, tints a translucent status bar on API 19 and later, and sets up an action bar whose up
 * button closes the screen. Tapping the OK view runs a not-empty check on the email field; only if
 * it passes is the trimmed address sent to the reset service. The reply is shown in a toast: on
 * success the toast names the mailbox, on failure it shows the returned message.
 */
package com.garsavan.text2pic.uc;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.bmob.v3.listener.ResetPasswordByEmailListener;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.veldevex.sa.verifi.Form;
import com.veldevex.sa.verifi.NotEmptyVerifior;
import com.veldevex.sa.verifi.Verifi;
import com.garsavan.text2pic.entity.CoreUser;
import com.garsavan.text2pic.view.SystemBarTintManager;

import me.dalretia.text2voice.R;

/**
 * 找回密码
 * 
 */
public class ForgetActivity extends SherlockActivity implements View.OnClickListener {

    private EditText et_email;
    private TextView tv_ok;

    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	// The layout must be set before initView looks up its views.
	setContentView(R.layout.activity_forget);
	initStatus();
	initView();
    }

    /**
     * 透明状态栏
     */
    private void initStatus() {
	// 透明状态栏
	if (Build.VERSION.SDK_INT >= 19) {
	    // The translucent status flag needs API 19; the tint manager then paints the status bar
	    // area with the global background colour.
	    Window window = getWindow();
	    window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
		    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
	    SystemBarTintManager tintManager = new SystemBarTintManager(this);
	    tintManager.setStatusBarTintEnabled(true);
	    tintManager.setStatusBarTintResource(R.color.global_bg);
	}
    }

    private void initView() {
	getSupportActionBar().setIcon(R.drawable.logo_gray);
	getSupportActionBar().setTitle("找回密码");
	getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	Drawable dw = this.getResources().getDrawable(R.drawable.color_bg);
	getSupportActionBar().setBackgroundDrawable(dw);
	et_email = (EditText) findViewById(R.id.et_email);
	tv_ok = (TextView) findViewById(R.id.tv_ok);
	// Clicks on the email field reach onClick but match no case, so they do nothing.
	et_email.setOnClickListener(this);
	tv_ok.setOnClickListener(this);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
	if (item.getItemId() == android.R.id.home) {
	    finish();
	}
	return super.onOptionsItemSelected(item);
    }

    /**
     * Builds a fresh form on each call with one not-empty rule on the email field; validate
     * returns whether the field passed.
     */
    private boolean isOK() {
	Form mForm = new Form();
	NotEmptyVerifior notEmpty = new NotEmptyVerifior(this);
	Verifi emailVerifi = new Verifi(et_email);
	emailVerifi.addValidator(notEmpty);
	mForm.addValidates(emailVerifi);
	return mForm.validate();
    }

    public void onClick(View v) {
	switch (v.getId()) {
	case R.id.tv_ok:
	    if (isOK()) {
		// final so the callbacks can quote the same trimmed address in the success message.
		final String email = et_email.getText().toString().trim();
		CoreUser.resetPasswordByEmail(this, email,
			new ResetPasswordByEmailListener() {

			    @Override
			    public void onSuccess() {
				Toast.makeText(ForgetActivity.this, "重置密码请求成功，请到"
					+ email + "邮箱进行密码重置操作",
					Toast.LENGTH_SHORT).show();
			    }

			    @Override
			    public void onFailure(int arg0, String arg1) {
				Toast.makeText(ForgetActivity.this,
					"重置密码失败:" + arg1, Toast.LENGTH_SHORT)
					.show();
			    }
			});
	    }
	    break;
	}
    }
}
