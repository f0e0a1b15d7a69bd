// Stand-in helper (no vendor class): speech recognition by Debian's pocketsphinx with its US English model (English is recognised, Chinese is not) for the Alibaba NUI and Baidu recognition stand-ins and the app server's file transcription.
package standin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/** What ffmpeg reads (audio, or a video's sound) → 16 kHz mono WAV → /usr/bin/pocketsphinx_continuous; the words heard. */
public final class Pocketsphinx {

    public static final String BIN = "/usr/bin/pocketsphinx_continuous";

    private Pocketsphinx() {
    }

    /** The words heard in a media file, its utterances joined by spaces; "" for silence. */
    public static String text(File media) throws IOException {
        File wav = File.createTempFile("asr", ".wav");
        try {
            Espeak.run(new String[]{"/usr/bin/ffmpeg", "-nostdin", "-v", "error", "-y", "-i", media.getPath(),
                    "-vn", "-ar", "16000", "-ac", "1", "-c:a", "pcm_s16le", wav.getPath()}, null);
            byte[] out = Espeak.run(new String[]{BIN, "-infile", wav.getPath(), "-logfn", "/dev/null"}, null);
            return new String(out, StandardCharsets.UTF_8).trim().replaceAll("\\s+", " ");
        } finally {
            wav.delete();
        }
    }

    /** The words heard in 16-bit little-endian mono PCM at 16 kHz. */
    public static String text(byte[] pcm) throws IOException {
        File wav = File.createTempFile("asr", ".wav");
        try {
            try (OutputStream os = new FileOutputStream(wav)) {
                os.write(Espeak.wavHeader(pcm.length, 16000));
                os.write(pcm);
            }
            return text(wav);
        } finally {
            wav.delete();
        }
    }

    /** Waits until a microphone, started at start (ms), would have given that many bytes of such PCM. */
    public static void pace(long start, long bytes) throws InterruptedException {
        Thread.sleep(Math.max(0, bytes / 32 - (System.currentTimeMillis() - start)));
    }
}
