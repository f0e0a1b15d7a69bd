/*
 * Shows a short-duration toast through one static helper, so callers need no instance of the
 * class.
 */
package me.dalretia.text2voice.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {

    /**
     * 短暂提醒
     * 
     * @param context
     * @param string
     */
    public static void showToast(Context context, String string) {
        Toast.makeText(context, string, Toast.LENGTH_SHORT).show();
    }
}
