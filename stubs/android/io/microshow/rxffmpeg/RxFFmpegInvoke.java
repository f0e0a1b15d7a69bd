// Stand-in for RxFFmpeg's RxFFmpegInvoke: runs Debian's /usr/bin/ffmpeg with the command's arguments.
package io.microshow.rxffmpeg;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class RxFFmpegInvoke {

    private static final String TAG = "RxFFmpegInvoke";
    private static final String FFMPEG = "/usr/bin/ffmpeg";
    private static final Pattern TIME = Pattern.compile("(?:Duration: |time=)(\\d+):(\\d\\d):(\\d\\d(?:\\.\\d+)?)");
    private static volatile RxFFmpegInvoke instance;
    private volatile boolean debug;

    public static RxFFmpegInvoke getInstance() {
        if (instance == null) {
            synchronized (RxFFmpegInvoke.class) {
                if (instance == null) instance = new RxFFmpegInvoke();
            }
        }
        return instance;
    }

    /** true: ffmpeg's log goes to logcat. */
    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    /**
     * Runs ffmpeg (a leading "ffmpeg" argument is dropped) on an io thread; the items (progress, or a
     * cancel when ffmpeg was stopped by a signal), the end and any error arrive on the main thread.
     * Disposing the subscriber stops ffmpeg.
     */
    public Flowable<RxFFmpegProgress> runCommandRxJava(final String[] command) {
        return Flowable.<RxFFmpegProgress>create(emitter -> {
            List<String> cmd = new ArrayList<>();
            cmd.add(FFMPEG);
            cmd.add("-nostdin");
            for (int i = 0; i < command.length; i++) {
                if (i == 0 && "ffmpeg".equals(command[0])) continue;
                if (!command[i].isEmpty()) cmd.add(command[i]);
            }
            ProcessBuilder pb = new ProcessBuilder(cmd);
            pb.redirectErrorStream(true);
            // Unlike RxFFmpeg, which runs its bundled native ffmpeg inside the app's process, this
            // starts a separate process; if the binary is missing, start() throws and
            // Flowable.create passes the exception to the subscriber's onError.
            final Process p = pb.start();
            emitter.setCancellable(p::destroy);
            long duration = 0;
            Deque<String> tail = new ArrayDeque<>();
            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                StringBuilder line = new StringBuilder();
                int c;
                while ((c = r.read()) >= 0) {
                    if (c != '\r' && c != '\n') {
                        line.append((char) c);
                        continue;
                    }
                    if (line.length() == 0) continue;
                    String s = line.toString();
                    line.setLength(0);
                    if (debug) Log.d(TAG, s);
                    tail.addLast(s);
                    if (tail.size() > 5) tail.removeFirst();
                    Matcher m = TIME.matcher(s);
                    if (!m.find()) continue;
                    long ms = (Long.parseLong(m.group(1)) * 3600 + Long.parseLong(m.group(2)) * 60) * 1000
                            + (long) (Double.parseDouble(m.group(3)) * 1000);
                    if (s.contains("Duration: ")) {
                        if (duration == 0) duration = ms;
                    } else {
                        int percent = duration > 0 ? (int) Math.min(100, ms * 100 / duration) : 0;
                        emitter.onNext(new RxFFmpegProgress(RxFFmpegProgress.STATE_RUNNING, percent, ms));
                    }
                }
            }
            int code = p.waitFor();
            if (emitter.isCancelled()) return;
            if (code == 0) {
                emitter.onComplete();
            } else if (code == 255 || code > 128) {
                emitter.onNext(new RxFFmpegProgress(RxFFmpegProgress.STATE_CANCEL, 0, 0));
                emitter.onComplete();
            } else {
                emitter.onError(new RuntimeException("ffmpeg exited with " + code + ": " + String.join(" | ", tail)));
            }
        }, BackpressureStrategy.BUFFER)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }
}
