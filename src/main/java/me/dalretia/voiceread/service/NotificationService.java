/*
 * Runs as a service that watches the clipboard and, depending on stored preferences, either speaks
 * newly copied text or shows it in a popup window through ReadBackTts. onCreate moves the service
 * to the foreground on Android O and later, then calls initData. initData creates the speech
 * helper, opens the "voiceread" preferences, registers a broadcast receiver and installs the
 * clipboard listener. The listener and onDestroy share the readBackTts, sp and clipListener
 * fields, and onDestroy releases what initData set up.
 */
package me.dalretia.voiceread.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import me.dalretia.voiceread.utils.ReadBackTts;

/**
 * 通知栏服务
 */
public class NotificationService extends Service {
    private ReadBackTts readBackTts;
    private SharedPreferences sp;
    /**
     * Kept so that onDestroy can remove this same listener instance from the clipboard manager.
     */
    private ClipboardManager.OnPrimaryClipChangedListener clipListener;

    public NotificationService() {
    }
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }
    private String url = "";
    @Override
    public void onCreate() {
        super.onCreate();
        // Below Android O no channel or foreground notification is created, and only initData
        // runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // The package name serves as both the channel id and the channel name, and the builder
            // below uses the same id, so the two must match.
            NotificationChannel notificationChannel = new NotificationChannel(getPackageName(), getPackageName(), NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(notificationChannel);
            Notification notification = new NotificationCompat.Builder(this, getPackageName()).build();
            // startForeground needs a nonzero notification id, here 1.
            startForeground(1, notification);
        }
        initData();
    }

    private void initData() {
        readBackTts = new ReadBackTts(this);
        sp = getSharedPreferences("voiceread", Context.MODE_PRIVATE);
        notificationBroadCast = new NotificationBroadCast();
        IntentFilter intentFilter = new IntentFilter("ACTION_START");
        registerReceiver(notificationBroadCast, intentFilter);

            final ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            // Replaces whatever is on the clipboard with empty plain text before the listener is
            // added.
            ClipData clipData = ClipData.newPlainText("", "");
            clipboardManager.setPrimaryClip(clipData);
            clipboardManager.addPrimaryClipChangedListener(clipListener = new ClipboardManager.OnPrimaryClipChangedListener() {
                // Time in milliseconds of the last clipboard change, whether it was handled or
                // skipped; it starts at 0, so the first change always passes the 200 ms check.
                private long previousTime = 0l;

                @Override
                public void onPrimaryClipChanged() {
                    if (clipboardManager.hasPrimaryClip() && clipboardManager.getPrimaryClip().getItemCount() > 0) {
                        CharSequence addedText = clipboardManager.getPrimaryClip().getItemAt(0).getText();
                        if (addedText != null) {
                            Long currentTime = System.currentTimeMillis();// 获取当前时间
                            // A change less than 200 ms after the previous one is dropped but
                            // still moves previousTime. For changes at t, t+150 and t+300, only t
                            // is handled, because each later gap is 150 ms.
                            if (currentTime - previousTime < 200) {
                                previousTime = currentTime;
                                return;
                            }
                            // sp is already set in initData before the listener exists; this reads
                            // it again only if the field is null.
                            if (sp == null) {
                                sp = getSharedPreferences("voiceread", Context.MODE_PRIVATE);
                            }
                            previousTime = currentTime;
                            // The "copy" switch defaults to on. When it is off, the next change
                            // with text stops the service instead of acting on it.
                            if (sp.getBoolean("copy", true)) {
                                // copy_readdirect chooses between speaking the text straight away
                                // and showing it with toastWindow. Both branches apply the same
                                // type filter.
                                if (sp.getBoolean("copy_readdirect", false)) {
                                    if (sp.getString("type", "all").equals("all")) {
                                        readBackTts.readDirect(addedText.toString());
                                    } else {
                                        if (sp.getString("type", "all").equals("link") && addedText.toString().startsWith("http")) {
                                            readBackTts.readDirect(addedText.toString());
                                        } else {
                                            if (sp.getString("type", "all").equals("text") && !addedText.toString().startsWith("http")) {
                                                readBackTts.readDirect(addedText.toString());
                                            }
                                        }
                                    }
                                } else {
                                    if (sp.getString("type", "all").equals("all")) {
                                        readBackTts.toastWindow(addedText.toString());
                                    } else {
                                        if (sp.getString("type", "all").equals("link") && addedText.toString().startsWith("http")) {
                                            readBackTts.toastWindow(addedText.toString());
                                        } else {
                                            if (sp.getString("type", "all").equals("text") && !addedText.toString().startsWith("http")) {
                                                readBackTts.toastWindow(addedText.toString());
                                            }
                                        }
                                    }
                                }
                            } else {
                                stopSelf();
                            }
                        }
                    }
                }
            });
    }
    /**
     * Registered in initData for the "ACTION_START" action and unregistered in onDestroy;
     * receiving it only writes a log line.
     */
    NotificationBroadCast notificationBroadCast;
    class NotificationBroadCast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("info", "通知栏ACTION");
        }
    }
    @Override
    public void onDestroy() {
        // Drops the foreground notification, then releases the clipboard listener, the speech engine and the receiver.
        stopForeground(true);// 取消图标
        super.onDestroy();
        // clipListener stays null if initData stopped before the listener was added.
        if (clipListener != null) {
            ((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE)).removePrimaryClipChangedListener(clipListener);
        }
        if (readBackTts != null){
            readBackTts.realease();
        }
        if (notificationBroadCast != null){
            unregisterReceiver(notificationBroadCast);
        }
        stopSelf();
    }
}
