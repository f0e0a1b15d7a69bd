/*
 * Runs the app's settings screen: a list of rows that open other screens or run actions, plus
 * three switches for a stored on/off setting, a gesture lock and a floating window. onCreate binds
 * the views and makes this activity the click handler for the rows and the lock switch. It also
 * sets each switch's starting state before attaching that switch's change listener. onResume
 * re-checks the lock switch against the saved pattern. A local broadcast receiver, registered in
 * onCreate and removed in onDestroy, turns the float switch off when a matching broadcast arrives.
 * The feedback row shows a consent dialog until the user accepts it, and the update row asks the
 * server for the latest version.
 */
package me.dalretia.text2voice.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.io.IOException;

import me.dalretia.text2voice.R;
import me.dalretia.text2voice.api.ApiServerClient;
import me.dalretia.text2voice.api.ResultListener;
import me.dalretia.text2voice.api.ResultObserver;
import me.dalretia.text2voice.base.BaseActivity;
import me.dalretia.text2voice.base.BaseApplication;
import me.dalretia.text2voice.base.Conf;
import me.dalretia.text2voice.entity.Version;
import me.dalretia.text2voice.lock.GuideGesturePasswordActivity;
import me.dalretia.text2voice.lock.UnlockGesturePasswordActivity;
import me.dalretia.text2voice.uc.Login2Activity;
import me.dalretia.text2voice.utils.FloatUtils;
import me.dalretia.text2voice.utils.ToastUtil;
import me.dalretia.text2voice.utils.Tools;
import me.dalretia.text2voice.utils.UpdateDialogUtils;
import me.dalretia.text2voice.utils.Utils;
import me.dalretia.voiceread.base.Constant;

