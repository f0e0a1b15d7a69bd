/*
 * Converts a fixed temp.pcm file in the app's external "Voice" folder into a WAV file named by the
 * current date and time, treating the data as mono, 16 kHz, 16-bit. The work runs on a new thread
 * started from onCreate, and the service then calls stopSelf; onBind returns null, so clients
 * cannot bind to it.
 */
package me.dalretia.text2voice.utils;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.text.SimpleDateFormat;
import java.util.Date;

import me.dalretia.text2voice.base.BaseApplication;

/**
 * 启动后用PcmToWavUtil把temp.pcm文件转为以时间命名的.wav文件，完成后自行停止。
 */

public class PcmService extends Service {

    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss");
    /**
     * These paths are built when the service object is constructed, before onCreate runs.
     */
    private String pcmPath = BaseApplication.getInstance().getExternalFilesDir(null).getPath() + "/Voice/temp.pcm";
    private String wavPath = BaseApplication.getInstance().getExternalFilesDir(null).getPath() + "/Voice/";

    @Override
    public void onCreate() {
        super.onCreate();
        //启动线程
        initServiceThread();
    }

    private void initServiceThread(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                //从时间戳开始给文件命名
                String fileName = sdf.format(new Date(System.currentTimeMillis())) + ".wav";
                //把.pcm文件转为.wav
                PcmToWavUtil.convertAudioFiles(pcmPath,wavPath + fileName,1,16000,16,16);
                // Stops whether or not the conversion worked, because convertAudioFiles catches
                // its own IOException.
                stopSelf();
            }
        }).start();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
