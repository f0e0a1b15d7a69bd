// Stand-in for the LAME sample's MainActivity.convert: WAV to MP3 by Debian's /usr/bin/ffmpeg (libmp3lame).
package com.example.lame;

import android.content.Context;
import android.util.Log;
import android.view.View;

public class MainActivity {

    /** Converts the WAV at wavPath into the MP3 mp3Path (overwritten); returns when done. */
    public void convert(View view, Context context, String wavPath, String mp3Path) {
        try {
            Process p = new ProcessBuilder("/usr/bin/ffmpeg", "-nostdin", "-v", "error", "-y", "-i", wavPath,
                    "-codec:a", "libmp3lame", "-q:a", "4", mp3Path)
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            int code = p.waitFor();
            if (code != 0) Log.w("lame", "ffmpeg exited with " + code + " for " + wavPath);
        } catch (Exception e) {
            Log.w("lame", "convert failed: " + wavPath, e);
        }
    }
}
