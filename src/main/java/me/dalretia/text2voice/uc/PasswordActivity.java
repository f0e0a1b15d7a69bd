/*
 * Reset-password screen opened with a "tel" extra. It reads that value when the view is set up,
 * and its OK button checks that the email input is not empty. The back arrow in the action bar
 * closes it.
 */
package me.dalretia.text2voice.uc;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.veldevex.sa.verifi.Form;
import com.veldevex.sa.verifi.NotEmptyVerifior;
import com.veldevex.sa.verifi.Verifi;

import me.dalretia.text2voice.R;
import me.dalretia.text2voice.base.BaseActivity;
import me.dalretia.text2voice.view.SystemBarTintManager;

public class PasswordActivity extends BaseActivity implements View.OnClickListener {

	private EditText et_email;
	private TextView tv_ok;

	/**
	 * Stays "" until initView replaces it with the intent extra.
	 */
	private String tel = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_password);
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
		getSupportActionBar().setTitle("重置密码");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);// 显示左上角返回标志
		Drawable dw = getResources().getDrawable(R.drawable.color_bg);
		getSupportActionBar().setBackgroundDrawable(dw);
		et_email = findViewById(R.id.et_email);
		tv_ok = findViewById(R.id.tv_ok);
		et_email.setOnClickListener(this);
		tv_ok.setOnClickListener(this);

		// The launching intent must carry extras, or getExtras returns null and this throws; if
		// the "tel" key is absent, tel becomes null.
		tel = getIntent().getExtras().getString("tel");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			this.finish();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Returns true only when the email input passes the not-empty verifier; a new Form is built
	 * for each check.
	 */
	private boolean isOK() {
		Form mForm;
		mForm = new Form();
		NotEmptyVerifior notEmpty = new NotEmptyVerifior(PasswordActivity.this);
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
			}
			break;
		}
	}
}
