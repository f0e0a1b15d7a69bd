/*
 * Hosts ContactFragment in fl_contact and keeps the toolbar title in step with the contact count
 * the fragment broadcasts. onCreate sets up the light status bar and the toolbar. It then
 * registers the ACTION_CONTACT receiver and a lifecycle callback that fills any ContactFragment
 * once its view exists, and only after both does it add the fragment. onDestroy removes the
 * receiver.
 */
package me.dalretia.text2voice.wx;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import me.dalretia.text2voice.R;
import me.dalretia.text2voice.base.BaseActivity;
import me.dalretia.text2voice.fragment.ContactFragment;
import me.dalretia.text2voice.utils.Utils;

/**
 * 微信联系人: the scanned voice files (Conf.wxList, set by WxFragment) one row per contact, in
 * ContactFragment; the title counts the contacts it reports with ACTION_CONTACT.
 */
public class WxContactActivity extends BaseActivity {

    /**
     * Kept as a field because the receiver rewrites the title long after onCreate.
     */
    private Toolbar toolbar;

    private final BroadcastReceiver contactReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without "size" shows 0; with size 12 the title reads 联系人（12）.
            toolbar.setTitle("联系人（" + intent.getIntExtra("size", 0) + "）");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.setStatusBar(this, R.color.white);
        // The light status bar flag, which gives dark icons on the white bar, exists only from API
        // 23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        setContentView(R.layout.activity_wx_contact);
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("联系人");
        toolbar.setContentInsetStartWithNavigation(0);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Registered before the fragment is added, so any count it sends while first filling has a
        // listener; RECEIVER_NOT_EXPORTED admits only this app's broadcasts.
        ContextCompat.registerReceiver(this, contactReceiver, new IntentFilter("ACTION_CONTACT"), ContextCompat.RECEIVER_NOT_EXPORTED);

        // ContactFragment only binds its views; it is filled once they exist.
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            // The false flag limits the callback to fragments of this activity's own manager, not
            // their child fragments.
            @Override
            public void onFragmentViewCreated(@NonNull FragmentManager fm, @NonNull Fragment f, @NonNull View v, @Nullable Bundle savedInstanceState) {
                if (f instanceof ContactFragment) {
                    ((ContactFragment) f).initView();
                }
            }
        }, false);
        // On recreation the manager restores the existing fragment, so replacing only on first
        // creation avoids a second instance.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.fl_contact, new ContactFragment()).commit();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; the receiver holds the toolbar of this
        // activity.
        unregisterReceiver(contactReceiver);
    }
}
