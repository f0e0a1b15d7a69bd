/*
 * Drives two Baidu speech event managers, one for wake-word detection and one for speech
 * recognition, and passes each one's events to a caller-supplied listener. Call initWake before
 * any wake method and initRecg before any recognition method, since only those init methods create
 * the managers. Each release method sets its manager to null, so that side needs a fresh init
 * before reuse.
 */
package me.dalretia.text2voice.utils;

import android.content.Context;

import com.baidu.speech.EventListener;
import com.baidu.speech.EventManager;
import com.baidu.speech.EventManagerFactory;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class WakeUtils {

    // 唤醒
    private EventManager wp;
    private EventListener wakeListener;

    // 识别
    private EventListener eventListener;
    private EventManager asr;

    private Context context;

    public WakeUtils(Context context) {
        this.context = context;
    }

    public void initWake(EventListener eventListener) {
        this.wakeListener = eventListener;
        // 创建唤醒事件管理器
        wp = EventManagerFactory.create(context, "wp");
        wp.registerListener(this.wakeListener);
    }

    public void initRecg(EventListener eventListener) {
        this.eventListener = eventListener;
        asr = EventManagerFactory.create(context, "asr");
        asr.registerListener(this.eventListener);
    }

    // 唤醒开始
    public void startWake() {
        Map<String, Object> map = new HashMap<>();
        // The wake-word model comes from the app assets. The map is turned into the JSON string
        // that the start command expects.
        map.put("kws-file", "assets:///WakeUp.bin");

        String wakeUpJson = new JSONObject(map).toString(); // 这里可以替换成你需要测试的json
        wp.send("wp.start", wakeUpJson, null, 0, 0);
    }

    // 唤醒结束
    public void stopWake() {
        wp.send("wp.stop", null, null, 0, 0);
    }

    //释放
    public void releaseWake() {
        // Stopping before unregistering lets the engine halt while the listener can still receive
        // its final events.
        stopWake();
        wp.unregisterListener(wakeListener);
        wp = null;
    }

    /** Recognises one utterance; the 16 kHz mono PCM heard is written to outfile. */
    public void start(String outfile) {
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("accept-audio-volume", true);
        params.put("accept-audio-data", true);
        params.put("outfile", outfile);
        params.put("grammar", "assets://baidu_speech_grammar.bsg");
        params.put("vad", "dnn");
        params.put("pid", 1536);
        // Cancelling first ends any recognition session still running, so the new start does not
        // overlap it.
        cancel();
        String json = new JSONObject(params).toString(); // 这里可以替换成你需要测试的json
        asr.send("asr.start", json, null, 0, 0);
    }

    // 停止录音。
    public void stop() {
        asr.send("asr.stop", null, null, 0, 0);
    }

    // 取消本次识别，取消后将立即停止不会返回识别结果。
    // cancel 与stop的区别是 cancel在stop的基础上，完全停止整个识别流程，
    public void cancel() {
        asr.send("asr.cancel", null, null, 0, 0);
    }

    //释放
    public void release() {
        cancel();
        // Unregistering uses the same listener stored in initRecg, so that exact instance is
        // detached.
        asr.unregisterListener(eventListener);
        asr = null;
    }

}
