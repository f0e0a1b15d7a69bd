// Stand-in for Baidu's mobile statistics SDK (mtj): an analytics service that reports to Baidu's
// servers, which can't be reached here (and whose jar fails bytecode verification under
// Robolectric). It keeps the consent flag and counts the events locally, sending nothing.
package com.baidu.mobstat;

import android.content.Context;
import android.content.SharedPreferences;

public class StatService {

    private static final String PREFS = "baidu_mobstat";

    public static void setAuthorizedState(Context context, boolean authorized) {
        prefs(context).edit().putBoolean("authorized", authorized).apply();
    }

    public static void start(Context context) {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    /** Counts the event while the user has agreed; nothing is sent. */
    public static void onEvent(Context context, String eventId, String label, int acc) {
        SharedPreferences sp = prefs(context);
        if (sp.getBoolean("authorized", false)) {
            sp.edit().putInt("event_" + eventId, sp.getInt("event_" + eventId, 0) + acc).apply();
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
