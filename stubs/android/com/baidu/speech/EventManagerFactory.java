// Stand-in for Baidu speech SDK's EventManagerFactory: makes the EventManager stand-in (recognition by pocketsphinx's US English model, wake-up plain).
package com.baidu.speech;

import android.content.Context;

public class EventManagerFactory {

    /** name: "wp" (wake-up) or "asr" (recognition). */
    public static EventManager create(Context context, String name) {
        return new EventManager(name);
    }
}
