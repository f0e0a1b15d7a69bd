/*
 * Takes a title and text for a new prompter script, checks them, and sends them with the user's id
 * through ApiServerClient.addTiCi. The response body is read as JSON. Code 0 means saved: it shows
 * a toast, broadcasts ACTION_ADD and closes the screen. Any other code shows the server's msg and
 * keeps the input on screen, so the user can try again.
 */
package me.dalretia.text2voice.tici;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import java.io.IOException;

import me.dalretia.text2voice.R;
import me.dalretia.text2voice.api.ApiServerClient;
import me.dalretia.text2voice.api.ResultListener;
import me.dalretia.text2voice.api.ResultObserver;
import me.dalretia.text2voice.base.BaseActivity;
import me.dalretia.text2voice.base.Conf;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * New prompter script of the signed-in user (TiCiFragment opens it only when logged in). A saved
 * script is announced with ACTION_ADD, which reloads the list.
 */
public class AddActivity extends BaseActivity implements View.OnClickListener {
    private EditText et_title;
    private EditText et_content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tici_add);
        Toolbar toolbar = find(R.id.toolbar);
        toolbar.setTitle("新建台词");
        toolbar.setContentInsetStartWithNavigation(0);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        et_title = find(R.id.et_title);
        et_content = find(R.id.et_content);
        find(R.id.tv_save).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Content is trimmed first, so text made only of spaces or line breaks counts as empty.
        String content = et_content.getText().toString().trim();
        if (content.length() == 0) {
            showToast("内容不能为空");
            return;
        }
        // An empty title takes the first 20 characters, as a script saved from the clipboard does.
        String title = et_title.getText().toString().trim();
        if (title.length() == 0) {
            // Example: trimmed content of 35 characters gives its first 20 as the title, while
            // content of 12 characters is used whole; length counts UTF-16 units.
            title = content.length() > 20 ? content.substring(0, 20) : content;
        }
        // Reads Conf.user directly, so this screen relies on being opened only after login.
        ApiServerClient.getInstance(this).addTiCi(Conf.user.getUserId(), title, content, "tvAndroid", "app",
                new ResultObserver<ResponseBody>(new ResultListener<ResponseBody>() {
                    @Override
                    public void complete(ResponseBody result) throws IOException, JSONException {
                        JSONObject jsonObject = new JSONObject(result.string());
                        if (jsonObject.optInt("code") == 0) {
                            showToast("保存成功");
                            sendBroadcast(new Intent("ACTION_ADD"));
                            finish();
                        } else {
                            showToast("保存失败：" + jsonObject.optString("msg"));
                        }
                    }

                    @Override
                    public void onError(Throwable ex) {
                        // A failed request ends here with the exception's message, and the screen
                        // stays open with the input intact.
                        showToast("保存失败：" + ex.getLocalizedMessage());
                    }
                }));
    }
}
