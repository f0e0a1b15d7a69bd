package me.dalretia.text2voice.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.io.IOException;

import me.dalretia.text2voice.R;
import me.dalretia.text2voice.api.ApiServerClient;
import me.dalretia.text2voice.api.ResultListener;
import me.dalretia.text2voice.api.ResultObserver;
import me.dalretia.text2voice.api.TokenManager;
import me.dalretia.text2voice.base.BaseActivity;
import me.dalretia.text2voice.base.Conf;
import me.dalretia.text2voice.utils.Utils;

import okhttp3.ResponseBody;

import org.json.JSONObject;

/**
 * Cancels the signed-in account. After the user ticks the notice and confirms, the server deletes
 * the account; then the local sign-in is cleared as a logout does and ACTION_ZHUXIAO is sent.
 */
public class AccountCancelActivity extends BaseActivity implements View.OnClickListener {

    private CheckBox cb_confirm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!Conf.login || Conf.user == null) {
            showToast("请先登录");
            finish();
            return;
        }
        setContentView(R.layout.activity_account_cancel);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("注销账号");
        toolbar.setContentInsetStartWithNavigation(0);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.icon_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView tv_account = findViewById(R.id.tv_account);
        String nick = TextUtils.isEmpty(Conf.user.getNick()) ? "未设置昵称" : Conf.user.getNick();
        tv_account.setText("当前账号：" + nick + "（ID：260" + Conf.user.getId() + "）");
        cb_confirm = findViewById(R.id.cb_confirm);
        findViewById(R.id.tv_cancel_account).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() != R.id.tv_cancel_account) {
            return;
        }
        if (!cb_confirm.isChecked()) {
            showToast("请先阅读并勾选注销须知");
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("注销账号")
                .setMessage("注销后数据无法恢复，确定注销吗？")
                .setPositiveButton("确定注销", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancelAccount();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void cancelAccount() {
        ApiServerClient.getInstance(this).deleteUser(new ResultObserver<>(new ResultListener<ResponseBody>() {
            @Override
            public void complete(ResponseBody body) throws IOException {
                try {
                    JSONObject json = new JSONObject(body.string());
                    if (json.optInt("code") != 0) {
                        showToast(json.optString("msg", "注销失败"));
                        return;
                    }
                } catch (Exception e) {
                    showToast("注销失败：" + e.getLocalizedMessage());
                    return;
                }
                Utils.putString(AccountCancelActivity.this, "users", "");
                TokenManager.clear();
                Conf.login = false;
                Conf.user = null;
                sendBroadcast(new Intent("ACTION_ZHUXIAO"));
                showToast("账号已注销");
                finish();
            }

            @Override
            public void onError(Throwable e) {
                showToast("注销失败：" + e.getLocalizedMessage());
            }
        }));
    }
}
