// Stand-in for the app server (part of stubs/server): runs Debian's espeak-ng, ffmpeg and ffprobe.
package me.dalretia.server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Process helpers: {@link #run} a command, speech to MP3 with espeak-ng + ffmpeg, durations by ffprobe. */
public final class Media {

    private Media() {
    }

    /** Runs a command (stdin closed), waits up to timeoutSec; its output, or ApiError with the output's tail on failure. */
    public static String run(long timeoutSec, List<String> cmd) throws IOException, InterruptedException {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null"))).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Thread reader = new Thread(() -> {
            try (InputStream in = p.getInputStream()) {
                in.transferTo(out);
            } catch (IOException ignored) {
            }
        });
        reader.start();
        if (!p.waitFor(timeoutSec, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            throw new Routes.ApiError(500, cmd.get(0) + " timed out");
        }
        reader.join(2000);
        String s = new String(out.toByteArray(), StandardCharsets.UTF_8);
        if (p.exitValue() != 0) {
            String tail = s.length() > 400 ? s.substring(s.length() - 400) : s;
            throw new Routes.ApiError(500, cmd.get(0) + " failed: " + tail.trim());
        }
        return s;
    }

    public static String run(String... cmd) throws IOException, InterruptedException {
        return run(300, Arrays.asList(cmd));
    }

    /** ffmpeg -y -hide_banner -nostdin ARGS */
    public static void ffmpeg(String... args) throws IOException, InterruptedException {
        String[] cmd = new String[args.length + 4];
        cmd[0] = "ffmpeg";
        cmd[1] = "-y";
        cmd[2] = "-hide_banner";
        cmd[3] = "-nostdin";
        System.arraycopy(args, 0, cmd, 4, args.length);
        run(cmd);
    }

    /** A media file's duration in seconds (ffprobe), 0 if it can't be read. */
    public static double duration(File f) {
        try {
            String s = run("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "default=nw=1:nk=1", f.getPath()).trim();
            return Double.parseDouble(s);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Speaks text with espeak-ng into an MP3. voice is an espeak-ng voice ("cmn", "en+f3"); null picks
     * Mandarin "cmn" for text with Han characters, else "en". speed, volume and pitch are the app's 0..100
     * scales (50 = normal).
     */
    public static void speak(String text, String voice, int speed, int volume, int pitch, File mp3) throws IOException, InterruptedException {
        if (text == null || text.trim().isEmpty()) throw new Routes.ApiError(400, "文本为空");
        File txt = File.createTempFile("tts", ".txt", mp3.getParentFile());
        File wav = File.createTempFile("tts", ".wav", mp3.getParentFile());
        try {
            java.nio.file.Files.write(txt.toPath(), text.getBytes(StandardCharsets.UTF_8));
            if (voice == null || voice.isEmpty()) voice = text.codePoints().anyMatch(c -> Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN) ? "cmn" : "en";
            int wpm = 80 + clamp(speed) * 240 / 100;          // 50 -> 200 words a minute
            int amp = clamp(volume) * 200 / 100;              // 50 -> 100
            run(300, Arrays.asList("espeak-ng", "-v", voice, "-s", String.valueOf(wpm), "-a", String.valueOf(amp),
                    "-p", String.valueOf(clamp(pitch) * 99 / 100), "-w", wav.getPath(), "-f", txt.getPath()));
            ffmpeg("-i", wav.getPath(), "-codec:a", "libmp3lame", "-q:a", "4", mp3.getPath());
        } finally {
            txt.delete();
            wav.delete();
        }
    }

    private static int clamp(int v) {
        return Math.max(0, Math.min(100, v));
    }
}
