package me.dalretia.text2voice.utils;

import android.text.TextUtils;

import java.util.Locale;

/**
 * Marks written into the text (HelpActivity's FAQ): a pause as [x秒] (0.1 to 10 s), a reading as
 * [字=pinyin+tone]; and the speech engine that a voicer's company names.
 */
public class TextMarkUtils {

    /** The engine for a company or voicer type: "xunfei" when none is given. */
    public static String engineOf(String company) {
        if (TextUtils.isEmpty(company)) {
            return "xunfei";
        }
        String c = company.trim().toLowerCase(Locale.ROOT);
        if (c.contains("ali")) {
            return "ali";
        } else if (c.contains("baidu") || c.equals("bd")) {
            return "baidu";
        } else if (c.contains("doubao") || c.contains("volc")) {
            return "doubao";
        } else if (c.contains("clone")) {
            return "clone";
        }
        return "xunfei";
    }

    /** A pause mark: 0.5 gives "[0.5秒]", 1 gives "[1秒]"; kept within 0.1 to 10 s. */
    public static String pauseMark(double seconds) {
        double s = Math.max(0.1, Math.min(10, seconds));
        String n = s == Math.floor(s) ? String.valueOf((long) s) : String.valueOf(s);
        return "[" + n + "秒]";
    }
}
