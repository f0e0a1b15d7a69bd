/*
 * Runs the app's main screen: a ViewPager of four fragments driven by a row of four tab layouts
 * whose icon and label colors follow the current page. initView builds the pager and routes tab
 * clicks and page changes into selectTab. It also starts a server version check that fills shared
 * Conf fields and may prompt for an update, prepares storage directories, and registers a receiver
 * for two custom actions. Swipes, clicks, switchTab and the receiver all restyle through
 * selectTab, and a back press must be repeated within 800 ms to exit.
 */
package me.dalretia.text2voice.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import me.dalretia.text2voice.R;
import me.dalretia.text2voice.adapter.MyFragmentPagerAdapter;
import me.dalretia.text2voice.api.ApiServerClient;
import me.dalretia.text2voice.api.ResultListener;
import me.dalretia.text2voice.api.ResultObserver;
import me.dalretia.text2voice.base.BaseAppActivity;
import me.dalretia.text2voice.base.Conf;
import me.dalretia.text2voice.entity.Version;
import me.dalretia.text2voice.fragment.CenterFragment;
import me.dalretia.text2voice.fragment.ContentFragment;
import me.dalretia.text2voice.fragment.HomeFragment;
import me.dalretia.text2voice.fragment.MubanFragment;
import me.dalretia.text2voice.uc.Login2Activity;
import me.dalretia.text2voice.utils.AppManager;
import me.dalretia.text2voice.utils.Tools;
import me.dalretia.text2voice.utils.UpdateDialogUtils;
import me.dalretia.text2voice.utils.Utils;
import me.dalretia.voiceread.base.Constant;

public class HomeActivity extends BaseAppActivity implements View.OnClickListener, ViewPager.OnPageChangeListener {

    @BindView(R.id.vp)
    ViewPager viewPager;

    @BindView(R.id.one)
    LinearLayout linearLayoutOne;

    @BindView(R.id.two)
    LinearLayout linearLayoutTwo;

    @BindView(R.id.three)
    LinearLayout linearLayoutThree;

    @BindView(R.id.four)
    LinearLayout linearLayoutFour;

    @BindView(R.id.iv_1)
    ImageView iv_1;

    @BindView(R.id.tv_1)
    TextView tv_1;

    @BindView(R.id.iv_2)
    ImageView iv_2;

    @BindView(R.id.tv_2)
    TextView tv_2;

    @BindView(R.id.iv_3)
    ImageView iv_3;

    @BindView(R.id.tv_3)
    TextView tv_3;

    @BindView(R.id.iv_4)
    ImageView iv_4;

    @BindView(R.id.tv_4)
    TextView tv_4;

    /**
     * Titles passed to the pager adapter, in the same order as the fragments added in initView.
     */
    private String title[] = new String[]{"首页", "模板", "工具", "我的"};
    /**
     * Time in milliseconds of the back press that last showed the exit toast; starting at 0 sends
     * the first press into the toast branch.
     */
    private long firstTime = 0;

    private MyFragmentPagerAdapter pagerAdapter;
    private ArrayList<Fragment> fragments;
    private HomeFragment homeFragment;
    private MubanFragment mubanFragment;
    private ContentFragment contentFragment;
    private CenterFragment centerFragment;
    private BroadcastReceiver receiver;

