/*
 * Launch screen that restores a saved login, gets the user's choice on the privacy dialog and then
 * either shows a splash ad or waits briefly before opening the home or gesture-unlock screen.
 * onCreate sizes the ad container and calls initRule. initRule shows the policy dialog on first
 * launch, or replays the stored choice through rule, and also loads the default voice and
 * background music. rule stores the choice, starts the ad and statistics SDKs only on consent,
 * then calls enter. enter picks between the ad path (initSplash, then enterPage) and a delayed
 * jump that onStop cancels and onRestart re-posts while pendingEnter is set.
 */
package me.dalretia.text2voice.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.CSJAdError;
import com.bytedance.sdk.openadsdk.CSJSplashAd;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.db.policylib.Policy;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;

import me.dalretia.text2voice.R;
import me.dalretia.text2voice.api.TokenManager;
import me.dalretia.text2voice.base.BaseApplication;
import me.dalretia.text2voice.base.Conf;
import me.dalretia.text2voice.entity.BgmMusic;
import me.dalretia.text2voice.entity.User;
import me.dalretia.text2voice.entity.Voicer;
import me.dalretia.text2voice.lock.UnlockGesturePasswordActivity;
import me.dalretia.text2voice.utils.BaseVoiceInfo;
import me.dalretia.text2voice.utils.TTAdManagerHolder;
import me.dalretia.text2voice.utils.Tools;
import me.dalretia.text2voice.utils.UIUtils;
import me.dalretia.text2voice.utils.Utils;

/**
 * 启动类
 * 默认第一次进入程序，显示用户协议
 */
public class WelcomeActivity extends Activity implements Policy.RuleListener, Policy.PolicyClick {
    //开屏广告加载超时时间
    private static final int AD_TIME_OUT = 3000;
    /**
     * Runs the delayed jump posted by enter; onStop clears every pending callback on it.
     */
    private Handler handler = new Handler();
    /**
     * Set once enter takes the delayed, ad-free path, so onRestart knows to post the jump again
     * after onStop cancelled it.
     */
    private boolean pendingEnter;
    /**
     * Body of the first-launch policy dialog, passed to Policy.showRuleDialog.
     */
    private String text = "    欢迎使用文字转语音！请您在使用我们服务前仔细阅读《用户协议》及《隐私政策》。\n" +
            "    用户协议作为我们提供服务的依据，确定您在何种条件、以何种方式使用我们的服务。隐私政策帮助您了解我们为什么，以及如何收集、存储、使用、保护的您个人信息，您可以点击阅读完整内容，以便进一步了解。请您知悉，您同意隐私政策仅代表您已了解应用提供的功能，以及功能运行所需的必要个人信息，并不代表您已同意我们可以收集非必要个人信息，非必要个人信息会根据您使用过程中的授权情况单独征求你的同意；另外，在您使用本应用时，我们会以弹窗的形式向您明确申请获取存储、麦克风、相机、相册等权限，这些系统权限并不会默认开启，我们会在您使用到相应业务功能时，另行弹窗再次征得您的同意后开启。\n" +
            "    点击“同意”，即视为您已阅读并同意上述内容。";
    private SharedPreferences sp;
    private Tools tools;
    /**
     * 开屏广告的容器
     */
    private FrameLayout ad_container;
    /**
     * Ad slot code id given to both AdSlot builders in initSplash.
     */
    private String mCodeId = "YOUR_SPLASH_CODE_ID";
    //是否使用个性化模板广告尺寸
    private boolean mIsExpress = false;

