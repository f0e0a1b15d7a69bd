package me.dalretia.text2voice.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import me.dalretia.text2voice.R;
import me.dalretia.text2voice.api.ApiServerClient;
import me.dalretia.text2voice.api.ResultListener;
import me.dalretia.text2voice.api.ResultObserver;
import me.dalretia.text2voice.base.BaseActivity;
import me.dalretia.text2voice.base.Conf;

import okhttp3.ResponseBody;

/**
 * 新建笔记: a title and content saved as the signed-in user's note on the server; "ACTION_ADD"
 * makes JishiActivity reload.
 */
public class AddActivity extends BaseActivity {

    private EditText et_title;
    private EditText et_content;
    private boolean saving;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_note);
        Toolbar toolbar = find(R.id.toolbar);
        toolbar.setTitle("新建笔记");
        toolbar.setContentInsetStartWithNavigation(0);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());
        et_title = find(R.id.et_title);
        et_content = find(R.id.et_content);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.save, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_save) {
            save();
        }
        return super.onOptionsItemSelected(item);
    }

    private void save() {
        String content = et_content.getText().toString().trim();
        if (content.isEmpty()) {
            showToast("内容不能为空");
            return;
        }
        // One request at a time, so a double tap makes one note.
        if (saving) {
            return;
        }
        saving = true;
        ApiServerClient.getInstance(this).insertNote(Conf.user.getUserId(), content, et_title.getText().toString().trim(),
                "text2voice_android", 0, new ResultObserver<>(new ResultListener<ResponseBody>() {
                    @Override
                    public void complete(ResponseBody body) {
                        showToast("保存成功");
                        sendBroadcast(new Intent("ACTION_ADD"));
                        finish();
                    }

                    @Override
                    public void onError(Throwable e) {
                        saving = false;
                        showToast("保存失败");
                    }
                }));
    }
}
