/*
 * Shows the signed-in user's account page: name, avatar, VIP status, a daily check-in button and
 * links to other screens. onActivityCreated binds the views, wires the listeners, registers a
 * receiver for two broadcast actions, draws the page from the shared static fields Conf.login and
 * Conf.user, then requests a token. updateUserUi redraws everything from that static state, and it
 * runs on every resume and on each broadcast. When a user is signed in it also runs vipLogic and
 * starts an async check-in status query, whose callback sets the check-in button through
 * setCheckinState. The receiver registered here is unregistered in onDestroy.
 */
package me.dalretia.text2voice.fragment;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;

import java.io.IOException;

import me.dalretia.live.http.serviceapi.RadioApi;
import me.dalretia.live.http.subscribers.HttpSubscriber;
import me.dalretia.live.http.subscribers.SubscriberOnListener;
import me.dalretia.text2voice.R;
import me.dalretia.text2voice.activity.AboutActivity;
import me.dalretia.text2voice.activity.FavoriteActivity;
import me.dalretia.text2voice.activity.FeedBackActivity;
import me.dalretia.text2voice.activity.HelpActivity;
import me.dalretia.text2voice.activity.OrderActivity;
import me.dalretia.text2voice.activity.PayVipActivity;
import me.dalretia.text2voice.activity.ScoreActivity;
import me.dalretia.text2voice.activity.SetActivity;
import me.dalretia.text2voice.activity.UserInfoActivity;
import me.dalretia.text2voice.api.ApiServerClient;
import me.dalretia.text2voice.api.ResultListener;
import me.dalretia.text2voice.api.ResultObserver;
import me.dalretia.text2voice.api.TokenManager;
import me.dalretia.text2voice.base.BaseApplication;
import me.dalretia.text2voice.base.BaseFragment;
import me.dalretia.text2voice.base.Conf;
import me.dalretia.text2voice.uc.Login2Activity;
import me.dalretia.text2voice.utils.Utils;

import okhttp3.ResponseBody;

import org.json.JSONObject;