public class SetActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.tv_order)
    TextView tv_order;
    @BindView(R.id.sc)
    SwitchCompat sc;
    @BindView(R.id.tv_pay)
    TextView tv_pay;

    @BindView(R.id.tv_window)
    TextView tv_window;
    @BindView(R.id.tv_help)
    TextView tv_help;
    @BindView(R.id.tv_fankui)
    TextView tv_fankui;
    @BindView(R.id.tv_guanyu)
    TextView tv_guanyu;
    @BindView(R.id.tv_jiance)
    TextView tv_jiance;
    @BindView(R.id.tv_lock)
    TextView tv_lock;
    @BindView(R.id.sc_cjmm)
    SwitchCompat sc_cjmm;
    @BindView(R.id.tv_rule)
    TextView tv_rule;
    @BindView(R.id.tv_rank)
    TextView tv_rank;
    @BindView(R.id.tv_delete_account)
    TextView tv_delete_account;
    @BindView(R.id.tv_set_read)
    TextView tv_set_read;
    @BindView(R.id.tv_xieyi)
    TextView tv_xieyi;
    /**
     * Private preferences file "text2voice"; here it only holds the "isFeedBack" consent flag read
     * and written by the feedback flow.
     */
    private SharedPreferences sp;
    /**
     * Kept as a field so onDestroy can unregister the same instance that onCreate registered.
     */
    private SettingReceiver settingReceiver;
    @BindView(R.id.tv_invite)
    TextView tv_invite;
    @BindView(R.id.sc_float)
    SwitchCompat sc_float;
    @BindView(R.id.tv_float)
    TextView tv_float;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shezhi);
        ButterKnife.bind(this);
        toolbar.setTitle("设置");
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        sp = getSharedPreferences("text2voice", Context.MODE_PRIVATE);
        tv_order.setOnClickListener(this);
        tv_pay.setOnClickListener(this);
        tv_window.setOnClickListener(this);
        tv_help.setOnClickListener(this);
        tv_fankui.setOnClickListener(this);
        tv_guanyu.setOnClickListener(this);
        tv_delete_account.setOnClickListener(this);
        tv_jiance.setOnClickListener(this);
        // The lock switch gets a click listener rather than a checked-change listener, so the
        // setChecked calls in onCreate and onResume never start lock screens or clear the lock;
        // only a user tap does.
        sc_cjmm.setOnClickListener(this);
        tv_rule.setOnClickListener(this);
        tv_rank.setOnClickListener(this);
        tv_set_read.setOnClickListener(this);
        tv_xieyi.setOnClickListener(this);
        tv_invite.setOnClickListener(this);
        tv_float.setOnClickListener(this);
        // The stored state is applied before the listener below is attached, so restoring it does
        // not write the same value back through putBoolean.
        if (Utils.getBoolean(this))
            sc.setChecked(true);

        sc.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Utils.putBoolean(SetActivity.this, isChecked);
            }
        });
        // Unchecking removes the window whether the user taps the switch or SettingReceiver clears
        // it.
        sc_float.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    FloatUtils.showFloatWindow(SetActivity.this);
                } else {
                    FloatUtils.removeFloatView(SetActivity.this);
                }
            }
        });

        // The switch mirrors whether a gesture pattern is already saved, without going through
        // onClick.
        if (BaseApplication.getInstance().getLockPatternUtils().savedPatternExists()) {
            sc_cjmm.setChecked(true);
        } else {
            sc_cjmm.setChecked(false);
        }
        settingReceiver = new SettingReceiver();
        // Only "ACTION_FLOAT_CLOSE" local broadcasts reach SettingReceiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(settingReceiver, new IntentFilter("ACTION_FLOAT_CLOSE"));

    }

    @Override
    protected void onResume() {
        super.onResume();
        if (sc_cjmm != null) {
            // This only ever unchecks. If the user turned the switch on but came back without a
            // saved pattern, the switch returns to off.
            if (!BaseApplication.getInstance().getLockPatternUtils().savedPatternExists()) {
                sc_cjmm.setChecked(false);
            }
            // Settings.canDrawOverlays exists only from API 23, so on older versions the window is
            // not shown again here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The window is shown again only when overlay permission is granted and the float
                // switch is still on.
                if (Settings.canDrawOverlays(this)&&sc_float.isChecked()){
                    FloatUtils.showFloatWindow(this);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering stops the receiver from touching sc_float after the activity is gone.
        if(settingReceiver!=null){
            LocalBroadcastManager.getInstance(this).unregisterReceiver(settingReceiver);
        }
    }

    /**
     * Builds the feedback consent dialog. It cannot be dismissed by touching outside or pressing
     * back, so the only way out is confirm or cancel. The body text carries two tappable titles
     * that open the rule screen.
     */
    private void showFeedBack() {
        final Dialog dialog = new Dialog(this, R.style.POLICY_DIALOG);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.layout_rule);
        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        // Dialog height is two thirds of the screen, e.g. 1920 px gives 1280 px; integer division
        // drops any remainder.
        layoutParams.height = Utils.getScreenHeight(this) * 2 / 3;
        layoutParams.gravity = Gravity.CENTER;
        dialog.getWindow().setAttributes(layoutParams);
        dialog.show();
        TextView tv_ok = dialog.findViewById(R.id.tv_ok);
        TextView tv_cancel = dialog.findViewById(R.id.tv_cancel);
        TextView tv_title = dialog.findViewById(R.id.tv_title);
        TextView tv_text = dialog.findViewById(R.id.tv_text);
        tv_ok.setText("确认");
        tv_cancel.setText("取消");
        tv_title.setText("提示");

        //根据textView.append()的长度
        String makeSpaceLenthString = "您将进入我们的第三方用户反馈系统：\n" +
                "\n" +
                "① 收集、使用的个人信息" + "\n" +
                "当您使用用户反馈功能时，您可以将您的意见通过用户反馈功能反馈给我们。用户反馈依赖于第三方平台“腾讯兔小巢”实现，当您反馈问题时，我们需要收集您的姓名、电话号码、用户设备信息（浏览器版本标识、系统版本、设备分辨率、网络类型、手机型号、IP）、使用记录（反馈/回复次数、点击记录）、用户头像、反馈内容、图片附件（可选），并将其共享至第三方平台“腾讯兔小巢”。以上信息用于用户的Bug类反馈定位及联系用户实现产品反馈优化，回访。此类信息为App收集的非必要但有关联的个人信息，当您点击用户反馈按钮进行操作时才会处理，如不收集使用此类信息，将无法使用用户反馈功能，但不影响您使用App的基本业务功能。" + "\n" +
                "② 调用的敏感权限" + "\n" +
                "如果您选择提交图片附件，在您选择照片、图像附件时，需要调用您设备的存储权限（Android系统）/相册权限（iOS系统）；在您选择拍摄图像作为图片附件时，需要同时调用您设备的相机权限（Android系统和iOS系统）、存储权限（Android系统）/相册权限（iOS系统 ），存储权限（Android系统）/相册权限（iOS系统）用于将您拍摄图像保存在手机里，供上传图片附件使用。若您拒绝相关系统权限，您将无法选择或使用上传图片附件功能。" + "\n" +
                "③ 使用的第三方平台" + "\n" +
                "用户反馈使用了“腾讯兔小巢”用户意见反馈平台。" + "\n" + "\n" +
                "完整版请阅读《用户协议》和《隐私政策》";
        // Searching from index 602 skips any "《" before that point, so the result is the opening
        // bracket of the second title. It is -1 if the text has none there.
        int xieyi3 = makeSpaceLenthString.indexOf("《", 602);

        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append("您将进入我们的第三方用户反馈系统：\n" +
                "\n" +
                "① 收集、使用的个人信息" + "\n" +
                "当您使用用户反馈功能时，您可以将您的意见通过用户反馈功能反馈给我们。用户反馈依赖于第三方平台“腾讯兔小巢”实现，当您反馈问题时，我们需要收集您的姓名、电话号码、用户设备信息（浏览器版本标识、系统版本、设备分辨率、网络类型、手机型号、IP）、使用记录（反馈/回复次数、点击记录）、用户头像、反馈内容、图片附件（可选），并将其共享至第三方平台“腾讯兔小巢”。以上信息用于用户的Bug类反馈定位及联系用户实现产品反馈优化，回访。此类信息为App收集的非必要但有关联的个人信息，当您点击用户反馈按钮进行操作时才会处理，如不收集使用此类信息，将无法使用用户反馈功能，但不影响您使用App的基本业务功能。" + "\n" +
                "② 调用的敏感权限" + "\n" +
                "如果您选择提交图片附件，在您选择照片、图像附件时，需要调用您设备的存储权限（Android系统）/相册权限（iOS系统）；在您选择拍摄图像作为图片附件时，需要同时调用您设备的相机权限（Android系统和iOS系统）、存储权限（Android系统）/相册权限（iOS系统 ），存储权限（Android系统）/相册权限（iOS系统）用于将您拍摄图像保存在手机里，供上传图片附件使用。若您拒绝相关系统权限，您将无法选择或使用上传图片附件功能。" + "\n" +
                "③ 使用的第三方平台" + "\n" +
                "用户反馈使用了“腾讯兔小巢”用户意见反馈平台。" + "\n" + "\n" +
                "完整版请阅读《用户协议》和《隐私政策》");

        // The span offsets are fixed character positions in the text below, so any change to the
        // text's length before or inside the titles shifts which characters become links.
        builder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                Intent intent = new Intent(SetActivity.this, RuleActivity.class);
                intent.putExtra("privateRule",false);
                intent.putExtra("url","https://voice.example/userRule.html");
                startActivity(intent);
            }
        }, 601, 607, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // setText is called again after each span change so the view picks up the builder's latest
        // spans.
        tv_text.setText(builder);
        builder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.link)), 601, 607, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // LinkMovementMethod is what makes ClickableSpan taps reach onClick; without it the titles
        // would only be coloured.
        tv_text.setMovementMethod(LinkMovementMethod.getInstance());
        tv_text.setText(builder);

        // The second link is added only when the search found a bracket. Its end stays fixed at
        // 614.
        if (xieyi3 != -1) {
            builder.setSpan(new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    Intent intent = new Intent(SetActivity.this, RuleActivity.class);
                    intent.putExtra("privateRule",true);
                    intent.putExtra("url","https://voice.example/privateRule.html");
                    startActivity(intent);
                }
            }, xieyi3, 614, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            tv_text.setText(builder);
            builder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.link)), xieyi3, 614, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            tv_text.setMovementMethod(LinkMovementMethod.getInstance());
            tv_text.setText(builder);
        }
        tv_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Accepting stores the consent, so later taps on the feedback row go straight to
                // FeedBackActivity.
                sp.edit().putBoolean("isFeedBack", true).apply();
                dialog.dismiss();
                Intent intent = new Intent(SetActivity.this, FeedBackActivity.class);
                startActivity(intent);
            }
        });
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling stores false, so the dialog appears again on the next tap.
                sp.edit().putBoolean("isFeedBack", false).apply();
                dialog.dismiss();
            }
        });
    }

    /**
     * Routes each row tap by view id. Most rows just open a screen, and several check Conf.login
     * first and send a logged-out user to Login2Activity instead.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_guanli:
                startActivity(new Intent(this, GuanliActivity.class));
                break;
            case R.id.sc_cjmm:
                // onClick fires after the switch has already toggled, so isChecked is the state
                // the user just chose.
                if (sc_cjmm.isChecked()) {//1 未设置 设置 2 设置 更新密码 3 设置 取消
                    if (BaseApplication.getInstance().getLockPatternUtils().savedPatternExists()) {
                        // The static flag is set before the unlock screen starts so that screen
                        // can read it; this activity then finishes.
                        UnlockGesturePasswordActivity.set = true;
                        startActivity(new Intent(this, UnlockGesturePasswordActivity.class));
                        finish();
                    } else {
                        startActivity(new Intent(this, GuideGesturePasswordActivity.class));
                    }
                } else {
                    // Turning the switch off clears the lock only when a pattern exists, so an off
                    // tap with no pattern does nothing.
                    if (BaseApplication.getInstance().getLockPatternUtils().savedPatternExists()) {
                        BaseApplication.getInstance().getLockPatternUtils().clearLock();
                    }
                }
                break;
            case R.id.tv_rank:
                startActivity(new Intent(this, RankActivity.class));
                break;
            case R.id.tv_order:
                if (Conf.login) {
                    startActivity(new Intent(this, OrderActivity.class));
                } else {
                    startActivity(new Intent(this, Login2Activity.class));
                }
                break;
            case R.id.tv_delete_account:
                // Account cancellation needs both the login flag and a loaded user; if either is
                // missing, the login screen opens instead.
                if (Conf.login && Conf.user != null) {
                    startActivity(new Intent(this, AccountCancelActivity.class));

                } else {
                    startActivity(new Intent(this, Login2Activity.class));
                }
                break;
            case R.id.tv_pay:
                if (Conf.login) {
                    startActivity(new Intent(this, PayVipActivity.class));
                } else {
                    // Unlike the other login checks, this row also tells the user why the login
                    // screen appears.
                    ToastUtil.showToast(this, "请登录");
                    startActivity(new Intent(this, Login2Activity.class));
                }
                break;
            case R.id.tv_window:
                // A new Tools instance is created on every tap and given the application context
                // for showWindow.
                Tools tools = new Tools(this);
                tools.showWindow(getApplicationContext());
                break;
            case R.id.tv_help:
                startActivity(new Intent(this, HelpActivity.class));
                break;
            case R.id.tv_fankui:
                // The consent dialog shows only until the user has accepted it once.
                if (sp.getBoolean("isFeedBack", false)) {
                    startActivity(new Intent(this, FeedBackActivity.class));
                } else {
                    showFeedBack();
                }
                break;
            case R.id.tv_guanyu:
                startActivity(new Intent(this, AboutActivity.class));
                break;
            case R.id.tv_jiance:
                update();
                break;
            case R.id.tv_rule:
                Intent intent1 = new Intent(this, RuleActivity.class);
                intent1.putExtra("privateRule",true);
                intent1.putExtra("url","https://voice.example/privateRule.html");
                startActivity(intent1);
                break;
            case R.id.tv_xieyi:
                Intent intent2 = new Intent(this, RuleActivity.class);
                intent2.putExtra("privateRule",false);
                intent2.putExtra("url","https://voice.example/userRule.html");
                startActivity(intent2);
                break;
            case R.id.tv_set_read:
                startActivity(new Intent(this, me.dalretia.voiceread.ui.SetActivity.class));
                break;
            case R.id.tv_invite:
                // Breaks early so a logged-out user gets only the login screen and never
                // InviteActivity.
                if (!Conf.login) {
                    startActivity(new Intent(this, Login2Activity.class));
                    break;
                }
                startActivity(new Intent(this, InviteActivity.class));
                break;
        }
    }

    /**
     * Asks the server for version info and either offers an update or reports that the app is
     * current. Both outcomes and errors surface as dialogs or toasts on this activity.
     */
    private void update() {
        ApiServerClient.getInstance(this).getVersion(new ResultObserver<>(new ResultListener<Version>() {
            @Override
            public void complete(Version version) throws IOException {
                // The fetched version is stored in shared static state, and its mark value also
                // feeds Constant.apkUrl and Conf.XKey, before any update decision is made.
                Conf.version = version;
                Constant.apkUrl = version.getMark();
                Conf.XKey = Utils.decrypt("DECRYPT_KEY_HERE", version.getMark());
                // Only a strictly higher server version code triggers the update dialog; an equal
                // code counts as up to date.
                if (version.getVersionCode() > Utils.getVersionCode(SetActivity.this)) {
                    // Any nonzero isforce value marks the update as forced; only 0 means optional.
                    UpdateDialogUtils.getInstance().showUpdate(SetActivity.this, version.getContent(), version.getUrl(), version.getIsforce() == 0 ? false : true);
                } else {
                    showToast("已经是最新版本");
                }
            }

            @Override
            public void onError(Throwable e) {
                // Failures are only reported as a toast; the static values above keep whatever
                // they held before.
                showToast("获取版本信息出错：" + e.getLocalizedMessage());
            }
        }));
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    }

    /**
     * Inner class so it can reach sc_float directly. Unchecking the switch fires its listener,
     * which removes the floating view.
     */
    class SettingReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Checks the action even though the filter allows only this one; an intent with no
            // action would throw here.
            if (intent.getAction().equals("ACTION_FLOAT_CLOSE")) {
                sc_float.setChecked(false);
            }
        }
    }

}
