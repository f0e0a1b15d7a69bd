/*
 * Shows one note fetched from the server by the noteId extra, read-only at first, and lets the
 * user switch to editing and save the changes back. The edit flag decides whether the options menu
 * offers edit or save. Each switch calls invalidateOptionsMenu, so onCreateOptionsMenu runs again
 * with the new flag. After a save request, a broadcast with action ACTION_ADD is sent whether the
 * request succeeded or failed.
 */
package me.dalretia.text2voice.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.io.IOException;

import me.dalretia.text2voice.R;
import me.dalretia.text2voice.api.ApiServerClient;
import me.dalretia.text2voice.api.ResultListener;
import me.dalretia.text2voice.api.ResultObserver;
import me.dalretia.text2voice.base.BaseActivity;
import me.dalretia.text2voice.base.Conf;
import me.dalretia.text2voice.entity.Notes;
import me.dalretia.voiceread.utils.Utils;

import okhttp3.ResponseBody;

import org.json.JSONException;

public class DetailActivity extends BaseActivity {
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.et_title)
    EditText et_title;
    @BindView(R.id.et_content)
    EditText et_content;
    @BindView(R.id.tv_time)
    TextView tv_time;
    /**
     * False means read-only with the edit menu; true means the fields are enabled and the save
     * menu is shown.
     */
    private boolean edit = false;
    private Notes note;
    private long id;
    private long noteId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.setStatusBar(DetailActivity.this, R.color.colorPrimary);
        setContentView(R.layout.activity_detail);
        ButterKnife.bind(this);
        initView();
    }

    private void initView() {
        toolbar.setTitle("详情");
        toolbar.setNavigationIcon(R.drawable.icon_back);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        id = getIntent().getLongExtra("id", 0);
        // With no extra, the lookup uses -1 as the note id.
        noteId = getIntent().getLongExtra("noteId", -1L);
        getDetail();
    }

    private void getDetail() {

        ApiServerClient.getInstance(this).findNoteById(noteId, new ResultObserver<Notes>(new ResultListener<Notes>() {
            @Override
            public void complete(Notes data) throws IOException, JSONException {
                et_title.setText(data.getTitle());
                et_content.setText(data.getContent());
                et_title.setEnabled(false);
                et_content.setEnabled(false);
                tv_time.setText(Utils.getGeneralDate(data.getTime()));
                // A blank title hides its field in read-only mode; choosing edit makes it visible
                // again.
                if (data.getTitle().trim().length() == 0) {
                    et_title.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(Throwable e) {
                showToast("获取失败");

            }
        }));

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (edit) {
            getMenuInflater().inflate(R.menu.save, menu);
        } else {
            getMenuInflater().inflate(R.menu.edit, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Blank content is not sent, and a toast is shown instead. Either way the fields are
        // locked and the edit menu returns.
        if (itemId == R.id.action_save) {
            if (et_content.getText().toString().trim().length() == 0) {
                showToast("内容不能为空");
            } else {
                updateNotes();
            }
            et_title.setEnabled(false);
            et_content.setEnabled(false);
            edit = false;
            invalidateOptionsMenu();
        } else if (itemId == R.id.action_edit) {
            et_title.setEnabled(true);
            et_content.setEnabled(true);
            et_title.setVisibility(View.VISIBLE);
            edit = true;
            invalidateOptionsMenu();
        }
        return super.onOptionsItemSelected(item);
    }

    private void updateNotes() {

        // Builds the note from the trimmed field text, the current time in milliseconds and the
        // signed-in user's id, so Conf.user must be set before saving.
        note = new Notes();
        note.setContent(et_content.getText().toString().trim());
        note.setTitle(et_title.getText().toString().trim());
        note.setTime(System.currentTimeMillis());
        note.setUserId(Conf.user.getUserId());
        // The request carries noteId, the user id, content and title, plus a fixed client tag and
        // 0.
        ApiServerClient.getInstance(this).modifyNote(noteId, note.getUserId(), note.getContent(), note.getTitle(), "text2voice_android", 0, new ResultObserver<ResponseBody>(new ResultListener<ResponseBody>() {
            @Override
            public void complete(ResponseBody data) throws IOException, JSONException {
                showToast("修改成功");
                // Success and failure broadcast the same action, so a receiver cannot tell them
                // apart by the intent alone.
                sendBroadcast(new Intent("ACTION_ADD"));
                if (et_title.getText().toString().trim().length() == 0) {
                    et_title.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(Throwable e) {
                showToast("修改失败");
                sendBroadcast(new Intent("ACTION_ADD"));
                if (et_title.getText().toString().trim().length() == 0) {
                    et_title.setVisibility(View.GONE);
                }
            }
        }));
    }


}
