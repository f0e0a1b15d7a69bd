/*
 * Runs wake-word detection as a long-lived service and forwards recognised words inside the app.
 * On creation it goes into the foreground on Android O and later, then sets up WakeUtils with
 * itself as the event listener and starts listening. Each "wp.data" event whose JSON errorCode is
 * 0 sends a local "ACTION_WAKEUP" broadcast carrying the word, but only while the "yuyin" flag in
 * the "ticiqi" preferences is true. onDestroy releases the detector and leaves the foreground.
 */
package me.dalretia.text2voice.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.baidu.speech.EventListener;

import me.dalretia.text2voice.utils.WakeUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class WakeUpService extends Service implements EventListener {
    private WakeUtils wakeUtils;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // From Android O a started background service must post a foreground notification, so a
        // channel named and identified by the package name is created first. The blank
        // notification then uses notification id 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(getPackageName(), getPackageName(), NotificationManager.IMPORTANCE_DEFAULT);
            manager.createNotificationChannel(channel);
            Notification notification = new NotificationCompat.Builder(this, getPackageName()).build();
            startForeground(1, notification);
        }
        wakeUtils = new WakeUtils(getBaseContext());
        // The listener is registered before startWake(), so the first detection event already
        // reaches onEvent.
        wakeUtils.initWake(this);
        wakeUtils.startWake();
    }

    @Override
    public void onDestroy() {
        // Releases the detector before the notification is removed and the service is torn down.
        wakeUtils.releaseWake();
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public void onEvent(String name, String params, byte[] data, int offset, int length) {
        Log.d("info", "唤醒：" + String.format("event: name=%s, params=%s", name, params));
        if (name.equals("wp.data")) {
            try {
                JSONObject jsonObject = new JSONObject(params);
                // getInt and getString throw JSONException when a key is absent. That is caught
                // below and only printed, so a malformed event is dropped without a broadcast.
                int errorCode = jsonObject.getInt("errorCode");
                if (errorCode == 0) {
                    SharedPreferences sharedPreferences =
                            getBaseContext().getSharedPreferences("ticiqi", MODE_PRIVATE);
                    // The flag defaults to false, so no broadcast goes out until the preference
                    // has been set to true.
                    boolean Switch = sharedPreferences.getBoolean("yuyin", false);
                    if (Switch) {
                        String word = jsonObject.getString("word");
                        Intent intent = new Intent("ACTION_WAKEUP");
                        intent.putExtra("wake", word);
                        LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(intent);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if ("wp.exit".equals(name)) {

        }
    }

    public String getTopActivity(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Returns the class name of the top activity of the most recent task. get(0) throws if the
        // returned list is empty.
        return manager.getRunningTasks(1).get(0).topActivity.getClassName();
    }
}
