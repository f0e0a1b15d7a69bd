/*
 * Initialises the ad SDK at most once per process and gives access to its ad manager.
 */
package me.dalretia.text2voice.utils;

import android.content.Context;

import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdSdk;

import me.dalretia.text2voice.R;

/**
 * Starts the splash-ad SDK once (after the privacy consent) and hands out its manager.
 */
public class TTAdManagerHolder {
    private static boolean sInit;

    public static TTAdManager get() {
        return TTAdSdk.getAdManager();
    }

    /**
     * Synchronized together with the sInit check, so two threads cannot both initialise; the flag
     * is set only after TTAdSdk.init returns without throwing.
     */
    public static synchronized void init(Context context) {
        if (sInit) {
            return;
        }
        TTAdSdk.init(context.getApplicationContext(), new TTAdConfig.Builder()
                .appId("YOUR_CSJ_APPID")
                .appName(context.getString(R.string.app_name))
                .build());
        sInit = true;
    }
}
