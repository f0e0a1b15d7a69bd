/*
 * Application singleton that starts process-wide services and keeps one shared screenshot for
 * handing between activities. A lifecycle callback draws a half-size bitmap of each activity that
 * pauses without finishing. The next BaseActivity to be created takes it through
 * consumeActivitySnapshot and draws it behind its swipe-back layer. Both sides lock on the class,
 * and the stored bitmap is recycled when it is replaced or goes stale.
 */
package me.dalretia.text2voice.base;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatDelegate;

import com.iflytek.cloud.SpeechUtility;

import io.microshow.rxffmpeg.RxFFmpegInvoke;

import me.dalretia.text2voice.utils.Utils;
import me.dalretia.text2voice.view.LockPatternUtils;

public class BaseApplication extends Application {
    private String token = "";
    private SharedPreferences sp;
    private static BaseApplication mInstance;
    private LockPatternUtils mLockPatternUtils;

    // 最近一个进入后台的 Activity 栈顶快照，供新 Activity 在侧滑返回时填充底层
    private static Bitmap sPausedActivitySnapshot;
    private static long sPausedActivitySnapshotTime;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        mLockPatternUtils = new LockPatternUtils(this);
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(android.app.Activity a, Bundle b) {}
            @Override public void onActivityStarted(android.app.Activity a) {}
            @Override public void onActivityResumed(android.app.Activity a) {}
            @Override public void onActivityPaused(android.app.Activity a) {
                // Activities that are finishing are not captured, so any earlier snapshot stays in
                // place.
                if (a == null || a.isFinishing()) return;
                captureActivitySnapshot(a);
            }
            @Override public void onActivityStopped(android.app.Activity a) {}
            @Override public void onActivitySaveInstanceState(android.app.Activity a, Bundle b) {}
            @Override public void onActivityDestroyed(android.app.Activity a) {}
        });
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            webviewSetPath(this);
        }
        sp=getSharedPreferences("text2voice", Context.MODE_PRIVATE);
        // The speech SDK is started only after the stored "agree" flag becomes true; the flag
        // reads false until it is written.
        if (sp.getBoolean("agree", false)) {
            SpeechUtility.createUtility(getApplicationContext(), "appid=YOUR_IFLYTEK_APPID");
        }

        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

        RxFFmpegInvoke.getInstance().setDebug(false);
    }

    public void webviewSetPath(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String processName = getProcessName(context);
            // Every process except the main package process gets its own WebView data directory
            // suffix, because from Android P on, processes cannot share one WebView data
            // directory.
            if (!"me.dalretia.text2voice".equals(processName)) {
                WebView.setDataDirectorySuffix(processName);
            }
        }
    }

    private static void captureActivitySnapshot(android.app.Activity activity) {
        try {
            View root = activity.getWindow().getDecorView();
            int w = root.getWidth();
            int h = root.getHeight();
            // Before layout the decor view has zero size, so nothing is captured.
            if (w <= 0 || h <= 0) return;
            // 缩小一半
            int sw = Math.max(1, (int) (w * 0.5f));
            int sh = Math.max(1, (int) (h * 0.5f));
            Bitmap bmp = Bitmap.createBitmap(sw, sh, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bmp);
            // White is drawn first because a new RGB_565 bitmap starts black and has no alpha, so
            // any area the view leaves uncovered would stay black.
            canvas.drawColor(Color.WHITE);
            canvas.scale(0.5f, 0.5f);
            root.draw(canvas);
            synchronized (BaseApplication.class) {
                Bitmap old = sPausedActivitySnapshot;
                sPausedActivitySnapshot = bmp;
                sPausedActivitySnapshotTime = System.currentTimeMillis();
                // The replaced bitmap is recycled inside the lock, and the identity check keeps
                // the bitmap just stored from being recycled.
                if (old != null && old != bmp && !old.isRecycled()) {
                    old.recycle();
                }
            }
        } catch (Throwable ignored) {
        }
    }

    public static Bitmap consumeActivitySnapshot() {
        synchronized (BaseApplication.class) {
            Bitmap b = sPausedActivitySnapshot;
            // The slot is cleared before any check, so each snapshot is handed out at most once
            // and the caller owns the bitmap it gets.
            sPausedActivitySnapshot = null;
            if (b == null) return null;
            // 超过 3 秒视为过期
            if (System.currentTimeMillis() - sPausedActivitySnapshotTime > 3000) {
                if (!b.isRecycled()) b.recycle();
                return null;
            }
            return b;
        }
    }

    public String getProcessName(Context context) {
        if (context == null) return null;
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // The process name is found by matching this process's pid against the running app
        // processes; null is returned when no entry matches.
        for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
            if (processInfo.pid == android.os.Process.myPid()) {
                return processInfo.processName;
            }
        }
        return null;
    }
    /**
     * String.valueOf turns a null token into the text "null" instead of returning null.
     */
    public String getToken() {
        return String.valueOf(token);
    }
    public void setToken(String token) {
        this.token = token;
    }

    public static BaseApplication getInstance() {
        return mInstance;
    }

    public LockPatternUtils getLockPatternUtils() {
        return mLockPatternUtils;
    }
    public static BaseApplication getContext(){
        return mInstance;
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (newConfig.fontScale != 1 && !Utils.getBoolean(this)) {
            getResources();
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        if (res.getConfiguration().fontScale != 1 && !Utils.getBoolean(this)) {
            Configuration newConfig = new Configuration();
            newConfig.setToDefaults();
            res.updateConfiguration(newConfig, res.getDisplayMetrics());
        }
        return res;
    }
}
