/*
 * A FrameLayout audio player that inflates its controls, keeps one MediaPlayer and walks a list of
 * Text2Voice items by currentIndex. play(String) creates the player and prepares it
 * asynchronously. onPrepared then starts or holds playback according to autoPlay, sets the
 * duration and starts a one-second Timer whose messages refresh the seek bar through the handler.
 * When a track completes, MODE decides whether to stop, replay, pick a random item or move to the
 * next one. In voice mode, play, last, next and list selection leave MediaPlayer alone: they
 * update the text and notify the registered listeners. Bottom sheets offer the playlist, playback
 * speeds and a sleep timer that finishes the Activity when it runs out.
 */
package me.dalretia.text2voice.view;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import me.dalretia.recyclerview.adapter.BaseSmartAdapter;
import me.dalretia.text2voice.R;
import me.dalretia.text2voice.adapter.ListAudioAdapter2;
import me.dalretia.text2voice.adapter.ListBeiSuAdapter;
import me.dalretia.text2voice.adapter.ListTimerAdapter;
import me.dalretia.text2voice.entity.Text2Voice;
import me.dalretia.text2voice.utils.AnimationUtils;
import me.dalretia.voiceread.utils.Utils;
import me.dalretia.voiceread.views.SpanTextView;

/**
 * 介绍：自定义的播放器
 */

public class AudioPlayView2 extends FrameLayout implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener, BaseSmartAdapter.OnRecyclerViewItemClickListener {

    /**
     * Saved by init and used to build dialogs and toasts; the sleep timer also casts it to
     * Activity, so the view must be created with an Activity context.
     */
    private Context context;
    @BindView(R.id.tv_duration)
    TextView tv_duration;
    @BindView(R.id.tv_current)
    TextView tv_current;
    @BindView(R.id.sb)
    SeekBar seekBar;
    @BindView(R.id.iv_play)
    ImageView iv_play;
    @BindView(R.id.iv_mode)
    ImageView iv_mode;
    @BindView(R.id.iv_last)
    ImageView iv_last;
    @BindView(R.id.iv_next)
    ImageView iv_next;
    @BindView(R.id.iv_list)
    ImageView iv_list;
    @BindView(R.id.tv_beisu)
    TextView tv_beisu;
    @BindView(R.id.iv_timer)
    ImageView iv_timer;
    @BindView(R.id.ll_time)
    LinearLayout ll_time;
    @BindView(R.id.tv_content)
    SpanTextView tv_content;
    /**
     * True while playback is paused or stopped. The TimerTask reads it to skip UI refreshes, and
     * in voice mode it only tracks which icon iv_play shows.
     */
    private boolean pause = false;
    /**
     * Read only in onPrepared to decide between start and hold; playMusic and the completed branch
     * of onStopTrackingTouch force it to true.
     */
    private boolean autoPlay = true;//当前是否默认就播放音乐
    private boolean loop = false;//是否循环播放
    /**
     * setList replaces it by reference, and currentIndex indexes into it.
     */
    private ArrayList<Text2Voice> list = new ArrayList<>();
    /**
     * Labels for the speed sheet. The clicked position is both the index passed to Utils.getSpeed
     * and the stored currentBeiSuIndex; position 2 is the normal-speed label.
     */
    private ArrayList<String> beisuList =new ArrayList<>();
    /**
     * The last source given to play(String) or chosen by playMusic, reused to set the data source
     * again once playback has completed.
     */
    private String url = "";
    private SmartDialog smartDialog;//进度条

    private final int STATUS_TIMER = 0;
    /**
     * Created only in play(String) and nulled by stop(). updateTimer, initInfo and the non-voice
     * branch of play() use it directly, so play(String) must run first.
     */
    private MediaPlayer mediaPlayer;
    private TimerTask timerTask;
    private Timer timer;
    private long duration = 0;//总时长
    /**
     * A Handler built without a Looper binds to the thread that constructs the view. Timer ticks
     * arrive here from the Timer thread, so the views are touched only on that thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            if (message.what == STATUS_TIMER) {
                updateTimer();
            }
        }
    };

    /**
     * Holds whichever sheet, the playlist or the speed list, was opened last. The iv_close case in
     * onClick and the speed selection both dismiss it.
     */
    private BottomSheetDialog bottomSheetDialog;
    /**
     * The sleep-timer sheet, kept separately so onItemClick and onTick can reach it.
     */
    private BottomSheetDialog timerDialog;

