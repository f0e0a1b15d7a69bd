/*
 * Receives WeChat's callbacks and forwards the pay result as a broadcast. onCreate and onNewIntent
 * both pass the intent to handle, which lets the WeChat API parse it and call onReq or onResp on
 * this activity. onResp broadcasts only for pay responses and then closes the screen. The API
 * object is made in onCreate from the app id resource before the first handle call.
 */
package me.dalretia.text2voice.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import me.dalretia.text2voice.R;
import me.dalretia.text2voice.base.BaseActivity;

/**
 * WeChat Pay's answer to a PayReq. The result goes to the waiting pay screens as
 * ACTION_PAY_RESULT (extras "success" and "message"); they confirm it with the server. Every
 * path ends in finish().
 */
public class WXPayEntryActivity extends BaseActivity implements IWXAPIEventHandler {
    @BindView(R.id.toolbar)
    Toolbar toolbar;

    /**
     * Created once in onCreate and reused by onNewIntent.
     */
    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wxpay_entry);
        ButterKnife.bind(this);
        toolbar.setTitle("支付结果");
        toolbar.setContentInsetStartWithNavigation(0);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        api = WXAPIFactory.createWXAPI(this, getString(R.string.APP_ID));
        handle(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Makes a later getIntent return this newer intent rather than the launch one.
        setIntent(intent);
        handle(intent);
    }

    /** An intent that is not WeChat's answer closes the screen. */
    private void handle(Intent intent) {
        boolean handled = false;
        try {
            // An exception counts as not handled, so a malformed intent also closes the screen.
            handled = api.handleIntent(intent, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!handled) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq baseReq) {
    }

    @Override
    public void onResp(BaseResp baseResp) {
        // Other response types send nothing but still close the screen.
        if (baseResp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            Intent result = new Intent("ACTION_PAY_RESULT");
            // success is true only for ERR_OK, and a message is added only on failure. Cancel has
            // its own text; other codes add errStr when present, so an empty errStr gives just
            // 支付失败.
            result.putExtra("success", baseResp.errCode == BaseResp.ErrCode.ERR_OK);
            if (baseResp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                result.putExtra("message", "已取消支付");
            } else if (baseResp.errCode != BaseResp.ErrCode.ERR_OK) {
                result.putExtra("message", TextUtils.isEmpty(baseResp.errStr) ? "支付失败" : "支付失败：" + baseResp.errStr);
            }
            sendBroadcast(result);
        }
        finish();
    }
}