    /**
     * Created in rule only after consent; initSplash runs only when the stored "agree" flag is
     * true, which rule writes just before creating this object.
     */
    private TTAdNative mTTAdNative;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);//将标题隐藏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        Utils.setStatusBarWithBottom(this, R.color.colorPrimary, R.color.colorPrimary);

        setContentView(R.layout.activity_welcome);
        sp = getSharedPreferences("text2voice", MODE_PRIVATE);
        //获取sp中是已否有用户信息，如果有直接登录
        try {
            String string = Utils.getString(this, "users");
            // Restores the login only when a stored user string exists and TokenManager still
            // reports a token; any exception while reading or parsing is swallowed, leaving
            // Conf.login unchanged.
            if (string.trim().length() > 0 && TokenManager.hasToken()) {
                Conf.user = new Gson().fromJson(string, User.class);
                Conf.login = true;
            }
        } catch (Exception e) {
        }

        ad_container = findViewById(R.id.ad_container);
        // Gives the ad container 87% of the screen height, e.g. a 2000 px screen yields a 1740 px
        // container.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (me.dalretia.voiceread.utils.Utils.getScreenHeight(this) * 0.87));
        ad_container.setLayoutParams(params);

        //检测用户隐私协议
        initRule();

    }


    /**
     * 弹出用户协议保护显示
     */
    private void initRule() {
        // 同意隐私政策前不授权百度统计
        StatService.setAuthorizedState(this, false);
        tools = new Tools(this);

        // "noShow" is written only by rule, so the dialog appears until the user has either agreed
        // or declined; its callbacks then continue the flow.
        if (!sp.getBoolean("noShow", false)) {
            Policy.getInstance().showRuleDialog(this, "欢迎使用文字转语音", text, R.color.link, this);
        } else {
            rule(sp.getBoolean("agree", false));
        }

        // Opens the same "text2voice" preferences file as the field, under a local name.
        SharedPreferences sp = getSharedPreferences("text2voice", MODE_PRIVATE);

        // Built only to be serialized as the fallback JSON, so a missing "voicers2" entry yields
        // this voice and a stored entry replaces it completely.
        Voicer voicer = new Voicer();
        voicer.setId(46);
        voicer.setVoicer("x2_xiaoyuan");
        voicer.setName("小媛");
        voicer.setInfo("时尚女声、中英文、普通话-推荐领域：播报");
        voicer.setPhoto("https://cdn.example/images/voicerPhoto/x2_xiaoyuan.png");
        voicer.setCompany("xunfei");
        voicer.setType("rec,nvqing");
        voicer.setLan("");
        voicer.setAudioUrl("https://cdn.example/voicer/text2voice_xiaoyuan_xunfei_x2_xiaoyuan.mp3");
        voicer.setVip(false);
        voicer.setCanShow(true);
        voicer.setApp("text2voice,voiceread");
        Gson gson = new Gson();
        BaseVoiceInfo.voicer = gson.fromJson(sp.getString("voicers2", gson.toJson(voicer)), new TypeToken<Voicer>() {
        }.getType());

        // Fallback background music entry with no audio, used when the "bgm" key is absent.
        BgmMusic bgmMusic = new BgmMusic();
        bgmMusic.setId(50);
        bgmMusic.setVoicer("");
        bgmMusic.setName("无背景音乐");
        bgmMusic.setInfo("");
        bgmMusic.setDuration(0);
        bgmMusic.setType("rec");
        bgmMusic.setAudioUrl("");
        bgmMusic.setTag("");
        bgmMusic.setCreatetime(0L);
        bgmMusic.setVip(false);
        bgmMusic.setCanShow(true);

        BaseVoiceInfo.bgmMusic = gson.fromJson(sp.getString("bgm", new Gson().toJson(bgmMusic)), new TypeToken<BgmMusic>() {
        }.getType());
    }

    /**
     * 加载开屏广告
     */
    private void initSplash() {
        AdSlot adSlot;
        // Template ads need the expected view size in dp; the plain slot sends only the accepted
        // image size of 1080x1920.
        if (mIsExpress) {
            //个性化模板广告需要传入期望广告view的宽、高，单位dp
            float expressViewWidth = UIUtils.getScreenWidthDp(this);
            float expressViewHeight = UIUtils.getHeight(this);
            adSlot = new AdSlot.Builder()
                    .setCodeId(mCodeId)
                    .setSupportDeepLink(true)
                    .setImageAcceptedSize(1080, 1920)
                    .setExpressViewAcceptedSize(expressViewWidth, expressViewHeight)
                    .build();

        } else {
            adSlot = new AdSlot.Builder()
                    .setCodeId(mCodeId)
                    .setSupportDeepLink(true)
                    .setImageAcceptedSize(1080, 1920)
                    .build();
        }
        //加载开屏广告
        mTTAdNative.loadSplashAd(adSlot, new TTAdNative.CSJSplashAdListener() {
            @Override
            public void onSplashRenderSuccess(CSJSplashAd csjSplashAd) {
                Log.d("info", "开屏广告请求成功");
                // The ad is shown and its close listener attached only for a non-null ad;
                // otherwise nothing here leaves the screen.
                if (csjSplashAd == null) {
                    return;
                }
                //在容器中展示开屏广告
                csjSplashAd.showSplashView(ad_container);
                //设置开屏广告交互监听
                csjSplashAd.setSplashAdListener(new CSJSplashAd.SplashAdListener() {
                    @Override
                    public void onSplashAdShow(CSJSplashAd csjSplashAd) {
                    }

                    @Override
                    public void onSplashAdClose(CSJSplashAd csjSplashAd, int closeType) {
                        enterPage();
                    }

                    @Override
                    public void onSplashAdClick(CSJSplashAd csjSplashAd) {
                    }
                });
            }

            @Override
            public void onSplashRenderFail(CSJSplashAd csjSplashAd, CSJAdError error) {
                Log.d("info", error.getMsg());
                enterPage();
            }

            @Override
            public void onSplashLoadSuccess() {
            }

            @Override
            public void onSplashLoadFail(CSJAdError error) {
                Log.d("info", error.getMsg());
                enterPage();
            }
        }, AD_TIME_OUT);
    }


    /**
     * Navigation after the ad: a saved gesture pattern routes to the unlock screen instead of
     * home, and finish removes this screen from the back stack.
     */
    private void enterPage() {
        // 已设置手势密码时先进入解锁界面
        if (BaseApplication.getInstance().getLockPatternUtils()
                .savedPatternExists()) {
            // Cleared before the unlock screen starts, same as in enter's delayed path.
            UnlockGesturePasswordActivity.set = false;
            startActivity(new Intent(this, UnlockGesturePasswordActivity.class));
            finish();
        } else {
            startActivity(new Intent(this, HomeActivity.class));
            finish();
        }
    }

    /**
     * 解决APP运行中切换屏幕字体倍数导致的布局字体大小改变
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        // Calls getResources only for its side effect of resetting the font scale to default
        // before the configuration change is handled.
        if (newConfig.fontScale != 1 && !Utils.getBoolean(this))//非默认值,再次手动设置为默认的字体大小，尽量使整体UI不会被系统字体影响
            getResources();
        super.onConfigurationChanged(newConfig);
    }

    /**
     * 字体倍数不是默认值时恢复默认配置
     */
    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        // Resets only when the scale differs from 1 and Utils.getBoolean returns false; e.g. a
        // system scale of 1.3 is replaced by the default configuration whose scale is 1.
        if (res.getConfiguration().fontScale != 1 && !Utils.getBoolean(this))//非默认值
        {
            Configuration newConfig = new Configuration();
            newConfig.setToDefaults();//设置默认
            res.updateConfiguration(newConfig, res.getDisplayMetrics());
        }
        return res;
    }


    @Override
    protected void onStop() {
        super.onStop();
        // Cancels a pending delayed jump so the next screen does not open while this one is
        // stopped.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (pendingEnter) {
            enter();
        }
    }

    /**
     * 进入主页前的缓冲
     */
    private void enter() {
        // The splash ad is requested only for non-VIP users who have agreed; others wait 2000 ms
        // before the same unlock-or-home choice as enterPage.
        if (!Utils.isVIP() && sp.getBoolean("agree", false)) {
            initSplash();

        } else {
            //VIP用户或未同意隐私政策时不展示开屏广告
            pendingEnter = true;
            // Runs on the main thread through handler, so onStop can cancel it and onRestart can
            // post it again.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // 已设置手势密码时先进入解锁界面
                    if (BaseApplication.getInstance().getLockPatternUtils()
                            .savedPatternExists()) {
                        Intent intent = null;
                        UnlockGesturePasswordActivity.set = false;
                        intent = new Intent(WelcomeActivity.this,
                                UnlockGesturePasswordActivity.class);
                        startActivity(intent);
                        finish();
                    } else {
                        Intent intent = new Intent(WelcomeActivity.this,
                                HomeActivity.class);
                        startActivity(intent);
                        finish();
                    }
                }
            }, 2000);

        }

    }

    /**
     * 隐私政策关闭后的操作
     */
    @Override
    public void rule(boolean agree) {
        // Both branches set "noShow" to true so later launches skip the dialog and call rule again
        // with the stored answer.
        if (agree) {
            // 同意后初始化各个SDK
            sp.edit().putBoolean("agree", true).apply();
            sp.edit().putBoolean("noShow", true).apply();

            // 初始化穿山甲
            TTAdManagerHolder.init(this);
            // 初始化百度统计
            StatService.setAuthorizedState(this, true);
            StatService.start(this);
            mTTAdNative = TTAdManagerHolder.get().createAdNative(this);
            //创建文件夹
            File file = new File(Environment.getExternalStorageDirectory().getPath() + "/Text2Voice/files/");
            if (!file.exists()) {
                file.mkdirs();
            }
            //创建文件夹
            File newfile = new File(Conf.VOICE_PATH);
            if (!newfile.exists()) {
                newfile.mkdirs();
            }

            // Called last, after mTTAdNative exists and "agree" is stored, because enter may go
            // straight into initSplash.
            enter();

        } else {     // 不同意
            sp.edit().putBoolean("agree", false).apply();
            sp.edit().putBoolean("noShow", true).apply();
            // Keeps statistics unauthorized after a refusal; the user still proceeds through
            // enter, but without an ad.
            StatService.setAuthorizedState(this, false);
            enter();
        }
    }

    @Override
    public void oneClick() {
        // Opens the user agreement page; "privateRule" false marks it as the agreement rather than
        // the privacy policy.
        Intent in2 = new Intent(this, RuleActivity.class);
        in2.putExtra("privateRule", false);
        in2.putExtra("url", "https://rules.example/userRule.html");
        this.startActivity(in2);
    }

    @Override
    public void twoClick() {
        // Opens the privacy policy page with "privateRule" set to true.
        Intent in2 = new Intent(this, RuleActivity.class);
        in2.putExtra("privateRule", true);
        in2.putExtra("url", "https://rules.example/privateRule.html");
        this.startActivity(in2);
    }

    @Override
    public void policyCancelClick(int t) {
        // Dismissing the dialog proceeds without calling rule, so neither flag is written and the
        // dialog shows again on the next launch.
        enter();
    }

    /**
     * Shows msg as a short toast on this screen.
     */
    public void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }


}
