/*
 * Profile editing screen for the signed-in user. On creation it copies email, nickname, age and
 * sex from the shared Conf.user into the inputs. The "保存" menu item runs submit, which checks the
 * email and optional password, then sends the changed fields to the backend as an update keyed by
 * Conf.user's object id. When the update succeeds, the same values are copied into Conf.user and
 * the screen closes. The exit button logs out, clears Conf.user and broadcasts ACTION_ZHUXIAO.
 */
package me.dalretia.text2voice.uc;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.bmob.v3.listener.UpdateListener;

import me.dalretia.text2voice.R;
import me.dalretia.text2voice.base.BaseActivity;
import me.dalretia.text2voice.base.Conf;
import me.dalretia.text2voice.entity.CoreUser;
import me.dalretia.text2voice.entity.User;
import me.dalretia.text2voice.view.SystemBarTintManager;

public class EditActivity extends BaseActivity implements View.OnClickListener {

	private TextView btn_exit;

	private EditText et_email, et_passowrd, et_nick, et_age;
	private CheckBox cb_sex;

	private SharedPreferences sp;
	private boolean isFull = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Preferences file read only by initView, for the pre_isFull flag, which defaults to true
		// when it was never stored.
		sp = getSharedPreferences("text2pic_pre", MODE_PRIVATE);
		setContentView(R.layout.activity_my);
		Drawable dw = getResources().getDrawable(R.drawable.color_bg);
		getSupportActionBar().setBackgroundDrawable(dw);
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
		getSupportActionBar().setTitle("编辑个人信息");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		isFull = sp.getBoolean("pre_isFull", true);
		et_age = findViewById(R.id.et_age);
		et_nick = findViewById(R.id.et_nick);
		et_passowrd = findViewById(R.id.et_passowrd);
		et_email = findViewById(R.id.et_email);
		cb_sex = findViewById(R.id.cb_sex);
		btn_exit = findViewById(R.id.btn_exit);

		btn_exit.setOnClickListener(this);

		// Enables the age, email, password and sex inputs before they are filled; Conf.user must
		// already be non-null when this screen opens, or the reads below throw.
		EditOrSave(true);

		et_email.setText(Conf.user.getEmail());
		et_nick.setText(Conf.user.getNick());
		et_age.setText(Conf.user.getAge());
		cb_sex.setChecked(Conf.user.isSex());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem save = menu.add("保存");
		save.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM
				| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			this.finish();
		} else if (item.getTitle().equals("保存")) {
			submit();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_exit:
			CoreUser.logOut(this);
			// Clearing the shared user after logOut lets other screens see the logged-out state;
			// the broadcast afterwards tells any registered receivers.
			Conf.user = null;
			finish();
			Intent intent = new Intent("ACTION_ZHUXIAO");
			sendBroadcast(intent);
			break;
		}
	}

	private void submit() {
		if (et_email.getText().toString().trim().length() == 0) {// 邮箱为空
			Toast.makeText(this, "邮箱不能为空哦", Toast.LENGTH_SHORT).show();
		} else if (et_passowrd.getText().toString().trim().length() != 0 && et_passowrd.getText().toString().trim()
				.length() < 6) {
			Toast.makeText(this, "密码不能小于6位哦", Toast.LENGTH_SHORT).show();
		} else {
			CoreUser cu = new CoreUser();
			// A fresh User carrying only the edited fields; update applies them to the existing
			// record named by Conf.user's object id. The username is set to the email, so the
			// email stays the login name.
			final User cu2 = new User();
			cu2.setUsername(et_email.getText().toString().trim());
			if (et_passowrd.getText().toString().trim()
					.length() != 0) {
			cu2.setPassword(et_passowrd.getText().toString().trim());
			}
			cu2.setEmail(et_email.getText().toString().trim());
			cu2.setAge(et_age.getText().toString().trim());
			// Unlike the other fields, the nickname is sent without trimming.
			cu2.setNick(et_nick.getText().toString());
			if (cb_sex.isChecked()) {
				cu2.setSex(true);
			} else {
				cu2.setSex(false);
			}
			cu2.update(this, Conf.user.getObjectId(), new UpdateListener() {
				@Override
				public void onSuccess() {
					Toast.makeText(EditActivity.this, "个人信息编辑成功", Toast.LENGTH_SHORT).show();
					Conf.user.setUsername(cu2.getUsername());
					// The password is read again from the input, not from cu2, and is copied into
					// the cached user only when one was typed.
					if (et_passowrd.getText().toString().trim().length() != 0) {
						Conf.user.setPassword(et_passowrd.getText().toString().trim());
					}
					Conf.user.setEmail(cu2.getEmail());
					Conf.user.setAge(cu2.getAge());
					Conf.user.setNick(cu2.getNick());
					Conf.user.setSex(cu2.isSex());
					EditOrSave(false);
					finish();
				}

				@Override
				public void onFailure(int code, String msg) {
					Toast.makeText(EditActivity.this,
							"个人信息编辑失败：" + msg,
							Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	/**
	 * Toggles the enabled state of the age, email, password and sex inputs together; true allows
	 * editing.
	 */
	private void EditOrSave(boolean isSave) {
		et_age.setEnabled(isSave);
		et_email.setEnabled(isSave);
		et_passowrd.setEnabled(isSave);
		cb_sex.setEnabled(isSave);
		cb_sex.setClickable(isSave);
	}

}
