// Stand-in for Baidu speech SDK's EventManager: recognition ("asr") by Debian's pocketsphinx with its US English model (English is recognised, Chinese is not); no wake-up engine here, a wake-up start is answered with an error event.
package com.baidu.speech;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

import standin.Pocketsphinx;

/**
 * "asr.start" records 16 kHz mono from the microphone until "asr.stop", a pause of 0.8 s after speech
 * or 60 s (the SDK's short-speech limits), then sends "asr.end", "asr.partial" with the words heard
 * ({"results_recognition":[...],"result_type":"final_result"}), "asr.finish" ({"error":0}) and
 * "asr.exit"; silence gives an empty result. With "accept-audio-data" true in the start parameters, the
 * PCM heard is written to their "outfile" first. "asr.cancel" ends a recognition with no events.
 * "wp.start" is answered with "wp.error" {"errorCode":-1,"errorDesc":...}. Events come on the main thread.
 */
public class EventManager {

    private static final int RATE = 16000;
    private static final int CHUNK = 3200;
    private static final long MAX_BYTES = 60L * RATE * 2;
    private static final int PAUSE_MS = 800;

    private final String kind;
    private final List<EventListener> listeners = new CopyOnWriteArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    /** The last recognition started, stopped and cancelled. */
    private volatile int session, stopped, cancelled;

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
        if ("asr.start".equals(name)) {
            final int s = ++session;
            JSONObject p = new JSONObject();
            try {
                if (params != null) p = new JSONObject(params);
            } catch (Exception e) {
                Log.w("EventManager", "bad start parameters: " + params, e);
            }
            final String outfile = p.optBoolean("accept-audio-data") ? p.optString("outfile", null) : null;
            Thread t = new Thread(() -> listen(s, outfile), "asr");
            t.setDaemon(true);
            t.start();
        } else if ("asr.stop".equals(name)) {
            stopped = session;
        } else if ("asr.cancel".equals(name)) {
            cancelled = session;
        } else if ("wp.start".equals(name)) {
            String json = "{\"errorCode\":-1,\"errorDesc\":\"no wake-up engine in this build\"}";
            Log.w("EventManager", name + ": " + json);
            post("wp.error", json);
        }
    }

    private void listen(int s, String outfile) {
        AudioRecord rec = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(CHUNK, AudioRecord.getMinBufferSize(RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)) * 2);
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        Map<String, Object> finish = new LinkedHashMap<>();
        try {
            rec.startRecording();
            post("asr.ready", "{}");
            byte[] buf = new byte[CHUNK];
            long start = System.currentTimeMillis();
            boolean heard = false;
            int quiet = 0;
            for (long read = CHUNK; stopped < s && cancelled < s && read <= MAX_BYTES && !(heard && quiet >= PAUSE_MS); read += CHUNK) {
                int n = rec.read(buf, 0, CHUNK);
                if (n > 0) pcm.write(buf, 0, n);
                boolean loud = loud(buf, n);
                heard |= loud;
                quiet = loud ? 0 : quiet + CHUNK / 32;
                Pocketsphinx.pace(start, read);
            }
            rec.release();
            if (cancelled >= s) return;
            if (outfile != null) {
                new File(outfile).getParentFile().mkdirs();
                try (FileOutputStream out = new FileOutputStream(outfile)) {
                    pcm.writeTo(out);
                }
            }
            post("asr.end", "{}");
            String text = Pocketsphinx.text(pcm.toByteArray());
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("results_recognition", Collections.singletonList(text));
            result.put("result_type", "final_result");
            result.put("best_result", text);
            post("asr.partial", new JSONObject(result).toString());
            finish.put("error", 0);
        } catch (Exception e) {
            rec.release();
            Log.w("EventManager", "recognition failed", e);
            finish.put("error", -1);
            finish.put("errorCode", -1);
            finish.put("errorDesc", "recognition failed: " + e.getMessage());
        }
        post("asr.finish", new JSONObject(finish).toString());
        post("asr.exit", "{}");
    }

    /** True when the chunk's mean level is above 1% of full scale: speech rather than a quiet room. */
    private static boolean loud(byte[] b, int n) {
        long sum = 0;
        for (int i = 0; i + 1 < n; i += 2) sum += Math.abs((short) ((b[i] & 0xff) | b[i + 1] << 8));
        return n > 1 && sum / (n / 2) > 327;
    }

    private void post(String event, String json) {
        main.post(() -> {
            for (EventListener l : listeners) l.onEvent(event, json, null, 0, 0);
        });
    }
}
