/*
 * Shows a login screen that signs the user in through QQ or sends a WeChat authorization request,
 * but only once the agreement checkbox is ticked. The QQ result comes back through
 * onActivityResult to this activity's IUiListener methods, and loginByQq sends the QQ token to the
 * app server. When the server returns a token, it is saved and loadUserInfo fetches the user,
 * stores it in Conf and in preferences, broadcasts ACTION_LOGIN and closes the screen. A loading
 * dialog is shown once the QQ token arrives and is dismissed on success and on the failure paths.
 * A receiver registered in initView and removed in onDestroy closes the screen on ACTION_REG or
 * ACTION_LOGIN, and the public IP address is fetched into Conf.IPAddress on creation.
 */
package me.dalretia.text2voice.uc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.gson.Gson;
import com.iflytek.cloud.SpeechUtility;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;

import me.dalretia.text2voice.R;
import me.dalretia.text2voice.activity.RuleActivity;
import me.dalretia.text2voice.api.ApiServerClient;
import me.dalretia.text2voice.api.ResultListener;
import me.dalretia.text2voice.api.ResultObserver;
import me.dalretia.text2voice.api.TokenManager;
import me.dalretia.text2voice.base.BaseActivity;
import me.dalretia.text2voice.base.Conf;
import me.dalretia.text2voice.entity.TokenInfo;
import me.dalretia.text2voice.entity.User;
import me.dalretia.text2voice.utils.Utils;
import me.dalretia.text2voice.view.SmartDialog;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own click listener for the login and rule views, and as the QQ SDK's IUiListener,
 * so QQ results arrive in onComplete, onError and onCancel below.
 */
public class Login2Activity extends BaseActivity implements View.OnClickListener, IUiListener {

