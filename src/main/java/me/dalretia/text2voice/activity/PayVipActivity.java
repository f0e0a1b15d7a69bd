/*
 * Shows VIP membership plans with prices loaded from the server, creates a membership order for
 * the selected plan, and hands payment to the WeChat or Alipay SDK. After the SDK reports back, it
 * polls the server order until it is marked paid or the poll budget runs out, then reloads the
 * user profile. The paying flag and currentOrderId are shared by order creation, both result paths
 * and the poller, and vipLevel, set by the radio group, picks the plan. Alipay results come back
 * through mHandler from a worker thread, and WeChat results arrive as an ACTION_PAY_RESULT
 * broadcast. It also lets the user exchange points for VIP days.
 */
package me.dalretia.text2voice.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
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

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.List;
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
import me.dalretia.text2voice.entity.Price;
import me.dalretia.text2voice.entity.User;
import me.dalretia.text2voice.uc.Login2Activity;
import me.dalretia.text2voice.utils.PayResult;
import me.dalretia.text2voice.utils.Utils;
import me.dalretia.text2voice.view.FlowRadioGroup;
import me.dalretia.text2voice.view.SmartDialog;

import okhttp3.ResponseBody;

import org.json.JSONObject;

public class PayVipActivity extends BaseActivity implements FlowRadioGroup.OnCheckedChangeListener, View.OnClickListener {
    /**
     * Tag for the message that carries the Alipay result map from the worker thread to mHandler.
     */
    private static final int SDK_PAY_FLAG = 1;
    /**
     * The receiver is registered only for this action and reads a boolean "success" extra plus an
     * optional "message" extra.
     */
    private static final String ACTION_PAY_RESULT = "ACTION_PAY_RESULT";
    /**
     * Together these bound polling: pollCount is incremented before each request, so exactly 5
     * requests go out, the first immediately and the rest 2000 ms apart, which is about 8 s of
     * waiting plus network time before onPayTimeout.
     */
    private static final int POLL_MAX = 5;
    private static final int POLL_INTERVAL = 2000;

