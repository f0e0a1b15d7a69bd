package me.dalretia.text2voice;

import android.content.Context;
import android.os.Looper;

import java.util.Locale;

import io.microshow.rxffmpeg.RxFFmpegInvoke;

/**
 * Audio jobs on files: WAV to MP3, and a voice mixed over background music. Each call blocks its
 * (worker) thread until ffmpeg is done; false when it fails.
 */
public class SoxCmd {

    public static void init(Context context) {
        RxFFmpegInvoke.getInstance().setDebug(false);
    }

    public static boolean converMp3(String input, String output) {
        return run("ffmpeg", "-y", "-i", input, "-codec:a", "libmp3lame", "-q:a", "4", output);
    }

    /**
     * The voice at voiceVolume, starting preTime seconds in, over the music at musicVolume (looped);
     * the result runs lastTime seconds past the voice. A volume of 1.0 keeps the level.
     */
    public static boolean audioMixing(String voice, String music, String output, double voiceVolume, double musicVolume,
                                      double preTime, double lastTime) {
        long delay = Math.round(Math.max(0, preTime) * 1000);
        String filter = String.format(Locale.US,
                "[0:a]volume=%.2f,adelay=delays=%d:all=1,apad=pad_dur=%.2f[v];[1:a]volume=%.2f[b];"
                        + "[v][b]amix=inputs=2:duration=first:dropout_transition=0:normalize=0[out]",
                voiceVolume, delay, Math.max(0, lastTime), musicVolume);
        return run("ffmpeg", "-y", "-i", voice, "-stream_loop", "-1", "-i", music, "-filter_complex", filter,
                "-map", "[out]", output);
    }

    private static boolean run(String... cmd) {
        // ffmpeg's answer arrives on the main thread: blocking that thread would never return.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("SoxCmd must run off the main thread");
        }
        // blockingGet answers the error, or null when ffmpeg succeeded.
        return RxFFmpegInvoke.getInstance().runCommandRxJava(cmd).ignoreElements().blockingGet() == null;
    }
}
