/*
 * Buys a point package: the user picks a package in the radio group and taps Alipay or WeChat, the
 * server creates an order and returns pay parameters, and the matching payment SDK is launched. An
 * Alipay result comes back from a worker thread through mHandler, and a result can also arrive as
 * an ACTION_PAY_RESULT broadcast. A success or pending result starts polling the server for the
 * order, up to POLL_MAX queries POLL_INTERVAL ms apart. A paid order refreshes the stored user and
 * closes the screen, and running out of queries shows a "credited later" message. The shared
 * fields paying and currentOrderId block a second payment while one is open, and each end state
 * resets them.
 */
package me.dalretia.text2voice.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alipay.sdk.app.PayTask;
import com.google.gson.Gson;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.Map;

import me.dalretia.text2voice.R;
import me.dalretia.text2voice.api.ApiServerClient;
import me.dalretia.text2voice.api.ResultListener;
import me.dalretia.text2voice.api.ResultObserver;
import me.dalretia.text2voice.api.TokenManager;
import me.dalretia.text2voice.base.BaseActivity;
import me.dalretia.text2voice.base.Conf;
import me.dalretia.text2voice.entity.Order;
import me.dalretia.text2voice.entity.PayOrderResult;
import me.dalretia.text2voice.entity.User;
import me.dalretia.text2voice.uc.Login2Activity;
import me.dalretia.text2voice.utils.PayResult;
import me.dalretia.text2voice.utils.Utils;
import me.dalretia.text2voice.view.FlowRadioGroup;
import me.dalretia.text2voice.view.SmartDialog;

