// Stand-in for Alibaba NUI SDK's INativeTtsCallback: speech synthesis callbacks (worker thread).
package com.alibaba.idst.nui;

public interface INativeTtsCallback {

    enum TtsEvent {TTS_EVENT_START, TTS_EVENT_END, TTS_EVENT_CANCEL, TTS_EVENT_PAUSE, TTS_EVENT_RESUME, TTS_EVENT_ERROR}

    void onTtsEventCallback(TtsEvent event, String taskId, int retCode);

    /** A piece of audio (16-bit mono PCM at sample_rate; with encode_type wav the first piece begins with a WAV header). */
    void onTtsDataCallback(String info, int infoLen, byte[] data);

    void onTtsVolCallback(int vol);
}
