/*
 * Keeps a bind flag and a log string in the app's default shared preferences. It also splits
 * comma-separated tag text and holds static message fields that any caller can read or overwrite.
 */
package me.dalretia.text2voice.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

public class ASPushUtil {
    final public static String TAG = "ASPush";
    public static String info_title = "";         // 消息标题
    public static String info_json = "";          // json格式
    public static String info_date = "";
    public static String logStringCache = "";

    /**
     * Returns true only when the stored flag equals "ok", ignoring case. A missing key reads as an
     * empty string and gives false.
     */
    public static boolean hasBind(Context context) {
        boolean hasBind = false;
        String flag = PreferenceManager.getDefaultSharedPreferences(context).getString("bind_flag", "");
        if ("ok".equalsIgnoreCase(flag)) {
            hasBind = true;
        }
        return hasBind;
    }

    /**
     * Stores "ok" or "not". The commit writes synchronously, so a later hasBind call sees the new
     * value.
     */
    public static void setBind(Context context, boolean flag) {
        String flagStr = "not";
        if (flag) {
            flagStr = "ok";
        }
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("bind_flag", flagStr);
        editor.commit();
    }

    /**
     * Splits on every comma without trimming and keeps empty pieces, so "a,,b" gives [a, , b] and
     * "a," gives [a, ]. Null or empty input returns null, not an empty list.
     */
    public static List<String> getTagsList(String originalText) {
        if (originalText == null || originalText.equals("")) {
            return null;
        }
        List<String> tags = new ArrayList<String>();

        int indexOfComma = originalText.indexOf(',');
        String tag;
        while (indexOfComma != -1) {
            tag = originalText.substring(0, indexOfComma);
            tags.add(tag);
            originalText = originalText.substring(indexOfComma + 1);
            indexOfComma = originalText.indexOf(',');
        }

        tags.add(originalText);
        return tags;
    }

    /**
     * Returns an empty string when setLogText has never run.
     */
    public static String getLogText(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("log_text", "");
    }

    public static void setLogText(Context context, String text) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("log_text", text);
        editor.commit();
    }
}
