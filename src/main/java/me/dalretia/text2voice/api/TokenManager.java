/*
 * Stores an access token, a refresh token and an absolute expiry time in the app's private
 * "text2voice" preferences, which it reaches through the application singleton. save turns the
 * relative expires-in seconds into an epoch-millisecond deadline, and isExpired compares the clock
 * against that deadline with a one-minute margin. When the application instance is not yet
 * available, each method does nothing, or returns an empty string or true.
 */
package me.dalretia.text2voice.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import me.dalretia.text2voice.base.BaseApplication;
import me.dalretia.text2voice.entity.TokenInfo;

public class TokenManager {

    private static final String PREF_NAME = "text2voice";
    private static final String KEY_ACCESS_TOKEN = "v2_access_token";
    private static final String KEY_REFRESH_TOKEN = "v2_refresh_token";
    private static final String KEY_EXPIRE_AT = "v2_expire_at";

    private static SharedPreferences getPreferences() {
        Context ctx = BaseApplication.getInstance();
        if (ctx == null) return null;
        return ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static void save(TokenInfo info) {
        if (info == null) return;
        SharedPreferences sp = getPreferences();
        if (sp == null) return;
        // A negative expires-in is clamped to zero, so that token is stored as already expired.
        // For example, 7200 s saved at time T gives a deadline of T + 7,200,000 ms.
        long expireAt = System.currentTimeMillis() + Math.max(info.getExpiresIn(), 0L) * 1000L;
        sp.edit()
                .putString(KEY_ACCESS_TOKEN, info.getAccessToken())
                .putString(KEY_REFRESH_TOKEN, info.getRefreshToken())
                .putLong(KEY_EXPIRE_AT, expireAt)
                .apply();
    }

    public static String getAccessToken() {
        SharedPreferences sp = getPreferences();
        return sp == null ? "" : sp.getString(KEY_ACCESS_TOKEN, "");
    }

    public static String getRefreshToken() {
        SharedPreferences sp = getPreferences();
        return sp == null ? "" : sp.getString(KEY_REFRESH_TOKEN, "");
    }

    /**
     * 判断 access_token 是否过期（提前 1 分钟判定为过期）
     */
    public static boolean isExpired() {
        SharedPreferences sp = getPreferences();
        if (sp == null) return true;
        long expireAt = sp.getLong(KEY_EXPIRE_AT, 0L);
        // A missing deadline counts as expired, whether it was never saved or was removed by
        // clear.
        if (expireAt <= 0) return true;
        return System.currentTimeMillis() > expireAt - 60_000L;
    }

    public static boolean hasToken() {
        return !TextUtils.isEmpty(getAccessToken());
    }

    public static void clear() {
        SharedPreferences sp = getPreferences();
        if (sp == null) return;
        sp.edit()
                .remove(KEY_ACCESS_TOKEN)
                .remove(KEY_REFRESH_TOKEN)
                .remove(KEY_EXPIRE_AT)
                .apply();
    }
}