    private SharedPreferences sharedPreferences;
    /**
     * Read on exit for the "float" flag, which decides whether a floating window is shown before
     * the activities close.
     */
    private SharedPreferences sp;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        ButterKnife.bind(this);
        initView();
    }

    private void initView() {
        sharedPreferences = getSharedPreferences("text2voice", Context.MODE_PRIVATE);
        boolean ifAgree = sharedPreferences.getBoolean("agree", false);
        sp = getSharedPreferences("voiceread", Context.MODE_PRIVATE);

        fragments = new ArrayList<>();
        homeFragment = new HomeFragment();
        mubanFragment = new MubanFragment();
        contentFragment = new ContentFragment();
        centerFragment = new CenterFragment();
        fragments.add(homeFragment);
        fragments.add(mubanFragment);
        fragments.add(contentFragment);
        fragments.add(centerFragment);
        pagerAdapter = new MyFragmentPagerAdapter(getSupportFragmentManager(), fragments, title);
        viewPager.setAdapter(pagerAdapter);
        // A limit of 4 reaches the other three pages from any position, so every fragment stays
        // attached while the user switches tabs.
        viewPager.setOffscreenPageLimit(4);
        viewPager.addOnPageChangeListener(this);
        viewPager.setCurrentItem(0);
        linearLayoutOne.setOnClickListener(this);
        linearLayoutTwo.setOnClickListener(this);
        linearLayoutThree.setOnClickListener(this);
        linearLayoutFour.setOnClickListener(this);
        update();
        initialEnv();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_ZHUXIAO");
        intentFilter.addAction("ACTION_LOGIN");
        receiver = new MyReceiver();
        registerReceiver(receiver, intentFilter);
        Utils.getNetTime();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        selectTab(position);
    }

    /**
     * Restyles all four tabs, so exactly one is highlighted for positions 0 to 3 and none for any
     * other value.
     */
    private void selectTab(int position) {
        applyTab(iv_1, tv_1, position == 0);
        applyTab(iv_2, tv_2, position == 1);
        applyTab(iv_3, tv_3, position == 2);
        applyTab(iv_4, tv_4, position == 3);
    }

    /**
     * An active tab gets the highlight color as an icon tint and a label color; an inactive tab
     * drops the tint and takes the other label color.
     */
    private void applyTab(ImageView iv, TextView tv, boolean active) {
        if (active) {
            iv.setColorFilter(Color.parseColor("#1989FA"));
            tv.setTextColor(Color.parseColor("#1989FA"));
        } else {
            iv.clearColorFilter();
            tv.setTextColor(Color.parseColor("#646566"));
        }
    }

    public void switchTab(int position) {
        viewPager.setCurrentItem(position);
        selectTab(position);
    }


    @Override
    public void onPageScrollStateChanged(int state) {

    }

    private void update() {
        // MSG_CHECK ends up true only when the reported size is exactly 1, and an error resets it
        // to false.
        ApiServerClient.getInstance(this).getVersion(new ResultObserver<Version>(new ResultListener<Version>() {
            @Override
            public void complete(Version version) throws IOException {
                if (version.getSize() == 1) {
                    Conf.MSG_CHECK = true;
                } else {
                    Conf.MSG_CHECK = false;
                }
                Conf.version = version;
                // The mark field is used twice: stored raw as Constant.apkUrl and decrypted with a
                // fixed key into Conf.XKey.
                Constant.apkUrl = version.getMark();
                Conf.XKey = Utils.decrypt("YOUR_DECRYPT_KEY", version.getMark());
                // Prompts only when the server's version code is strictly greater than the
                // installed one (server 12 against installed 11 shows the dialog, 11 against 11
                // does not); any non-zero isforce makes the update forced.
                if (version.getVersionCode() > Utils.getVersionCode(HomeActivity.this)) {
                    UpdateDialogUtils.getInstance().showUpdate(HomeActivity.this, version.getContent(), version.getUrl(), version.getIsforce() == 0 ? false : true);
                }
            }

            @Override
            public void onError(Throwable e) {
                Conf.MSG_CHECK = false;
                showToast("获取版本信息出错：" + e.getLocalizedMessage());
            }
        }));
    }


    @Override
    public void onClick(View v) {
        // Each layout maps to its page index; calling selectTab directly restyles the tabs even
        // when setCurrentItem targets the page already shown.
        switch (v.getId()) {
            case R.id.one:
                viewPager.setCurrentItem(0);
                selectTab(0);
                break;
            case R.id.two:
                viewPager.setCurrentItem(1);
                selectTab(1);
                break;
            case R.id.three:
                viewPager.setCurrentItem(2);
                selectTab(2);
                break;
            case R.id.four:
                viewPager.setCurrentItem(3);
                selectTab(3);
                break;
        }
    }

    /**
     * Creates the two storage directories if absent and copies the share icon from assets only
     * when it isn't there yet, so later starts keep the existing file.
     */
    private void initialEnv() {
        File file = new File(Tools.STORE_POSITION);
        if (!file.exists()) {
            file.mkdir();
        }
        File file1 = new File(Tools.STORE_EWM_POSITION);
        if (!file1.exists()) {
            file1.mkdir();
        }
        if (!new File(Tools.STORE_EWM_POSITION + "icon_share.png").exists()) {
            Utils.CopyAssets(this, "icon_share.png", Tools.STORE_EWM_POSITION + "icon_share.png");
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // A press more than 800 ms after the last toast shows the toast again and consumes the
        // event. For example, presses at 1000 and 1500 ms exit, while presses at 1000 and 1900 ms
        // just show the toast twice.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            long secondTime = System.currentTimeMillis();
            if (secondTime - firstTime > 800) {
                Toast.makeText(this, "再按一次返回键退出...", Toast.LENGTH_SHORT).show();
                firstTime = secondTime;
                return true;
            } else {
                // On the confirming press, the floating window is shown first if the preference is
                // set, every activity is finished, and the event still goes on to super.onKeyUp.
                if (sp.getBoolean("float", false)) {
                    me.dalretia.voiceread.utils.Utils.showFloatWindow(this);
                }
                AppManager.getAppManager().finishAllActivity();

            }
        }
        return super.onKeyUp(keyCode, event);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Balances the registerReceiver call in initView.
        unregisterReceiver(receiver);
    }

    /**
     * Handles the two actions registered in initView. ACTION_ZHUXIAO highlights the first tab
     * without moving the pager. ACTION_LOGIN opens the login screen when Conf.login is false and
     * otherwise reapplies the styling for the current page.
     */
    class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("ACTION_ZHUXIAO")) {
                selectTab(0);
            } else if (action.equals("ACTION_LOGIN")) {
                if (!Conf.login) {
                    startActivity(new Intent(HomeActivity.this, Login2Activity.class));
                } else {
                    selectTab(viewPager.getCurrentItem());
                }
            }
        }
    }
}