public class PayActivity extends BaseActivity implements FlowRadioGroup.OnCheckedChangeListener, View.OnClickListener {
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.rg)
    FlowRadioGroup rg;
    @BindView(R.id.rb_1)
    RadioButton rb_1;
    @BindView(R.id.rb_2)
    RadioButton rb_2;
    @BindView(R.id.rb_3)
    RadioButton rb_3;

    @BindView(R.id.tv_zhifubao)
    TextView tv_zhifubao;

    @BindView(R.id.tv_weixin)
    TextView tv_weixin;

    private SmartDialog smartDialog;
    private IWXAPI api;
    /**
     * This is the package id sent to the server. It stays 1 until the radio group reports a check:
     * rb_1 gives 1, rb_2 gives 2, rb_3 gives 3.
     */
    private int packageId = 1;
    /**
     * Set from the tap until success, failure, cancel or timeout. It drops repeated taps and makes
     * the receiver ignore broadcasts when no payment is open.
     */
    private boolean paying = false;
    /**
     * Server order id of the open payment. Null or empty means none, which stops the poll chain
     * and the receiver.
     */
    private String currentOrderId;
    /**
     * Counts the queries made in the current polling round and is reset by startPolling.
     */
    private int pollCount = 0;

    private static final int SDK_PAY_FLAG = 1;
    private static final int POLL_MAX = 5;
    /**
     * Delay in milliseconds between queries. The first query runs at once, so a full round of 5
     * queries has 4 gaps and takes about 8 seconds plus request time.
     */
    private static final int POLL_INTERVAL = 2000;
    private static final String ACTION_PAY_RESULT = "ACTION_PAY_RESULT";

    /**
     * Main-looper handler used only to schedule pollRunnable.
     */
    private final Handler pollHandler = new Handler(Looper.getMainLooper());
    private final Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            // Ends the chain if the screen is closing or the order was already reset, for example
            // by a success or timeout.
            if (isFinishing() || TextUtils.isEmpty(currentOrderId)) {
                return;
            }
            // The count rises before each request. With POLL_MAX 5, replies to queries 1 to 4
            // reschedule, and an unpaid fifth reply ends in timeout.
            pollCount++;
            ApiServerClient.getInstance(PayActivity.this).getOrderByOrderNo(currentOrderId, new ResultObserver<>(new ResultListener<Order>() {
                @Override
                public void complete(Order order) {
                    // Only ispay equal to 1 counts as paid.
                    if (order != null && order.getIspay() == 1) {
                        onPaySuccess(order);
                        return;
                    }
                    if (pollCount < POLL_MAX) {
                        pollHandler.postDelayed(pollRunnable, POLL_INTERVAL);
                    } else {
                        onPayTimeout();
                    }
                }

                @Override
                public void onError(Throwable e) {
                    if (pollCount < POLL_MAX) {
                        pollHandler.postDelayed(pollRunnable, POLL_INTERVAL);
                    } else {
                        onPayTimeout();
                    }
                }
            }));
        }
    };

    /**
     * Receives the result map that launchAlipay's worker thread posts, so the state changes and
     * toasts run on the main looper.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what != SDK_PAY_FLAG) {
                return;
            }
            Map<String, String> result = (Map<String, String>) msg.obj;
            PayResult payResult = new PayResult(result);
            String resultStatus = payResult.getResultStatus();
            // Codes 9000 and 8000 both start polling, and 8000 shows a "confirming" toast first,
            // so the server's order state decides success. Code 6001 and every other code clear
            // the payment state, with a cancel or failure toast.
            if (TextUtils.equals(resultStatus, "9000")) {
                startPolling();
            } else if (TextUtils.equals(resultStatus, "8000")) {
                showToast("支付结果确认中");
                startPolling();
            } else if (TextUtils.equals(resultStatus, "6001")) {
                paying = false;
                currentOrderId = null;
                showToast("已取消支付");
            } else {
                paying = false;
                currentOrderId = null;
                showToast("支付失败");
            }
        }
    };

    private PayResultReceiver payResultReceiver;

    /**
     * Handles an ACTION_PAY_RESULT intent that carries a boolean success extra and an optional
     * message.
     */
    class PayResultReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!ACTION_PAY_RESULT.equals(intent.getAction())) {
                return;
            }
            // A late or repeated broadcast after the state was reset does nothing here.
            if (!paying || TextUtils.isEmpty(currentOrderId)) {
                return;
            }
            // The success extra defaults to false, so an intent without it is handled as a failure
            // and shows the message or a default toast.
            boolean success = intent.getBooleanExtra("success", false);
            if (success) {
                startPolling();
            } else {
                paying = false;
                currentOrderId = null;
                String message = intent.getStringExtra("message");
                showToast(TextUtils.isEmpty(message) ? "支付未完成" : message);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a logged-in user the screen closes before inflating, so initView never runs and
        // payResultReceiver stays null, which is why onDestroy checks it.
        if (!Conf.login || Conf.user == null) {
            showToast("请先登录");
            finish();
            return;
        }
        setContentView(R.layout.activity_pay);
        ButterKnife.bind(this);
        initView();
    }

    private void initView() {
        toolbar.setTitle("购买积分");
        toolbar.setContentInsetStartWithNavigation(0);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        rg.setOnCheckedChangeListener(this);
        tv_zhifubao.setOnClickListener(this);
        tv_weixin.setOnClickListener(this);
        // The WeChat API handle is keyed by the APP_ID string resource and used for the install
        // check and the pay request.
        api = WXAPIFactory.createWXAPI(this, getString(R.string.APP_ID));
        smartDialog = new SmartDialog(this, R.style.loadingDialog, R.layout.layout_loading);
        smartDialog.setCanceledOnTouchOutside(false);
        payResultReceiver = new PayResultReceiver();
        // Registered here and unregistered in onDestroy.
        registerReceiver(payResultReceiver, new IntentFilter(ACTION_PAY_RESULT));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Home finishes the screen here as well as through the toolbar navigation listener.
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCheckedChanged(FlowRadioGroup group, int checkedId) {
        // Ids other than the three buttons leave packageId unchanged.
        switch (checkedId) {
            case R.id.rb_1:
                packageId = 1;
                break;
            case R.id.rb_2:
                packageId = 2;
                break;
            case R.id.rb_3:
                packageId = 3;
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_zhifubao:
                startPay("alipay");
                break;
            case R.id.tv_weixin:
                startPay("wechat");
                break;
        }
    }

    private void startPay(String payChannel) {
        // Paying needs the login flag, a user and a stored token. If any is missing, the user is
        // sent to login and this screen closes.
        if (!Conf.login || Conf.user == null || !TokenManager.hasToken()) {
            showToast("登录已失效，请重新登录");
            startActivity(new Intent(this, Login2Activity.class));
            finish();
            return;
        }

        if (paying) {
            return;
        }

        paying = true;
        // Cleared before the request, so the receiver ignores broadcasts until the new order id is
        // stored.
        currentOrderId = null;
        showLoading();
        ApiServerClient.getInstance(this).createPackageOrder(packageId, payChannel, new ResultObserver<>(new ResultListener<PayOrderResult>() {
            @Override
            public void complete(PayOrderResult payCreateResult) {
                dismissLoading();
                // An order is usable only with an id and pay params. Otherwise paying is reset and
                // no SDK is launched.
                if (payCreateResult == null || TextUtils.isEmpty(payCreateResult.getOrderId()) || payCreateResult.getPayParams() == null) {
                    paying = false;
                    showToast("支付参数异常，请稍后重试");
                    return;
                }
                // Stored before launching the SDK so that the later result paths poll this order.
                currentOrderId = payCreateResult.getOrderId();
                // Any channel other than "wechat" goes to Alipay with only the order string.
                if ("wechat".equals(payChannel)) {
                    launchWechat(payCreateResult.getPayParams());
                } else {
                    launchAlipay(payCreateResult.getPayParams().getOrderString());
                }
            }

            @Override
            public void onError(Throwable e) {
                dismissLoading();
                paying = false;
                // An expired session takes over the error by clearing login and leaving the
                // screen, so no generic toast follows.
                if (handleAuthExpired(e)) {
                    return;
                }
                showToast(TextUtils.isEmpty(e.getLocalizedMessage()) ? "创建订单失败" : e.getLocalizedMessage());
            }
        }));
    }

    private boolean handleAuthExpired(Throwable e) {
        // Detected by the error text containing the server's "user does not exist" message. The
        // token, the saved "users" JSON and both login fields are then cleared.
        if (e != null && e.getLocalizedMessage() != null && e.getLocalizedMessage().contains("用户不存在")) {
            TokenManager.clear();
            Utils.putString(PayActivity.this, "users", "");
            Conf.login = false;
            Conf.user = null;
            showToast("登录已失效，请重新登录");
            startActivity(new Intent(PayActivity.this, Login2Activity.class));
            finish();
            return true;
        }
        return false;
    }

    private void launchWechat(PayOrderResult.PayParams payParams) {
        if (!api.isWXAppInstalled()) {
            paying = false;
            currentOrderId = null;
            showToast("未安装微信，请选择支付宝支付");
            return;
        }
        PayReq payReq = new PayReq();
        payReq.appId = payParams.getAppId();
        payReq.partnerId = payParams.getPartnerId();
        payReq.prepayId = payParams.getPrepayId();
        payReq.packageValue = payParams.getPackageValue();
        payReq.nonceStr = payParams.getNonceStr();
        payReq.timeStamp = payParams.getTimeStamp();
        payReq.sign = payParams.getSign();
        // A false return means the request was not handed to WeChat, so the state is reset. On
        // true, the outcome is left to the other result paths.
        if (!api.sendReq(payReq)) {
            paying = false;
            currentOrderId = null;
            showToast("调起微信支付失败，请稍后重试");
        }
    }

    private void launchAlipay(String orderInfo) {
        if (TextUtils.isEmpty(orderInfo)) {
            paying = false;
            currentOrderId = null;
            showToast("支付参数异常，请稍后重试");
            return;
        }
        // Alipay's payV2 blocks until the payment screen returns, so it runs on its own thread and
        // hands the map to mHandler.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                PayTask payTask = new PayTask(PayActivity.this);
                Map<String, String> result = payTask.payV2(orderInfo, true);
                Message msg = new Message();
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                mHandler.sendMessage(msg);
            }
        });
        thread.start();
    }

    private void startPolling() {
        // If there is no order id, the payment ends with a message to refresh later instead of
        // polling.
        if (TextUtils.isEmpty(currentOrderId)) {
            paying = false;
            showToast("订单状态查询失败，请稍后在积分页刷新");
            return;
        }
        // Resets the count and removes any queued run, then posts the first query at once.
        pollCount = 0;
        pollHandler.removeCallbacks(pollRunnable);
        pollHandler.post(pollRunnable);
    }

    private void onPaySuccess(Order order) {
        pollHandler.removeCallbacks(pollRunnable);
        paying = false;
        currentOrderId = null;
        showToast("积分已到账");
        // After a paid order the stored user is reloaded, and the screen closes whether or not
        // that reload succeeds.
        refreshUserInfo(true);
    }

    private void onPayTimeout() {
        pollHandler.removeCallbacks(pollRunnable);
        paying = false;
        currentOrderId = null;
        // Reached only after polling began, which follows a success or pending result, so the
        // message says the points will arrive later.
        showToast("支付成功，积分稍后到账，请稍后刷新");
    }

    private void refreshUserInfo(boolean finishAfter) {
        ApiServerClient.getInstance(this).getUserInfo(new ResultObserver<>(new ResultListener<User>() {
            @Override
            public void complete(User user) {
                // Only a non-null user replaces Conf.user and the JSON saved under "users".
                // finishAfter decides on closing in both outcomes.
                if (user != null) {
                    Conf.user = user;
                    Conf.login = true;
                    Utils.putString(PayActivity.this, "users", new Gson().toJson(user));
                }
                if (finishAfter) {
                    finish();
                }
            }

            @Override
            public void onError(Throwable e) {
                if (finishAfter) {
                    finish();
                }
            }
        }));
    }

    private void showLoading() {
        // The checks make repeated show or dismiss calls do nothing when the dialog is already in
        // that state.
        if (smartDialog != null && !smartDialog.isShowing()) {
            smartDialog.show();
        }
    }

    private void dismissLoading() {
        if (smartDialog != null && smartDialog.isShowing()) {
            smartDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes queued polling so no new query is scheduled from the queue after the activity is
        // gone.
        pollHandler.removeCallbacks(pollRunnable);
        if (payResultReceiver != null) {
            unregisterReceiver(payResultReceiver);
        }
    }
}
