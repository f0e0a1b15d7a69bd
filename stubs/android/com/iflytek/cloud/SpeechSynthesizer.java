// Stand-in for iFlytek MSC's SpeechSynthesizer: speech made by Debian's espeak-ng, played through MediaPlayer.
package com.iflytek.cloud;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.Espeak;

/**
 * Parameters read: voice_name (an espeak-ng voice, else Chinese "cmn"), speed / pitch / volume (0-100,
 * 50 normal), sample_rate (16000), audio_format (wav or pcm), tts_audio_path (startSpeaking also saves
 * there), background_sound "1" with ttp "cssml" (the environment src of the cssml text, a local file or a
 * loopback URL, is mixed in at its mix percent). Pause marks [pN] are N ms of silence.
 * Callbacks come on the main thread. Where MediaPlayer can't play (no audio device), playback progress
 * and completion are reported on the clock over the audio's length.
 */
public class SpeechSynthesizer {

    private static final String TAG = "SpeechSynthesizer";
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "tts-espeak");
        t.setDaemon(true);
        return t;
    });
    private static final Pattern PAUSE = Pattern.compile("\\[p(\\d+)]");
    private static final Pattern ENV = Pattern.compile("<environment\\b([^>]*)>");

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, String> params = new HashMap<>();
    private Session session;

    private SpeechSynthesizer(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Each call makes a new synthesizer here, while the iFlytek SDK keeps one shared instance.
     * onInit is always posted with 0 here.
     */
    public static SpeechSynthesizer createSynthesizer(Context context, final InitListener listener) {
        SpeechSynthesizer s = new SpeechSynthesizer(context);
        if (listener != null) s.main.post(() -> listener.onInit(0));
        return s;
    }

    /** A null value removes the parameter. */
    public boolean setParameter(String key, String value) {
        synchronized (params) {
            if (value == null) params.remove(key);
            else params.put(key, value);
        }
        return true;
    }

    /** Synthesises text and plays it; stops a synthesis of this instance that is still running. */
    public int startSpeaking(String text, SynthesizerListener listener) {
        return start(text, null, listener);
    }

    /** Synthesises text into the file uri (a path or file:// URI). */
    public int synthesizeToUri(String text, String uri, SynthesizerListener listener) {
        if (uri != null && uri.startsWith("file:")) uri = Uri.parse(uri).getPath();
        return start(text, uri, listener);
    }

    private int start(String text, String file, SynthesizerListener listener) {
        stopSpeaking();
        Map<String, String> p;
        synchronized (params) {
            p = new HashMap<>(params);
        }
        final Session s = new Session(text == null ? "" : text, file, listener, p);
        session = s;
        WORKER.execute(s::synthesize);
        // This always returns 0 here, even when synthesis later fails; the failure shows only
        // through onCompleted with a SpeechError. The iFlytek SDK instead returns an error code
        // from the call itself.
        return 0;
    }

    public void pauseSpeaking() {
        final Session s = session;
        if (s != null) onMain(s::pause);
    }

    public void resumeSpeaking() {
        final Session s = session;
        if (s != null) onMain(s::resume);
    }

    /** Stops synthesis and playback; no onCompleted follows. */
    public void stopSpeaking() {
        final Session s = session;
        session = null;
        if (s != null) {
            s.cancelled = true;
            onMain(s::release);
        }
    }

    /** True from startSpeaking until the speech ends or stops, except while paused. */
    public boolean isSpeaking() {
        Session s = session;
        return s != null && s.file == null && !s.done && !s.paused && !s.cancelled;
    }

    public boolean destroy() {
        stopSpeaking();
        return true;
    }

    private void onMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else main.post(r);
    }

    private class Session {
        final String text;
        final String file;
        final SynthesizerListener listener;
        final Map<String, String> p;
        volatile boolean cancelled, done, paused;
        MediaPlayer player;
        File temp;
        long durationMs, clockStart, pausedAt;
        final Runnable tick = this::tick;

        Session(String text, String file, SynthesizerListener listener, Map<String, String> p) {
            this.text = text;
            this.file = file;
            this.listener = listener;
            this.p = p;
        }

        int num(String key, int def) {
            try {
                return p.containsKey(key) ? Integer.parseInt(p.get(key).trim()) : def;
            } catch (NumberFormatException e) {
                return def;
            }
        }

        /** Worker thread: the audio, then the file(s), then the callbacks on the main thread. */
        void synthesize() {
            if (cancelled) return;
            final int rate = num("sample_rate", 16000);
            final boolean wav = !"pcm".equalsIgnoreCase(p.get("audio_format"));
            final File out;
            try {
                byte[] pcm = render(rate);
                if (cancelled) return;
                out = file != null ? new File(file) : new File(context.getCacheDir(), "iflytek_tts_" + hashCode() + (wav ? ".wav" : ".pcm"));
                write(out, pcm, rate, wav);
                String saveTo = p.get("tts_audio_path");
                if (file == null && saveTo != null && !saveTo.isEmpty()) write(new File(saveTo), pcm, rate, wav);
                durationMs = pcm.length / 2 * 1000L / rate;
            } catch (IOException e) {
                Log.w(TAG, "synthesis failed", e);
                done = true;
                main.post(() -> {
                    if (!cancelled && listener != null) listener.onCompleted(new SpeechError(20999, "合成失败: " + e.getMessage()));
                });
                return;
            }
            if (file != null) done = true;
            main.post(() -> {
                if (cancelled) return;
                // Buffer progress is reported once here, at 100, after all the audio is made,
                // unlike the iFlytek SDK, which reports it step by step during synthesis; onEvent
                // is never called by this class.
                if (listener != null) listener.onBufferProgress(100, 0, text.length(), null);
                if (file != null) {
                    if (listener != null) listener.onCompleted(null);
                } else if (!cancelled) {
                    play(out, wav);
                }
            });
        }

        byte[] render(int rate) throws IOException {
            String t = text;
            String bg = null;
            int mix = 50;
            if ("cssml".equalsIgnoreCase(p.get("ttp")) || t.trim().startsWith("<")) {
                Matcher env = ENV.matcher(t);
                if (env.find()) {
                    bg = attr(env.group(1), "src");
                    String m = attr(env.group(1), "mix");
                    if (m != null && m.matches("\\d+")) mix = Integer.parseInt(m);
                }
                t = t.replaceAll("<\\?[^>]*\\?>", "").replaceAll("<[^>]*>", "")
                        .replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
            }
            t = PAUSE.matcher(t).replaceAll("<break time=\"$1ms\"/>");
            int speed = num("speed", 50), pitch = num("pitch", 50), volume = num("volume", 50);
            byte[] pcm = Espeak.pcm(Espeak.ssml(t), p.get("voice_name"),
                    (int) Math.round(175 * Math.pow(2, (speed - 50) / 50.0)), pitch, volume * 2, rate);
            String bgPath = "1".equals(p.get("background_sound")) ? background(bg) : null;
            return bgPath == null ? pcm : mix(pcm, rate, bgPath, mix);
        }

        /** A background source we may read: a local file, or a URL on the loopback host. */
        String background(String src) {
            if (src == null || src.isEmpty()) return null;
            if (src.startsWith("file:")) src = Uri.parse(src).getPath();
            if (src.startsWith("http://127.0.0.1") || src.startsWith("http://localhost")) return src;
            return src.startsWith("/") && new File(src).isFile() ? src : null;
        }

        byte[] mix(byte[] pcm, int rate, String bg, int mix) throws IOException {
            File speech = File.createTempFile("tts", ".wav", context.getCacheDir());
            try {
                write(speech, pcm, rate, true);
                return Espeak.run(new String[]{"/usr/bin/ffmpeg", "-nostdin", "-v", "error", "-i", speech.getPath(),
                        "-stream_loop", "-1", "-i", bg, "-filter_complex",
                        "[1:a]volume=" + (mix / 100.0) + "[b];[0:a][b]amix=inputs=2:duration=first:normalize=0",
                        "-ar", String.valueOf(rate), "-ac", "1", "-f", "s16le", "-"}, null);
            } finally {
                speech.delete();
            }
        }

        void play(File audio, boolean wav) {
            temp = audio;
            if (listener != null) listener.onSpeakBegin();
            try {
                if (!wav) throw new IOException("raw pcm");
                MediaPlayer mp = new MediaPlayer();
                player = mp;
                mp.setDataSource(audio.getPath());
                mp.prepare();
                mp.setOnCompletionListener(m -> finish());
                mp.start();
                if (mp.getDuration() > 0) durationMs = mp.getDuration();
            } catch (Exception e) {
                // Nothing can play here: progress and completion follow the clock.
                Log.i(TAG, "no playback (" + e.getMessage() + "), reporting progress only");
                if (player != null) player.release();
                player = null;
            }
            clockStart = SystemClock.uptimeMillis();
            main.postDelayed(tick, 200);
        }

        long position() {
            if (player != null) return player.getCurrentPosition();
            return (paused ? pausedAt : SystemClock.uptimeMillis()) - clockStart;
        }

        void tick() {
            if (cancelled || done || paused) return;
            long pos = position();
            if (player == null && pos >= durationMs) {
                finish();
                return;
            }
            int percent = durationMs <= 0 ? 100 : (int) Math.min(100, pos * 100 / durationMs);
            if (listener != null) listener.onSpeakProgress(percent, 0, text.length() * percent / 100);
            main.postDelayed(tick, 200);
        }

        void finish() {
            if (cancelled || done) return;
            done = true;
            release();
            if (listener != null) {
                listener.onSpeakProgress(100, 0, text.length());
                listener.onCompleted(null);
            }
        }

        void pause() {
            if (cancelled || done || paused || file != null) return;
            paused = true;
            pausedAt = SystemClock.uptimeMillis();
            main.removeCallbacks(tick);
            if (player != null && player.isPlaying()) player.pause();
            if (listener != null) listener.onSpeakPaused();
        }

        void resume() {
            if (cancelled || done || !paused) return;
            paused = false;
            clockStart += SystemClock.uptimeMillis() - pausedAt;
            if (player != null) player.start();
            if (listener != null) listener.onSpeakResumed();
            main.postDelayed(tick, 200);
        }

        void release() {
            main.removeCallbacks(tick);
            if (player != null) {
                player.release();
                player = null;
            }
            if (temp != null) temp.delete();
        }
    }

    private static String attr(String attrs, String name) {
        Matcher m = Pattern.compile("\\b" + name + "\\s*=\\s*\"([^\"]*)\"").matcher(attrs);
        return m.find() ? m.group(1) : null;
    }

    private static void write(File f, byte[] pcm, int rate, boolean wav) throws IOException {
        File dir = f.getAbsoluteFile().getParentFile();
        if (dir != null) dir.mkdirs();
        try (OutputStream os = new FileOutputStream(f)) {
            if (wav) os.write(Espeak.wavHeader(pcm.length, rate));
            os.write(pcm);
        }
    }
}