    /**
     * ButterKnife.bind in onCreate fills these views, which is why they are not private; they stay
     * null until that call.
     */
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.tv_userRule)
    TextView tv_userRule;
    @BindView(R.id.tv_private)
    TextView tv_private;
    @BindView(R.id.tv_weixin)
    TextView tv_weixin;
    @BindView(R.id.tv_qq)
    TextView tv_qq;
    @BindView(R.id.iv_qq)
    ImageView iv_qq;
    @BindView(R.id.iv_weixin)
    ImageView iv_weixin;
    @BindView(R.id.cb_rule)
    CheckBox cb_rule;

    //QQ登录
    private String scope = "all";
    /**
     * A new instance is created on each QQ login click, and onComplete stores the returned open id
     * and access token on it.
     */
    private Tencent mTencent;

    /**
     * Registered in initView and unregistered in onDestroy; the null check there covers a destroy
     * that happens before initView has run.
     */
    private RegBroadCast regBroadCast;
    /**
     * Loading dialog shown while the QQ token is exchanged with the server; touching outside it
     * does not cancel it.
     */
    private SmartDialog smartDialog;
    /**
     * Preferences file "text2voice". Its "agree" flag decides whether a login click sets up the
     * speech SDK, and it is set to true once a server token is saved.
     */
    private SharedPreferences sp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login2);
        // Binding must come after setContentView, so the views exist, and before initView, which
        // uses them.
        ButterKnife.bind(this);
        initView();
    }

    private void initView() {
        toolbar.setTitle("登录");
        toolbar.setContentInsetStartWithNavigation(0);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.icon_back);
        // The back arrow closes the screen without logging in.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        iv_weixin.setOnClickListener(this);
        iv_qq.setOnClickListener(this);
        tv_private.setOnClickListener(this);
        tv_userRule.setOnClickListener(this);
        tv_qq.setOnClickListener(this);
        tv_weixin.setOnClickListener(this);

        regBroadCast = new RegBroadCast();
        // One receiver listens for both actions, and either one closes this screen.
        IntentFilter intentFilter = new IntentFilter("ACTION_REG");
        intentFilter.addAction("ACTION_LOGIN");
        registerReceiver(regBroadCast, intentFilter);

        smartDialog = new SmartDialog(this, R.style.loadingDialog, R.layout.layout_loading);
        smartDialog.setCanceledOnTouchOutside(false);

        sp = getSharedPreferences("text2voice", MODE_PRIVATE);
        // Starts the IP lookup straight away; the result reaches Conf.IPAddress asynchronously and
        // failures are ignored.
        getIP();
    }

    class RegBroadCast extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Both registered actions lead to finish.
            if (intent.getAction().equals("ACTION_REG")) {
                finish();
            }else if (intent.getAction().equals("ACTION_LOGIN")){
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (regBroadCast != null) {
            unregisterReceiver(regBroadCast);
        }
    }

    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");


    @Override
    public void onClick(View v) {
        // The QQ image and the QQ text start the same login, and so do the WeChat image and text;
        // the two rule links open RuleActivity with a different flag and page.
        switch (v.getId()) {
            case R.id.iv_qq:
                // If the agreement checkbox is not ticked, a toast asks for consent and no login
                // starts.
                if (!cb_rule.isChecked()) {
                    showToast("请同意《用户协议》和《隐私政策》");
                    return;
                }

                // The speech SDK is set up here only while the agree flag is still false, that is,
                // until a QQ login has saved a server token.
                if (!sp.getBoolean("agree", false)) {
                    SpeechUtility.createUtility(getApplicationContext(), "appid=YOUR_IFLYTEK_APP_ID");
                }

                // Creates the app's files folder and the voice folder on external storage if they
                // are missing; mkdirs results are not checked, so a failure here does not stop the
                // login.
                File file = new File(Environment.getExternalStorageDirectory().getPath() + "/Text2Voice/files/");
                if (!file.exists()) {
                    file.mkdirs();
                }
                File file1 = new File(Conf.VOICE_PATH);
                if (!file1.exists()) {
                    file1.mkdirs();
                }

                // login opens QQ authorization, and its result reaches onComplete, onError or
                // onCancel through onActivityResult.
                mTencent = Tencent.createInstance(getString(R.string.QQ_APP_ID), this);
                //回调
                mTencent.login(this, scope, this);
                break;
            case R.id.iv_weixin:
                if (!cb_rule.isChecked()) {
                    showToast("请同意《用户协议》和《隐私政策》");
                    return;
                }

                if (!sp.getBoolean("agree", false)) {
                    SpeechUtility.createUtility(getApplicationContext(), "appid=YOUR_IFLYTEK_APP_ID");
                }

                File file2 = new File(Environment.getExternalStorageDirectory().getPath() + "/Text2Voice/files/");
                if (!file2.exists()) {
                    file2.mkdirs();
                }
                File file3 = new File(Conf.VOICE_PATH);
                if (!file3.exists()) {
                    file3.mkdirs();
                }
                //微信登录
                api = WXAPIFactory.createWXAPI(this, getString(R.string.APP_ID));
                // The app id from resources is registered before sending, and the request asks for
                // the user-info scope with the fixed state "none". This class has no handler for
                // the reply; the screen closes when an ACTION_REG or ACTION_LOGIN broadcast
                // arrives.
                api.registerApp(getString(R.string.APP_ID));
                final SendAuth.Req req = new SendAuth.Req();
                req.scope = "snsapi_userinfo";
                req.state = "none";
                api.sendReq(req);
                break;
            case R.id.tv_private:
                // privateRule true selects the privacy policy, and RuleActivity receives the page
                // address in the url extra.
                Intent inter = new Intent(this, RuleActivity.class);
                inter.putExtra("privateRule", true);
                inter.putExtra("url", "https://voice.app.example/privateRule.html");
                startActivity(inter);
                break;
            // Same steps as the QQ image above.
            case R.id.tv_qq:
                if (!cb_rule.isChecked()) {
                    showToast("请同意《用户协议》和《隐私政策》");
                    return;
                }

                if (!sp.getBoolean("agree", false)) {
                    SpeechUtility.createUtility(getApplicationContext(), "appid=YOUR_IFLYTEK_APP_ID");
                }

                File file5 = new File(Environment.getExternalStorageDirectory().getPath() + "/Text2Voice/files/");
                if (!file5.exists()) {
                    file5.mkdirs();
                }
                File file6 = new File(Conf.VOICE_PATH);
                if (!file6.exists()) {
                    file6.mkdirs();
                }

                mTencent = Tencent.createInstance(getString(R.string.QQ_APP_ID), this);
                //回调
                mTencent.login(this, scope, this);
                break;
            case R.id.tv_userRule:
                // Same as the privacy link, but with privateRule false and the user agreement
                // page.
                Intent inter2 = new Intent(this, RuleActivity.class);
                inter2.putExtra("privateRule", false);
                inter2.putExtra("url", "https://voice.app.example/userRule.html");
                startActivity(inter2);
                break;
            case R.id.tv_weixin:
                // Same steps as the WeChat image above.
                if (!cb_rule.isChecked()) {
                    showToast("请同意《用户协议》和《隐私政策》");
                    return;
                }

                if (!sp.getBoolean("agree", false)) {
                    SpeechUtility.createUtility(getApplicationContext(), "appid=YOUR_IFLYTEK_APP_ID");
                }

                File file7 = new File(Environment.getExternalStorageDirectory().getPath() + "/Text2Voice/files/");
                if (!file7.exists()) {
                    file7.mkdirs();
                }
                File file8 = new File(Conf.VOICE_PATH);
                if (!file8.exists()) {
                    file8.mkdirs();
                }
                //微信登录
                api = WXAPIFactory.createWXAPI(this, getString(R.string.APP_ID));
                api.registerApp(getString(R.string.APP_ID));

                final SendAuth.Req req1 = new SendAuth.Req();
                req1.scope = "snsapi_userinfo";
                req1.state = "none";
                api.sendReq(req1);
                break;
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // QQ login and app bar request codes
        if (requestCode == 11101 ||
                requestCode == 10102) {
            // Passes the result to the Tencent SDK with this activity as the listener, and the SDK
            // then calls onComplete, onError or onCancel.
            Tencent.onActivityResultData(requestCode, resultCode, data, this);
        }
    }

    @Override
    public void onComplete(Object o) {
        // A null result is ignored, with no toast.
        if (o == null) {
            return;
        }
        try {
            // If the result is not a JSONObject, or openid or access_token is missing, an
            // exception is thrown here and reported by the catch below.
            JSONObject jsonObject = (JSONObject) o;
            int ret = jsonObject.optInt("ret");
            // Only ret 0 goes on; any other ret returns with no dialog and no message. A missing
            // ret reads as 0 through optInt, so it counts as success.
            if (ret == 0) {
                String openId = jsonObject.getString("openid");
                String access_token = jsonObject.getString("access_token");
                // optString gives an empty string when expires_in is absent, instead of throwing.
                String expires = jsonObject.optString("expires_in");
                mTencent.setOpenId(openId);
                mTencent.setAccessToken(access_token, expires);

                // The isShowing check keeps a repeated onComplete from showing the dialog a second
                // time.
                if (smartDialog != null && !smartDialog.isShowing()) {
                    smartDialog.show();
                }

                loginByQq(access_token, openId);
            }
        } catch (Exception e) {
            dismissLoading();
            showToast("解析错误：" + e.getLocalizedMessage());
        }
    }

    @Override
    public void onError(UiError uiError) {
        // dismissLoading checks isShowing first, so this does nothing when the dialog never
        // appeared.
        dismissLoading();
        showToast("授权错误:" + uiError.errorDetail);
    }

    @Override
    public void onCancel() {
        dismissLoading();
        showToast("取消");
    }

    private void loginByQq(String access_token, String openId) {
        // Exchanges the QQ open id and token for the server's TokenInfo; the dialog stays up until
        // loadUserInfo finishes or a failure below dismisses it.
        ApiServerClient.getInstance(this).appLoginQq(openId, access_token, new ResultObserver<>(new ResultListener<TokenInfo>() {
            @Override
            public void complete(TokenInfo tokenInfo) {
                // A null info, a null token or a token that is blank after trim, such as three
                // spaces, counts as a failed login.
                if (tokenInfo == null || tokenInfo.getAccessToken() == null || tokenInfo.getAccessToken().trim().length() == 0) {
                    dismissLoading();
                    showToast("登录失败，请稍后重试");
                    return;
                }
                // The token is saved and the agree flag set before the user info request starts,
                // so later clicks skip the speech SDK setup.
                TokenManager.save(tokenInfo);
                sp.edit().putBoolean("agree", true).apply();
                loadUserInfo();
            }

            @Override
            public void onError(Throwable e) {
                dismissLoading();
                showToast("登录失败：" + e.getLocalizedMessage());
            }
        }));
    }

    private void loadUserInfo() {
        ApiServerClient.getInstance(this).getUserInfo(new ResultObserver<>(new ResultListener<User>() {
            @Override
            public void complete(User user) {
                // The dialog is dismissed first, so every outcome below, including a null user,
                // closes it.
                dismissLoading();
                if (user == null) {
                    showToast("登录失败，请稍后重试");
                    return;
                }
                // Global login state is set before the broadcast, so ACTION_LOGIN receivers read
                // the new user.
                Conf.user = user;
                Conf.login = true;
                //保存用户信息
                Utils.putString(Login2Activity.this, "users", new Gson().toJson(user));
                showToast("登录成功");
                // This activity's own receiver also matches ACTION_LOGIN and calls finish, and
                // finish is called again on the next line.
                sendBroadcast(new Intent("ACTION_LOGIN"));
                finish();
            }

            @Override
            public void onError(Throwable e) {
                dismissLoading();
                showToast("登录失败：" + e.getLocalizedMessage());
            }
        }));
    }

    /**
     * Dismisses only a dialog that exists and is showing, so repeated calls do nothing.
     */
    private void dismissLoading() {
        if (smartDialog != null && smartDialog.isShowing()) {
            smartDialog.dismiss();
        }
    }

    /**
     * WeChat API handle, created again on each WeChat login click.
     */
    private IWXAPI api;

    private void getIP() {
        // The response is a script assignment of the form var returnCitySN = {...}; and the JSON
        // object is cut out of it below.
        ApiServerClient.getInstance(this).getIPAddress("http://pv.sohu.com/cityjson", new ResultObserver<>(new ResultListener<ResponseBody>() {
            @Override
            public void complete(ResponseBody body) throws IOException, JSONException {
                // Removing the prefix and every semicolon leaves the JSON, e.g. var returnCitySN =
                // {"cip":"a"}; becomes {"cip":"a"}. A semicolon inside the JSON would be removed
                // as well.
                String s = body.string().replace("var returnCitySN = ", "").replace(";", "");
                JSONObject jsonObject = new JSONObject(s);
                // getString throws if cip is absent, and complete is declared to let that
                // exception out.
                Conf.IPAddress = jsonObject.getString("cip");
            }

            @Override
            public void onError(Throwable e) {
            }
        }));
    }

}
