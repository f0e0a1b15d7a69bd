// Stand-in for the app server (part of stubs/server): audio and video work with Debian's ffmpeg.
package me.dalretia.server;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** Concat, mix, trim, extract, convert, audio to video and subtitles; each writes the file it is given. */
public final class MediaTools {

    /** Output formats the tools write. */
    public static final List<String> AUDIO_FORMATS = Arrays.asList("mp3", "wav", "flac", "ogg", "m4a", "aac");

    private static final String NORM = "aresample=44100,aformat=sample_fmts=fltp:channel_layouts=stereo";

    private MediaTools() {
    }

    /** The requested format if it is one we write, else the fallback's (a file name or extension), else mp3. */
    public static String format(String requested, String fallback) {
        String f = requested == null ? "" : requested.trim().toLowerCase(Locale.ROOT);
        if (AUDIO_FORMATS.contains(f)) return f;
        if (fallback != null) {
            String ext = fallback.substring(fallback.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
            if (AUDIO_FORMATS.contains(ext)) return ext;
        }
        return "mp3";
    }

    /** Encoder arguments for an output file, by its extension. */
    static List<String> codec(File out) {
        String n = out.getName().toLowerCase(Locale.ROOT);
        if (n.endsWith(".wav")) return Arrays.asList("-c:a", "pcm_s16le");
        if (n.endsWith(".flac")) return Arrays.asList("-c:a", "flac");
        if (n.endsWith(".ogg")) return Arrays.asList("-c:a", "libvorbis", "-q:a", "4");
        if (n.endsWith(".m4a") || n.endsWith(".aac")) return Arrays.asList("-c:a", "aac", "-b:a", "128k");
        return Arrays.asList("-c:a", "libmp3lame", "-q:a", "4");
    }

    private static void ffmpeg(List<String> args) throws IOException, InterruptedException {
        Media.ffmpeg(args.toArray(new String[0]));
    }

    /** Whether the file has an audio stream (ffprobe). */
    public static boolean hasAudio(File f) {
        try {
            return !Media.run("ffprobe", "-v", "error", "-select_streams", "a", "-show_entries", "stream=index",
                    "-of", "csv=p=0", f.getPath()).trim().isEmpty();
        } catch (Exception e) {
            return false;
        }
    }

    /** Joins the inputs in order; gaps.get(i) seconds of silence follow input i (missing or <= 0: none). */
    public static void concat(List<File> in, List<Double> gaps, File out) throws IOException, InterruptedException {
        if (in.size() < 2) throw new Routes.ApiError(400, "至少需要 2 段音频");
        List<String> args = new ArrayList<>();
        for (File f : in) {
            args.add("-i");
            args.add(f.getPath());
        }
        StringBuilder fc = new StringBuilder();
        StringBuilder seq = new StringBuilder();
        int n = 0;
        for (int i = 0; i < in.size(); i++) {
            fc.append('[').append(i).append(":a]").append(NORM).append("[a").append(i).append("];");
            seq.append("[a").append(i).append(']');
            n++;
            double g = gaps != null && i < gaps.size() && gaps.get(i) != null ? gaps.get(i) : 0;
            if (g > 0 && i < in.size() - 1) {
                fc.append("anullsrc=r=44100:cl=stereo,atrim=0:").append(g).append(",aformat=sample_fmts=fltp[s").append(i).append("];");
                seq.append("[s").append(i).append(']');
                n++;
            }
        }
        fc.append(seq).append("concat=n=").append(n).append(":v=0:a=1[out]");
        args.addAll(Arrays.asList("-filter_complex", fc.toString(), "-map", "[out]"));
        args.addAll(codec(out));
        args.add(out.getPath());
        ffmpeg(args);
    }

    /**
     * Lays the background under the main track. The result lasts delay + main + tail seconds: the main
     * track starts after delay, the background plays on for tail seconds after it (looped if loop).
     */
    public static void mix(File main, File bg, double volume, double bgVolume, boolean loop, double delay, double tail, File out)
            throws IOException, InterruptedException {
        List<String> args = new ArrayList<>(Arrays.asList("-i", main.getPath()));
        if (loop) args.addAll(Arrays.asList("-stream_loop", "-1"));
        args.addAll(Arrays.asList("-i", bg.getPath()));
        StringBuilder m = new StringBuilder("[0:a]").append(NORM).append(",volume=").append(volume);
        if (delay > 0) m.append(",adelay=").append(Math.round(delay * 1000)).append(":all=1");
        if (tail > 0) m.append(",apad=pad_dur=").append(tail);
        String fc = m + "[m];[1:a]" + NORM + ",volume=" + bgVolume + "[b];"
                + "[m][b]amix=inputs=2:duration=first:dropout_transition=0:normalize=0[out]";
        args.addAll(Arrays.asList("-filter_complex", fc, "-map", "[out]"));
        args.addAll(codec(out));
        args.add(out.getPath());
        ffmpeg(args);
    }

    /** Background music under speech: the speech at full volume, the music looped and quieter, as long as the speech. */
    public static void mixBgm(File speech, File bgm, File out) throws IOException, InterruptedException {
        mix(speech, bgm, 1.0, 0.3, true, 0, 0, out);
    }

    /** The part from start to end (seconds or [HH:]MM:SS[.ms]; a blank end means to the end). */
    public static void trim(File in, String start, String end, File out) throws IOException, InterruptedException {
        List<String> args = new ArrayList<>(Arrays.asList("-i", in.getPath()));
        if (!blank(start)) args.addAll(Arrays.asList("-ss", time(start)));
        if (!blank(end)) args.addAll(Arrays.asList("-to", time(end)));
        args.add("-vn");
        args.addAll(codec(out));
        args.add(out.getPath());
        ffmpeg(args);
        if (Media.duration(out) <= 0) throw new Routes.ApiError(400, "裁剪区间为空");
    }

    /** The audio track of a video (or any media file). */
    public static void extractAudio(File video, File out) throws IOException, InterruptedException {
        if (!hasAudio(video)) throw new Routes.ApiError(400, "该视频没有音频轨");
        List<String> args = new ArrayList<>(Arrays.asList("-i", video.getPath(), "-vn"));
        args.addAll(codec(out));
        args.add(out.getPath());
        ffmpeg(args);
    }

    /** Re-encodes a media file's audio into the format of out. */
    public static void convert(File in, File out) throws IOException, InterruptedException {
        extractAudio(in, out);
    }

    /** An MP4 of the audio over a still cover (a PNG) for its whole length. */
    public static void audioToVideo(File audio, File cover, File mp4) throws IOException, InterruptedException {
        double sec = Media.duration(audio);
        if (sec <= 0) throw new Routes.ApiError(400, "音频无法读取");
        ffmpeg(Arrays.asList("-loop", "1", "-framerate", "2", "-i", cover.getPath(), "-i", audio.getPath(), "-t", String.valueOf(sec),
                "-map", "0:v", "-map", "1:a", "-c:v", "libx264", "-tune", "stillimage", "-pix_fmt", "yuv420p",
                "-vf", "scale=trunc(iw/2)*2:trunc(ih/2)*2", "-c:a", "aac", "-b:a", "128k", "-shortest",
                "-movflags", "+faststart", mp4.getPath()));
    }

    /**
     * SRT cues for a text read over seconds of audio: the text cut at sentence marks (and at most
     * 20 characters a cue), each cue's time in proportion to its characters.
     */
    public static String srt(String text, double seconds) {
        List<String> cues = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\n' || c == '\r') {
                flush(cues, cur);
                continue;
            }
            cur.append(c);
            if ("。！？!?；;，,、：:".indexOf(c) >= 0 || (c == '.' && (i + 1 >= text.length() || text.charAt(i + 1) == ' '))
                    || weight(cur) >= 20) {
                flush(cues, cur);
            }
        }
        flush(cues, cur);
        int total = 0;
        for (String s : cues) total += weight(s);
        StringBuilder out = new StringBuilder();
        double t = 0;
        for (int i = 0; i < cues.size(); i++) {
            double d = total == 0 ? 0 : seconds * weight(cues.get(i)) / total;
            out.append(i + 1).append('\n').append(stamp(t)).append(" --> ").append(stamp(t + d)).append('\n')
                    .append(cues.get(i).replaceAll("[，,、；;：:]$", "")).append("\n\n");
            t += d;
        }
        return out.toString();
    }

    private static void flush(List<String> cues, StringBuilder cur) {
        String s = cur.toString().trim();
        if (weight(s) > 0) cues.add(s);
        cur.setLength(0);
    }

    /** Characters that take reading time (not spaces or punctuation). */
    private static int weight(CharSequence s) {
        int n = 0;
        for (int i = 0; i < s.length(); i++) if (Character.isLetterOrDigit(s.charAt(i))) n++;
        return n;
    }

    private static String stamp(double sec) {
        long ms = Math.round(sec * 1000);
        return String.format(Locale.ROOT, "%02d:%02d:%02d,%03d", ms / 3600000, ms / 60000 % 60, ms / 1000 % 60, ms % 1000);
    }

    private static String time(String s) {
        String t = s.trim();
        if (!t.matches("\\d+(\\.\\d+)?|(\\d+:)?\\d{1,2}:\\d{1,2}(\\.\\d+)?")) throw new Routes.ApiError(400, "时间格式不对: " + s);
        return t;
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