    /**
     * Reassigned each time any sheet opens, so it always points at the most recent sheet's list.
     */
    private RecyclerView recyclerView;
    private LinearLayoutManager linearLayoutManager;

    private ListAudioAdapter2 listAdapter;
    private ListBeiSuAdapter beiSuAdapter;
    private ListTimerAdapter listTimerAdapter;//计时器适配器

    private ImageView iv_close;//收起提示
    private TextView tv_timer;//提示

    private int MODE = 0;//播放的模式 0 播放一次 1 单曲循环 2 随机播放 3列表循环
    private int currentIndex = 0;//当前播放的下标 用于记录当前播放的状态 和点击切换 上一首 下一首等
    /**
     * Index into beisuList; the default 2 is the third label, the normal speed.
     */
    private int currentBeiSuIndex=2;//当前的倍速 默认为1.0
    private OnPlayClickListener onPlayClickListener;
    private OnLastClickListener onLastClickListener;
    private OnNextClickListener onNextClickListener;

    /**
     * Set by onCompletion, and by onError in mode 1, after the player was reset. While true,
     * play() and onStopTrackingTouch set the data source and prepare again instead of calling
     * start or seekTo.
     */
    private boolean complete = false;//当前播放完成

    private CountDownTimer countDownTimer;
    /**
     * Remaining sleep-timer milliseconds, updated by onTick and 0 when no timer runs.
     */
    private long time = 0;
    private ArrayList<String> listTimer = new ArrayList<>();//定时关闭

    private boolean voice = false;//标识是否是语音合成列表

    private View view;//当前的布局

