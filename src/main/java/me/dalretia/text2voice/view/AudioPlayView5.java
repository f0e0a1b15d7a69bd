/*
 * Shows an audio player bar that plays items from a list of Text2Voice entries. It plays them
 * either through its own MediaPlayer or, in voice mode, by only updating the text and the list
 * selection and handing playback to the registered listeners. Button taps go through onClick to
 * play/pause, previous, next, mode cycling, a playlist bottom sheet and a sleep-timer bottom
 * sheet. MediaPlayer callbacks drive the state: onPrepared starts a one-second Timer whose ticks
 * refresh the position text and seek bar on the main thread, and onCompletion picks the next step
 * from MODE. In non-voice mode play(String) must run first, because it is the only place
 * mediaPlayer is created.
 */
package me.dalretia.text2voice.view;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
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
import me.dalretia.text2voice.adapter.ListTimerAdapter;
import me.dalretia.text2voice.entity.Text2Voice;
import me.dalretia.text2voice.utils.AnimationUtils;
import me.dalretia.voiceread.utils.Utils;

/**
 * AudioPlay
 */

public class AudioPlayView5 extends FrameLayout implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener, BaseSmartAdapter.OnRecyclerViewItemClickListener{

    private Context context;
    private BottomSheetDialog bottomSheetDialog,timerDialog;
    private View view;
    /**
     * True while nothing is playing; it starts true so the first play() tap starts playback, and
     * play(), pause(), onPrepared, onCompletion and onStopTrackingTouch flip it.
     */
    private boolean pause = true;
    private TextView tv_timer;
    private ImageView iv_close;
    private MediaPlayer mediaPlayer;
    /**
     * When true, onPrepared starts playback as soon as the source is ready; playMusic and a seek
     * after completion set it back to true.
     */
    private boolean autoPlay = true;
    private RecyclerView recyclerView;
    private ArrayList<Text2Voice> list = new ArrayList<>();
    private LinearLayoutManager linearLayoutManager;
    private ListAudioAdapter2 listAdapter;
    private ListTimerAdapter listTimerAdapter;
    /**
     * Source of the current item, kept so play() and onStopTrackingTouch can load it again once
     * playback has ended.
     */
    private String url = "";
    private boolean loop = false;
    /**
     * Message code the timer task posts and the handler answers with updateTimer.
     */
    private final int STATUS_TIMER = 0;
    private SmartDialog smartDialog;
    private Timer timer;
    private TimerTask timerTask;
    private long duration = 0;
    /**
     * Playback mode: 0 plays once, 1 repeats the current item, 2 picks a random item, 3 steps
     * through the list and wraps; onCompletion dispatches on it.
     */
    private int MODE = 0;
    private int currentIndex = 0;
    private CountDownTimer countDownTimer;
    /**
     * Set when playback ended, or failed in single-loop mode; while set, play() and a seek bar
     * release load url again instead of resuming, and onPrepared and onStopTrackingTouch clear it.
     */
    private boolean complete = false;
    /**
     * Milliseconds left on the sleep timer, 0 when none is running; the timer sheet shows it.
     */
    private long time = 0;
    private ArrayList<String> listTimer = new ArrayList<>();
    /**
     * When true the view plays no audio itself: navigation only updates the text and list
     * selection and calls the listeners, and the position row is hidden.
     */
    private boolean voice = false;
    private OnPlayClickListener onPlayClickListener;
    private OnLastClickListener onLastClickListener;
    private OnNextClickListener onNextClickListener;
    @BindView(R.id.iv_timer) ImageView iv_timer;
    @BindView(R.id.iv_list) ImageView iv_list;
    @BindView(R.id.iv_next) ImageView iv_next;
    @BindView(R.id.iv_last) ImageView iv_last;
    @BindView(R.id.iv_mode) ImageView iv_mode;
    @BindView(R.id.iv_play) ImageView iv_play;
    @BindView(R.id.sb) SeekBar seekBar;
    @BindView(R.id.tv_duration) TextView tv_duration;
    @BindView(R.id.tv_current) TextView tv_current;
    @BindView(R.id.tv_content) TextView tv_content;
    @BindView(R.id.ll_time) LinearLayout ll_time;


