/*
 * Pairs a ViewPager with a bottom navigation bar and keeps them in step both ways: a page change
 * checks the matching menu item, and a menu tap sets the page. The page listener also refills
 * ContactFragment each time page 1 is selected. A not-exported receiver, registered in onCreate
 * and removed in onDestroy, shows or hides the bar for the two bottom-menu actions.
 */
package me.dalretia.text2voice.wx;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.ArrayList;

import me.dalretia.text2voice.R;
import me.dalretia.text2voice.adapter.MyFragmentPagerAdapter;
import me.dalretia.text2voice.base.BaseActivity;
import me.dalretia.text2voice.fragment.ContactFragment;
import me.dalretia.text2voice.fragment.WxFragment;

/**
 * 微信语音: a two-page ViewPager, the voice files (WxFragment) and their contacts
 * (ContactFragment), switched by bnv_menu, whose item order matches the page order. WxFragment
 * hides bnv_menu with ACTION_BOTTOM_MENU_HIDE while its own action bar shows and restores it with
 * ACTION_BOTTOM_MENU.
 */
public class WxListActivity extends BaseActivity {

    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.vp)
    ViewPager vp;
    @BindView(R.id.bnv_menu)
    BottomNavigationView bnv_menu;

    /**
     * At first the instance handed to the pager adapter; replaced by the instance the fragment
     * manager holds when page 1 opens.
     */
    private ContactFragment contactFragment;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter admits only the two actions, so anything but ACTION_BOTTOM_MENU is the
            // hide action and gives GONE.
            bnv_menu.setVisibility("ACTION_BOTTOM_MENU".equals(intent.getAction()) ? View.VISIBLE : View.GONE);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wx_list);
        ButterKnife.bind(this);
        toolbar.setTitle("微信语音");
        toolbar.setContentInsetStartWithNavigation(0);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());

        ArrayList<Fragment> fragments = new ArrayList<>();
        fragments.add(new WxFragment());
        contactFragment = new ContactFragment();
        fragments.add(contactFragment);
        // The titles follow the same order as the fragment list.
        vp.setAdapter(new MyFragmentPagerAdapter(getSupportFragmentManager(), fragments, new String[]{"微信语音", "联系人"}));
        vp.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Index-based: page 0 checks the first menu item and page 1 the second.
                bnv_menu.getMenu().getItem(position).setChecked(true);
                // ContactFragment only binds its views; it is filled from Conf.wxList, which
                // WxFragment's scan sets, each time its page shows.
                if (position == 1) {
                    // After recreation the manager may hold a restored ContactFragment rather than
                    // the one built here; the loop takes the last one it holds, and keeps the
                    // earlier reference if none is found.
                    for (Fragment f : getSupportFragmentManager().getFragments()) {
                        if (f instanceof ContactFragment) {
                            contactFragment = (ContactFragment) f;
                        }
                    }
                    contactFragment.initView();
                }
            }
        });
        bnv_menu.setOnNavigationItemSelectedListener(item -> {
            // Any item other than action_contact goes to page 0.
            vp.setCurrentItem(item.getItemId() == R.id.action_contact ? 1 : 0);
            return true;
        });

        IntentFilter filter = new IntentFilter("ACTION_BOTTOM_MENU");
        filter.addAction("ACTION_BOTTOM_MENU_HIDE");
        // RECEIVER_NOT_EXPORTED lets only this app's broadcasts reach the bar.
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        unregisterReceiver(receiver);
    }
}