    /***
     * 初始化相关
     * @param context
     */
    private void init(Context context) {
        this.context = context;
        // Because root is non-null, inflate attaches the layout and returns this view.
        // ButterKnife.bind therefore binds this class's @BindView fields to the inflated children.
        view = LayoutInflater.from(context).inflate(R.layout.layout_audio2, this);
        ButterKnife.bind(view);

        // Every control routes to the single onClick switch below.
        seekBar.setOnSeekBarChangeListener(this);
        iv_play.setOnClickListener(this);
        iv_mode.setOnClickListener(this);
        iv_last.setOnClickListener(this);
        iv_next.setOnClickListener(this);
        iv_list.setOnClickListener(this);
        iv_timer.setOnClickListener(this);
        tv_beisu.setOnClickListener(this);

        AnimationUtils.addTouchDrak(iv_play, true);
        AnimationUtils.addTouchDrak(iv_mode, true);
        AnimationUtils.addTouchDrak(iv_last, true);
        AnimationUtils.addTouchDrak(iv_next, true);
        AnimationUtils.addTouchDrak(iv_list, true);

        // A loading dialog shown while the player prepares and dismissed in onPrepared and
        // onError.
        smartDialog = new SmartDialog(context, R.style.loadingDialog, R.layout.layout_loading);
        smartDialog.setCanceledOnTouchOutside(false);

        // The order must match onItemClick: positions 0 to 6 map to 10, 15, 30, 45, 60, 90 and 120
        // minutes, and position 7 cancels.
        listTimer.add("10分钟后关闭");
        listTimer.add("15分钟后关闭");
        listTimer.add("30分钟后关闭");
        listTimer.add("45分钟后关闭");
        listTimer.add("60分钟后关闭");
        listTimer.add("90分钟后关闭");
        listTimer.add("120分钟后关闭");
        listTimer.add("取消定时关闭");

        beisuList.add("0.5倍");
        beisuList.add("0.75倍");
        beisuList.add("1倍（正常）");
        beisuList.add("1.25倍");
        beisuList.add("1.5倍");
        beisuList.add("2.0倍");
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /**
     * Only stores the index and the list; nothing plays until play(String) or playMusic runs.
     */
    public void setList(int currentIndex, ArrayList<Text2Voice> list) {
        this.currentIndex = currentIndex;
        this.list = list;
    }

    /***
     * 控制是显示列表信息还是仅显示控制信息
     *
     * @param voice
     */
    public void setNetOrLocal(boolean voice) {
        this.voice = voice;
        // In voice mode the time row is hidden, because MediaPlayer progress does not drive the
        // view.
        if (voice) {
            ll_time.setVisibility(View.GONE);
        } else {
            ll_time.setVisibility(View.VISIBLE);
        }
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /***
     * 设置是否循环播放
     *
     * @param loop
     */
    public void setLoop(boolean loop) {
        // Maps the flag onto MODE 1 or 0 without changing the iv_mode icon. With looping on,
        // MediaPlayer restarts the track itself and does not call onCompletion.
        this.loop = loop;
        if (loop){
            MODE=1;//如果是循环播放 则单曲循环
        }else {
            MODE=0;
        }
        if (mediaPlayer != null) {
            mediaPlayer.setLooping(loop);
        }
    }

    /***
     * MediaPlayer播放音频
     *
     * @param url
     */
    public void play(String url) {
        this.url = url;
        // A fresh player is created on each call. If setDataSource throws, the method returns
        // before listeners are attached or preparation starts.
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(url);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        mediaPlayer.setOnBufferingUpdateListener(this);//网络缓冲信息
        mediaPlayer.setOnInfoListener(this);//开始缓冲信息
        mediaPlayer.setOnPreparedListener(this);//缓冲完成，准备播放
        mediaPlayer.setOnErrorListener(this);//播放错误
        mediaPlayer.setOnCompletionListener(this);//播放完成
        mediaPlayer.setScreenOnWhilePlaying(true);//屏幕常亮
        mediaPlayer.setLooping(loop);

        // Returns at once; playback continues in onPrepared, or in onError if preparation fails.
        mediaPlayer.prepareAsync();//准备音频的播放
        if (smartDialog != null) {
            smartDialog.show();
        }
    }

    /***
     * 播放过程中动态改变UI时间
     */
    private void initTimer() {
        // Cancelling first keeps repeated onPrepared calls from stacking several one-second
        // timers.
        cancelTimer();
        timerTask = null;
        timer = null;

        // Runs on the Timer's own thread, so it only posts a message and never touches views.
        timerTask = new TimerTask() {
            @Override
            public void run() {
                if (mediaPlayer != null && !pause) {
                    handler.obtainMessage(STATUS_TIMER).sendToTarget();
                }
            }
        };
        timer = new Timer();
        // No initial delay, then one tick every 1000 ms.
        timer.schedule(timerTask, 0, 1000);
    }

    private void cancelTimer() {
        // Drops any STATUS_TIMER messages still queued, so updateTimer does not run after stop()
        // has nulled the player.
        handler.removeCallbacksAndMessages(null);
        if (timerTask != null) {
            timer.cancel();
            timerTask.cancel();
            timer.purge();
        }
        timerTask = null;
        timer = null;
    }

    /***
     * 刷新播放时间和进度
     */
    private void updateTimer() {
        // The seek bar max is the duration in ms (see initInfo), so progress is the position in
        // ms. For example, 90000 of 180000 puts the thumb halfway.
        tv_current.setText(Utils.generateTime(mediaPlayer.getCurrentPosition()));
        seekBar.setProgress(mediaPlayer.getCurrentPosition());
    }

    public AudioPlayView2(Context context) {
        super(context);
        init(context);
    }

    public AudioPlayView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AudioPlayView2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /***
     * 播放列表
     */
    private void showList() {
        // A new dialog and adapter are built on each open. The close button goes to onClick, which
        // dismisses bottomSheetDialog.
        bottomSheetDialog = new BottomSheetDialog(context);
        bottomSheetDialog.setContentView(R.layout.layout_list2);
        bottomSheetDialog.show();
        recyclerView = bottomSheetDialog.findViewById(R.id.rv);
        iv_close = bottomSheetDialog.findViewById(R.id.iv_close);
        iv_close.setOnClickListener(this);
        listAdapter = new ListAudioAdapter2(context, R.layout.item_list, list);
        linearLayoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(listAdapter);
        // A separate listener is needed because this class's own onItemClick handles the
        // sleep-timer list.
        listAdapter.setOnItemClickListener(new AudioItemClick());

        listAdapter.setIndex(currentIndex);
    }
    //定时关闭
    private void showTimerList() {
        // Reuses the same layout. Its close button gets its own listener because the iv_close case
        // in onClick dismisses bottomSheetDialog, not timerDialog.
        timerDialog = new BottomSheetDialog(context);
        timerDialog.setContentView(R.layout.layout_list2);
        timerDialog.show();
        recyclerView = timerDialog.findViewById(R.id.rv);
        iv_close = timerDialog.findViewById(R.id.iv_close);
        tv_timer = timerDialog.findViewById(R.id.tv_timer);
        iv_close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                timerDialog.dismiss();
            }
        });

