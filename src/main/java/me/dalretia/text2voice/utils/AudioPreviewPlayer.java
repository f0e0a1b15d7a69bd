/*
 * Plays one base64 audio clip at a time. playBase64 stops and deletes the previous clip, decodes
 * the text, and writes it to a timestamped file in the cache directory. It then prepares a
 * MediaPlayer on that file asynchronously and starts it once prepared. Listener calls report
 * start, end or an error message.
 */
package me.dalretia.text2voice.utils;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Plays audio that arrives as base64 (a synthesised preview): writes it to a cache file and plays
 * it with MediaPlayer. One clip at a time; a new one stops the last.
 */
public class AudioPreviewPlayer {

    public interface OnStateListener {
        void onStart();

        void onComplete();

        void onError(String message);
    }

    private final Context context;
    private MediaPlayer player;
    private File file;

    public AudioPreviewPlayer(Context context) {
        // Keeps the application context, so the player holds no activity.
        this.context = context.getApplicationContext();
    }

    /** format is the file extension of the audio ("mp3", "wav"). */
    public void playBase64(String base64, String format, final OnStateListener listener) {
        // Stopping first releases the last MediaPlayer and deletes its cache file before a new
        // clip is made.
        stop();
        byte[] audio;
        try {
            audio = Base64.decode(base64, Base64.DEFAULT);
        } catch (IllegalArgumentException | NullPointerException e) {
            listener.onError("音频解析失败");
            return;
        }
        file = new File(context.getCacheDir(), "preview_" + System.currentTimeMillis() + "." + format);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(audio);
        } catch (IOException e) {
            // file is already set at this point, so stop removes the partly written file.
            stop();
            listener.onError("音频缓存写入失败");
            return;
        }
        try {
            player = new MediaPlayer();
            player.setDataSource(file.getAbsolutePath());
            player.setOnPreparedListener(mp -> {
                mp.start();
                listener.onStart();
            });
            player.setOnCompletionListener(mp -> listener.onComplete());
            player.setOnErrorListener((mp, what, extra) -> {
                listener.onError("播放失败");
                // Returning true marks the error as handled, so the completion listener isn't also
                // called.
                return true;
            });
            player.prepareAsync();
        } catch (IOException | IllegalStateException e) {
            stop();
            listener.onError("播放失败");
        }
    }

    public void stop() {
        if (player != null) {
            try {
                player.stop();
            } catch (IllegalStateException ignored) {
            }
            player.release();
            player = null;
        }
        if (file != null) {
            file.delete();
            file = null;
        }
    }

    public void release() {
        stop();
    }
}
