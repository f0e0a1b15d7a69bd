/*
 * Provides a playback panel as a FrameLayout that plays a list of Read entries through a
 * MediaPlayer, with a seek bar, previous and next buttons, a four-state play mode, a sleep timer
 * and a speed picker shown in bottom sheets. Loading runs from play(url) or playMusic through
 * prepareAsync to onPrepared. onPrepared starts playback when autoPlay is set and begins a
 * one-second Timer whose task posts to a Handler, which updates the seek bar and elapsed time.
 * onCompletion picks the next action from MODE, and the pause and complete flags shared by play,
 * the seek bar and the callbacks decide whether the player is resumed, paused or prepared again.
 * When voice is set, play, previous and next drive no player: they update the text and list
 * selection and call the host's listeners.
 */
package me.dalretia.voiceread.views;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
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
import me.dalretia.text2voice.adapter.ListBeiSuAdapter;
import me.dalretia.text2voice.adapter.ListTimerAdapter;
import me.dalretia.text2voice.utils.AnimationUtils;
import me.dalretia.text2voice.view.SmartDialog;
import me.dalretia.voiceread.adapter.ListAudioAdapter;
import me.dalretia.voiceread.entity.Read;
import me.dalretia.voiceread.utils.Utils;

/**
 * The view is its own listener for its buttons, seek bar and every MediaPlayer callback it
 * registers; its own onItemClick serves only the sleep-timer sheet, while the track and speed
 * sheets use the inner classes.
 */
