/*
 * Lets the logged-in user edit their profile and log out. On creation it opens preferences, sets
 * the layout and action bar, tints a translucent status bar on API 19 and later, then fills the
 * fields from Conf.user. The "保存" menu item runs submit, which validates the input, writes it into
 * the shared Conf.user object and sends an update for that user's object id; success closes the
 * screen, failure shows the server message. The logout button clears the cached user, nulls
 * Conf.user, closes the screen and sends the "ACTION_ZHUXIAO" broadcast.
 */
package com.garsavan.text2pic.uc;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.bmob.v3.listener.UpdateListener;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.garsavan.text2pic.conf.Conf;
import com.garsavan.text2pic.entity.CoreUser;
import com.garsavan.text2pic.view.SystemBarTintManager;

import me.dalretia.text2voice.R;

/**
 * 我的界面
 * 
 */
public class EditActivity extends SherlockActivity implements View.OnClickListener {

    private TextView btn_exit;
    private EditText et_nick, et_email, et_passowrd, et_age;
    private CheckBox cb_sex;
    /**
     * Opened in onCreate before initView, which reads from it.
     */
    private SharedPreferences sp;
    private boolean isFull = true;

    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	// Must run before initView, which reads pre_isFull from these preferences.
	sp = getSharedPreferences("text2pic_pre", 0);
	setContentView(R.layout.activity_my);
	Drawable dw = this.getResources().getDrawable(R.drawable.color_bg);
	getSupportActionBar().setBackgroundDrawable(dw);
	initStatus();
	initView();
    };
    
    /**
     * 透明状态栏
     */
    private void initStatus() {
    	// 透明状态栏
    	if (Build.VERSION.SDK_INT >= 19) {
    	    // The translucent status flag needs API 19; the tint manager then paints the status
    	    // bar area with the global background colour.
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
	getSupportActionBar().setTitle("编辑个人信息");
	getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	isFull = sp.getBoolean("pre_isFull", true);
	et_age = (EditText) findViewById(R.id.et_age);
	et_nick = (EditText) findViewById(R.id.et_nick);
	et_passowrd = (EditText) findViewById(R.id.et_passowrd);
	et_email = (EditText) findViewById(R.id.et_email);
	cb_sex = (CheckBox) findViewById(R.id.cb_sex);
	btn_exit = (TextView) findViewById(R.id.btn_exit);
	btn_exit.setOnClickListener(this);
	// Enables age, email, password and sex; the nickname field is never toggled by this helper.
	EditOrSave(true);
	// Conf.user must be non-null here or these calls throw; the password field is left blank.
	et_email.setText(Conf.user.getEmail());
	et_nick.setText(Conf.user.getNick());
	et_age.setText(Conf.user.getAge());
	cb_sex.setChecked(Conf.user.isSex());
    }

    public boolean onCreateOptionsMenu(Menu menu) {
	// The item is later matched by its title text, so this label and the check in
	// onOptionsItemSelected must stay identical.
	menu.add("保存").setShowAsAction(
		MenuItem.SHOW_AS_ACTION_IF_ROOM
			| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	return super.onCreateOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
	// The up button closes the screen without saving.
	if (item.getItemId() == android.R.id.home) {
	    finish();
	} else if (item.getTitle().equals("保存")) {
	    submit();
	}
	return super.onOptionsItemSelected(item);
    }

    public void onClick(View v) {
	switch (v.getId()) {
	case R.id.btn_exit:
	    // finish only schedules the close, so the broadcast below is still sent after the cached
	    // session is cleared and the shared user is nulled.
	    CoreUser.logOut(this); // 清除缓存用户对象
	    Conf.user = null;
	    finish();
	    Intent intent = new Intent("ACTION_ZHUXIAO");
	    sendBroadcast(intent);
	    break;
	default:
	    break;
	}
    }

    private void submit() {
		// Email must be non-empty after trimming; a password is optional, but if given it needs at
		// least 6 characters, e.g. blank passes, "abc12" fails, "abc123" passes.
		if (et_email.getText().toString().trim().length() == 0) {
			Toast.makeText(this, "邮箱不能为空哦", Toast.LENGTH_SHORT).show();
		} else if (et_passowrd.getText().toString().trim().length() != 0
				&& et_passowrd.getText().toString().trim().length() < 6) {
			Toast.makeText(this, "密码不能小于6位哦", Toast.LENGTH_SHORT).show();
		} else {
			// The new object is replaced at once, so all edits go straight into the shared
			// Conf.user before the server answers.
			CoreUser cu = new CoreUser();
			cu = Conf.user;
			// The email also becomes the username, so both come from the same field.
			cu.setUsername(et_email.getText().toString().trim());
			// A blank password field leaves the stored password unchanged.
			if (et_passowrd.getText().toString().trim().length() != 0) {
				cu.setPassword(et_passowrd.getText().toString().trim());
			}
			cu.setEmail(et_email.getText().toString().trim());
			cu.setAge(et_age.getText().toString().trim());
			// Unlike the other text fields, the nickname is not trimmed.
			cu.setNick(et_nick.getText().toString());
			if (cb_sex.isChecked()) {
				cu.setSex(true);
			} else {
				cu.setSex(false);
			}
			// Sends the changed fields for the record with the current user's object id; the
			// listener reports the outcome.
			cu.update(this, Conf.user.getObjectId(), new UpdateListener() {

				@Override
				public void onSuccess() {
					Toast.makeText(EditActivity.this, "个人信息编辑成功",
							Toast.LENGTH_SHORT).show();
					// Locks the fields again before the screen closes.
					EditOrSave(false);
					finish();
				}

				@Override
				public void onFailure(int arg0, String arg1) {
					// arg1 carries the failure message, which is appended to the toast.
					Toast.makeText(EditActivity.this,
							"个人信息编辑失败：" + arg1, Toast.LENGTH_SHORT)
							.show();
				}
			});
		}
    }

    /**
     * true enables age, email, password and the sex checkbox, false disables them; the checkbox
     * also has its clickability switched so it ignores taps while locked.
     */
    private void EditOrSave(boolean isSave) {
	et_age.setEnabled(isSave);
	et_email.setEnabled(isSave);
	et_passowrd.setEnabled(isSave);
	cb_sex.setEnabled(isSave);
	cb_sex.setClickable(isSave);
    }

}
