/*
 * A FrameLayout audio player that inflates its controls, binds them with ButterKnife and plays
 * Text2Voice items from a list through one MediaPlayer. play(String) creates the player and
 * prepares it asynchronously behind a loading dialog. onPrepared then starts playback when
 * autoPlay is set and starts a one-second Timer whose task posts to a UI-thread Handler that moves
 * the seek bar and time label. onCompletion picks the next action from MODE, and playMusic reuses
 * the player by resetting and re-preparing it. Two bottom sheets show the play list and a
 * sleep-timer picker, whose CountDownTimer finishes the host Activity. The fields pause, complete,
 * url and currentIndex carry state between these callbacks.
 */
package me.dalretia.text2voice.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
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
import me.dalretia.text2voice.adapter.ListAudioAdapter;
import me.dalretia.text2voice.adapter.ListTimerAdapter;
import me.dalretia.text2voice.entity.Text2Voice;
import me.dalretia.text2voice.utils.AnimationUtils;
import me.dalretia.text2voice.utils.Utils;

/**
 * The view is its own listener for button clicks, seek-bar drags, every MediaPlayer callback and
 * clicks in the timer picker; clicks in the play list go to AudioItemClick instead.
 */
public class AudioPlayView extends FrameLayout implements View.OnClickListener, SeekBar.OnSeekBarChangeListener,
    MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener,
    MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener,BaseSmartAdapter.OnRecyclerViewItemClickListener {

    private Context context;
    private View view;
    @BindView(R.id.tv_current) TextView tv_current;
    @BindView(R.id.tv_duration) TextView tv_duration;
    @BindView(R.id.sb) SeekBar seekBar;
    @BindView(R.id.iv_mode) ImageView iv_mode;
    @BindView(R.id.iv_play) ImageView iv_play;
    @BindView(R.id.iv_last) ImageView iv_last;
    @BindView(R.id.iv_next) ImageView iv_next;
    @BindView(R.id.iv_list)
    ImageView iv_list;
    @BindView(R.id.tv_content)
    TextView tv_content;

    private MediaPlayer mediaPlayer;
    /**
     * Starts true, so nothing plays until onPrepared runs with autoPlay set or the play button
     * toggles it.
     */
    private boolean pause = true;
    /**
     * Read only by onPrepared; playMusic forces it to true so that switching tracks always starts
     * playback.
     */
    private boolean autoPlay = true;
    private boolean loop = false;
    private ArrayList<Text2Voice> list = new ArrayList<>();
    /**
     * Source of the current track, kept so that play() and onStopTrackingTouch can load it again
     * after completion.
     */
    private String url = "";
    /**
     * Loading dialog, created once in init, shown by play(String) and dismissed by onPrepared or
     * onError.
     */
    private SmartDialog smartDialog;
    private Timer timer;//定时器
    private TimerTask timerTask;//定时任务
    private final int STATUS_TIMER = 0;
    private long duration = 0;
    /**
     * 0 plays once, 1 repeats the track, 2 picks a random track, 3 loops the list; onCompletion
     * dispatches on it and changeMode cycles it.
     */
    private int MODE = 0;
    /**
     * Position in list of the track being played, kept in step with the list adapter's highlight.
     */
    private int currentIndex = 0;
    private BottomSheetDialog bottomSheetDialog;
    private BottomSheetDialog timerDialog;
    private RecyclerView recyclerView;
    private ListAudioAdapter listAdapter;
    private ListTimerAdapter listTimerAdapter;
    private LinearLayoutManager linearLayoutManager;
    private TextView tv_close;
    private TextView tv_timer;
    private boolean complete = false;//判断当前是否播放完毕，判断seekbar在播放之后是否重新加载url
    private CountDownTimer countDownTimer;
    /**
     * Remaining sleep-timer milliseconds, or 0 when no timer runs; showList reads it to label its
     * timer button.
     */
    private long time = 0;
    /**
     * The position of each label must match the duration that onItemClick assigns to that
     * position, and the last entry cancels the timer.
     */
    private ArrayList<String> listTimer = new ArrayList<>();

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

    /**
     * All three constructors funnel here, so the bound views and listeners exist before any public
     * method can be called.
     */
    private void init(Context context){
        this.context = context;
        // With this as root the layout is attached to the view itself, and ButterKnife then fills
        // the @BindView fields from it.
        view = LayoutInflater.from(context).inflate(R.layout.layout_audio,this);
        ButterKnife.bind(view);
        seekBar.setOnSeekBarChangeListener(this);
        iv_play.setOnClickListener(this);
        iv_mode.setOnClickListener(this);
        iv_last.setOnClickListener(this);
        iv_next.setOnClickListener(this);
        iv_list.setOnClickListener(this);
        AnimationUtils.addTouchDrak(iv_play,true);
        AnimationUtils.addTouchDrak(iv_mode,true);
        AnimationUtils.addTouchDrak(iv_last,true);
        AnimationUtils.addTouchDrak(iv_next,true);
        AnimationUtils.addTouchDrak(iv_list,true);
        smartDialog = new SmartDialog(context,R.style.loadingDialog, R.layout.layout_loading);
        smartDialog.setCanceledOnTouchOutside(false);
        listTimer.add("10分钟后关闭");
        listTimer.add("15分钟后关闭");
        listTimer.add("30分钟后关闭");
        listTimer.add("45分钟后关闭");
        listTimer.add("60分钟后关闭");
        listTimer.add("90分钟后关闭");
        listTimer.add("120分钟后关闭");
        listTimer.add("取消定时关闭");
    }

    public void setAutoPlay(boolean autoPlay){
        this.autoPlay = autoPlay;
    }

    /**
     * Only stores the index and list reference; nothing is loaded until play(String) or playMusic
     * runs.
     */
    public void setList(int index,ArrayList<Text2Voice> audios){
        currentIndex = index;
        this.list = audios;
    }

    /**
     * true maps to MODE 1 and false to MODE 0, so this replaces a random or list-loop mode chosen
     * earlier.
     */
    public void setLoop(boolean loop){
        this.loop = loop;
        if (loop){
            MODE = 1;
        }else{
            MODE = 0;
        }
        if (mediaPlayer!=null){
            mediaPlayer.setLooping(loop);
        }

    }

    /**
     * Builds a fresh MediaPlayer on every call. If setDataSource throws, it returns before any
     * listener is set or the dialog is shown; otherwise onPrepared or onError follows
     * prepareAsync.
     */
    public void play(String url) {
        this.url = url;
        //设置音频源
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(url);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        //设置监听事件
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnInfoListener(this);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnCompletionListener(this);
        //禁止设备息屏
        mediaPlayer.setScreenOnWhilePlaying(true);
        mediaPlayer.setLooping(loop);
        mediaPlayer.prepareAsync();
        if (smartDialog!=null){
            smartDialog.show();
        }
    }

    /**
     * Cancelling first keeps a single timer running. The task runs on the Timer's thread every
     * 1000 ms from time zero and only posts while a player exists and is not paused.
     */
    private void  initTimer() {
        cancelTimer();

        timerTask = new TimerTask() {
            @Override
            public void run() {
                if (mediaPlayer != null && !pause) {
                    handler.obtainMessage(STATUS_TIMER).sendToTarget();
                }
            }
        };
        timer = new Timer();
        timer.schedule(timerTask, 0, 1000);
    }

    /**
     * Pending messages are removed first so that no queued update reaches updateTimer after stop()
     * has released the player.
     */
    private void cancelTimer() {
        handler.removeCallbacksAndMessages(null);
        if (timerTask != null) {
            timer.cancel();
            timerTask.cancel();
            timer.purge();
        }
        timerTask = null;
        timer = null;
    }

    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == STATUS_TIMER) {
                updateTimer();
            }
        }
    };

    /**
     * 更新音频播放的时间轴
     */
    private void updateTimer() {
        // The seek bar's maximum is the duration in milliseconds set by initInfo, so the position
        // can be used directly as progress.
        tv_current.setText(Utils.generateTime(mediaPlayer.getCurrentPosition()));
        seekBar.setProgress(mediaPlayer.getCurrentPosition());
    }

    /**
     * A new sheet and adapter are built on each open, and the close and timer buttons route back
     * to onClick.
     */
    private void showList(){
        bottomSheetDialog = new BottomSheetDialog(context);
        bottomSheetDialog.setContentView(R.layout.layout_list);
        bottomSheetDialog.show();
        recyclerView = bottomSheetDialog.findViewById(R.id.rv);
        tv_close = bottomSheetDialog.findViewById(R.id.tv_close);
        tv_timer = bottomSheetDialog.findViewById(R.id.tv_timer);
        tv_close.setOnClickListener(this);
        tv_timer.setOnClickListener(this);
        listAdapter = new ListAudioAdapter(context,R.layout.item_list,list);
        linearLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL,false);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(listAdapter);
        //添加item点击事件
        listAdapter.setOnItemClickListener(new AudioItemClick());
        //时间
        tv_timer.setVisibility(VISIBLE);
        // A running sleep timer shows its remaining time; otherwise the default label is shown.
        if (time!=0){
            tv_timer.setText(Utils.generateTime(time));
        }else{
            tv_timer.setText("定时关闭");
        }
        Log.i("info","位置显示："+currentIndex);
        // Highlights the playing track in the freshly built adapter.
        listAdapter.setIndex(currentIndex);
    }

    /**
     * Uses the same layout as showList and overwrites the same view fields except tv_timer, which
     * keeps pointing at the list dialog's label. Close gets its own listener because onClick's tv_close case
     * dismisses bottomSheetDialog.
     */
    private void showTimerList(){
        timerDialog = new BottomSheetDialog(context);
        timerDialog.setContentView(R.layout.layout_list);
        timerDialog.show();
        recyclerView = timerDialog.findViewById(R.id.rv);
        tv_close = timerDialog.findViewById(R.id.tv_close);
        tv_close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                timerDialog.dismiss();
            }
        });
        listTimerAdapter = new ListTimerAdapter(context,R.layout.item_list,listTimer);
        linearLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL,false);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(listTimerAdapter);
        //添加item点击事件
        listTimerAdapter.setOnItemClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The tv_close and tv_timer ids come from the list sheet; the timer sheet's close button
        // has its own listener.
        switch (v.getId()){
            case R.id.iv_last:
                last();
                break;
            case R.id.iv_list:
                //显示播放歌单
                showList();
                break;
            case R.id.iv_mode:
                changeMode();
                break;
            case R.id.iv_next:
                next();
                break;
            case R.id.iv_play:
               play();
                break;
            case R.id.tv_close:
                bottomSheetDialog.dismiss();
                break;
            case R.id.tv_timer:
                //设置倒计时
                showTimerList();
                break;
        }
    }

    /**
     * Expects play(String) to have created the player. After completion the player has been reset
     * to idle, so the source is set again and prepared, and onPrepared restarts it because
     * autoPlay is still true. Otherwise the call toggles between start and pause and swaps the
     * icon.
     */
    private void play(){
        if (complete){//如果是播放完毕，则需要重新加载资源
            try {
                mediaPlayer.setDataSource(url);
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            mediaPlayer.prepareAsync();
        }else{
            if (pause){
                mediaPlayer.start();
                pause = false;
                iv_play.setImageResource(R.drawable.icon_pause);
            }else{
                mediaPlayer.pause();
                pause = true;
                iv_play.setImageResource(R.drawable.icon_play);
            }
        }
    }

    /**
     * Cycles 0→1→2→3→0, showing a toast and icon for the new mode; it only changes what
     * onCompletion does next.
     */
    private void changeMode(){
        if (MODE == 3){
            MODE = 0;
        }else{
            MODE++;
        }
        switch (MODE){
            case 0:
                Toast.makeText(context,"播放一次",Toast.LENGTH_SHORT).show();
                iv_mode.setImageResource(R.drawable.icon_one_mode_voice);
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

    /**
     * At index 0 it shows a toast and nothing changes.
     */
    private void last(){
        if (currentIndex-1>=0){
            currentIndex--;
            playMusic(currentIndex);
        }else{
            Toast.makeText(context,"当前已经是第一首歌曲了",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * At the last index it shows a toast instead of wrapping; only listPlay wraps around.
     */
    private void next(){
        if (currentIndex+1<list.size()){
            //这里前后位置是需要在adapter中切换的
            currentIndex++;
            playMusic(currentIndex);
        }else{
            Toast.makeText(context,"当前已经是最后一首歌曲了",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * position must be a valid index into list. reset returns the player to idle so setDataSource
     * is allowed, and prepareAsync then leads to onPrepared, which starts playback. If no player
     * exists yet, only url and the text change.
     */
    private void playMusic(int position){
        if (list.size()==0){
            Toast.makeText(context,"当前播放列表为空",Toast.LENGTH_SHORT).show();
            return;
        }
        autoPlay = true;
        url = list.get(position).getFileUrl();
        tv_content.setText(Html.fromHtml(list.get(position).getContent()));
        if (mediaPlayer!=null){
            mediaPlayer.reset();
            try {
                mediaPlayer.setDataSource(list.get(position).getFileUrl());
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            mediaPlayer.prepareAsync();
        }
        //同步更新adapter中前后位置状态
        if (listAdapter!=null){
            listAdapter.setIndex(currentIndex);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    /**
     * After completion the track is prepared again from the start and the dragged position is
     * ignored; otherwise playback jumps to the dragged millisecond and resumes. Either way the
     * view is marked as playing.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (complete){//如果是播放完毕，则需要重新加载资源
            try {
                mediaPlayer.setDataSource(url);
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            mediaPlayer.prepareAsync();
            autoPlay = true;
        }else{
            mediaPlayer.seekTo(seekBar.getProgress());//跳转到指定位置开始播放
            mediaPlayer.start();
        }
        iv_play.setImageResource(R.drawable.icon_pause);
        pause = false;
        complete = false;
    }

    /**
     * Releases the player and stops the progress timer; only play(String) can create a new player
     * afterwards.
     */
    public void stop(){
        if (mediaPlayer!=null){
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            pause = true;
            cancelTimer();
        }
    }

    public TextView getTextView(){
        return tv_content;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        //缓冲的进度
        Log.i("info","缓冲进度："+percent);
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        return false;
    }

    /**
     * Runs after every prepareAsync, so the progress timer and duration display restart for each
     * track.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        if (smartDialog!=null){
            smartDialog.dismiss();
        }
        complete = false;
        if(autoPlay){
            mediaPlayer.start();
            pause = false;
            iv_play.setImageResource(R.drawable.icon_pause);
        }
        initTimer();
        //初始化音频信息
        initInfo();
    }

    /**
     * The duration is stored in milliseconds and cast to int for the seek-bar maximum, matching
     * the positions that updateTimer writes.
     */
    private void initInfo(){
        //获取文件总时长，并赋值给seekbar最大值
        duration = mediaPlayer.getDuration();
        //设置控制器时间
        tv_current.setText(Utils.generateTime(mediaPlayer.getCurrentPosition()));
        tv_duration.setText(Utils.generateTime(duration));
        seekBar.setMax((int)duration);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Outside single-loop mode, returning false makes MediaPlayer call onCompletion next, so an
        // error moves on according to MODE.
        if (smartDialog!=null){
            smartDialog.dismiss();
        }
        // Returns the player to idle, so a following playMusic or play() can set a source again.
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

    /**
     * pause and complete are set before the dispatch, and onPrepared clears complete once the next
     * track is ready.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        pause = true;
        complete = true;
        switch (MODE){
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

    /*
    *
    * 播放一次，重置播放器
    *
    * */
    private void reset(){
        seekBar.setProgress(0);
        tv_current.setText("00:00");
        iv_play.setImageResource(R.drawable.icon_play);
        mediaPlayer.reset();
    }

    /*
    * 单曲循环播放
    * */
    private void playRecycle(){
        playMusic(currentIndex);
    }

    /*
    * 列表随机播放
    * */
    private void randomPlay(){
        // Math.random() lies in [0, 1), so the index lies in 0..size-1: with 5 items, 0.93 gives
        // 4.65 and then 4. The same track can be picked again, and an empty list ends with a toast
        // in playMusic.
        int index = (int) (Math.random()*list.size());
        currentIndex = index;
        playMusic(index);
    }

    /*
    * 列表循环播放
    *
    * */
    private void listPlay(){
        // Wraps past the end: with 3 items, index 2 becomes 3 and then 0.
        currentIndex++;
        if (currentIndex==list.size()){
            currentIndex=0;
        }
        playMusic(currentIndex);
    }

    @Override
    public void onItemClick(View view, int position) {
        if (position==0){
            setCountDownTimer(10*60*1000);
        }else if (position==1){
            setCountDownTimer(15*60*1000);
        }else if (position==2){
            setCountDownTimer(30*60*1000);
        }else if (position==3){
            setCountDownTimer(45*60*1000);
        }else if (position==4){
            setCountDownTimer(60*60*1000);
        }else if (position==5){
            setCountDownTimer(90*60*1000);
        }else if (position==6){
            setCountDownTimer(120*60*1000);
        }else if (position==7){
            //取消定时关闭
            if (countDownTimer!=null){
                countDownTimer.cancel();
                countDownTimer = null;
            }
            time = 0;
            // tv_timer still points at the list sheet's label, because showTimerList does not
            // reassign it.
            tv_timer.setText("定时关闭");
        }
        timerDialog.dismiss();
    }

    /**
     * Any running countdown is replaced. Each second the remaining time goes into time and the
     * label; at the end, context must be an Activity because it is cast in order to finish it.
     */
    private void setCountDownTimer(long futureTime){
        if (countDownTimer!=null){
            countDownTimer.cancel();
            countDownTimer = null;
        }
        tv_timer.setVisibility(VISIBLE);
        countDownTimer = new CountDownTimer(futureTime,1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                time = millisUntilFinished;
                if (tv_timer!=null){
                    tv_timer.setText(Utils.generateTime(time));
                }
            }

            @Override
            public void onFinish() {
                time = 0;
                ((Activity)context).finish();
            }
        };
        countDownTimer.start();
    }

    /**
     * 播放列表点击事件
     */
    class AudioItemClick implements BaseSmartAdapter.OnRecyclerViewItemClickListener{
        @Override
        public void onItemClick(View view, int position) {
            currentIndex = position;
            playMusic(currentIndex);
            listAdapter.setIndex(position);
        }
    }

    /**
     * Only moves the index; it does not load or play anything.
     */
    public void setCurrentIndex(int index){
        currentIndex = index;
    }

    public int getCurrentIndex(){
        return currentIndex;
    }

    /**
     * 设置子view的样式
     */
    public void setLocalStyle() {
        tv_current.setTextColor(getResources().getColor(R.color.light_black_mode));
        tv_duration.setTextColor(getResources().getColor(R.color.light_black_mode));
        seekBar.setProgressDrawable(getResources().getDrawable(R.drawable.bg_seekbar_gray));
    }
}
