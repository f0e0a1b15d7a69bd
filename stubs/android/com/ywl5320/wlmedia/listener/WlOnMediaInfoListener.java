// Stand-in for WlMedia's WlOnMediaInfoListener: player events, on the main thread.
package com.ywl5320.wlmedia.listener;

import com.ywl5320.wlmedia.enums.WlComplete;

public interface WlOnMediaInfoListener {
    void onPrepared();

    void onError(int code, String msg);

    /** The source played to its end (not called on stop or next, nor while looping). */
    void onComplete(WlComplete complete, String msg);

    /** Times in seconds. */
    void onTimeInfo(double currentTime, double totalTime);

    void onSeekFinish();

    /** The source started again from the beginning; loopPlaySize: loops so far. */
    void onLoopPlay(int loopPlaySize);

    /** true while loading, false once loaded. */
    void onLoad(boolean load);

    /** true on pause, false on resume. */
    void onPause(boolean pause);

    /** For encrypted sources; the stand-in plays plain sources and doesn't call it. */
    byte[] decryptBuffer(byte[] buffer);

    /** For sources fed by the app; the stand-in plays paths and URLs and doesn't call it. */
    byte[] readBuffer(int size);
}
