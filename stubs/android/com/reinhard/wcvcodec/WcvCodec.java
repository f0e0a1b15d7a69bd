// Stand-in for WcvCodec (WeChat voice decoder): what Debian's ffmpeg can read becomes PCM and MP3; SILK voice files fail.
package com.reinhard.wcvcodec;

import android.util.Log;

public class WcvCodec {

    /**
     * Decodes src into pcmPath (16-bit mono 16 kHz raw PCM) and then mp3Path; 0 on success, else
     * ffmpeg's exit code (or -1). ffmpeg has no SILK decoder, so WeChat's own voice files fail.
     */
    public static int decode(String src, String pcmPath, String mp3Path) {
        int code = ffmpeg("-i", src, "-f", "s16le", "-acodec", "pcm_s16le", "-ar", "16000", "-ac", "1", pcmPath);
        if (code == 0) {
            code = ffmpeg("-f", "s16le", "-ar", "16000", "-ac", "1", "-i", pcmPath, "-codec:a", "libmp3lame", "-q:a", "4", mp3Path);
        }
        if (code != 0) Log.w("WcvCodec", "decode failed (" + code + "): " + src);
        return code;
    }

    private static int ffmpeg(String... args) {
        String[] cmd = new String[args.length + 5];
        cmd[0] = "/usr/bin/ffmpeg";
        cmd[1] = "-nostdin";
        cmd[2] = "-v";
        cmd[3] = "error";
        cmd[4] = "-y";
        System.arraycopy(args, 0, cmd, 5, args.length);
        try {
            return new ProcessBuilder(cmd).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
        } catch (Exception e) {
            return -1;
        }
    }
}
