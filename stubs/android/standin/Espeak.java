// Stand-in helper (no vendor class): speech from Debian's espeak-ng for the iFlytek and Alibaba NUI TTS stand-ins.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Runs /usr/bin/espeak-ng on SSML text and gives 16-bit mono PCM at the asked rate. */
public final class Espeak {

    public static final String BIN = "/usr/bin/espeak-ng";
    /** Chinese (Mandarin): the voice when the asked one is not an espeak-ng voice. */
    public static final String DEFAULT_VOICE = "cmn";
    private static final Pattern BREAK = Pattern.compile("<break\\s+time=\"(\\d+(?:\\.\\d+)?)(ms|s)\"\\s*/>");
    private static Set<String> voices;

    private Espeak() {
    }

    /** The espeak-ng voice of that name ("en", "yue", "cmn+f3"), or {@link #DEFAULT_VOICE}. */
    public static synchronized String voice(String name) {
        if (voices == null) {
            voices = new HashSet<>();
            try {
                for (String line : new String(run(new String[]{BIN, "--voices"}, null), StandardCharsets.UTF_8).split("\n")) {
                    String[] c = line.trim().split("\\s+");
                    if (c.length >= 5 && !"Pty".equals(c[0])) {
                        voices.add(c[1].toLowerCase());
                        voices.add(c[4].substring(c[4].lastIndexOf('/') + 1).toLowerCase());
                    }
                }
            } catch (IOException ignored) {
            }
        }
        if (name == null) return DEFAULT_VOICE;
        String base = name.split("\\+")[0].toLowerCase();
        return voices.contains(base) ? name : DEFAULT_VOICE;
    }

    /** An SSML document for espeak-ng -m: the text escaped, its &lt;break time="..."/&gt; tags kept. */
    public static String ssml(String text) {
        StringBuilder sb = new StringBuilder("<speak>");
        Matcher m = BREAK.matcher(text == null ? "" : text);
        int last = 0;
        while (m.find()) {
            sb.append(escape(text.substring(last, m.start())));
            double t = Double.parseDouble(m.group(1)) * ("s".equals(m.group(2)) ? 1000 : 1);
            sb.append("<break time=\"").append((long) t).append("ms\"/>");
            last = m.end();
        }
        if (text != null) sb.append(escape(text.substring(last)));
        return sb.append("</speak>").toString();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Speech for an SSML document: 16-bit little-endian mono PCM at rate Hz.
     * wpm: words a minute (80-450); pitch 0-99 (50 normal); amplitude 0-200 (100 normal).
     */
    public static byte[] pcm(String ssml, String voice, int wpm, int pitch, int amplitude, int rate) throws IOException {
        String[] cmd = {BIN, "-m", "--stdin", "-b", "1", "-v", voice(voice),
                "-s", String.valueOf(clamp(wpm, 80, 450)), "-p", String.valueOf(clamp(pitch, 0, 99)),
                "-a", String.valueOf(clamp(amplitude, 0, 200)), "--stdout"};
        byte[] wav = run(cmd, ssml.getBytes(StandardCharsets.UTF_8));
        int data = indexOf(wav, "data".getBytes(StandardCharsets.US_ASCII));
        if (wav.length < 44 || data < 0) throw new IOException("espeak-ng gave no audio");
        int srcRate = (wav[24] & 0xff) | (wav[25] & 0xff) << 8 | (wav[26] & 0xff) << 16;
        int from = data + 8;
        int n = (wav.length - from) / 2;
        short[] src = new short[n];
        for (int i = 0; i < n; i++) src[i] = (short) ((wav[from + 2 * i] & 0xff) | wav[from + 2 * i + 1] << 8);
        return resample(src, srcRate, rate);
    }

    /** Linear resampling to 16-bit little-endian bytes. */
    private static byte[] resample(short[] src, int from, int to) {
        int n = from == to ? src.length : (int) ((long) src.length * to / from);
        byte[] out = new byte[n * 2];
        for (int i = 0; i < n; i++) {
            double p = (double) i * from / to;
            int a = (int) p;
            int b = Math.min(a + 1, src.length - 1);
            int v = (int) Math.round(src[a] + (src[b] - src[a]) * (p - a));
            out[2 * i] = (byte) v;
            out[2 * i + 1] = (byte) (v >> 8);
        }
        return out;
    }

    /** A 44-byte header of a 16-bit mono WAV; dataLen &lt; 0 marks a stream of unknown length. */
    public static byte[] wavHeader(int dataLen, int rate) {
        int len = dataLen < 0 ? 0x7ffff000 : dataLen;
        byte[] h = new byte[44];
        put(h, 0, "RIFF");
        le(h, 4, len + 36);
        put(h, 8, "WAVEfmt ");
        le(h, 16, 16);
        h[20] = 1;
        h[22] = 1;
        le(h, 24, rate);
        le(h, 28, rate * 2);
        h[32] = 2;
        h[34] = 16;
        put(h, 36, "data");
        le(h, 40, len);
        return h;
    }

    /** Runs a command, feeding it input (or nothing); its standard output. Fails on a non-zero exit. */
    public static byte[] run(String[] cmd, byte[] input) throws IOException {
        ProcessBuilder pb = new ProcessBuilder(cmd);
        pb.redirectError(ProcessBuilder.Redirect.DISCARD);
        Process p = pb.start();
        try (OutputStream os = p.getOutputStream()) {
            if (input != null) os.write(input);
        }
        byte[] out = readAll(p.getInputStream());
        try {
            if (p.waitFor() != 0) throw new IOException(cmd[0] + " exited with " + p.exitValue());
        } catch (InterruptedException e) {
            p.destroy();
            Thread.currentThread().interrupt();
            throw new IOException("interrupted");
        }
        return out;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[16384];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static int indexOf(byte[] a, byte[] b) {
        outer:
        for (int i = 12; i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static void put(byte[] h, int at, String s) {
        byte[] b = s.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(b, 0, h, at, b.length);
    }

    private static void le(byte[] h, int at, int v) {
        h[at] = (byte) v;
        h[at + 1] = (byte) (v >> 8);
        h[at + 2] = (byte) (v >> 16);
        h[at + 3] = (byte) (v >> 24);
    }

    public static int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }
}
