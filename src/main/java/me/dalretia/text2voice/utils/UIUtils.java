package me.dalretia.text2voice.utils;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen sizes in dp, as the splash ad asks for them.
 */
public class UIUtils {

    public static float getScreenWidthDp(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.widthPixels / dm.density;
    }

    /** The screen height in dp. */
    public static float getHeight(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.heightPixels / dm.density;
    }
}
