/*
 * Plays one audio stream at a time in a background service and relays playback state through the
 * default EventBus. onStartCommand reads a "url" extra, replaces any current player with a fresh
 * WlMedia, and starts playback once the player reports it is prepared; the listener callbacks post
 * reused EventBusBean objects tagged with integer types. Incoming EventBusBean messages with other
 * types pause, resume, switch the source of, or seek the same player. A receiver for
 * "ACTION_TIMER" arms a countdown that broadcasts the remaining time each second and shuts the
 * service down when it runs out.
 */
package me.dalretia.live;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.ywl5320.wlmedia.WlMedia;
import com.ywl5320.wlmedia.enums.WlComplete;
import com.ywl5320.wlmedia.enums.WlPlayModel;
import com.ywl5320.wlmedia.listener.WlOnMediaInfoListener;

import me.dalretia.live.beans.EventBusBean;
import me.dalretia.live.beans.SeekBean;
import me.dalretia.live.beans.TimeBean;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 控制播放音乐的服务，
 * 播放音频是使用 WlMedia。
 * 通知栏前台
 * 播放状态通过 EventBus 发布 EventBusBean 消息
 *
 */
public class MusicService extends Service {


    private WlMedia wlMusic;
    /**
     * Each bean is created on first use and then reused, so every post of one kind sends the same
     * object with new contents, and a subscriber that keeps a reference will see it change.
     */
    private EventBusBean timeEventBean, loadEventBean, errorEventBean, completeEventBean, pauseResumtEventBean;
    /**
     * Holds the current stream address; it is set to an empty string on error or completion so
     * that a later switch request for the same address passes the comparison in eventMsg.
     */
    private String url;
    /**
     * One TimeBean is reused for every time update rather than allocated per callback.
     */
    private TimeBean timeBean;
    private CountDownTimer countDownTimer;
    private TimerBroadCast timerBroadCast;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // On Android 8.0 and later a channel named after the package is created and the service is
        // promoted to the foreground with an empty notification under id 1; on older versions it
        // is not made foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(getPackageName(), getPackageName()
                    , NotificationManager.IMPORTANCE_DEFAULT);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(notificationChannel);
            Notification notification = new NotificationCompat.Builder(this, getPackageName()).build();
            this.startForeground(1, notification);
        }
        // Registering here lets eventMsg receive control messages for the whole life of the
        // service; it is undone at the end of onDestroy.
        EventBus.getDefault().register(this);
        wlMusic = new WlMedia();
        timeBean = new TimeBean();
        timerBroadCast = new TimerBroadCast();

        // The receiver is registered on the application context, so unregistering in onDestroy
        // must also go through getApplication().
        getApplication().registerReceiver(timerBroadCast, new IntentFilter("ACTION_TIMER"));


    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Playback is stopped first, then the countdown and receiver are released.
        if (wlMusic != null) {
            wlMusic.stop();
        }
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        try {
            if(timerBroadCast != null) {
                getApplication().unregisterReceiver(timerBroadCast);
            }
        } catch (Exception e) {

        }

        EventBus.getDefault().unregister(this);
    }

    /**
     * Any running countdown is cancelled first so only one sleep timer is ever active; time is in
     * milliseconds with a tick every 1000 ms, so 600000 gives ten minutes of ticks.
     */
    private void setCountDownTimer(long time) {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }

        countDownTimer = new CountDownTimer(time, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Each tick broadcasts the remaining milliseconds as the "time" extra of
                // "ACTION_TIMER_TICK", for example about 540000 one minute into a ten-minute
                // timer.
                Intent mintent = new Intent("ACTION_TIMER_TICK");
                mintent.putExtra("time", millisUntilFinished);
                sendBroadcast(mintent);
            }

            @Override
            public void onFinish() {
                // When the countdown reaches zero the service stops itself and runs its teardown,
                // which stops playback.
                stopSelf();
                onDestroy();
            }
        }.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no url, so the player is left untouched.
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }
        url = intent.getStringExtra("url");
        // Every start command discards the previous player and builds a new one, so sending a url
        // restarts playback from the beginning with looping on, volume 100 and audio only.
        if (wlMusic != null) {
            wlMusic.stop();
        }
        wlMusic = new WlMedia();
        wlMusic.setSource(url);
        wlMusic.setLoopPlay(true);
        wlMusic.setVolume(100);
        wlMusic.setPlayModel(WlPlayModel.PLAYMODEL_ONLY_AUDIO);
        wlMusic.setOnMediaInfoListener(new WlOnMediaInfoListener() {
            @Override
            public byte[] readBuffer(int pcmsize) {
                return new byte[0];
            }

            @Override
            public byte[] decryptBuffer(byte[] buffer) {
                return new byte[0];
            }

            @Override
            public void onPrepared() {
                // Playback begins only here, once the prepared() call at the end of onStartCommand
                // has finished loading the source.
                wlMusic.start();
            }

            @Override
            public void onError(int code, String msg) {
                if (errorEventBean == null) {
                    errorEventBean = new EventBusBean(4098, msg);
                } else {
                    errorEventBean.setType(4098);
                    errorEventBean.setObject(msg);
                }
                EventBus.getDefault().post(errorEventBean);
                // Clearing url lets a later type 4102 request with the same address go through.
                url = "";
            }

            @Override
            public void onComplete(WlComplete complete, String msg) {
                if (completeEventBean == null) {
                    completeEventBean = new EventBusBean(4100, true);
                } else {
                    completeEventBean.setType(4100);
                    completeEventBean.setObject(true);
                }
                EventBus.getDefault().post(completeEventBean);
                url = "";
            }

            @Override
            public void onLoopPlay(int loopPlaySize) {

            }

            @Override
            public void onTimeInfo(double cur, double total) {
                // The total comes from the player's duration rather than the total argument, and
                // both values are truncated to whole seconds, so 83.7 becomes 83.
                timeBean.setTotalSecs((int) wlMusic.getDuration());
                timeBean.setCurrSecs((int) cur);
                if (timeEventBean == null) {
                    timeEventBean = new EventBusBean(4097, timeBean);
                } else {
                    timeEventBean.setObject(timeBean);
                    timeEventBean.setType(4097);
                }
                EventBus.getDefault().post(timeEventBean);
            }

            @Override
            public void onLoad(boolean load) {
                if (loadEventBean == null) {
                    loadEventBean = new EventBusBean(4099, load);
                } else {
                    loadEventBean.setType(4099);
                    loadEventBean.setObject(load);
                }
                EventBus.getDefault().post(loadEventBean);
            }

            @Override
            public void onPause(boolean pause) {
                if (pauseResumtEventBean == null) {
                    pauseResumtEventBean = new EventBusBean(4103, pause);
                } else {
                    pauseResumtEventBean.setType(4103);
                    pauseResumtEventBean.setObject(pause);
                }
                EventBus.getDefault().post(pauseResumtEventBean);

            }

            @Override
            public void onSeekFinish() {

            }
        });

        wlMusic.prepared();

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs on the main thread. Type 4101 pauses when its object is true and resumes when false,
     * 4102 switches to a new url, and 4104 seeks to the SeekBean position; any other type,
     * including those this service posts itself, is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void eventMsg(EventBusBean bean) {
        if (bean.getType() == 4101) {
            if ((boolean) bean.getObject()) {
                wlMusic.pause();
            } else {
                wlMusic.resume();
            }
        } else if (bean.getType() == 4102) {
            if (wlMusic != null) {
                String nextUrl = (String) bean.getObject();
                // Comparing with the current url keeps a request for the same stream from
                // restarting it; next() is called before the new source is set.
                if (!url.equals(nextUrl)) {
                    url = nextUrl;
                    wlMusic.next();
                    wlMusic.setSource(url);
                }
            }

        } else if (bean.getType() == 4104) {
            if (wlMusic != null) {
                SeekBean seekBean = (SeekBean) bean.getObject();
                wlMusic.seek(seekBean.getPosition());
            }

        }
    }

    class TimerBroadCast extends BroadcastReceiver {

        // 0-6 选择定时关闭时长，7 取消定时
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("ACTION_TIMER")) {
                // A missing extra defaults to 0, a ten-minute timer. Values 0 to 6 map to 10, 15,
                // 30, 45, 60, 90 and 120 minutes, and any value above 7 or below 0 changes
                // nothing.
                int timerType = intent.getIntExtra("time", 0);
                if (timerType == 0) {
                    setCountDownTimer(600000);
                } else if (timerType == 1) {
                    setCountDownTimer(900000);
                } else if (timerType == 2) {
                    setCountDownTimer(1800000);
                } else if (timerType == 3) {
                    setCountDownTimer(2700000);
                } else if (timerType == 4) {
                    setCountDownTimer(3600000);
                } else if (timerType == 5) {
                    setCountDownTimer(5400000);
                } else if (timerType == 6) {
                    setCountDownTimer(7200000);
                } else if (timerType == 7) {
                    if (countDownTimer != null) {
                        countDownTimer.cancel();
                        countDownTimer = null;
                    }
                }
            }
        }
    }
}