public class CenterFragment extends BaseFragment implements View.OnClickListener {


    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.ll_login)
    LinearLayout ll_login;
    @BindView(R.id.tv_name)
    TextView tv_name;
    @BindView(R.id.tv_user_badge)
    TextView tv_user_badge;
    @BindView(R.id.tv_user_id)
    TextView tv_user_id;
    @BindView(R.id.ll_score)
    LinearLayout ll_score;
    @BindView(R.id.ll_score_detail)
    LinearLayout ll_score_detail;
    @BindView(R.id.iv_photo)
    ImageView iv_photo;
    @BindView(R.id.iv_vip)
    ImageView iv_vip;
    @BindView(R.id.tv_checkin)
    TextView tv_checkin;
    @BindView(R.id.tv_earn_score)
    TextView tv_earn_score;
    @BindView(R.id.scrollview)
    ScrollView scrollview;
    @BindView(R.id.tv_loginout)
    TextView tv_loginout;
    @BindView(R.id.tv_vip)
    TextView tv_vip;
    @BindView(R.id.tv_all)
    TextView tv_all;
    @BindView(R.id.fl_vip)
    FrameLayout fl_vip;
    @BindView(R.id.tv_time)
    TextView tv_time;

    @BindView(R.id.tv_favorite)
    TextView tv_favorite;

    @BindView(R.id.tv_order)
    TextView tv_order;

    @BindView(R.id.tv_feedback)
    TextView tv_feedback;
    @BindView(R.id.tv_help)
    TextView tv_help;
    @BindView(R.id.tv_about)
    TextView tv_about;

    /**
     * Created and registered on the host activity in onActivityCreated; the null check in
     * onDestroy covers the case where that never ran.
     */
    private BroadcastReceiver receiver;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_center, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getView() returns the layout inflated in onCreateView, so binding has to wait until that
        // view exists.
        ButterKnife.bind(this, getView());
        toolbar.setTitle("我的");
        toolbar.inflateMenu(R.menu.set);

        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Only the settings item does anything, but true is returned for every item, so
                // all menu clicks count as handled.
                if (item.getItemId() == R.id.action_set) {
                    startActivity(new Intent(getActivity(), SetActivity.class));
                }
                return true;
            }
        });


        ll_login.setOnClickListener(this);
        tv_name.setOnClickListener(this);
        iv_photo.setOnClickListener(this);
        tv_vip.setOnClickListener(this);
        tv_all.setOnClickListener(this);
        tv_loginout.setOnClickListener(this);
        ll_score_detail.setOnClickListener(this);
        tv_earn_score.setOnClickListener(this);
        tv_checkin.setOnClickListener(this);
        tv_favorite.setOnClickListener(this);
        tv_order.setOnClickListener(this);
        tv_feedback.setOnClickListener(this);
        tv_help.setOnClickListener(this);
        tv_about.setOnClickListener(this);

        tv_name.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning false with no user leaves the long press unhandled, so nothing is
                // copied.
                if (Conf.user == null) {
                    return false;
                }
                // Copies the raw id, not the prefixed one from getDisplayUserId: nick "Ann" and id
                // 42 give "Ann  42", with two spaces.
                ClipData mClipData = ClipData.newPlainText("text", Conf.user.getNick() + "  " + Conf.user.getId());
                ClipboardManager cm = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                cm.setPrimaryClip(mClipData);
                showToast("昵称已经复制到剪贴板");
                return true;
            }
        });

        // Both actions lead to the same full redraw in MyReceiver.
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_ZHUXIAO");
        filter.addAction("ACTION_LOGIN");
        receiver = new MyReceiver();
        getActivity().registerReceiver(receiver, filter);
        // The first draw uses only local state; getToken runs after it and does not touch the
        // views.
        updateUserUi();
        getToken();
    }

    private void updateUserUi() {
        // Both checks are needed: Conf.login true with a null Conf.user still draws the signed-out
        // branch.
        if (Conf.login && Conf.user != null) {
            tv_name.setText(Conf.user.getNick() + "");
            tv_user_badge.setVisibility(View.VISIBLE);
            tv_user_id.setVisibility(View.VISIBLE);
            tv_user_id.setText("用户ID：" + getDisplayUserId());
            ll_score.setVisibility(View.VISIBLE);
            tv_loginout.setVisibility(View.VISIBLE);
            // A null or whitespace-only photo URL uses the default icon directly, and Glide's
            // error() shows the same icon if the load fails.
            if (Conf.user.getPhoto() != null && Conf.user.getPhoto().trim().length() != 0) {
                Glide.with(getContext()).load(Conf.user.getPhoto()).error(R.drawable.icon_photo).into(iv_photo);
            } else {
                iv_photo.setImageResource(R.drawable.icon_photo);
            }
            vipLogic();
            // The check-in state is first left as it was, then changed when the async query
            // answers.
            queryQD();
        } else {
            tv_name.setText("登录");
            tv_name.setCompoundDrawables(null, null, null, null);
            tv_user_badge.setVisibility(View.GONE);
            tv_user_id.setVisibility(View.GONE);
            ll_score.setVisibility(View.GONE);
            tv_loginout.setVisibility(View.GONE);
            iv_photo.setImageResource(R.drawable.icon_photo);
            // Setting a null bitmap clears any VIP mark left from a signed-in draw.
            iv_vip.setImageBitmap(null);
            tv_vip.setText("立即开通");
            tv_time.setText("每日最低仅需0.6元");
            // Signed out, the check-in pill returns to its enabled "+5" look.
            setCheckinState(false);
        }
    }

    /**
     * On success the token is stored on the application object; errors are ignored, so any earlier
     * token stays.
     */
    private void getToken() {
        RadioApi.getInstance().getToken(new HttpSubscriber<String>(new SubscriberOnListener<String>() {
            @Override
            public void onSucceed(String token) {
                BaseApplication.getInstance().setToken(token);
            }

            @Override
            public void onError(int code, String msg) {
            }
        }, getContext()));
    }

    /**
     * Utils.isVIP picks the branch. Only the VIP branch writes Conf.VIP, so this method never sets
     * it back to false. It needs Conf.user to be non-null, which updateUserUi ensures.
     */
    private void vipLogic() {
        if (Utils.isVIP()) {
            Conf.VIP = true;
            tv_user_badge.setText("VIP用户");
            tv_user_badge.setTextColor(0xFF3C3429);
            tv_user_badge.setBackgroundResource(R.drawable.bg_score_pill_gold);
            tv_vip.setText("VIP用户");
            // The end time is compared with Conf.CURRENT_TIME. If it is not later, the silver mark
            // is shown and tv_time keeps whatever text it had.
            if (Conf.user.getEndTime() > Conf.CURRENT_TIME) {
                iv_vip.setImageResource(R.drawable.ic_vip_mark_golden_medium);
                tv_time.setText("VIP到期时间：" + Utils.getDate(Conf.user.getEndTime()));
            } else {
                iv_vip.setImageResource(R.drawable.ic_vip_not_login_silver);
            }
            tv_name.setCompoundDrawables(null, null, null, null);
        } else {
            tv_user_badge.setText("普通用户");
            tv_user_badge.setTextColor(0xFFFFFFFF);
            tv_user_badge.setBackgroundResource(R.drawable.bg_user_badge_normal);
            tv_vip.setText("立即开通");
            tv_time.setText("每日最低仅需0.6元");
            iv_vip.setImageResource(R.drawable.ic_vip_not_login_silver);
            tv_name.setCompoundDrawables(null, null, null, null);
        }
    }

    /**
     * Joins "260" to the id as text rather than adding it, so id 15 shows as "26015"; with no user
     * it returns "-".
     */
    private String getDisplayUserId() {
        return Conf.user == null ? "-" : "260" + Conf.user.getId();
    }

    /**
     * Takes data.checkedInToday from the response. A missing data object or field, a parse failure
     * or a request error all count as not checked in, so the button stays usable.
     */
    private void queryQD() {
        ApiServerClient.getInstance(getContext()).checkinStatus(new ResultObserver<>(new ResultListener<ResponseBody>() {

            @Override
            public void complete(ResponseBody responseBody) throws IOException {
                try {
                    JSONObject jsonObject = new JSONObject(responseBody.string());
                    JSONObject data = jsonObject.optJSONObject("data");
                    boolean checkedInToday = data != null && data.optBoolean("checkedInToday");
                    setCheckinState(checkedInToday);
                } catch (Exception e) {
                    e.printStackTrace();
                    setCheckinState(false);
                }

            }

            @Override
            public void onError(Throwable e) {
                setCheckinState(false);
            }
        }));
    }

    private void setCheckinState(boolean checkedInToday) {
        // Callers include async callbacks, so this returns without change when the view field is
        // null.
        if (tv_checkin == null) {
            return;
        }
        // Once checked in, the button is disabled and can't be clicked, so the tv_checkin case in
        // onClick only runs while a check-in is still open.
        tv_checkin.setEnabled(!checkedInToday);
        tv_checkin.setClickable(!checkedInToday);
        if (checkedInToday) {
            tv_checkin.setText("已签到");
            tv_checkin.setTextColor(0xFF999999);
            tv_checkin.setBackgroundResource(R.drawable.bg_score_pill_gray);
        } else {
            tv_checkin.setText("签到 +5");
            tv_checkin.setTextColor(0xFF3C3429);
            tv_checkin.setBackgroundResource(R.drawable.bg_score_pill_gold);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws on every return to the fragment, so sign-in or profile changes made in other
        // screens appear here.
        updateUserUi();
    }

    @Override
    public void onClick(View v) {
        // About, help, feedback and tv_all open their screens at once. The other entries first
        // require sign-in and open Login2Activity when signed out.
        switch (v.getId()) {
            case R.id.ll_login:
            case R.id.tv_name:
            case R.id.iv_photo:
                // The profile entries also need a non-null Conf.user, while the entries below
                // check only Conf.login.
                if (Conf.login && Conf.user != null) {
                    startActivity(new Intent(getActivity(), UserInfoActivity.class));
                } else {
                    startActivity(new Intent(getActivity(), Login2Activity.class));
                }
                break;
            case R.id.tv_vip:
                startActivity(Conf.login ? new Intent(getActivity(), PayVipActivity.class) : new Intent(getActivity(), Login2Activity.class));
                break;
            case R.id.tv_all:
                startActivity(new Intent(getActivity(), PayVipActivity.class));
                break;
            case R.id.tv_about:
                startActivity(new Intent(getActivity(), AboutActivity.class));
                break;
            case R.id.tv_help:
                startActivity(new Intent(getActivity(), HelpActivity.class));
                break;
            case R.id.tv_feedback:
                startActivity(new Intent(getActivity(), FeedBackActivity.class));
                break;
            case R.id.tv_order:
                if (!Conf.login) {
                    startActivity(new Intent(getActivity(), Login2Activity.class));
                    // return and break have the same effect here, because nothing follows the
                    // switch.
                    return;
                }
                startActivity(new Intent(getActivity(), OrderActivity.class));
                break;
            case R.id.tv_favorite:
                if (!Conf.login) {
                    startActivity(new Intent(getActivity(), Login2Activity.class));
                    return;
                }
                startActivity(new Intent(getActivity(), FavoriteActivity.class));
                break;
            case R.id.tv_checkin:
                if (!Conf.login) {
                    startActivity(new Intent(getActivity(), Login2Activity.class));
                    return;
                }
                AddQDPoints();
                break;
            case R.id.ll_score_detail:
            case R.id.tv_earn_score:
                if (!Conf.login) {
                    startActivity(new Intent(getActivity(), Login2Activity.class));
                    return;
                }
                startActivity(new Intent(getActivity(), ScoreActivity.class));
                break;
            case R.id.tv_loginout:
                loginout();
                break;
        }
    }

    /**
     * The saved "users" string, the token and the static user state are cleared before
     * updateUserUi, so the redraw takes the signed-out branch. No broadcast is sent from here.
     */
    private void loginout() {
        Utils.putString(getContext(), "users", "");
        TokenManager.clear();
        Conf.login = false;
        Conf.user = null;
        updateUserUi();
    }

    /**
     * Code 0 means success: the score is set from data.balance when present, the local check-in
     * time is saved, and the button locks. For example, {"code":0,"data":{"balance":120}} sets the
     * score to 120 and shows "已签到".
     */
    private void AddQDPoints() {
        ApiServerClient.getInstance(getActivity()).checkin(new ResultObserver<>(new ResultListener<ResponseBody>() {

            @Override
            public void complete(ResponseBody body) throws IOException {
                try {
                    JSONObject jsonObject = new JSONObject(body.string());
                    if (jsonObject.optInt("code") == 0) {
                        JSONObject data = jsonObject.optJSONObject("data");
                        if (data != null && data.has("balance")) {
                            // The long is narrowed to int, and this needs Conf.user to be non-null
                            // when the callback runs.
                            Conf.user.setScore((int) data.optLong("balance"));
                        }
                        Utils.putLastCheckinTime(getActivity(), System.currentTimeMillis());
                        setCheckinState(true);
                        showToast("签到成功");
                    } else {
                        // Any other code shows the server's msg, or "签到失败" when it has none. The
                        // message "今日已签到" also locks the button, so it matches the server state.
                        String msg = jsonObject.optString("msg", "签到失败");
                        if ("今日已签到".equals(msg)) {
                            setCheckinState(true);
                        }
                        showToast(msg);
                    }
                } catch (Exception e) {
                    showToast("签到失败：" + e.getLocalizedMessage());
                }
            }

            @Override
            public void onError(Throwable e) {
                showToast("签到失败：" + e.getLocalizedMessage());
            }
        }));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters from the same activity it was registered on in onActivityCreated.
        if (receiver != null) {
            getActivity().unregisterReceiver(receiver);
        }
    }

    /**
     * The filter admits only the two actions, and both cause the same redraw from the static user
     * state.
     */
    class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("ACTION_ZHUXIAO".equals(action)) {
                updateUserUi();
            }
            if ("ACTION_LOGIN".equals(action)) {
                updateUserUi();
            }
        }
    }
}
