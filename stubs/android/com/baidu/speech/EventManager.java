// Stand-in for Baidu speech SDK's EventManager: no wake-up or recognition engine here; a start is answered with an error event.
package com.baidu.speech;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * "wp.start" is answered with "wp.error", "asr.start" with "asr.finish", each carrying
 * {"errorCode":-1,"errorDesc":...}; stop and cancel do nothing. Events come on the main thread.
 */
public class EventManager {

    private final String kind;
    private final List<EventListener> listeners = new CopyOnWriteArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());

    EventManager(String kind) {
        this.kind = kind;
    }

    public void registerListener(EventListener listener) {
        if (listener != null && !listeners.contains(listener)) listeners.add(listener);
    }

    public void unregisterListener(EventListener listener) {
        listeners.remove(listener);
    }

    public void send(String name, String params, byte[] data, int offset, int length) {
        if (!name.endsWith(".start")) return;
        final String event = "wp".equals(kind) ? "wp.error" : kind + ".finish";
        final String json = "{\"errorCode\":-1,\"errorDesc\":\"no " + ("wp".equals(kind) ? "wake-up" : "speech recognition")
                + " engine in this build\"}";
        Log.w("EventManager", name + ": " + json);
        main.post(() -> {
            for (EventListener l : listeners) l.onEvent(event, json, null, 0, 0);
        });
    }
}
