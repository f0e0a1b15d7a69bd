// Stand-in for Alibaba NUI SDK's NativeNui: TTS made by Debian's espeak-ng; recognition by Debian's pocketsphinx with its US English model (English is recognised, Chinese is not).
package com.alibaba.idst.nui;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import standin.Espeak;
import standin.Pocketsphinx;

/**
 * Recognition: startDialog pulls 16 kHz PCM through onNuiNeedAudioData until stopDialog, then sends
 * the words heard as one EVENT_SENTENCE_END ({"payload":{"result":...}}) and EVENT_TRANSCRIBER_COMPLETE;
 * startFileTranscriber reads params' file_path and sends EVENT_FILE_TRANS_UPLOADED, then
 * EVENT_FILE_TRANS_RESULT ({"task_id":...,"flash_result":{"sentences":[{"text":...}]}}). Silence gives
 * an empty result; a file that can't be read gives EVENT_ASR_ERROR.
 * <p>
 * TTS parameters read: font_name (an espeak-ng voice, else Chinese "cmn"), sample_rate (16000),
 * encode_type (pcm, or wav: one streaming WAV header at the start of each tts_initialize session),
 * speed_level (1 normal), pitch_level (-500..500), volume (1 normal). &lt;break time="..."/&gt; tags
 * in the text are pauses. Callbacks come on the instance's worker thread, as the SDK's do.
 */
public class NativeNui {

    private static final String TAG = "NativeNui";
    /** The result code of a failed recognition. */
    private static final int RECOGNITION_FAILED = -1;
    private static final int CHUNK = 3200;

