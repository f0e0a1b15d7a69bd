/*
 * Reports the outcome of one poll for a text's synthesized audio. A non-empty audio URL goes to
 * the callback's onSuccess with the text id. An empty or null result asks the activity to poll
 * again with pollCount raised by one, passing on the same engine flag and callbacks.
 */
package me.dalretia.text2voice.activity;

import android.text.TextUtils;

import me.dalretia.text2voice.api.ResultListener;
import me.dalretia.text2voice.entity.VoiceText;

class AudioPollListener implements ResultListener<VoiceText> {

    private final DialogueDubActivity activity;
    private final DialogueDubActivity.AudioCallback callback;
    private final int textId;
    private final boolean baiduTts;
    private final int pollCount;
    private final DialogueDubActivity.ProgressCallback progressCallback;

    AudioPollListener(DialogueDubActivity activity,
                       DialogueDubActivity.AudioCallback callback,
                       int textId,
                       boolean baiduTts,
                       int pollCount,
                       DialogueDubActivity.ProgressCallback progressCallback) {
        this.activity = activity;
        this.callback = callback;
        this.textId = textId;
        this.baiduTts = baiduTts;
        this.pollCount = pollCount;
        this.progressCallback = progressCallback;
    }

    @Override
    public void complete(VoiceText data) {
        if (data != null && !TextUtils.isEmpty(data.getAudioUrl())) {
            callback.onSuccess(data.getAudioUrl(), textId);
        } else {
            activity.pollAudio(textId, baiduTts, pollCount + 1, progressCallback, callback);
        }
    }

    @Override
    public void onError(Throwable err) {
        String msg = err == null ? "" : err.getLocalizedMessage();
        // A null error gives an empty message, so only a message containing the synthesis-failure
        // text ends polling with onError; any other error polls again, like an empty result.
        if (msg != null && msg.contains("合成失败")) {
            callback.onError(msg);
        } else {
            activity.pollAudio(textId, baiduTts, pollCount + 1, progressCallback, callback);
        }
    }
}