    public AudioPlayView5(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public AudioPlayView5(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AudioPlayView5(Context context) {
        super(context);
        init(context);
    }

    /**
     * 初始化
     */
    private void init(Context context) {
        this.context = context;
        // Inflating with this view as parent attaches the layout and returns this view, so
        // ButterKnife.bind can fill the @BindView fields; they are null before this line.
        view = LayoutInflater.from(context).inflate(R.layout.layout_audio5, this);
        ButterKnife.bind(view);
        seekBar.setOnSeekBarChangeListener(this);
        iv_play.setOnClickListener(this);
        iv_mode.setOnClickListener(this);
        iv_last.setOnClickListener(this);
        iv_next.setOnClickListener(this);
        iv_list.setOnClickListener(this);
        iv_timer.setOnClickListener(this);
        AnimationUtils.addTouchDrak(iv_play,true);
        AnimationUtils.addTouchDrak(iv_mode,true);
        AnimationUtils.addTouchDrak(iv_last,true);
        AnimationUtils.addTouchDrak(iv_next,true);
        AnimationUtils.addTouchDrak(iv_list,true);
        // Loading dialog that play(String) shows while the source prepares; touching outside it
        // does not close it.
        smartDialog = new SmartDialog(context,R.style.loadingDialog,R.layout.layout_loading);
        smartDialog.setCanceledOnTouchOutside(false);
        // Seven durations followed by a cancel entry; each label's index is the position
        // onItemClick maps to a duration, so any reorder must be matched there.
        listTimer.add("10分钟后关闭");
        listTimer.add("15分钟后关闭");
        listTimer.add("30分钟后关闭");
        listTimer.add("45分钟后关闭");
        listTimer.add("60分钟后关闭");
        listTimer.add("90分钟后关闭");
        listTimer.add("120分钟后关闭");
        listTimer.add("取消定时关闭");
    }

    public void setAutoPlay(boolean auto){
        autoPlay = auto;
    }

    /**
     * 当前播放和列表数据
     * @param index
     * @param list
     */
    public void setList(int index,ArrayList<Text2Voice> list){
        // Keeps the caller's list reference, so later changes to it are seen by next, last and the
        // playlist sheet; nothing is loaded or played here.
        currentIndex = index;
        this.list = list;
    }

    /**
     * 设置实时生成消息
     */
    public void setNetOrLocal(boolean voice){
        this.voice = voice;
        // Voice mode hides the position and duration row, since those values come only from the
        // MediaPlayer this mode does not use.
        if (voice){
            ll_time.setVisibility(GONE);
        }else{
            ll_time.setVisibility(VISIBLE);
        }
    }

    public int getCurrentIndex() {
        return currentIndex;
    }



    public void setLoop(boolean loop) {
        this.loop = loop;
        // Maps loop onto MODE 1 or 0, which replaces any random or list mode chosen through
        // changeMode; the mode icon is not changed here.
        if (loop){
            MODE = 1;
        }else {
            MODE = 0;
        }
        // Applies to the current player only; play(String) passes loop to each new player.
        if (mediaPlayer !=null){
            mediaPlayer.setLooping(loop);
        }
    }

    public void play(String url){
        this.url = url;
        // A new player is created on every call, and the loading dialog stays up until onPrepared
        // or onError dismisses it.
        mediaPlayer = new MediaPlayer();
        try {
            // If setDataSource throws, the method returns before listeners are attached or the
            // loading dialog is shown.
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
        // Returns at once; onPrepared or onError arrives later and dismisses the dialog.
        mediaPlayer.prepareAsync();
        if (smartDialog !=null){
            smartDialog.show();
        }
    }

    private void initTimer(){
        // Cancelling first keeps one Timer alive even though onPrepared calls this for every
        // prepared source.
        cancelTimer();
        timerTask = null;
        timer = null;
        // The task runs on the Timer's own thread, so it only posts a message and the views are
        // updated in handler.
        timerTask = new TimerTask() {
            @Override
            public void run() {
                // Ticks are skipped while paused, so the seek bar holds its position.
                if (mediaPlayer !=null && !pause){
                    handler.obtainMessage(STATUS_TIMER).sendToTarget();
                }
            }
        };
        timer = new Timer();
        // First run at once, then every 1000 ms.
        timer.schedule(timerTask, 0, 1000);
    }

    private void cancelTimer(){
        // Drops queued STATUS_TIMER messages so none is handled after cancellation.
        handler.removeCallbacksAndMessages(null);
        // timer and timerTask are set and cleared together, so a non-null task means timer is set
        // too.
        if (timerTask !=null){
            timer.cancel();  //保证Timer一定会关闭
            timerTask.cancel();
            timer.purge();
        }
        timerTask= null;
        timer = null;
    }

    private void updateTimer(){
        tv_current.setText(Utils.generateTime(mediaPlayer.getCurrentPosition()));
        // initInfo sets the seek bar maximum to the duration in milliseconds, so the position maps
        // onto it directly.
        seekBar.setProgress(mediaPlayer.getCurrentPosition());
    }



    /**
     * 显示列表
     */
    private void showList(){
        // A new sheet and adapter are built on every tap; the adapter is given the shared list.
        bottomSheetDialog = new BottomSheetDialog(context);
        bottomSheetDialog.setContentView(R.layout.layout_list2);
        bottomSheetDialog.show();
        recyclerView = bottomSheetDialog.findViewById(R.id.rv);
        iv_close = bottomSheetDialog.findViewById(R.id.iv_close);
        // The close tap goes to onClick, which dismisses bottomSheetDialog.
        iv_close.setOnClickListener(this);
        listAdapter = new ListAudioAdapter2(context,R.layout.item_list,list);
        linearLayoutManager = new LinearLayoutManager(context,RecyclerView.VERTICAL,false);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(listAdapter);
        listAdapter.setOnItemClickListener(new AudioItemClick());
        listAdapter.setIndex(currentIndex);
    }

    /**
     * 显示定时关闭
     */
    private void showTimerList(){
        timerDialog = new BottomSheetDialog(context);
        timerDialog.setContentView(R.layout.layout_list2);
        timerDialog.show();
        // Reuses the recyclerView and iv_close fields; this sheet's close button dismisses
        // timerDialog through its own listener instead of onClick.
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
        // Shows the remaining countdown when a sleep timer is running.
        if (time != 0){
            tv_timer.setText(Utils.generateTime(time));
        }else {
            tv_timer.setText("定时关闭");
        }

        listTimerAdapter = new ListTimerAdapter(context,R.layout.item_list,listTimer);
        linearLayoutManager = new LinearLayoutManager(context,RecyclerView.VERTICAL,false);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(listTimerAdapter);
        // Taps go to this view's onItemClick, which turns the position into a duration.
        listTimerAdapter.setOnItemClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            // Only the playlist sheet's close button reaches this case.
            case R.id.iv_close:
                bottomSheetDialog.dismiss();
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
            case R.id.iv_play:
                play();
                break;
            default:
                break;
        }
    }


    /**
     * 暂停和播放
     */
    public void play(){
        // In voice mode the listener gets pause before it is toggled, so true means a request to
        // start; only the icon and flag change here.
        if (voice){
            onPlayClickListener.OnPlayClickListener(pause);
            if (pause){
                pause = false;
                iv_play.setImageResource(R.drawable.ra_ic_state_broadcast_pause_nor);
            }else{
                pause = true;
                iv_play.setImageResource(R.drawable.ra_ic_state_broadcast_play_nor);
            }
            return;
        }
        // After completion the player is loaded with url again, and onPrepared starts it because
        // autoPlay is still set.
        if (complete){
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
                iv_play.setImageResource(R.drawable.ra_ic_state_broadcast_pause_nor);
            }else{
                mediaPlayer.pause();
                pause = true;
                iv_play.setImageResource(R.drawable.ra_ic_state_broadcast_play_nor);
            }
        }
    }

    /**
     * 仅在播放时暂停
     */
    public void pause(){
        // Does nothing when no player exists or it is not playing, and unlike play() it never
        // resumes.
        if (mediaPlayer != null && mediaPlayer.isPlaying()){
            mediaPlayer.pause();
            pause = true;
            iv_play.setImageResource(R.drawable.ra_ic_state_broadcast_play_nor);
        }
    }

    /**
     * 模式改变
     */
    private void changeMode(){

        // Cycles the modes, e.g. MODE 3 goes to 0 and MODE 1 goes to 2.
        if (MODE == 3){
            MODE = 0;
        }else{
            MODE++;
        }
        switch (MODE){
            case 0:
                Toast.makeText(context,"播放一次" ,Toast.LENGTH_SHORT).show();
                iv_mode.setImageResource(R.drawable.icon_one_mode_voice);
                break;
            case 1:
                Toast.makeText(context,"单曲循环播放" ,Toast.LENGTH_SHORT).show();
                iv_mode.setImageResource(R.drawable.icon_singgle_mode_voice);

                break;
            case 2:
                Toast.makeText(context,"列表随机播放" ,Toast.LENGTH_SHORT).show();
                iv_mode.setImageResource(R.drawable.icon_suiji_mode_voice);

                break;
            case 3:
                Toast.makeText(context,"列表循环" ,Toast.LENGTH_SHORT).show();
                iv_mode.setImageResource(R.drawable.icon_list_mode_voice);

                break;
            default:
                break;
        }
    }

    /**
     * 上一首
     */
    private void last(){
        // At index 0 only a toast is shown and the index stays; from 2 it moves to 1.
        if (currentIndex - 1 >=0){
            currentIndex--;
            // Voice mode renders the content as HTML and asks the listener to play it.
            if (voice){
                tv_content.setText(Html.fromHtml(list.get(currentIndex).getContent()));
                if (listAdapter !=null){
                    listAdapter.setIndex(currentIndex);
                }
                onLastClickListener.OnLastClickListener();
            }else{
                playMusic(currentIndex);
            }
        }else{
            Toast.makeText(context,"当前已经是第一首歌曲了",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 下一首
     */
    private void next(){
        // For a list of 3 at index 2 the check fails, so only a toast is shown.
        if (currentIndex +1 <list.size()){
            currentIndex++;
            if (voice){
                tv_content.setText(Html.fromHtml(list.get(currentIndex).getContent()));
                if (listAdapter !=null){
                    listAdapter.setIndex(currentIndex);
                }
                onNextClickListener.OnNextClickListener();
            }else{
                playMusic(currentIndex);
            }
        }else{
            Toast.makeText(context,"当前已经是最后一首歌曲了",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 播放
     */
    private void playMusic(int index){

        if (list.size() == 0){
            Toast.makeText(context,"当前播放列表为空",Toast.LENGTH_SHORT).show();
            return;
        }
        // Makes the newly chosen item start once it is prepared.
        autoPlay = true;
        // Uses the file URL when it is non-empty, otherwise the file name.
        url = TextUtils.isEmpty(list.get(index).getFileUrl()) ? list.get(index).getFileName() : list.get(index).getFileUrl();
        System.out.println("地址：" + url);
        // Shown as plain text here, while the voice paths render it as HTML.
        tv_content.setText(list.get(index).getContent());
        if (mediaPlayer !=null){
            // reset returns the player to idle, which setDataSource needs; when no player exists
            // yet only the text and selection change.
            mediaPlayer.reset();
            try {
                mediaPlayer.setDataSource(url);
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            mediaPlayer.prepareAsync();
        }
        if (listAdapter !=null){
            listAdapter.setIndex(currentIndex);
        }
    }



    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {


    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // After completion the source is loaded again and plays from the start; the dragged
        // position is not applied on this path.
        if (complete){
            try {
                mediaPlayer.setDataSource(url);
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            mediaPlayer.prepareAsync();
            autoPlay = true;
        }else {
            // Progress is in milliseconds because the seek bar maximum is the duration.
            mediaPlayer.seekTo(seekBar.getProgress());
            mediaPlayer.start();
        }
        // Both paths leave the view in the playing state.
        iv_play.setImageResource(R.drawable.ra_ic_state_broadcast_pause_nor);
        pause = false;
        complete = false;
    }


    public void stop(){
        if (mediaPlayer!=null){
            // After release the field is nulled so pause() and playMusic skip the player.
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            pause = true;
            cancelTimer();
        }
        // Cancelling the countdown keeps it from finishing the activity after stop.
        if (countDownTimer !=null){
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
        // Only logs the buffered percentage.
        Log.i("info","缓冲进度：" + percent);
    }

    @Override
    public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
        // Returning false reports the info event as not handled.
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        if (smartDialog !=null){
            smartDialog.dismiss();
        }
        // A freshly prepared source has not ended, so follow-up loads clear the completion flag
        // here.
        complete = false;
        if (autoPlay){
            mediaPlayer.start();
            pause = false;
            iv_play.setImageResource(R.drawable.ra_ic_state_broadcast_pause_nor);
        }
        // Restarts the one-second progress timer for each prepared source.
        initTimer();
        initInfo();
    }

    public TextView getTextView(){
        return tv_content;
    }

    private void initInfo(){
        // Duration is only valid once prepared; it is cast to int for the seek bar maximum.
        duration = mediaPlayer.getDuration();
        tv_current.setText(Utils.generateTime(mediaPlayer.getCurrentPosition()));
        tv_duration.setText(Utils.generateTime(duration));
        seekBar.setMax((int) duration);
    }

    /**
     * Outside single-loop mode, returning false means the error is not handled here, so
     * MediaPlayer goes on to call onCompletion and the MODE logic still runs.
     */
    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        if (smartDialog !=null){
            smartDialog.dismiss();
        }
        // Reset returns the player to idle so a later setDataSource is accepted.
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
        // Marked as ended before dispatch; any mode that loads a new item gets the flag cleared
        // again in onPrepared.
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
            default:
                break;
        }

    }

    /**
     * 重置
     */
    public void reset(){
        // Puts the progress display back to the start; outside voice mode the player is reset to
        // idle, while complete stays set so play() loads url again.
        seekBar.setProgress(0);
        tv_current.setText("00:00");
        iv_play.setImageResource(R.drawable.ra_ic_state_broadcast_play_nor);
        if (voice){
            pause = true;
        }else{
            mediaPlayer.reset();
        }

    }

    /**
     * 单曲循环
     */
    public void playRecycle(){
        // Repeats by loading the current item again through playMusic.
        playMusic(currentIndex);
    }

    /**
     * 随机播放
     */
    public void randomPlay(){
        // Math.random is in [0, 1), so the product truncates to 0..size-1; for size 4 and 0.9 it
        // gives 3, and the current item can be picked again.
        currentIndex = (int) (Math.random() * (list.size()));
        if (voice){
            listAdapter.setIndex(currentIndex);
            tv_content.setText(Html.fromHtml(list.get(currentIndex).getContent()));
            onNextClickListener.OnNextClickListener();
        }else{
            playMusic(currentIndex);
        }

    }

    /**
     * 列表播放
     */
    public void listPlay(){
        // Wraps at the end, e.g. with size 3 index 2 becomes 3 and then 0.
        currentIndex++;
        if (currentIndex == list.size()){
            currentIndex = 0;
        }
        if (voice){
            listAdapter.setIndex(currentIndex);
            tv_content.setText(Html.fromHtml(list.get(currentIndex).getContent()));
            onNextClickListener.OnNextClickListener();
        }else{
            playMusic(currentIndex);
        }

    }

    public int getMode(){
        return MODE;
    }

    @Override
    public void onItemClick(View view, int position) {
        // Positions 0 to 6 match the listTimer labels; position 2 gives 30 * 60 * 1000 = 1,800,000
        // ms.
        if (position == 0){
            setCountDownTimer(10 * 60 * 1000);
        }else if (position == 1){
            setCountDownTimer(15 * 60 * 1000);
        }else if (position == 2){
            setCountDownTimer(30 * 60 * 1000);
        }else if (position == 3){
            setCountDownTimer(45 * 60 * 1000);
        }else if (position == 4){
            setCountDownTimer(60 * 60 * 1000);
        }else if (position == 5){
            setCountDownTimer(90 * 60 * 1000);
        }else if (position == 6){
            setCountDownTimer(120 * 60 * 1000);
        }else if (position == 7){
            // The last entry cancels any running countdown and clears the displayed time.
            if (countDownTimer!=null){
                countDownTimer.cancel();
                countDownTimer = null;
            }
            time = 0;
            tv_timer.setText("定时关闭");
        }
        // The sheet closes after any choice.
        timerDialog.dismiss();
    }

    private void setCountDownTimer(long millisInFuture){
        // Only one countdown runs; picking a new duration replaces the old one.
        if (countDownTimer != null){
            countDownTimer.cancel();
            countDownTimer = null;
        }
        countDownTimer = new CountDownTimer(millisInFuture,1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Stored on every tick so reopening the timer sheet shows the time left.
                time = millisUntilFinished;
                if (tv_timer!=null){
                    tv_timer.setText(Utils.generateTime(time));
                }
            }

            @Override
            public void onFinish() {
                // Finishing needs context to be an Activity; any other Context fails the cast.
                time = 0;
                ((Activity)context).finish();
            }
        }.start();
    }

    /**
     * Built without a Looper, so it uses the thread that creates the view, where the views may be
     * updated.
     */
    Handler handler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case STATUS_TIMER:
                    updateTimer();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 播放列表点击事件
     */
    class AudioItemClick implements BaseSmartAdapter.OnRecyclerViewItemClickListener{
        /**
         * Playlist taps: voice mode updates the text and asks the listener to play, while local
         * mode loads the item itself.
         */
        @Override
        public void onItemClick(View view, int position) {
            if (voice){
                currentIndex = position;
                listAdapter.setIndex(currentIndex);
                tv_content.setText(Html.fromHtml(list.get(currentIndex).getContent()));
                onNextClickListener.OnNextClickListener();
            }else{
                currentIndex = position;
                playMusic(currentIndex);
                listAdapter.setIndex(position);
            }

        }
    }

    public void setCurrentIndex(int currentIndex) {
        // Only stores the index; nothing is loaded and the list selection is unchanged.
        this.currentIndex = currentIndex;
    }



    public interface OnPlayClickListener{
        /**
         * Receives the pause flag as it was before the tap toggled it.
         */
        void OnPlayClickListener(boolean pause);
    }

    public interface OnLastClickListener{
        void OnLastClickListener();
    }

    public interface OnNextClickListener{
        /**
         * Also called by random play, list play and playlist taps in voice mode, not only by the
         * next button.
         */
        void OnNextClickListener();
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

    public void setLocalStyle(){
        // Recolors the time labels and seek bar; the bound views must exist, which they do once a
        // constructor has run.
        tv_current.setTextColor(getResources().getColor(R.color.light_black_mode));
        tv_duration.setTextColor(getResources().getColor(R.color.light_black_mode));
        seekBar.setProgressDrawable(getResources().getDrawable(R.drawable.bg_seekbar_gray));
    }
}
