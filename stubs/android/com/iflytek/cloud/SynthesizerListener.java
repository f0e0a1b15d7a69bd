// Stand-in for iFlytek MSC's SynthesizerListener: the callbacks of one synthesis, on the main thread.
package com.iflytek.cloud;

import android.os.Bundle;

public interface SynthesizerListener {
    void onSpeakBegin();

    /** Synthesis progress; 100 when the audio (and the file, if one was asked for) is complete. */
    void onBufferProgress(int percent, int beginPos, int endPos, String info);

    void onSpeakPaused();

    void onSpeakResumed();

    /** Playback progress; beginPos..endPos is the part of the text spoken so far. */
    void onSpeakProgress(int percent, int beginPos, int endPos);

    /** The end of a synthesis: null on success. */
    void onCompleted(SpeechError error);

    void onEvent(int eventType, int arg1, int arg2, Bundle obj);
}
