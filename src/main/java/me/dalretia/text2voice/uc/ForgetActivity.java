/*
 * Password recovery screen. The OK button checks that the email input is not empty, then asks the
 * backend to send a password reset mail to that address. If the request succeeds, a toast names
 * the mailbox and the screen closes; if it fails, the backend message is shown. A separate reg
 * routine looks up users by username and, when a match exists, starts Reg3Activity with the
 * entered text as "tel" and reg set to false.
 */
package me.dalretia.text2voice.uc;

import android.annotation.SuppressLint;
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

import androidx.appcompat.widget.Toolbar;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.ResetPasswordByEmailListener;

import com.veldevex.sa.verifi.Form;
import com.veldevex.sa.verifi.NotEmptyVerifior;
import com.veldevex.sa.verifi.Verifi;

import java.util.List;

import me.dalretia.text2voice.R;
import me.dalretia.text2voice.base.BaseActivity;
import me.dalretia.text2voice.entity.CoreUser;
import me.dalretia.text2voice.utils.ToastUtil;
import me.dalretia.text2voice.view.SystemBarTintManager;

public class ForgetActivity extends BaseActivity implements View.OnClickListener {

	Toolbar toolbar;
	private EditText et_email;
	private TextView tv_ok;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forget);
		initStatus();
		initView();
	}

	@SuppressLint("InlinedApi")
	private void initStatus() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			Window window = getWindow();
			// Translucent status bar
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
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);// 显示左上角返回标志
		Drawable dw = getResources().getDrawable(R.drawable.color_bg);
		getSupportActionBar().setBackgroundDrawable(dw);
		et_email = findViewById(R.id.et_email);
		tv_ok = findViewById(R.id.tv_ok);
		et_email.setOnClickListener(this);
		tv_ok.setOnClickListener(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			this.finish();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Builds a new Form on every call, with one not-empty verifier on the email input, and returns
	 * its validate result; the button handler sends a request only when this returns true.
	 */
	private boolean isOK() {
		Form mForm;
		mForm = new Form();
		NotEmptyVerifior notEmpty = new NotEmptyVerifior(ForgetActivity.this);
		Verifi emailVerifi = new Verifi(et_email);
		emailVerifi.addValidator(notEmpty);
		mForm.addValidates(emailVerifi);
		return mForm.validate();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_ok:
			if (isOK()) {
				// Declared final so the asynchronous success callback can include the address in
				// its toast.
				final String email = et_email.getText().toString().trim();
				CoreUser.resetPasswordByEmail(this, email,
						new ResetPasswordByEmailListener() {
					@Override
					public void onSuccess() {
								Toast.makeText(
										ForgetActivity.this,
										"重置密码请求成功，请到" + email
												+ "邮箱进行密码重置操作",
										Toast.LENGTH_SHORT).show();
								finish();
							}

							@Override
							public void onFailure(int code, String msg) {
								Toast.makeText(ForgetActivity.this,
										"重置密码失败:" + msg, Toast.LENGTH_SHORT)
										.show();
							}
						});
			}
			break;
		}
	}

	@SuppressWarnings("unused")
	private void reg() {
		// Queries users whose username equals the trimmed input. Results arrive asynchronously in
		// onSuccess or onError.
		BmobQuery<CoreUser> query = new BmobQuery<CoreUser>();
		query.addWhereEqualTo("username", et_email.getText().toString().trim());
		query.findObjects(this, new FindListener<CoreUser>() {
			@Override
			public void onSuccess(List<CoreUser> object) {
				// An empty result means no account uses that value as its username, so a "not
				// registered" toast is shown instead of moving on.
				if (object.size() == 0) {
					ToastUtil.showToast(ForgetActivity.this, "手机号码未注册");
				} else {
					Intent intent = new Intent(ForgetActivity.this,
							Reg3Activity.class);
					// The entered value travels as the "tel" extra, which PasswordActivity also
					// reads; reg=false is passed alongside it.
					intent.putExtra("tel", et_email.getText().toString().trim());
					intent.putExtra("reg", false);
					startActivity(intent);
					finish();
				}
			}

			@Override
			public void onError(int code, String msg) {
				ToastUtil.showToast(ForgetActivity.this, "查询失败：" + msg);
			}
		});
	}
}
