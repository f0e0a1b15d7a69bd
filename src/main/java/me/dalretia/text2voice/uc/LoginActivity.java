/*
 * Login screen. The register and forgot-password links start Reg2Activity and ForgetActivity. The
 * login button checks that both name and password are non-empty, then calls the Bmob login with
 * the trimmed values. On success it loads the backend's current user into the shared Conf.user,
 * broadcasts ACTION_LOGIN and closes; on failure it shows the backend message.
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

import cn.bmob.v3.BmobUser;
import cn.bmob.v3.listener.SaveListener;

import com.veldevex.sa.verifi.Form;
import com.veldevex.sa.verifi.NotEmptyVerifior;
import com.veldevex.sa.verifi.Verifi;

import me.dalretia.text2voice.R;
import me.dalretia.text2voice.base.BaseActivity;
import me.dalretia.text2voice.base.Conf;
import me.dalretia.text2voice.entity.CoreUser;
import me.dalretia.text2voice.view.SystemBarTintManager;

public class LoginActivity extends BaseActivity implements View.OnClickListener {
	private TextView tv_reg, tv_forget, tv_login;
	private EditText et_name, et_password;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		Drawable dw = getResources().getDrawable(R.drawable.color_bg);
		getSupportActionBar().setBackgroundDrawable(dw);
		initStatus();
		init();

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

	private void init() {
		getSupportActionBar().setIcon(R.drawable.logo_gray);
		getSupportActionBar().setTitle("登录");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		tv_reg = findViewById(R.id.tv_reg);
		tv_login = findViewById(R.id.tv_login);
		tv_forget = findViewById(R.id.tv_forget);
		et_name = findViewById(R.id.et_name);
		et_password = findViewById(R.id.et_password);
		tv_login.setOnClickListener(this);
		tv_forget.setOnClickListener(this);
		tv_reg.setOnClickListener(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			this.finish();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_reg:
			Intent intent = new Intent(this, Reg2Activity.class);
			startActivity(intent);
			break;
		case R.id.tv_forget:
			Intent intent2 = new Intent(this, ForgetActivity.class);
			startActivity(intent2);
			break;
		case R.id.tv_login:
			// The form is rebuilt on each press, so each validation runs exactly the two not-empty
			// verifiers and none accumulate across clicks.
			Form form = new Form();
			Verifi nameVerifi = new Verifi(et_name);
			Verifi passwordVerifi = new Verifi(et_password);
			nameVerifi.addValidator(new NotEmptyVerifior(this));
			passwordVerifi.addValidator(new NotEmptyVerifior(this));
			form.addValidates(nameVerifi);
			form.addValidates(passwordVerifi);

			if (form.validate()) {
				final CoreUser cu = new CoreUser();
				cu.setUsername(et_name.getText().toString().trim());
				// The password is trimmed here, as Reg1Activity and EditActivity trim it when
				// storing it, so surrounding spaces never count in any of these flows.
				cu.setPassword(et_password.getText().toString().trim());
				cu.login(this, new SaveListener() {
					@Override
					public void onSuccess() {
						Toast.makeText(LoginActivity.this, "欢迎回来",
								Toast.LENGTH_SHORT).show();
						// Conf.user is taken from the SDK's current user, typed as CoreUser,
						// rather than from cu, which holds only the username and password set
						// above.
						Conf.user = BmobUser.getCurrentUser(
								LoginActivity.this, CoreUser.class);
						Intent intent = new Intent("ACTION_LOGIN");
						sendBroadcast(intent);
						finish();
					}

					@Override
					public void onFailure(int code, String msg) {
						Toast.makeText(LoginActivity.this,
								"登录失败:" + msg, Toast.LENGTH_SHORT).show();
					}
				});
			}

			break;
		}
	}

}
