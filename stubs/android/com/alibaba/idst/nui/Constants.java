// Stand-in for Alibaba NUI SDK's Constants: the enums the app reads.
package com.alibaba.idst.nui;

public class Constants {

    public enum AudioState {STATE_OPEN, STATE_PAUSE, STATE_CLOSE}

    public enum LogLevel {LOG_LEVEL_VERBOSE, LOG_LEVEL_ERROR}

    public enum ModeType {MODE_TTS}

    public enum NuiEvent {
        EVENT_ASR_PARTIAL_RESULT, EVENT_SENTENCE_END, EVENT_TRANSCRIBER_COMPLETE, EVENT_ASR_ERROR,
        EVENT_DIALOG_ERROR, EVENT_MIC_ERROR, EVENT_FILE_TRANS_UPLOADED, EVENT_FILE_TRANS_RESULT
    }

    /** Voiceprint events; the stand-in has no voiceprint engine and sends none. */
    public enum NuiVprEvent {}

    public enum VadMode {TYPE_P2T}
}