        tv_timer.setVisibility(VISIBLE);
        // Shows the remaining countdown if one is running, otherwise the default title.
        if (time != 0) {
            tv_timer.setText(Utils.generateTime(time));
        } else {
            tv_timer.setText("定时关闭");
        }
        listTimerAdapter = new ListTimerAdapter(context, R.layout.item_list, listTimer);
        linearLayoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(listTimerAdapter);

        // Clicks go to this class's onItemClick, which maps positions to durations.
        listTimerAdapter.setOnItemClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_play:
                play();
                break;
            case R.id.iv_mode:
                changeMode();
                break;
            case R.id.iv_next:
                next();
                break;
            case R.id.iv_last:
                last();
                break;
            case R.id.iv_list:
                showList();
                break;
            case R.id.iv_timer:
                showTimerList();
                break;
            case R.id.tv_beisu:
                showBeiSuList();
                break;
            case R.id.iv_close:
                bottomSheetDialog.dismiss();
                break;
        }
    }

    //显示倍速列表
    public void showBeiSuList(){
        // The speed sheet reuses the bottomSheetDialog field, so its iv_close click in onClick
        // dismisses this sheet.
        bottomSheetDialog = new BottomSheetDialog(context);
        bottomSheetDialog.setContentView(R.layout.layout_list2);
        bottomSheetDialog.show();
        recyclerView = bottomSheetDialog.findViewById(R.id.rv);
        iv_close = bottomSheetDialog.findViewById(R.id.iv_close);
        tv_timer = bottomSheetDialog.findViewById(R.id.tv_timer);
        // tv_timer is reused here as the sheet title.
        tv_timer.setText("倍速播放");
        iv_close.setOnClickListener(this);

        beiSuAdapter = new ListBeiSuAdapter(context, R.layout.item_list, beisuList);
        linearLayoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(beiSuAdapter);
        beiSuAdapter.setOnItemClickListener(new BeiSuItemClick());
        beiSuAdapter.setIndex(currentBeiSuIndex);
    }
    /***
     * 描述：音乐播放或暂停
     */
    public void play() {
        if (voice) {
            // The listener gets the pause value before it is toggled, so true means playback is
            // resuming. In voice mode onPlayClickListener must be set.
            onPlayClickListener.OnPlayClickListener(pause);
            if (pause) {
                pause = false;
                iv_play.setImageResource(R.drawable.ra_ic_state_broadcast_pause_nor);
            } else {
                pause = true;
                iv_play.setImageResource(R.drawable.ra_ic_state_broadcast_play_nor);
            }
            return;
        }
        // After completion the player was reset to Idle, so it needs a data source and preparation
        // again; onPrepared then decides about starting.
        if (complete) {
            try {
                mediaPlayer.setDataSource(url);
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            mediaPlayer.prepareAsync();
        } else {
            if (pause) {
                mediaPlayer.start();
                // applySpeed only acts while playing, so it must come after start().
                applySpeed();
                pause = false;
                iv_play.setImageResource(R.drawable.ra_ic_state_broadcast_pause_nor);
            } else {
                mediaPlayer.pause();
                pause = true;
                iv_play.setImageResource(R.drawable.ra_ic_state_broadcast_play_nor);
            }
        }

    }

    /***
     * 描述：仅在播放时暂停
     */
    public void pause() {
        // Does nothing when there is no player or it is not playing, so calling it twice is
        // harmless.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            pause = true;
            iv_play.setImageResource(R.drawable.ra_ic_state_broadcast_play_nor);
        }
    }

    /***
     * 切换播放模式
     */
    private void changeMode() {
        // Cycles 0, 1, 2, 3 and back to 0.
        if (MODE == 3) {
            MODE = 0;
        } else {
            MODE++;
        }
        // Leaving mode 1 turns looping off. Entering mode 1 here does not turn it on, so
        // single-loop then repeats through onCompletion and playRecycle.
        if (MODE != 1) {
            loop = false;
            if (mediaPlayer != null) {
                mediaPlayer.setLooping(false);
            }
        }
        switch (MODE) {
            case 0:
                Toast.makeText(context, "播放一次", Toast.LENGTH_SHORT).show();
                iv_mode.setImageResource(R.drawable.icon_one_mode_voice);
                break;
            case 1:
                Toast.makeText(context, "单曲循环播放", Toast.LENGTH_SHORT).show();
                iv_mode.setImageResource(R.drawable.icon_singgle_mode_voice);
                break;
            case 2:
                Toast.makeText(context, "列表随机播放", Toast.LENGTH_SHORT).show();
                iv_mode.setImageResource(R.drawable.icon_suiji_mode_voice);
                break;
            case 3:
                Toast.makeText(context, "列表循环", Toast.LENGTH_SHORT).show();
                iv_mode.setImageResource(R.drawable.icon_list_mode_voice);
                break;
        }
    }

    //上一首
    private void last() {
        boolean isLast = false;
        // At index 0 no move is made and a toast is shown. In voice mode the new index only
        // updates the text and adapter, then notifies the listener.
        if ((currentIndex - 1) >= 0) {
            currentIndex--;
            isLast = true;
            if (voice) {
                tv_content.setText(Html.fromHtml(list.get(currentIndex).getContent()));
                if (listAdapter != null) {
                    listAdapter.setIndex(currentIndex);
                }
                onLastClickListener.OnLastClickListener();
                return;
            }
        }
        if (isLast) {
            playMusic(currentIndex);
        } else {
            Toast.makeText(context, "当前已经是第一首歌曲了", Toast.LENGTH_SHORT).show();
        }

    }

    /***
     * 播放下一首
     */
    private void next() {
        final int count = list.size();
        boolean isNext = false;
        // For example, with 5 items and currentIndex 4, 5 < 5 fails and the toast is shown.
        if ((currentIndex + 1) < count) {
            currentIndex++;
            isNext = true;
            if (voice) {
                tv_content.setText(Html.fromHtml(list.get(currentIndex).getContent()));
                if (listAdapter != null) {
                    listAdapter.setIndex(currentIndex);
                }
                onNextClickListener.OnNextClickListener();
                return;
            }
        }
        if (isNext) {
            playMusic(currentIndex);
        } else {
            Toast.makeText(context, "当前已经是最后一首歌曲了", Toast.LENGTH_SHORT).show();
        }
    }

    /***
     * 播放音乐
     * @param index
     */
    private void playMusic(int index) {
        if (list.size() == 0) {
            Toast.makeText(context, "当前播放列表为空", Toast.LENGTH_SHORT).show();
            return;
        }
        autoPlay = true;//直接自动播放
        // Prefers the item's file URL and falls back to its file name when the URL is empty.
        url = TextUtils.isEmpty(list.get(index).getFileUrl()) ? list.get(index).getFileName() : list.get(index).getFileUrl();
        System.out.println("地址：" + url);
        tv_content.setText(list.get(index).getContent());
        if (mediaPlayer != null) {
            // reset returns the player to Idle, which setDataSource requires. With no player, only
            // the index, text and adapter change.
            mediaPlayer.reset();
            try {
                mediaPlayer.setDataSource(url);
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            mediaPlayer.prepareAsync();//准备音频的播放
        }
        if (listAdapter != null) {
            listAdapter.setIndex(currentIndex);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    /***
     * 停止拖动后改变进度条
     * @param seekBar
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // After completion the player is re-prepared with autoPlay on, and the dragged position is
        // not applied in this branch.
        if (complete) {
            try {
                mediaPlayer.setDataSource(url);
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            mediaPlayer.prepareAsync();
            autoPlay = true;//停止的时候设置重新播放
        } else {
            // seekTo takes ms, matching the seek bar's scale set in initInfo.
            mediaPlayer.seekTo(seekBar.getProgress());
            mediaPlayer.start();
            applySpeed();
        }
        // Both branches leave the view in the playing state.
        iv_play.setImageResource(R.drawable.ra_ic_state_broadcast_pause_nor);
        pause = false;
        complete = false;
    }

    /***
     * 停止播放
     */
    public void stop() {
        if (mediaPlayer != null) {
            // After release the player is unusable; play(String) must create a new one before
            // other playback calls.
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            pause = true;
            cancelTimer();
        }
        // Stopping also cancels the sleep timer, so it cannot finish the Activity later.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
        Log.i("info", "缓冲进度：" + percent);
    }

    @Override
    public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
        // Returning false reports info events as not consumed.
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        if (smartDialog != null) {
            smartDialog.dismiss();
        }
        // A fresh preparation clears the completed state so play() goes back to start and pause.
        complete = false;
        if (autoPlay) {
            mediaPlayer.start();
            applySpeed();
            pause = false;
            iv_play.setImageResource(R.drawable.ra_ic_state_broadcast_pause_nor);
        } else {
            pause = true;
            iv_play.setImageResource(R.drawable.ra_ic_state_broadcast_play_nor);
        }
        // The timer starts even when holding; its task skips ticks while pause is true.
        initTimer();
        initInfo();
    }

    /***
     * 设置文件的总时长
     */
    private void initInfo() {
        // getDuration is in ms and is cast to int for the seek bar max.
        duration = mediaPlayer.getDuration();
        tv_current.setText(Utils.generateTime(mediaPlayer.getCurrentPosition()));
        tv_duration.setText(Utils.generateTime(duration));
        seekBar.setMax((int) duration);
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        // Outside single-loop mode, returning false tells MediaPlayer the error was not handled,
        // so it then calls onCompletion, which carries on according to MODE.
        if (smartDialog != null) {
            smartDialog.dismiss();
        }
        // Reset to Idle so the player can take a new data source later.
        mediaPlayer.reset();
        if (MODE == 1) {
            // In single-loop mode the same source would only fail again, so playback stops here.
            pause = true;
            complete = true;
            reset();
            return true;
        }
        return false;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Both flags are set before dispatch. Modes 1 to 3 prepare a new source through playMusic,
        // and onPrepared clears complete again.
        pause = true;
        complete = true;
        switch (MODE) {
            case 0:
                //重置播放状态 不再继续播放
                reset();
                break;
            case 1:
                playRecycle();
                break;
            case 2:
                randomPlay();
                break;
            case 3:
                listPlay();
                break;
        }
    }

    /***
     * 开始重置播放状态
     */
    public void reset() {
        // In voice mode only the UI and the pause flag reset; otherwise the player returns to
        // Idle.
        seekBar.setProgress(0);
        tv_current.setText("00:00");
        iv_play.setImageResource(R.drawable.ra_ic_state_broadcast_play_nor);
        if (voice) {
            pause = true;
            return;
        }
        mediaPlayer.reset();
    }

    public void playRecycle() {
        playMusic(currentIndex);//单曲循环播放
    }

    /***
     * 随机播放
     */
    public void randomPlay() {
        // Math.random lies in [0, 1), so the product floors to 0 through size-1. For example, size
        // 4 and 0.8 gives index 3. The same item can be picked again.
        currentIndex = (int) (Math.random() * (list.size()));
        if (voice) {
            listAdapter.setIndex(currentIndex);
            tv_content.setText(Html.fromHtml(list.get(currentIndex).getContent()));
            onNextClickListener.OnNextClickListener();
            return;
        }
        playMusic(currentIndex);
    }

    /***
     * 列表循环
     */
    public void listPlay() {
        // Wraps to the start. For example, with size 3 and index 2, the index becomes 3, which
        // equals size, so it resets to 0.
        currentIndex++;
        if (currentIndex == list.size()) {
            currentIndex = 0;//直接从头播放
        }
        if (voice) {
            listAdapter.setIndex(currentIndex);
            tv_content.setText(Html.fromHtml(list.get(currentIndex).getContent()));
            onNextClickListener.OnNextClickListener();
            return;
        }
        playMusic(currentIndex);
    }

    public int getMode() {
        return MODE;
    }

    @Override
    public void onItemClick(View view, int position) {
        if (position == 0) {
            // For example, position 2 passes 30*60*1000 = 1,800,000 ms.
            setCountDownTimer(10 * 60 * 1000);
        } else if (position == 1) {
            setCountDownTimer(15 * 60 * 1000);
        } else if (position == 2) {
            setCountDownTimer(30 * 60 * 1000);
        } else if (position == 3) {
            setCountDownTimer(45 * 60 * 1000);
        } else if (position == 4) {
            setCountDownTimer(60 * 60 * 1000);
        } else if (position == 5) {
            setCountDownTimer(90 * 60 * 1000);
        } else if (position == 6) {
            setCountDownTimer(120 * 60 * 1000);
        } else if (position == 7) {
            // The last entry cancels any countdown and restores the default title.
            if (countDownTimer != null) {
                countDownTimer.cancel();
                countDownTimer = null;
            }
            time = 0;
            tv_timer.setText("定时关闭");
        }
        // The sheet closes after every choice, including a cancel.
        timerDialog.dismiss();
    }

    /***
     * 点击定时关闭事件
     */
    private void setCountDownTimer(long millis) {
        // Cancelling the previous countdown keeps only one timer able to finish the Activity.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        // Ticks every 1000 ms. The label updates only while the timer sheet is showing, but time
        // is kept so reopening the sheet shows it.
        countDownTimer = new CountDownTimer(millis, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                time = millisUntilFinished;
                if (tv_timer != null && timerDialog != null && timerDialog.isShowing()) {
                    tv_timer.setText(Utils.generateTime(time));
                }
            }

            @Override
            public void onFinish() {
                time = 0;
                ((Activity) context).finish();//结束界面
            }
        }.start();
    }

    /**
     * Only moves the index; it neither plays nor updates the list highlight.
     */
    public void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
    }

    public void setOnPlayClickListener(OnPlayClickListener onPlayClickListener) {
        this.onPlayClickListener = onPlayClickListener;
    }

    public void setOnLastClickListener(OnLastClickListener onLastClickListener) {
        this.onLastClickListener = onLastClickListener;
    }

    public void setOnNextClickListener(OnNextClickListener onNextClickListener) {
        this.onNextClickListener = onNextClickListener;
    }

    public SpanTextView getTextView() {
        return tv_content;
    }

    /**
     * Switches the time labels and seek bar to the gray style.
     */
    public void setLocalStyle() {
        tv_current.setTextColor(getResources().getColor(R.color.light_black_mode));
        tv_duration.setTextColor(getResources().getColor(R.color.light_black_mode));
        seekBar.setProgressDrawable(getResources().getDrawable(R.drawable.bg_seekbar_gray));
    }


    public interface OnPlayClickListener {
        /**
         * Receives the pause state before play() toggles it, so true means playback is resuming.
         */
        void OnPlayClickListener(boolean isStart);
    }

    public interface OnLastClickListener {
        void OnLastClickListener();
    }

    public interface OnNextClickListener {
        void OnNextClickListener();
    }

    class AudioItemClick implements BaseSmartAdapter.OnRecyclerViewItemClickListener {
        @Override
        public void onItemClick(View view, int position) {
            // In voice mode a tap notifies through onNextClickListener even when the chosen item
            // comes before the current one.
            if (voice) {
                currentIndex = position;
                listAdapter.setIndex(position);
                tv_content.setText(Html.fromHtml(list.get(currentIndex).getContent()));
                onNextClickListener.OnNextClickListener();
                return;
            }
            currentIndex = position;
            playMusic(currentIndex);
            listAdapter.setIndex(position);
        }
    }

    private void applySpeed() {
        // Requires API 23 and a playing player. The fully qualified Utils is the text2voice helper
        // that maps a speed index, not the imported voiceread Utils.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.setPlaybackParams(new PlaybackParams().setSpeed(me.dalretia.text2voice.utils.Utils.getSpeed(currentBeiSuIndex)));
        }
    }

    //点击倍速播放
    class BeiSuItemClick implements BaseSmartAdapter.OnRecyclerViewItemClickListener {
        @Override
        public void onItemClick(View view, int position) {
            currentBeiSuIndex=position;
            beiSuAdapter.setIndex(currentBeiSuIndex);
            // PlaybackParams needs API 23. The speed is applied only while playing. Otherwise
            // applySpeed applies the stored index when playback starts again.
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
                if (mediaPlayer!=null&&mediaPlayer.isPlaying()){
                    // Starting from the current params keeps their other settings and changes only
                    // the speed.
                    PlaybackParams params = mediaPlayer.getPlaybackParams();
                    params.setSpeed(me.dalretia.text2voice.utils.Utils.getSpeed(position));
                    mediaPlayer.setPlaybackParams(params);
                }
            }
            // The label follows the chosen index even when the speed could not be applied yet.
            tv_beisu.setText(me.dalretia.text2voice.utils.Utils.getSpeedString(position));
            if (bottomSheetDialog!=null){
                bottomSheetDialog.dismiss();
            }
        }
    }
}