    private IWXAPI api;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.tv_weixin)
    TextView tv_weixin;
    @BindView(R.id.tv_zhifubao)
    TextView tv_zhifubao;
    @BindView(R.id.rb_1)
    RadioButton rb_1;
    @BindView(R.id.rb_2)
    RadioButton rb_2;
    @BindView(R.id.rb_3)
    RadioButton rb_3;
    @BindView(R.id.rb_4)
    RadioButton rb_4;
    @BindView(R.id.rg)
    FlowRadioGroup rg;
    @BindView(R.id.tv_ok)
    TextView tv_ok;
    @BindView(R.id.tv_charge)
    TextView tv_charge;
    @BindView(R.id.et_key)
    EditText et_key;
    @BindView(R.id.tv_time)
    TextView tv_time;
    @BindView(R.id.tv_name)
    TextView tv_name;
    @BindView(R.id.tv_score)
    TextView tv_score;
    @BindView(R.id.iv_more_vip)
    ImageView iv_more_vip;

    /**
     * Plan index sent to createMembershipOrder: 1 to 4 map to rb_1 to rb_4 through
     * onCheckedChanged, and it starts at 1.
     */
    private int vipLevel = 1;
    private SmartDialog smartDialog;
    /**
     * True from order creation until success, timeout, cancel or failure, and it makes a second
     * startPay call a no-op while one is in flight.
     */
    private boolean paying = false;
    /**
     * Server order id of the payment in progress, or null when there is none.
     */
    private String currentOrderId;
    private int pollCount = 0;
    /**
     * Bound to the main looper so poll callbacks can update views and toasts directly.
     */
    private final Handler pollHandler = new Handler(Looper.getMainLooper());
    private final Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            // A runnable still queued after success, timeout, cancel or finish sees a cleared id
            // or a finishing activity, and stops without a request.
            if (isFinishing() || TextUtils.isEmpty(currentOrderId)) {
                return;
            }
            pollCount++;
            ApiServerClient.getInstance(PayVipActivity.this).getOrderByOrderNo(currentOrderId, new ResultObserver<>(new ResultListener<Order>() {
                @Override
                public void complete(Order order) {
                    // Only ispay == 1 counts as paid, and any other value or a null order falls
                    // through to another poll attempt.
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
                    // A failed request uses up a poll attempt the same way as an unpaid answer, so
                    // network errors also end in onPayTimeout after 5 tries.
                    if (pollCount < POLL_MAX) {
                        pollHandler.postDelayed(pollRunnable, POLL_INTERVAL);
                    } else {
                        onPayTimeout();
                    }
                }
            }));
        }
    };
    private PayResultReceiver payResultReceiver;
    /**
     * Receives the Alipay result on the main thread, because payV2 has to run on a background
     * thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG:
                    // The cast is unchecked because msg.obj is the raw Map that payV2 returned in
                    // launchAlipay.
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    String resultStatus = payResult.getResultStatus();
                    // Only 9000 and 8000 lead to polling, so success is still decided by the
                    // server order state. 6001 and every other status end the flow at once and
                    // clear the order id.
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
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_vip);
        ButterKnife.bind(this);
        initView();
    }

    private void initView() {
        toolbar.setTitle("开通VIP");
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
        tv_ok.setOnClickListener(this);
        tv_charge.setOnClickListener(this);
        api = WXAPIFactory.createWXAPI(this, getString(R.string.APP_ID));
        smartDialog = new SmartDialog(this, R.style.loadingDialog, R.layout.layout_loading);
        smartDialog.setCanceledOnTouchOutside(false);
        payResultReceiver = new PayResultReceiver();
        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the activity.
        registerReceiver(payResultReceiver, new IntentFilter(ACTION_PAY_RESULT));
        // Fills the header from the cached Conf.user before any network call.
        vipLogic();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Prices are fetched on every resume, so plan texts refresh when the user comes back to
        // this screen.
        loadPrices();
    }

    /**
     * Keeps only prices whose mark starts with "vip" after trimming, and maps the month count to a
     * button: 0 to rb_4, 1 to rb_1, 3 to rb_2, 12 to rb_3. Other months are skipped, and on error
     * or a null list the buttons keep their layout text.
     */
    private void loadPrices() {
        ApiServerClient.getInstance(this).getPrices("text2voice", new ResultObserver<>(new ResultListener<List<Price>>() {
            @Override
            public void complete(List<Price> prices) {
                if (prices == null) {
                    return;
                }
                for (Price price : prices) {
                    String mark = price.getMark();
                    if (mark == null || !mark.trim().startsWith("vip")) {
                        continue;
                    }
                    switch (price.getMonth()) {
                        case 0:
                            setPlanText(rb_4, "体验天卡", "1天", 300, price);
                            break;
                        case 1:
                            setPlanText(rb_1, "月卡", "30天", 4000, price);
                            break;
                        case 3:
                            setPlanText(rb_2, "季度会员", "90天", 11400, price);
                            break;
                        case 12:
                            setPlanText(rb_3, "年卡会员", "365天", 42000, price);
                            break;
                        default:
                            break;
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
            }
        }));
    }

    /**
     * Shows the original price only when it is higher than the current one. For example, price
     * 3000 and orprice 4500 for the monthly plan give "月卡 30元（原价45元，30天，赠4000积分）".
     */
    private void setPlanText(RadioButton radioButton, String name, String period, int score, Price price) {
        String current = formatPrice(price.getPrice());
        if (price.getOrprice() > price.getPrice()) {
            radioButton.setText(name + " " + current + "元（原价" + formatPrice(price.getOrprice()) + "元，" + period + "，赠" + score + "积分）");
        } else {
            radioButton.setText(name + " " + current + "元（" + period + "，赠" + score + "积分）");
        }
    }

    /**
     * Converts fen to yuan with at most two decimals and drops trailing zeros: 4000 gives "40",
     * 1990 gives "19.9", 1 gives "0.01".
     */
    private String formatPrice(int valueInFen) {
        DecimalFormat decimalFormat = new DecimalFormat("0.##");
        return decimalFormat.format(valueInFen / 100D);
    }

    /**
     * With no cached user it returns early and leaves the header views as laid out.
     */
    private void vipLogic() {
        if (Conf.user == null) {
            return;
        }
        if (Conf.user.getNick() != null && Conf.user.getNick().trim().length() > 0) {
            tv_name.setText(Conf.user.getNick());
        } else {
            tv_name.setText("未登录用户");
        }
        tv_score.setText("当前积分：" + Conf.user.getScore() + "分");

        // The user is VIP while endTime, in epoch milliseconds, is still in the future.
        boolean isVip = Conf.user.getEndTime() > System.currentTimeMillis();
        Drawable drawable = getResources().getDrawable(isVip ? R.drawable.ic_vip_mark_golden_large : R.drawable.ic_vip_not_login_silver);
        // setCompoundDrawables draws nothing without bounds, so they are set to the drawable's own
        // minimum size.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        tv_name.setCompoundDrawables(null, null, drawable, null);

        if (isVip) {
            tv_time.setText("VIP到期时间：" + Utils.getDate(Conf.user.getEndTime()));
        } else {
            tv_time.setText("您还不是VIP会员");
        }
        iv_more_vip.setVisibility(View.GONE);
        // The day-card plan is offered only to non-VIP users.
        rb_4.setVisibility(isVip ? View.GONE : View.VISIBLE);
        // If the now hidden day card was the selected plan, the selection falls back to the
        // monthly plan, so an order is never created for a card that is no longer shown.
        if (isVip && vipLevel == 4) {
            vipLevel = 1;
            rb_1.setChecked(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCheckedChanged(FlowRadioGroup group, int checkedId) {
        // Ids outside the four plan buttons leave vipLevel unchanged.
        switch (checkedId) {
            case R.id.rb_1:
                vipLevel = 1;
                break;
            case R.id.rb_2:
                vipLevel = 2;
                break;
            case R.id.rb_3:
                vipLevel = 3;
                break;
            case R.id.rb_4:
                vipLevel = 4;
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_weixin:
                startPay("wechat");
                break;
            case R.id.tv_zhifubao:
                startPay("alipay");
                break;
            case R.id.tv_ok:
                // tv_ok only checks that the key field is not blank; no other action is taken
                // here.
                if (et_key.getText().toString().trim().length() == 0) {
                    showToast("不能为空~");
                }
                break;
            case R.id.tv_charge:
                charge();
                break;
        }
    }

    private void startPay(String payType) {
        // Needs the login flag, a cached user and a stored token, and otherwise sends the user to
        // log in without creating an order.
        if (!Conf.login || Conf.user == null || !TokenManager.hasToken()) {
            showToast("登录已失效，请重新登录");
            startActivity(new Intent(this, Login2Activity.class));
            return;
        }
        // Blocks repeated taps from creating a second order while one payment is in progress.
        if (paying) {
            return;
        }
        paying = true;
        // Clears any old id so polling or a late broadcast cannot act on a previous order before
        // the new one is known.
        currentOrderId = null;
        showLoading();
        ApiServerClient.getInstance(this).createMembershipOrder(vipLevel, payType, new ResultObserver<>(new ResultListener<PayOrderResult>() {
            @Override
            public void complete(PayOrderResult payOrderResult) {
                dismissLoading();
                // A usable response needs an order id and a params object, and without them no SDK
                // is launched.
                if (payOrderResult == null || TextUtils.isEmpty(payOrderResult.getOrderId()) || payOrderResult.getPayParams() == null) {
                    paying = false;
                    showToast("支付参数异常，请稍后重试");
                    return;
                }
                // Stored before launching either SDK, so that the receiver and startPolling can
                // find the order.
                currentOrderId = payOrderResult.getOrderId();
                if ("wechat".equals(payType)) {
                    launchWechat(payOrderResult.getPayParams());
                } else {
                    // Alipay needs only the signed order string, while WeChat needs the full
                    // parameter set.
                    launchAlipay(payOrderResult.getPayParams().getOrderString());
                }
            }

            @Override
            public void onError(Throwable e) {
                dismissLoading();
                paying = false;
                // An expired login ends the screen, so the generic error toast is skipped.
                if (handleAuthExpired(e)) {
                    return;
                }
                showToast(TextUtils.isEmpty(e.getLocalizedMessage()) ? "创建订单失败" : e.getLocalizedMessage());
            }
        }));
    }

    /**
     * Detects a lost account by looking for "用户不存在" in the error text. It then wipes the token,
     * the cached "users" JSON and the global login state, opens login and finishes. Returning true
     * tells the caller the error is handled.
     */
    private boolean handleAuthExpired(Throwable e) {
        if (e != null && e.getLocalizedMessage() != null && e.getLocalizedMessage().contains("用户不存在")) {
            TokenManager.clear();
            Utils.putString(PayVipActivity.this, "users", "");
            Conf.login = false;
            Conf.user = null;
            showToast("登录已失效，请重新登录");
            startActivity(new Intent(PayVipActivity.this, Login2Activity.class));
            finish();
            return true;
        }
        return false;
    }

    private void launchWechat(PayOrderResult.PayParams payParams) {
        // WeChat cannot be used without its app installed, so the payment state is reset and the
        // order is dropped.
        if (!api.isWXAppInstalled()) {
            paying = false;
            currentOrderId = null;
            showToast("未安装微信，请选择支付宝支付");
            return;
        }
        // Copies the server-signed fields one by one into the SDK request, so none of them may be
        // changed here or the signature would no longer match.
        PayReq payReq = new PayReq();
        payReq.appId = payParams.getAppId();
        payReq.partnerId = payParams.getPartnerId();
        payReq.prepayId = payParams.getPrepayId();
        payReq.packageValue = payParams.getPackageValue();
        payReq.nonceStr = payParams.getNonceStr();
        payReq.timeStamp = payParams.getTimeStamp();
        payReq.sign = payParams.getSign();
        // false means the request was not handed to WeChat. When it was handed over, the outcome
        // arrives later through the ACTION_PAY_RESULT broadcast.
        if (!api.sendReq(payReq)) {
            paying = false;
            currentOrderId = null;
            showToast("调起微信支付失败，请稍后重试");
        }
    }

    private void launchAlipay(final String orderInfo) {
        if (TextUtils.isEmpty(orderInfo)) {
            paying = false;
            currentOrderId = null;
            showToast("支付参数异常，请稍后重试");
            return;
        }
        // payV2 blocks until the user leaves the Alipay screen, so it runs on its own thread.
        Thread payThread = new Thread(new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(PayVipActivity.this);
                Map<String, String> result = alipay.payV2(orderInfo, true);
                Message msg = new Message();
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                // Hands the result map back to the main thread through mHandler.
                mHandler.sendMessage(msg);
            }
        });
        payThread.start();
    }

    private void startPolling() {
        // Without an order id there is nothing to poll, so the flow ends here.
        if (TextUtils.isEmpty(currentOrderId)) {
            paying = false;
            showToast("订单状态查询失败，请稍后在订单页刷新");
            return;
        }
        pollCount = 0;
        // Removing pending callbacks first means a second trigger restarts polling from attempt
        // zero instead of running two poll chains.
        pollHandler.removeCallbacks(pollRunnable);
        pollHandler.post(pollRunnable);
    }

    private void onPaySuccess(Order order) {
        // Stops any queued poll, then clears the shared state so new payments are allowed again.
        pollHandler.removeCallbacks(pollRunnable);
        paying = false;
        currentOrderId = null;
        // The toast mentions points only when the paid order carries a positive score.
        if (order.getScore() > 0) {
            showToast("开通成功，会员权益与积分已到账");
        } else {
            showToast("开通成功，会员权益已到账");
        }
        refreshUserInfo();
    }

    /**
     * The poll budget is exhausted without a paid status, yet the profile is still reloaded in
     * case the benefits have already been applied.
     */
    private void onPayTimeout() {
        pollHandler.removeCallbacks(pollRunnable);
        paying = false;
        currentOrderId = null;
        showToast("支付成功，权益稍后到账，请稍后刷新");
        refreshUserInfo();
    }

    /**
     * Updates the global user and login flag, saves the user as JSON under "users", redraws the
     * header and broadcasts ACTION_LOGIN. A null user or an error leaves everything unchanged.
     */
    private void refreshUserInfo() {
        ApiServerClient.getInstance(this).getUserInfo(new ResultObserver<>(new ResultListener<User>() {
            @Override
            public void complete(User user) {
                if (user == null) {
                    return;
                }
                Conf.user = user;
                Conf.login = true;
                Utils.putString(PayVipActivity.this, "users", new Gson().toJson(user));
                vipLogic();
                sendBroadcast(new Intent("ACTION_LOGIN"));
            }

            @Override
            public void onError(Throwable e) {
            }
        }));
    }

    private void showLoading() {
        // The state checks let show and dismiss be called more than once without stacking or
        // failing.
        if (smartDialog != null && !smartDialog.isShowing()) {
            smartDialog.show();
        }
    }

    private void dismissLoading() {
        if (smartDialog != null && smartDialog.isShowing()) {
            smartDialog.dismiss();
        }
    }

    /**
     * 积分兑换VIP天数
     */
    private void charge() {
        // Logged-out users go to login, and at least 90 points are needed to exchange them.
        if (!Conf.login || Conf.user == null) {
            startActivity(new Intent(PayVipActivity.this, Login2Activity.class));
            return;
        }

        if (Conf.user.getScore() < 90) {
            showToast("积分不足90分，不可以兑换VIP天数");
        } else {
            AddDays();
        }
    }

    private void AddDays() {
        // A new dialog replaces the one stored in smartDialog, so later showLoading and
        // dismissLoading calls act on this instance.
        smartDialog = new SmartDialog(this, R.style.loadingDialog, R.layout.layout_loading);
        smartDialog.setCanceledOnTouchOutside(false);
        smartDialog.show();
        // Sends the user id, 0L and a new end time from Utils.getAddEndDateMills() to the server.
        ApiServerClient.getInstance(this).modifyUserVip(Conf.user.getUserId(), 0L, Utils.getAddEndDateMills(), new ResultObserver<>(new ResultListener<ResponseBody>() {
            @Override
            public void complete(ResponseBody responseBody) throws IOException {
                try {
                    // The body can be read only once, and a parse failure goes to the catch block
                    // and shows its message.
                    JSONObject jsonObject = new JSONObject(responseBody.string());
                    int code = jsonObject.optInt("code");
                    // When the server answers code 0, the cached user gets the new end time and
                    // zero points, and vipLogic redraws the header.
                    if (code == 0) {
                        showToast("兑换VIP天数成功");
                        Conf.user.setEndTime(Utils.getAddEndDateMills());
                        Conf.user.setScore(0);
                        if (smartDialog != null) {
                            smartDialog.dismiss();
                        }
                        vipLogic();
                    }
                } catch (Exception e) {
                    showToast("兑换VIP天数失败：" + e.getLocalizedMessage());
                    if (smartDialog != null) {
                        smartDialog.dismiss();
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                showToast("兑换VIP天数失败：" + e.getLocalizedMessage());
                if (smartDialog != null) {
                    smartDialog.dismiss();
                }
            }
        }));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes queued polls so pollRunnable does not run after the activity is destroyed.
        pollHandler.removeCallbacks(pollRunnable);
        if (payResultReceiver != null) {
            unregisterReceiver(payResultReceiver);
        }
    }

    /**
     * An inner class, so it reads and changes the activity's payment state directly on the main
     * thread.
     */
    class PayResultReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!ACTION_PAY_RESULT.equals(intent.getAction())) {
                return;
            }
            // Broadcasts that arrive when no payment is pending, or after it has already finished,
            // are ignored.
            if (!paying || TextUtils.isEmpty(currentOrderId)) {
                return;
            }
            boolean success = intent.getBooleanExtra("success", false);
            if (success) {
                // A reported success is still confirmed by polling the server order.
                startPolling();
            } else {
                paying = false;
                currentOrderId = null;
                String message = intent.getStringExtra("message");
                showToast(TextUtils.isEmpty(message) ? "支付未完成" : message);
            }
        }
    }
}
