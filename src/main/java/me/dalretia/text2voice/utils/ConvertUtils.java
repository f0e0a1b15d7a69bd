/*
 * Converts a WAV file to MP3 through a native library, which is loaded once when the class is
 * initialized. convert shows a non-cancelable horizontal progress dialog and runs the native
 * conversion on a new thread, then dismisses the dialog when that thread returns.
 * setConvertProgress updates that dialog, so convert must have created pd first.
 */
package me.dalretia.text2voice.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

import java.io.File;

public class ConvertUtils {

    public ProgressDialog pd;

    static {
        System.loadLibrary("convert");
    }

    public native void convertmp3(String wav, String mp3, long marksamplerate, int channels, long samples);

    public native String getLameVersion();

    public void convert(View view, final Context context, final String wavPath, final String mp3Path) {
        pd = new ProgressDialog(context);
        // Fixed input format passed to the native call: 8000 Hz sample rate and one channel.
        final long samplerate = Long.parseLong("8000");
        final int channels = Integer.parseInt("1");
        // PCM 采样位数
        final long samples = Long.parseLong("16");
        File file = new File(wavPath);
        // The progress maximum is the WAV size in bytes, cast to int, so progress values are
        // measured on that byte scale.
        int filesize = (int) file.length();
        // Both paths must be non-empty. Otherwise only a toast is shown and no conversion starts.
        if (!"".equals(mp3Path) && !"".equals(wavPath)) {
            pd.setMessage("转换中....");
            pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pd.setMax(filesize);
            pd.setCancelable(false);
            pd.show();
            new Thread() {
                @Override
                public void run() {

                    convertmp3(wavPath, mp3Path, samplerate, channels, samples);
                    pd.dismiss();

                }
            }.start();

        } else {
            Toast.makeText(context, "路径不能为空", Toast.LENGTH_LONG).show();
        }
    }

    public void setConvertProgress(final int size) {
        pd.setProgress(size);
    }
}
