// Stand-in for the CSJ (Pangle) ad SDK's TTAdManager: hands out the (ad-less) TTAdNative.
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public class TTAdManager {

    TTAdManager() {
    }

    public TTAdNative createAdNative(Context context) {
        return new TTAdNative();
    }
}
