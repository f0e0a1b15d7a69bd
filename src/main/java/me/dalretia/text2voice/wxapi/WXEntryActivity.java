/*
 * Handles responses the WeChat SDK delivers to this activity and turns a successful authorization
 * into an app login. onResp closes the screen on denial, cancel or any unknown code. An OK auth
 * response shows a loading dialog and sends its code to the backend through login. A usable token
 * is saved and the agree flag set before loadUserInfo fetches the user. The user is then kept in
 * Conf, stored as JSON under "users" and announced by an ACTION_LOGIN broadcast. Each response
 * branch ends in finish, either directly or at the end of the login chain.
 */
package me.dalretia.text2voice.wxapi;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.gson.Gson;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import me.dalretia.text2voice.R;
import me.dalretia.text2voice.api.ApiServerClient;
import me.dalretia.text2voice.api.ResultListener;
import me.dalretia.text2voice.api.ResultObserver;
import me.dalretia.text2voice.api.TokenManager;
import me.dalretia.text2voice.base.BaseActivity;
import me.dalretia.text2voice.base.Conf;
import me.dalretia.text2voice.entity.TokenInfo;
import me.dalretia.text2voice.entity.User;
import me.dalretia.text2voice.utils.ToastUtil;
import me.dalretia.text2voice.utils.Utils;
import me.dalretia.text2voice.view.SmartDialog;

public class WXEntryActivity extends BaseActivity implements IWXAPIEventHandler {
  @BindView(R.id.toolbar)
  Toolbar toolbar;

  private IWXAPI api;
  private SmartDialog smartDialog;
  private SharedPreferences sp;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_wxentry);
    ButterKnife.bind(this);
    sp = getSharedPreferences("text2voice", Context.MODE_PRIVATE);
    api = WXAPIFactory.createWXAPI(this, getString(R.string.APP_ID));
    smartDialog = new SmartDialog(this, R.style.loadingDialog, R.layout.layout_loading);
    smartDialog.setCanceledOnTouchOutside(false);

    // A failure to handle the launching intent is only logged, so the screen still builds its
    // toolbar.
    try {
      api.handleIntent(getIntent(), this);
    } catch (Exception e) {
      e.printStackTrace();
    }
    toolbar.setTitle("微信");

    toolbar.setContentInsetStartWithNavigation(0);
    setSupportActionBar(toolbar);
    //添加按钮点击事件
    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      finish();
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // setIntent keeps getIntent pointing at the latest intent when an existing instance is reused,
    // and the SDK callback runs again for that intent.
    setIntent(intent);
    api.handleIntent(intent, this);
  }

  @Override
  public void onReq(BaseReq baseReq) {

  }

  @Override
  public void onResp(BaseResp baseResp) {
    switch (baseResp.errCode) {
      case BaseResp.ErrCode.ERR_AUTH_DENIED:
        ToastUtil.showToast(this, "授权被阻止");
        finish();
        break;
      case BaseResp.ErrCode.ERR_USER_CANCEL:
        ToastUtil.showToast(this, "用户取消");
        finish();
        break;
      case BaseResp.ErrCode.ERR_OK:
        // Only an auth response is acted on; an OK response of any other type just closes the
        // screen.
        switch (baseResp.getType()) {
          case ConstantsAPI.COMMAND_SENDAUTH:
            SendAuth.Resp authResp = (SendAuth.Resp) baseResp;
            showLoading();
            login(authResp.code);
            break;
          default:
            finish();
            break;
        }
        break;
      default:
        ToastUtil.showToast(this, "未知错误");
        finish();
        break;
    }
  }

  private void login(String code) {
    ApiServerClient.getInstance(this).appLoginWx(code, new ResultObserver<>(new ResultListener<TokenInfo>() {
      @Override
      public void complete(TokenInfo obj) {
        // A null result, a null token, or a token made only of whitespace all count as failure.
        if (obj == null || obj.getAccessToken() == null || obj.getAccessToken().trim().length() == 0) {
          loginFailed("登录失败");
        } else {
          // The token is stored before getUserInfo is requested, and the agree preference is
          // written in the same step.
          TokenManager.save(obj);
          sp.edit().putBoolean("agree", true).apply();
          loadUserInfo();
        }
      }

      @Override
      public void onError(Throwable throwabl) {
        loginFailed("登录失败：" + throwabl.getLocalizedMessage());
      }
    }));
  }

  private void loadUserInfo() {

    ApiServerClient.getInstance(this).getUserInfo(new ResultObserver<>(new ResultListener<User>() {
      @Override
      public void complete(User obj) {
        // The dialog is closed before either outcome is shown, since this is the last call in the
        // chain.
        dismissLoading();
        if (obj == null) {
          ToastUtil.showToast(WXEntryActivity.this, "登录失败，请稍后重试");
          finish();
          return;
        }
        // The user is kept in memory through Conf and also persisted as JSON, and then other
        // components are told through the ACTION_LOGIN broadcast.
        Conf.user = obj;
        Conf.login = true;
        Utils.putString(WXEntryActivity.this, "users", new Gson().toJson(obj));
        ToastUtil.showToast(WXEntryActivity.this, "登录成功");
        sendBroadcast(new Intent("ACTION_LOGIN"));
        finish();
      }

      @Override
      public void onError(Throwable throwabl) {
        dismissLoading();
        ToastUtil.showToast(WXEntryActivity.this, "登录失败：" + throwabl.getLocalizedMessage());
        finish();
      }
    }));
  }

  private void loginFailed(String msg) {
    dismissLoading();
    ToastUtil.showToast(this, msg);
    finish();
  }


  private void showLoading() {
    // The isShowing checks make showLoading and dismissLoading do nothing when the dialog is
    // already in the wanted state.
    if (smartDialog != null && !smartDialog.isShowing()) {
      smartDialog.show();
    }
  }

  private void dismissLoading() {
    if (smartDialog != null && smartDialog.isShowing()) {
      smartDialog.dismiss();
    }
  }
}
