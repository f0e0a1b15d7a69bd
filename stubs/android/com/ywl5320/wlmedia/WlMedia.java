// Stand-in for WlMedia (ywl5320's FFmpeg player): audio playback over android.media.MediaPlayer.
package com.ywl5320.wlmedia;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import com.ywl5320.wlmedia.enums.WlComplete;
import com.ywl5320.wlmedia.enums.WlPlayModel;
import com.ywl5320.wlmedia.listener.WlOnMediaInfoListener;

/**
 * Plays a path or URL (audio only). prepared() loads it: onLoad(true), onLoad(false), onPrepared();
 * start() plays, with onTimeInfo every second. A failure to open or play is onError. Call from the
 * main thread; callbacks come there too.
 */
public class WlMedia {

    private final Handler main = new Handler(Looper.getMainLooper());
    private WlOnMediaInfoListener listener;
    private MediaPlayer player;
    private String source;
    private boolean loop;
    private boolean prepared;
    private int volume = 100;
    private int loops;
    private final Runnable tick = this::tick;

    public void setSource(String source) {
        this.source = source;
    }

    public void setLoopPlay(boolean loop) {
        this.loop = loop;
    }

    /** 0-100. */
    public void setVolume(int percent) {
        volume = Math.max(0, Math.min(100, percent));
        if (player != null) player.setVolume(volume / 100f, volume / 100f);
    }

    public void setPlayModel(WlPlayModel model) {
    }

    public void setOnMediaInfoListener(WlOnMediaInfoListener listener) {
        this.listener = listener;
    }

    /** Loads the source (asynchronously); onPrepared when it can start. */
    public void prepared() {
        release();
        if (listener != null) listener.onLoad(true);
        final MediaPlayer mp = new MediaPlayer();
        player = mp;
        try {
            mp.setDataSource(source);
            mp.setOnPreparedListener(m -> {
                if (m != player) return;
                prepared = true;
                m.setVolume(volume / 100f, volume / 100f);
                if (listener != null) {
                    listener.onLoad(false);
                    listener.onPrepared();
                }
            });
            mp.setOnCompletionListener(this::completed);
            mp.setOnSeekCompleteListener(m -> {
                if (m == player && listener != null) listener.onSeekFinish();
            });
            mp.setOnErrorListener((m, what, extra) -> {
                if (m == player) fail(what, "playback error " + what + "/" + extra);
                return true;
            });
            mp.prepareAsync();
        } catch (Exception e) {
            fail(-1, "cannot open " + source + ": " + e.getMessage());
        }
    }

    public void start() {
        if (player == null || !prepared) return;
        player.start();
        main.removeCallbacks(tick);
        main.post(tick);
    }

    public void pause() {
        if (player == null || !prepared || !player.isPlaying()) return;
        player.pause();
        main.removeCallbacks(tick);
        if (listener != null) listener.onPause(true);
    }

    public void resume() {
        if (player == null || !prepared || player.isPlaying()) return;
        player.start();
        main.post(tick);
        if (listener != null) listener.onPause(false);
    }

    /** Stops and frees the player; no onComplete follows. */
    public void stop() {
        release();
    }

    /** Leaves the current source and loads the one set by setSource (also after this call). */
    public void next() {
        release();
        main.post(this::prepared);
    }

    /** seconds */
    public void seek(double seconds) {
        if (player != null && prepared) player.seekTo((int) (seconds * 1000));
    }

    /** seconds; 0 until prepared */
    public double getDuration() {
        return player != null && prepared ? Math.max(0, player.getDuration()) / 1000.0 : 0;
    }

    private void tick() {
        if (player == null || !prepared) return;
        if (listener != null) listener.onTimeInfo(player.getCurrentPosition() / 1000.0, getDuration());
        if (player.isPlaying()) main.postDelayed(tick, 1000);
    }

    private void completed(MediaPlayer m) {
        if (m != player) return;
        if (loop) {
            m.seekTo(0);
            m.start();
            main.removeCallbacks(tick);
            main.post(tick);
            if (listener != null) listener.onLoopPlay(++loops);
            return;
        }
        main.removeCallbacks(tick);
        if (listener != null) listener.onComplete(WlComplete.WL_COMPLETE_EOF, source);
    }

    private void fail(int code, String msg) {
        release();
        if (listener != null) listener.onError(code, msg);
    }

    private void release() {
        main.removeCallbacks(tick);
        prepared = false;
        if (player != null) {
            MediaPlayer mp = player;
            player = null;
            mp.release();
        }
    }
}