public class AudioPlayView extends FrameLayout implements View.OnClickListener, SeekBar.OnSeekBarChangeListener,
    MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener,
    MediaPlayer.OnErrorListener,
    MediaPlayer.OnCompletionListener, BaseSmartAdapter.OnRecyclerViewItemClickListener {

  @BindView(R.id.sb) SeekBar sb;
  @BindView(R.id.tv_current) TextView tv_current;
  @BindView(R.id.tv_duration) TextView tv_duration;
  @BindView(R.id.tv_content) SpanTextView tv_content;
  @BindView(R.id.iv_play) ImageView iv_play;
  @BindView(R.id.iv_mode) ImageView iv_mode;
  @BindView(R.id.iv_next) ImageView iv_next;
  @BindView(R.id.iv_last) ImageView iv_last;
  @BindView(R.id.iv_list) ImageView iv_list;
  @BindView(R.id.iv_timer) ImageView iv_timer;
  @BindView(R.id.tv_beisu) TextView tv_beisu;
  @BindView(R.id.ll_time) LinearLayout ll_time;
  /**
   * The bottom-sheet fields below are rebuilt on every open of a sheet, so they refer only to the
   * sheet opened most recently.
   */
  private LinearLayoutManager linearLayoutManager;

  /**
   * Shared by the track list sheet and the speed sheet, so the close button handled in onClick
   * dismisses whichever of those two opened last.
   */
  private BottomSheetDialog bottomSheetDialog;
  private BottomSheetDialog timerDialog;
  private ImageView iv_close;
  private TextView tv_timer;
  /**
   * True while playback is stopped by the user or by completion; the timer task skips its update
   * while it is set, and play() uses it to choose between start and pause.
   */
  private boolean pause = false;
  /**
   * When true, onPrepared starts playback right after preparation; playMusic and a seek after
   * completion force it back to true.
   */
  private boolean autoPlay = true;
  private boolean loop = false;
  private ArrayList<Read> list = new ArrayList<>();
  private ArrayList<String> beisuList = new ArrayList<>();
  private String url = "";
  private MediaPlayer mediaPlayer;
  private CountDownTimer countDownTimer;
  private SmartDialog smartDialog;
  /**
   * Message code the timer task posts to the handler to request a position refresh.
   */
  private final int STATUS_TIMER = 0;
  private Context context;
  private View view;
  private Timer timer;
  private TimerTask timerTask;
  /**
   * Track length in milliseconds from getDuration, also used as the seek bar maximum.
   */
  private long duration = 0;
  /**
   * Play mode: 0 plays once, 1 repeats the current track, 2 picks a random track, 3 advances
   * through the list and wraps; onCompletion dispatches on it.
   */
  private int MODE = 0;
  private ListAudioAdapter listAdapter;
  private ListTimerAdapter listTimerAdapter;
  private ListBeiSuAdapter beiSuAdapter;
  private int currentIndex = 0;
  /**
   * Position in beisuList of the chosen speed; 2 selects the third label, which is the default.
   */
  private int currentBeiSuIndex = 2;
  private OnPlayClickListener onPlayClickListener;
  private OnLastClickListener onLastClickListener;
  private OnNextClickListener onNextClickListener;
  /**
   * Set by onCompletion and cleared by onPrepared or a seek; while true, play() and a seek prepare
   * the player again from url instead of resuming it.
   */
  private boolean complete = false;
  /**
   * Milliseconds left on the sleep timer, updated each tick; 0 means no timer is running.
   */
  private long time = 0;
  private ArrayList<String> listTimer = new ArrayList<>();
  /**
   * Set through setNetOrLocal; when true, playback is handled by the host through the listener
   * callbacks rather than by this view's MediaPlayer.
   */
  private boolean voice = false;
  private RecyclerView recyclerView;

  public AudioPlayView(Context context) {
    super(context);
    init(context);
  }

  public AudioPlayView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  public AudioPlayView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init(context);
  }

  private void init(Context context) {
    this.context = context;
    // Inflating with this view as the root attaches the layout directly, so the bound widgets are
    // children of this FrameLayout.
    view = LayoutInflater.from(context).inflate(R.layout.layout_audio3, this);
    ButterKnife.bind(view);
    sb.setOnSeekBarChangeListener(this);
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
    smartDialog = new SmartDialog(context, R.style.loadingDialog, R.layout.layout_loading);
    smartDialog.setCanceledOnTouchOutside(false);
    // The order of these labels must match the positions tested in onItemClick: positions 0 to 6
    // start a timer and position 7 cancels it.
    listTimer.add("10分钟后关闭");
    listTimer.add("15分钟后关闭");
    listTimer.add("30分钟后关闭");
    listTimer.add("45分钟后关闭");
    listTimer.add("60分钟后关闭");
    listTimer.add("90分钟后关闭");
    listTimer.add("120分钟后关闭");
    listTimer.add("取消定时关闭");

    // Positions in this list are the indices passed to the speed helpers in applySpeed and
    // BeiSuItemClick.
    beisuList.add("0.5倍");
    beisuList.add("0.75倍");
    beisuList.add("1倍（正常）");
    beisuList.add("1.25倍");
    beisuList.add("1.5倍");
    beisuList.add("2.0倍");
  }

  public void setAutoPlay(boolean play) {
    this.autoPlay = play;
  }

  public void setList(int index, ArrayList<Read> list) {
    this.currentIndex = index;
    this.list = list;
  }

  public void setNetOrLocal(boolean netOrLocal) {
    voice = netOrLocal;
    // In voice mode the elapsed and total time row is hidden, since this view's player does not
    // supply those values.
    if (voice) {
      ll_time.setVisibility(GONE);
    } else {
      ll_time.setVisibility(VISIBLE);
    }
  }

  public int getCurrentIndex() {
    return currentIndex;
  }

  /**
   * 设置循环
   */
  public void setLoop(boolean loop) {
    // Only modes 0 and 1 can be set here; the random and list modes are reached only through
    // changeMode.
    this.loop = loop;
    if (loop) {
      MODE = 1;
    } else {
      MODE = 0;
    }
    if (mediaPlayer != null) {
      mediaPlayer.setLooping(loop);
    }
  }

  /**
   * 播放音频
   */
  public void play(String url) {
    this.url = url;
    // A new player is created on each call, and its listeners are attached before prepareAsync so
    // that onPrepared and onError arrive here. If setDataSource throws, the method returns before
    // preparation and no loading dialog is shown.
    mediaPlayer = new MediaPlayer();
    try {
      mediaPlayer.setDataSource(url);
    } catch (IOException e) {
      e.printStackTrace();
      return;
    }
    mediaPlayer.setOnBufferingUpdateListener(this);
    mediaPlayer.setOnInfoListener(this);
    mediaPlayer.setOnPreparedListener(this);
    mediaPlayer.setOnErrorListener(this);
    mediaPlayer.setOnCompletionListener(this);
    mediaPlayer.setScreenOnWhilePlaying(true);
    mediaPlayer.setLooping(loop);
    mediaPlayer.prepareAsync();
    // The loading dialog stays up until onPrepared or onError dismisses it.
    if (smartDialog != null) {
      smartDialog.show();
    }
  }

  /**
   * 初始化定时器
   */
  private void initTimer() {
    // Cancelling first keeps at most one timer running when onPrepared runs again for a new track.
    cancelTimer();
    timerTask = new TimerTask() {
      @Override public void run() {
        if (mediaPlayer == null || pause) {
          return;
        }
        // TimerTask runs on the Timer's background thread, so it posts a message to hand the
        // widget update to the handler's thread.
        handler.obtainMessage(STATUS_TIMER).sendToTarget();
      }
    };
    timer = new Timer();
    timer.schedule(timerTask, 0, 1000);
  }

  private void cancelTimer() {
    // Dropping queued messages first keeps a refresh already posted from calling updateTimer after
    // the player is released.
    handler.removeCallbacksAndMessages(null);
    if (timerTask != null) {
      timer.cancel();
      timerTask.cancel();
      timer.purge();
    }
    timerTask = null;
    timer = null;
  }

  private void updateTimer() {
    tv_current.setText(Utils.generateTime(mediaPlayer.getCurrentPosition()));
    // The seek bar maximum is the duration in milliseconds, set by initInfo, so the position in
    // milliseconds can be used directly as progress.
    sb.setProgress(mediaPlayer.getCurrentPosition());
  }

  private void showList() {
    bottomSheetDialog = new BottomSheetDialog(context);
    bottomSheetDialog.setContentView(R.layout.layout_list2);
    bottomSheetDialog.show();
    recyclerView = bottomSheetDialog.findViewById(R.id.rv);
    iv_close = bottomSheetDialog.findViewById(R.id.iv_close);
    iv_close.setOnClickListener(this);
    listAdapter = new ListAudioAdapter(context, R.layout.item_list, list);
    linearLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
    recyclerView.setLayoutManager(linearLayoutManager);
    recyclerView.setAdapter(listAdapter);
    listAdapter.setOnItemClickListener(new AudioItemClick());
    listAdapter.setIndex(currentIndex);
  }

  private void showTimerList() {
    timerDialog = new BottomSheetDialog(context);
    timerDialog.setContentView(R.layout.layout_list2);
    timerDialog.show();
    recyclerView = timerDialog.findViewById(R.id.rv);
    iv_close = timerDialog.findViewById(R.id.iv_close);
    tv_timer = timerDialog.findViewById(R.id.tv_timer);
    iv_close.setOnClickListener(new OnClickListener() {
      @Override public void onClick(View v) {
        timerDialog.dismiss();
      }
    });
    tv_timer.setVisibility(VISIBLE);
    // Shows the time left when a sleep timer is running, otherwise the default title.
    if (time != 0) {
      tv_timer.setText(Utils.generateTime(time));
    } else {
      tv_timer.setText("定时关闭");
    }
    listTimerAdapter = new ListTimerAdapter(context, R.layout.item_list, listTimer);
    linearLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
    recyclerView.setLayoutManager(linearLayoutManager);
    recyclerView.setAdapter(listTimerAdapter);
    // Item clicks go to this class's onItemClick, which maps positions to sleep durations.
    listTimerAdapter.setOnItemClickListener(this);
  }

  @Override public void onClick(View v) {
    switch (v.getId()) {
      case R.id.iv_play:
        play();
        break;
      case R.id.iv_mode:
        changeMode();
        break;
      case R.id.iv_last:
        last();
        break;
      case R.id.iv_next:
        next();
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
        // Only the track and speed sheets use this listener; the timer sheet registers its own
        // close handler.
        bottomSheetDialog.dismiss();
        break;
    }
  }

  public void showBeiSuList() {
    bottomSheetDialog = new BottomSheetDialog(context);
    bottomSheetDialog.setContentView(R.layout.layout_list2);
    bottomSheetDialog.show();
    recyclerView = bottomSheetDialog.findViewById(R.id.rv);
    iv_close = bottomSheetDialog.findViewById(R.id.iv_close);
    tv_timer = bottomSheetDialog.findViewById(R.id.tv_timer);
    tv_timer.setText("倍速播放");
    iv_close.setOnClickListener(this);
    beiSuAdapter = new ListBeiSuAdapter(context, R.layout.item_list, beisuList);
    linearLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
    recyclerView.setLayoutManager(linearLayoutManager);
    recyclerView.setAdapter(beiSuAdapter);
    beiSuAdapter.setOnItemClickListener(new BeiSuItemClick());
    // Highlights the current speed so reopening the sheet shows the earlier choice.
    beiSuAdapter.setIndex(currentBeiSuIndex);
  }

  public void play() {
    if (voice) {
      // The host receives the flag before it is toggled, so true means playback is being resumed
      // and false means it is being paused.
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
    // After completion the player has been reset or has finished its track, so it is given the url
    // again and prepared; onPrepared then starts it when autoPlay is set.
    if (complete) {
      try {
        mediaPlayer.setDataSource(url);
      } catch (IOException e) {
        e.printStackTrace();
        return;
      }
      mediaPlayer.prepareAsync();
      return;
    }
    if (pause) {
      mediaPlayer.start();
      // Speed is applied after start because applySpeed acts only while the player is playing.
      applySpeed();
      pause = false;
      iv_play.setImageResource(R.drawable.ra_ic_state_broadcast_pause_nor);
    } else {
      mediaPlayer.pause();
      pause = true;
      iv_play.setImageResource(R.drawable.ra_ic_state_broadcast_play_nor);
    }
  }

  /**
   * 仅在播放时暂停
   */
  public void pause() {
    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
      mediaPlayer.pause();
      pause = true;
      iv_play.setImageResource(R.drawable.ra_ic_state_broadcast_play_nor);
    }
  }

  private void changeMode() {
    // Cycles 0, 1, 2, 3 and back to 0; for example from 3 the next press gives 0, play once.
    if (MODE == 3) {
      MODE = 0;
    } else {
      MODE += 1;
    }
    switch (MODE){
        case 0:
            Toast.makeText(context,"播放一次",Toast.LENGTH_SHORT).show();
            iv_mode.setImageResource(R.drawable.icon_one_mode);
            break;
        case 1:
            Toast.makeText(context,"单曲循环播放",Toast.LENGTH_SHORT).show();
            iv_mode.setImageResource(R.drawable.icon_singgle_mode_voice);
            break;
        case 2:
            Toast.makeText(context,"列表随机播放",Toast.LENGTH_SHORT).show();
            iv_mode.setImageResource(R.drawable.icon_suiji_mode_voice);
            break;
        case 3:
            Toast.makeText(context,"列表循环",Toast.LENGTH_SHORT).show();
            iv_mode.setImageResource(R.drawable.icon_list_mode_voice);
            break;
    }
  }

  private void last() {
    // Moves back one entry unless already at index 0; at 0 only a toast is shown.
    if (currentIndex - 1 >= 0) {
      int catchIndex = currentIndex;
      catchIndex -= 1;
      currentIndex = catchIndex;
      if (voice) {
        tv_content.setText(Html.fromHtml(list.get(catchIndex).getContent()));
        if (listAdapter != null) {
          listAdapter.setIndex(currentIndex);
        }
        onLastClickListener.OnLastClickListener();
        return;
      }
      playMusic(catchIndex);
    } else {
      Toast.makeText(context, "当前已经是第一首歌曲了", Toast.LENGTH_SHORT).show();
    }
  }

  private void next() {
    // For a list of 3 at index 2, 2 + 1 is not below 3, so the index stays and a toast is shown.
    if (currentIndex + 1 < list.size()) {
      int catchIndex = currentIndex;
      catchIndex += 1;
      currentIndex = catchIndex;
      if (voice) {
        tv_content.setText(Html.fromHtml(list.get(catchIndex).getContent()));
        if (listAdapter != null) {
          listAdapter.setIndex(currentIndex);
        }
        onNextClickListener.OnNextClickListener();
        return;
      }
      playMusic(catchIndex);
    } else {
      Toast.makeText(context, "当前已经是最后一首歌曲了", Toast.LENGTH_SHORT).show();
    }
  }

  private void playMusic(int index) {
    if (list.size() == 0) {
      Toast.makeText(context, "当前播放列表为空", Toast.LENGTH_SHORT).show();
      return;
    }
    // Forcing autoPlay makes onPrepared start the newly chosen track even if autoplay was turned
    // off earlier.
    autoPlay = true;
    url = list.get(index).getFileUrl();
    tv_content.setText(list.get(index).getContent());
    if (mediaPlayer != null) {
      // reset returns the player to its idle state, which setDataSource requires before a new
      // source can be set. If no player exists yet, only url and the text are updated.
      mediaPlayer.reset();
      try {
        mediaPlayer.setDataSource(list.get(index).getFileUrl());
      } catch (IOException e) {
        e.printStackTrace();
        return;
      }
      mediaPlayer.prepareAsync();
    }
    if (listAdapter != null) {
      listAdapter.setIndex(currentIndex);
    }
  }

  @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

  }

  @Override public void onStartTrackingTouch(SeekBar seekBar) {

  }

  @Override public void onStopTrackingTouch(SeekBar seekBar) {
    // After completion the player is prepared again from url and autoPlay starts it in onPrepared;
    // the dragged position is not applied in this branch.
    if (complete) {
      try {
        mediaPlayer.setDataSource(url);
      } catch (IOException e) {
        e.printStackTrace();
        return;
      }
      mediaPlayer.prepareAsync();
      autoPlay = true;
    } else {
      // Progress is in milliseconds, since the seek bar maximum is the duration, so it is passed
      // to seekTo unchanged.
      mediaPlayer.seekTo(seekBar.getProgress());
      mediaPlayer.start();
      applySpeed();
    }
    iv_play.setImageResource(R.drawable.ra_ic_state_broadcast_pause_nor);
    pause = false;
    complete = false;
  }

  /**
   * 停止播放
   */
  public void stop() {
    // The released player cannot be reused; play(url) must be called to create a new one. The
    // sleep timer is cancelled whether or not a player existed.
    if (mediaPlayer != null) {
      mediaPlayer.stop();
      mediaPlayer.release();
      mediaPlayer = null;
      pause = true;
      cancelTimer();
    }

    if (countDownTimer != null) {
      countDownTimer.cancel();
      countDownTimer = null;
    }
  }

  @Override public void onBufferingUpdate(MediaPlayer mp, int percent) {
    Log.i("info", "缓冲进度：" + percent);
  }

  @Override public boolean onInfo(MediaPlayer mp, int what, int extra) {
    return false;
  }

  /**
   * Runs after prepareAsync succeeds, for both a new track and a restart after completion.
   */
  @Override public void onPrepared(MediaPlayer mp) {
    if (smartDialog != null) {
      smartDialog.dismiss();
    }
    complete = false;
    if (autoPlay) {
      mediaPlayer.start();
      applySpeed();
      pause = false;
      iv_play.setImageResource(R.drawable.ra_ic_state_broadcast_pause_nor);
    }
    // The position timer and the duration fields are set on every preparation, whether or not
    // playback started.
    initTimer();
    initInfo();
  }

  private void applySpeed() {
    // PlaybackParams needs API 23, and the speed is set only while playing, so callers invoke this
    // after start().
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      if (mediaPlayer != null && mediaPlayer.isPlaying()) {
        mediaPlayer.setPlaybackParams(new PlaybackParams().setSpeed(me.dalretia.text2voice.utils.Utils.getSpeed(currentBeiSuIndex)));
      }
    }
  }

  public SpanTextView getTextView() {
    return tv_content;
  }

  private void initInfo() {
    // The int cast for the seek bar maximum limits durations to Integer.MAX_VALUE milliseconds.
    duration = mediaPlayer.getDuration();
    tv_current.setText(Utils.generateTime(mediaPlayer.getCurrentPosition()));
    tv_duration.setText(Utils.generateTime(duration));
    sb.setMax((int) duration);
  }

  @Override public boolean onError(MediaPlayer mp, int what, int extra) {
    if (smartDialog != null) {
      smartDialog.dismiss();
    }
    // Resets the player to idle after an error; returning false lets MediaPlayer go on to call
    // onCompletion.
    mediaPlayer.reset();
    return false;
  }

  @Override public void onCompletion(MediaPlayer mp) {
    // Both flags are set before the mode handler runs, so in mode 0 the next play() prepares
    // again; the other modes load a track and onPrepared clears complete.
    pause = true;
    complete = true;
    switch (MODE) {
      case 0:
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

  public void reset() {
    sb.setProgress(0);
    tv_current.setText("00:00");
    iv_play.setImageResource(R.drawable.ra_ic_state_broadcast_play_nor);
    // In voice mode there is no local player to reset, so only the paused state is recorded.
    if (voice) {
      pause = true;
      return;
    }
    mediaPlayer.reset();
  }

  public void playRecycle() {
    playMusic(currentIndex);
  }

  public void randomPlay() {
    // Math.random is in [0, 1), so the index is 0 to size - 1; for a size of 5 and a random value
    // of 0.93, 4.65 truncates to 4. The current track may be picked again.
    int value = (int) (Math.random() * list.size());
    currentIndex = value;
    if (voice) {
      // The voice branch uses listAdapter, which exists only after the list sheet has been opened
      // once.
      listAdapter.setIndex(currentIndex);
      tv_content.setText(Html.fromHtml(list.get(currentIndex).getContent()));
      onNextClickListener.OnNextClickListener();
      return;
    }
    playMusic(value);
  }

  public void listPlay() {
    // Wraps to the start: with 4 entries, index 3 becomes 4, which equals the size, so it is set
    // to 0.
    currentIndex += 1;
    if (currentIndex == list.size()) {
      currentIndex = 0;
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

  @Override public void onItemClick(View view, int position) {
    // Each duration is minutes times 60 times 1000 milliseconds, for example 10 * 60 * 1000 =
    // 600000; the largest, 7200000, fits in an int.
    if (position == 0) {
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
      // Position 7 cancels any running sleep timer and clears the remaining time shown in the
      // sheet.
      if (countDownTimer != null) {
        countDownTimer.cancel();
        countDownTimer = null;
      }
      time = 0;
      tv_timer.setText("定时关闭");
    }
    timerDialog.dismiss();
  }

  /**
   * Handles a tap in the track list: in voice mode it only updates the index, text and highlight
   * and notifies the host, otherwise it loads the chosen track.
   */
  class AudioItemClick implements BaseSmartAdapter.OnRecyclerViewItemClickListener {

    @Override public void onItemClick(View view, int position) {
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

  /**
   * Handles a tap in the speed sheet by storing the index, updating the highlight and label, and
   * closing the sheet.
   */
  class BeiSuItemClick implements BaseSmartAdapter.OnRecyclerViewItemClickListener {

    @Override public void onItemClick(View view, int position) {
      currentBeiSuIndex = position;
      beiSuAdapter.setIndex(position);
      // PlaybackParams needs API 23. The speed is applied only while playing; otherwise the
      // stored index is applied by applySpeed when playback starts again.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
          PlaybackParams playbackParams = mediaPlayer.getPlaybackParams();
          float speed = me.dalretia.text2voice.utils.Utils.getSpeed(position);
          playbackParams.setSpeed(speed);
          mediaPlayer.setPlaybackParams(playbackParams);
        }
      }
      tv_beisu.setText(me.dalretia.text2voice.utils.Utils.getSpeedString(position));
      if (bottomSheetDialog != null) {
        bottomSheetDialog.dismiss();
      }
    }
  }

  private void setCountDownTimer(long time) {
    if (countDownTimer != null) {
      countDownTimer.cancel();
      countDownTimer = null;
    }
    // Ticks every 1000 ms and records the time left so the timer sheet can show it when reopened.
    countDownTimer = new CountDownTimer(time, 1000) {

      @Override public void onTick(long millisUntilFinished) {
        AudioPlayView.this.time = millisUntilFinished;
        // The label is updated only while the timer sheet is open, since tv_timer may belong to a
        // sheet that has been closed.
        if (tv_timer != null && timerDialog != null && timerDialog.isShowing()) {
          tv_timer.setText(Utils.generateTime(millisUntilFinished));
        }
      }

      @Override public void onFinish() {
        AudioPlayView.this.time = 0;
        ((Activity) context).finish();
      }
    };
    countDownTimer.start();
  }

  /**
   * Created in a field initializer, so it exists before init runs; a Handler built without a
   * looper uses the looper of the thread that creates the view.
   */
  private Handler handler = new Handler() {
    @Override public void handleMessage(Message msg) {
      super.handleMessage(msg);
      switch (msg.what) {
        case STATUS_TIMER:
          updateTimer();
          break;
      }
    }
  };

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

  /**
   * Switches the time labels and seek bar track to their alternative colour and drawable.
   */
  public void setLocalStyle() {
    tv_current.setTextColor(getResources().getColor(R.color.light_black_mode));
    tv_duration.setTextColor(getResources().getColor(R.color.light_black_mode));
    sb.setProgressDrawable(getResources().getDrawable(R.drawable.bg_seekbar_gray));
  }

  /**
   * Called from play() in voice mode with the paused state as it was before the toggle.
   */
  public interface OnPlayClickListener {
    void OnPlayClickListener(boolean isplay);
  }

  /**
   * Called from last() in voice mode after the index and text move back one entry.
   */
  public interface OnLastClickListener {
    void OnLastClickListener();
  }

  /**
   * Called in voice mode whenever the current entry changes by next, list tap, random or list-loop
   * advance.
   */
  public interface OnNextClickListener {
    void OnNextClickListener();
  }
}