    private final ThreadPoolExecutor worker = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(), r -> {
        Thread t = new Thread(r, "nui-worker");
        t.setDaemon(true);
        return t;
    });
    private final Map<String, String> ttsParams = new HashMap<>();
    private INativeNuiCallback nuiCallback;
    private INativeFileTransCallback fileCallback;
    private INativeTtsCallback ttsCallback;
    private volatile boolean headerSent;
    /** The last dialog started, stopped and cancelled. */
    private volatile int dialog, stopped, cancelled;
    private volatile int generation;
    private volatile boolean paused;
    private final Object pauseLock = new Object();

    public NativeNui() {
        worker.allowCoreThreadTimeOut(true);
    }

    public NativeNui(Constants.ModeType mode) {
        this();
    }

    // ---- recognition over pocketsphinx ----

    public int initialize(INativeNuiCallback callback, String params, Constants.LogLevel level, boolean saveLog) {
        nuiCallback = callback;
        return 0;
    }

    public int initialize(INativeFileTransCallback callback, String params, Constants.LogLevel level) {
        fileCallback = callback;
        return 0;
    }

    public int setParams(String params) {
        return 0;
    }

    /** STATE_OPEN, then the audio pulled until stopDialog (STATE_PAUSE), then the result events. */
    public int startDialog(Constants.VadMode vadMode, String params) {
        final INativeNuiCallback cb = nuiCallback;
        if (cb == null) return RECOGNITION_FAILED;
        final int d = ++dialog;
        worker.execute(() -> listen(cb, d));
        return 0;
    }

    private void listen(INativeNuiCallback cb, int d) {
        cb.onNuiAudioStateChanged(Constants.AudioState.STATE_OPEN);
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        byte[] buf = new byte[CHUNK];
        long start = System.currentTimeMillis();
        try {
            for (long pulled = CHUNK; stopped < d; pulled += CHUNK) {
                int n = cb.onNuiNeedAudioData(buf, buf.length);
                if (n > 0) pcm.write(buf, 0, n);
                Pocketsphinx.pace(start, pulled);
            }
        } catch (InterruptedException e) {
            return;
        }
        cb.onNuiAudioStateChanged(Constants.AudioState.STATE_PAUSE);
        if (cancelled >= d) return;
        try {
            String text = Pocketsphinx.text(pcm.toByteArray());
            JSONObject result = new JSONObject(Collections.singletonMap("payload", Collections.singletonMap("result", text)));
            cb.onNuiEventCallback(Constants.NuiEvent.EVENT_SENTENCE_END, 0, 0, null, new AsrResult(result.toString()));
            cb.onNuiEventCallback(Constants.NuiEvent.EVENT_TRANSCRIBER_COMPLETE, 0, 0, null, new AsrResult(""));
        } catch (IOException e) {
            Log.w(TAG, "recognition failed", e);
            cb.onNuiEventCallback(Constants.NuiEvent.EVENT_ASR_ERROR, RECOGNITION_FAILED, 0, null, new AsrResult(""));
        }
    }

    public int stopDialog() {
        stopped = dialog;
        return 0;
    }

    /** Stops listening with no result. */
    public int cancelDialog() {
        cancelled = dialog;
        stopped = dialog;
        return 0;
    }

    /** Writes a task id into taskId, then transcribes params' file_path. */
    public int startFileTranscriber(String params, byte[] taskId) {
        final INativeFileTransCallback cb = fileCallback;
        if (cb == null) return RECOGNITION_FAILED;
        byte[] id = UUID.randomUUID().toString().replace("-", "").getBytes();
        if (taskId != null) System.arraycopy(id, 0, taskId, 0, Math.min(id.length, taskId.length));
        final String task = new String(id);
        worker.execute(() -> {
            cb.onFileTransEventCallback(Constants.NuiEvent.EVENT_FILE_TRANS_UPLOADED, 0, 0, new AsrResult(""), task);
            try {
                String text = Pocketsphinx.text(new File(new JSONObject(params).getString("file_path")));
                Map<String, Object> result = new HashMap<>();
                result.put("task_id", task);
                result.put("flash_result", Collections.singletonMap("sentences", text.isEmpty()
                        ? Collections.emptyList() : Collections.singletonList(Collections.singletonMap("text", text))));
                cb.onFileTransEventCallback(Constants.NuiEvent.EVENT_FILE_TRANS_RESULT, 0, 0, new AsrResult(new JSONObject(result).toString()), task);
            } catch (IOException | JSONException e) {
                Log.w(TAG, "transcription failed", e);
                cb.onFileTransEventCallback(Constants.NuiEvent.EVENT_ASR_ERROR, RECOGNITION_FAILED, 0, new AsrResult(""), task);
            }
        });
        return 0;
    }

    public int cancelFileTranscriber(String taskId) {
        return 0;
    }

    public int release() {
        nuiCallback = null;
        fileCallback = null;
        return 0;
    }

    // ---- TTS over espeak-ng ----

    /** Starts a session; ticket (app key, token, workspace) is not needed here. */
    public int tts_initialize(INativeTtsCallback callback, String ticket, Constants.LogLevel level, boolean saveLog) {
        synchronized (ttsParams) {
            ttsParams.clear();
        }
        ttsCallback = callback;
        headerSent = false;
        generation++;
        paused = false;
        return 0;
    }

    public int setparamTts(String key, String value) {
        synchronized (ttsParams) {
            ttsParams.put(key, value);
        }
        return 0;
    }

    /** Queues the text; START, the audio in pieces, then END (or ERROR) follow on the worker thread. */
    public int startTts(String priority, String taskId, final String text) {
        final INativeTtsCallback cb = ttsCallback;
        if (cb == null) return -1;
        final String task = taskId == null || taskId.isEmpty() ? UUID.randomUUID().toString().replace("-", "") : taskId;
        final int gen = generation;
        final Map<String, String> p;
        synchronized (ttsParams) {
            p = new HashMap<>(ttsParams);
        }
        worker.execute(() -> speak(cb, gen, task, text, p));
        return 0;
    }

    private void speak(INativeTtsCallback cb, int gen, String task, String text, Map<String, String> p) {
        if (gen != generation) return;
        int rate = (int) num(p, "sample_rate", 16000);
        double speed = num(p, "speed_level", 1);
        byte[] pcm;
        try {
            pcm = Espeak.pcm(Espeak.ssml(text), p.get("font_name"),
                    (int) Math.round(175 * Math.max(speed, 0.5)),
                    50 + (int) num(p, "pitch_level", 0) / 10,
                    (int) Math.round(100 * num(p, "volume", 1)), rate);
        } catch (IOException e) {
            Log.w(TAG, "synthesis failed", e);
            cb.onTtsEventCallback(INativeTtsCallback.TtsEvent.TTS_EVENT_ERROR, task, 1);
            return;
        }
        if (gen != generation) return;
        cb.onTtsEventCallback(INativeTtsCallback.TtsEvent.TTS_EVENT_START, task, 0);
        if ("wav".equalsIgnoreCase(p.get("encode_type")) && !headerSent) {
            headerSent = true;
            cb.onTtsDataCallback("", 0, Espeak.wavHeader(-1, rate));
        }
        for (int i = 0; i < pcm.length; i += CHUNK) {
            synchronized (pauseLock) {
                while (paused && gen == generation) {
                    try {
                        pauseLock.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
            if (gen != generation) return;
            byte[] piece = new byte[Math.min(CHUNK, pcm.length - i)];
            System.arraycopy(pcm, i, piece, 0, piece.length);
            cb.onTtsDataCallback("", 0, piece);
        }
        if (gen == generation) cb.onTtsEventCallback(INativeTtsCallback.TtsEvent.TTS_EVENT_END, task, 0);
    }

    private static double num(Map<String, String> p, String key, double def) {
        try {
            return p.containsKey(key) ? Double.parseDouble(p.get(key).trim()) : def;
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public int pauseTts() {
        INativeTtsCallback cb = ttsCallback;
        if (cb == null || paused) return -1;
        paused = true;
        cb.onTtsEventCallback(INativeTtsCallback.TtsEvent.TTS_EVENT_PAUSE, "", 0);
        return 0;
    }

    public int resumeTts() {
        INativeTtsCallback cb = ttsCallback;
        if (cb == null || !paused) return -1;
        synchronized (pauseLock) {
            paused = false;
            pauseLock.notifyAll();
        }
        cb.onTtsEventCallback(INativeTtsCallback.TtsEvent.TTS_EVENT_RESUME, "", 0);
        return 0;
    }

    /** Drops the queued and running texts (taskId "" means all). */
    public int cancelTts(String taskId) {
        INativeTtsCallback cb = ttsCallback;
        if (cb == null) return -1;
        synchronized (pauseLock) {
            generation++;
            paused = false;
            pauseLock.notifyAll();
        }
        cb.onTtsEventCallback(INativeTtsCallback.TtsEvent.TTS_EVENT_CANCEL, taskId == null ? "" : taskId, 0);
        return 0;
    }

    public int tts_release() {
        synchronized (pauseLock) {
            generation++;
            paused = false;
            pauseLock.notifyAll();
        }
        ttsCallback = null;
        return 0;
    }
}
