/*
 * Loads one prompter script by id into locked fields and lets the user unlock, change and save it.
 * The boolean edit decides which menu is inflated. Each menu tap sets or keeps edit, applies it to
 * both fields and calls invalidateOptionsMenu, which rebuilds the menu so Edit and Save swap.
 * Saving sends the trimmed title and content through modifyTiCi. On code 0 it broadcasts
 * ACTION_ADD so the script list reloads.
 */
package me.dalretia.text2voice.tici;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.io.IOException;

import me.dalretia.text2voice.R;
import me.dalretia.text2voice.api.ApiServerClient;
import me.dalretia.text2voice.api.ResultListener;
import me.dalretia.text2voice.api.ResultObserver;
import me.dalretia.text2voice.base.BaseActivity;
import me.dalretia.text2voice.entity.TiCi;
import me.dalretia.text2voice.utils.Utils;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One prompter script (extra "id", a String): read-only until Edit, then saved to the server and
 * announced with ACTION_ADD.
 */
public class DetailActivity extends BaseActivity {
    private EditText et_title;
    private EditText et_content;
    private TextView tv_time;
    /**
     * False while viewing and true while the fields are open for change; onCreateOptionsMenu reads
     * it to pick the menu.
     */
    private boolean edit = false;
    private String id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);
        Toolbar toolbar = find(R.id.toolbar);
        toolbar.setTitle("台词详情");
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        et_title = find(R.id.et_title);
        et_content = find(R.id.et_content);
        tv_time = find(R.id.tv_time);
        // The fields start locked; only the Edit action opens them.
        et_title.setEnabled(false);
        et_content.setEnabled(false);
        id = getIntent().getStringExtra("id");
        getDetail();
    }

    private void getDetail() {
        ApiServerClient.getInstance(this).getTiCiById(id, new ResultObserver<TiCi>(new ResultListener<TiCi>() {
            @Override
            public void complete(TiCi data) throws IOException {
                et_title.setText(data.getTitle());
                et_content.setText(data.getContent());
                // Utils.getDate turns createtime into display text; a failed request leaves the
                // fields empty and only shows a toast.
                tv_time.setText(Utils.getDate(data.getCreatetime()));
            }

            @Override
            public void onError(Throwable e) {
                showToast("获取详情失败");
            }
        }));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(edit ? R.menu.save : R.menu.edit, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_save) {
            if (et_content.getText().toString().trim().length() == 0) {
                showToast("内容不能为空");
                // Empty content keeps edit mode and the menu as they are, so the user can go on
                // typing.
                return true;
            }
            modify();
            // Edit mode ends at once, before the server answers, and the typed text stays in the
            // locked fields either way.
            edit = false;
        } else if (item.getItemId() == R.id.action_edit) {
            edit = true;
        }
        et_title.setEnabled(edit);
        et_content.setEnabled(edit);
        invalidateOptionsMenu();
        return super.onOptionsItemSelected(item);
    }

    private void modify() {
        ApiServerClient.getInstance(this).modifyTiCi(id, et_title.getText().toString().trim(), et_content.getText().toString().trim(),
                new ResultObserver<ResponseBody>(new ResultListener<ResponseBody>() {
                    @Override
                    public void complete(ResponseBody data) throws IOException, JSONException {
                        // Only a JSON body whose code reads as 0 counts as saved; otherwise no
                        // broadcast is sent.
                        if (new JSONObject(data.string()).optInt("code") != 0) {
                            showToast("修改失败");
                            return;
                        }
                        showToast("修改成功");
                        sendBroadcast(new Intent("ACTION_ADD"));
                    }

                    @Override
                    public void onError(Throwable e) {
                        showToast("修改失败");
                    }
                }));
    }
}
