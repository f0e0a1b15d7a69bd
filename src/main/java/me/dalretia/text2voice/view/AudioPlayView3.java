/*
 * A custom FrameLayout that plays audio and shows its text. It inflates its controls and can drive
 * a MediaPlayer itself, or pass play, previous and next presses to outside listeners. When voice
 * is false it plays the audio URLs of a VoiceText list: play(String) or playMusic feeds a source
 * to the MediaPlayer and calls prepareAsync. onPrepared then starts playback if autoPlay is set
 * and starts a one-second Timer that posts to the handler to move the seek bar. onCompletion uses
 * MODE to pick what plays next. When voice is true, navigation only updates the text, the list
 * highlight and the icons, then calls the registered callbacks. Bottom sheets offer the playlist,
 * a sleep countdown that finishes the hosting Activity, and a playback-speed list. Since play(),
 * seeking and onError all use mediaPlayer without a null check, a player must exist first.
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
import me.dalretia.text2voice.adapter.ListBeiSuAdapter;
import me.dalretia.text2voice.adapter.ListMyAudioAdapter;
import me.dalretia.text2voice.adapter.ListTimerAdapter;
import me.dalretia.text2voice.api.ApiServerClient;
import me.dalretia.text2voice.api.ResultListener;
import me.dalretia.text2voice.api.ResultObserver;
import me.dalretia.text2voice.entity.VoiceText;
import me.dalretia.text2voice.utils.AnimationUtils;
import me.dalretia.voiceread.utils.Utils;
import me.dalretia.voiceread.views.SpanTextView;

import okhttp3.ResponseBody;

import org.json.JSONObject;

/**
 * The view registers itself as the click, seek bar, MediaPlayer and timer-list listener. The
 * playlist and speed sheets use the inner classes AudioItemClick and BeiSuItemClick instead.
 */
public class AudioPlayView3 extends FrameLayout implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener, BaseSmartAdapter.OnRecyclerViewItemClickListener {

    private Context context;
    private View view;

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
    @BindView(R.id.iv_timer)
    ImageView iv_timer;
    @BindView(R.id.tv_current)
    TextView tv_current;
    @BindView(R.id.tv_duration)
    TextView tv_duration;
    @BindView(R.id.tv_beisu)
    TextView tv_beisu;
    @BindView(R.id.ll_time)
    LinearLayout ll_time;
    @BindView(R.id.sb)
    SeekBar seekBar;

    @BindView(R.id.tv_content)
    SpanTextView tv_content;

    /**
     * These three callbacks are only called in voice mode, with no null check, so they must be set
     * before voice-mode navigation is used.
     */
    private OnPlayClickListener onPlayClickListener;
    private OnLastClickListener onLastClickListener;
    private OnNextClickListener onNextClickListener;



    /**
     * This field is shared by the playlist sheet and the speed sheet, so it always holds whichever
     * of the two was opened last, and that is the one the iv_close case in onClick dismisses.
     */
    private BottomSheetDialog bottomSheetDialog;
    /**
     * The sleep-timer sheet is kept in its own field because its close button and onItemClick
     * dismiss it directly.
     */
    private BottomSheetDialog timerDialog;

    private MediaPlayer mediaPlayer;
    /**
     * The Timer and TimerTask produce the one-second progress ticks. initTimer replaces them on
     * every prepare, and cancelTimer clears them.
     */
    private Timer timer;
    private TimerTask timerTask;
    /**
     * Each sheet reassigns iv_close, recyclerView and linearLayoutManager when it opens, so they
     * always point into the most recently opened sheet.
     */
    private ImageView iv_close;

    /**
     * tv_timer belongs to the timer sheet. The countdown keeps writing to it after that sheet is
     * dismissed.
     */
    private TextView tv_timer;

    private RecyclerView recyclerView;
    private LinearLayoutManager linearLayoutManager;
    private ListMyAudioAdapter listAdapter;
    private ListTimerAdapter listTimerAdapter;

    private ListBeiSuAdapter beiSuAdapter;

    /**
     * This loading dialog is shown by play(String) and dismissed in onPrepared or onError.
     */
    private SmartDialog smartDialog;

    /**
     * pause is true while playback is stopped or paused. The progress TimerTask skips its tick
     * while it is true. In voice mode it only tracks the state reported to onPlayClickListener.
     */
    private boolean pause = false;
    /**
     * onPrepared starts playback only when autoPlay is true. playMusic and a seek after completion
     * force it back to true.
     */
    private boolean autoPlay = true;
    private boolean loop = false;
    /**
     * setList stores the caller's list object itself, so changes the caller makes later are seen
     * here.
     */
    private ArrayList<VoiceText> list = new ArrayList<>();
    /**
     * A position in this list is the index passed to getSpeed and getSpeedString, and it is stored
     * in currentBeiSuIndex.
     */
    private ArrayList<String> beisuList = new ArrayList<>();
    private String url;
    /**
     * This is the Message.what value for the progress ticks that the handler handles.
     */
    private final int STATUS_TIMER = 0;

    /**
     * Duration in milliseconds, read in initInfo. It also becomes the seek bar's max.
     */
    private long duration = 0;
    /**
     * Holds 0 to 3, with the meanings listed on getMode. changeMode cycles it and onCompletion
     * switches on it.
     */
    private int MODE = 0;
    private int currentIndex = 0;
    /**
     * The default 2 selects the third speed label, which is the normal-speed entry.
     */
    private int currentBeiSuIndex = 2;

    /**
     * Set once playback has completed, or after an error in single-loop mode. play() and
     * onStopTrackingTouch check it and prepare the source again instead of calling start or
     * seekTo.
     */
    private boolean complete = false;

    private CountDownTimer countDownTimer;
    /**
     * Milliseconds left on the sleep countdown. 0 means no countdown is running, and showTimerList
     * then shows the default title.
     */
    private long time = 0;

    private ArrayList<String> listTimer = new ArrayList<>();

    private boolean voice = false;

    /**
     * Each constructor clears url and then runs init, so the view is fully set up whichever way it
     * is built.
     */
    public AudioPlayView3(Context context) {
        super(context);
        url = "";
        init(context);
    }

    public AudioPlayView3(Context context, AttributeSet attrs) {
        super(context, attrs);
        url = "";
        init(context);
    }

    public AudioPlayView3(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        url = "";
        init(context);
    }

    private void init(Context context){
        this.context = context;
        // Because a root is given and the layout is attached, inflate returns this view itself.
        // ButterKnife.bind(view) therefore fills the @BindView fields declared above.
        view = LayoutInflater.from(context).inflate(R.layout.layout_audio2, this);
        ButterKnife.bind(view);

        seekBar.setOnSeekBarChangeListener(this);
        iv_play.setOnClickListener(this);
        iv_mode.setOnClickListener(this);
        iv_last.setOnClickListener(this);
        iv_next.setOnClickListener(this);
        iv_list.setOnClickListener(this);
        iv_timer.setOnClickListener(this);
        tv_beisu.setOnClickListener(this);
        AnimationUtils.addTouchDrak(iv_play,true);
        AnimationUtils.addTouchDrak(iv_mode,true);
        AnimationUtils.addTouchDrak(iv_last,true);
        AnimationUtils.addTouchDrak(iv_next,true);
        AnimationUtils.addTouchDrak(iv_list,true);

        // This dialog cannot be dismissed by tapping outside it, so it stays up until preparing
        // succeeds or fails.
        smartDialog = new SmartDialog(context, R.style.loadingDialog,R.layout.layout_loading);
        smartDialog.setCanceledOnTouchOutside(false);

        // 定时播放
        listTimer.add("10分钟后关闭");
        listTimer.add("15分钟后关闭");
        listTimer.add("30分钟后关闭");
        listTimer.add("45分钟后关闭");
        listTimer.add("60分钟后关闭");
        listTimer.add("90分钟后关闭");
        listTimer.add("120分钟后关闭");
        // This entry must stay at position 7. onItemClick maps positions 0 to 6 to 10, 15, 30, 45,
        // 60, 90 and 120 minutes, and treats 7 as cancel.
        listTimer.add("取消定时关闭");

        // 倍速播放
        beisuList.add("0.5倍");
        beisuList.add("0.75倍");
        beisuList.add("1倍（正常）");
        beisuList.add("1.25倍");
        beisuList.add("1.5倍");
        beisuList.add("2.0倍");
    }

    /**
     * 设置自动播放
     * @param autoPlay
     */
    public void setAutoPlay(boolean autoPlay){
        this.autoPlay = autoPlay;
    }

    /**
     * 设置播放列表及当前播放的是第几首
     * @param index
     * @param list
     */
    public void setList(int index,ArrayList<VoiceText> list){
        // This only stores the index and the list. It does not change the text or the player; the
        // playlist sheet reads currentIndex when it next opens.
        currentIndex = index;
        this.list = list;
    }

    public void setNetOrLocal(boolean voice){
        // true hides the time row and switches play, previous, next and list clicks to callback
        // mode. false shows the row and lets this view play the list's audio.
        this.voice = voice;
        if (voice){
            ll_time.setVisibility(GONE);
        }else {
            ll_time.setVisibility(VISIBLE);
        }
    }

    public int getCurrentIndex(){
        return currentIndex;
    }

    /**
     * 设置是否循环播放
     * @param loop
     */
    public void setLoop(boolean loop){
        // MODE becomes 1 or 0 here but the iv_mode icon is left as it was. The next changeMode tap
        // goes on from this value, so after setLoop(true) it moves to MODE 2.
        this.loop = loop;
        if (loop){
            MODE = 1;
        }else {
            MODE = 0;
        }
        if (mediaPlayer != null){
            mediaPlayer.setLooping(loop);
        }
    }

    /**
     * 开始播放网络音乐或者本地音乐
     * @param path
     */
    public void play(String path){
        // Any old player is released and a new one is built with this view as every listener.
        // Looping follows the loop flag, so an earlier setLoop still applies. prepareAsync returns
        // at once, and onPrepared does the starting.
        url = path;
        if (mediaPlayer != null){
            mediaPlayer.release();
        }
        mediaPlayer = new MediaPlayer();
        // 进行初始化相关设置
        try {
            mediaPlayer.setDataSource(path);
        } catch (IOException e) {
            e.printStackTrace();
            // If setDataSource fails, the method returns before any listeners are set and before
            // the loading dialog is shown. The new player stays in mediaPlayer unprepared.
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

        if (smartDialog != null){
            smartDialog.show();
        }
    }

    /**
     * 初始化定时器
     */
    private void initTimer(){
        // A previous Timer is cancelled first so that repeated onPrepared calls never leave two
        // tick threads running.
        if (timerTask != null){
            timer.cancel();
            timerTask = null;
            timer = null;
        }
        timerTask = new TimerTask() {
            @Override
            public void run() {
                // This runs on the Timer's own thread. It only posts a message, so the seek bar
                // and label are updated on the handler's thread. Ticks are skipped while the
                // player is missing or paused.
                if (mediaPlayer == null || pause){
                    return;
                }
                handler.obtainMessage(STATUS_TIMER).sendToTarget();
            }
        };
        timer = new Timer();
        // The first tick fires at once and later ticks follow every 1000 ms.
        timer.schedule(timerTask,0,1000);
    }

    private void cancelTimer(){
        // Queued ticks are removed first so that updateTimer, which reads mediaPlayer, does not
        // run for a tick posted before stop().
        handler.removeCallbacksAndMessages(null);
        if (timerTask != null){
            timer.cancel();
            timerTask.cancel();
            timer.purge();
        }
        timerTask = null;
        timer = null;
    }

    /**
     * The no-argument Handler constructor binds to the Looper of the thread that builds the view,
     * so updateTimer runs there.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == STATUS_TIMER){
               updateTimer();
            }
        }
    };

    /**
     * 每隔一秒更新进度
     */
    private void updateTimer(){
        // The same millisecond position drives the label and the seek bar, whose max is the
        // duration. A position of 30000 with a max of 180000 puts the thumb at one sixth.
        tv_current.setText(Utils.generateTime(mediaPlayer.getCurrentPosition()));
        seekBar.setProgress(mediaPlayer.getCurrentPosition());
    }

    private void showList(){
        // A new sheet and adapter are built on each open, and the current item is highlighted from
        // currentIndex. Its close button is routed through onClick's iv_close case.
        bottomSheetDialog = new BottomSheetDialog(context);
        bottomSheetDialog.setContentView(R.layout.layout_list2);
        bottomSheetDialog.show();
        recyclerView = bottomSheetDialog.findViewById(R.id.rv);
        iv_close = bottomSheetDialog.findViewById(R.id.iv_close);
        iv_close.setOnClickListener(this);

        listAdapter = new ListMyAudioAdapter(context, R.layout.item_list,list);
        linearLayoutManager = new LinearLayoutManager(context,LinearLayoutManager.VERTICAL,false);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(listAdapter);
        listAdapter.setOnItemClickListener(new AudioItemClick());
        listAdapter.setIndex(currentIndex);
    }

    /**
     * In voice mode a tap shows the chosen item's text as HTML and notifies onNextClickListener.
     * Otherwise playMusic plays the item straight away.
     */
    class AudioItemClick implements BaseSmartAdapter.OnRecyclerViewItemClickListener{
        @Override
        public void onItemClick(View view, int position) {
            if (voice){
                currentIndex = position;
                listAdapter.setIndex(position);
                tv_content.setText(Html.fromHtml(list.get(currentIndex).getContent()));
                // The callback takes no position, so the listener has to read the chosen item from
                // getCurrentIndex().
                onNextClickListener.OnNextClickListener();
            }else {
                currentIndex = position;
                playMusic(currentIndex);
                listAdapter.setIndex(position);

            }
        }

    }

    private void showTimerList(){
        // The close button here dismisses timerDialog directly. onClick's iv_close case only
        // handles bottomSheetDialog.
        timerDialog = new BottomSheetDialog(context);
        timerDialog.setContentView(R.layout.layout_list2);
        timerDialog.show();
        recyclerView = timerDialog.findViewById(R.id.rv);
        iv_close = timerDialog.findViewById(R.id.iv_close);
        tv_timer = timerDialog.findViewById(R.id.tv_timer);

        iv_close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                timerDialog.dismiss();
            }
        });
        tv_timer.setVisibility(VISIBLE);
        if (time!=0){
            // If a countdown is running, the sheet opens showing the time left, formatted from
            // milliseconds.
            tv_timer.setText(Utils.generateTime(time));
        }else {
            tv_timer.setText("定时关闭");
        }


        listTimerAdapter = new ListTimerAdapter(context,R.layout.item_list,listTimer);
        linearLayoutManager = new LinearLayoutManager(context,LinearLayoutManager.VERTICAL,false);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(listTimerAdapter);
        // Item taps go to this class's own onItemClick, which maps each position to a countdown
        // length.
        listTimerAdapter.setOnItemClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_play:
                // 播放暂停
                play();
                break;
            case R.id.iv_mode:
                // 列表循环 单曲循环 随机播放 单次播放
                changeMode();
                break;
            case R.id.iv_last:
                // 上一首
                last();
                break;
            case R.id.iv_next:
                // 下一首
                next();
                break;
            case R.id.iv_list:
                // 列表
                showList();
                break;
            case R.id.iv_timer:
                // 定时
                showTimerList();
                break;
            case R.id.tv_beisu:
                // 倍速
                showBeiSuList();
                break;
            // This dismisses whichever of the playlist or speed sheet was opened last, because
            // both store themselves in bottomSheetDialog.
            case R.id.iv_close:
                // 关闭bottomsheet
                bottomSheetDialog.dismiss();
                break;
            default:
                break;
        }
    }

    /**
     * 显示倍速列表
     */
    public void showBeiSuList(){
        // The speed sheet reuses the list layout and puts its title text in that layout's tv_timer
        // view.
        bottomSheetDialog = new BottomSheetDialog(context);
        bottomSheetDialog.setContentView(R.layout.layout_list2);
        bottomSheetDialog.show();
        recyclerView = bottomSheetDialog.findViewById(R.id.rv);
        iv_close = bottomSheetDialog.findViewById(R.id.iv_close);
        TextView tv_title = bottomSheetDialog.findViewById(R.id.tv_timer);
        tv_title.setText("倍速播放");

        iv_close.setOnClickListener(this);
        beiSuAdapter = new ListBeiSuAdapter(context,R.layout.item_list,beisuList);
        linearLayoutManager = new LinearLayoutManager(context,LinearLayoutManager.VERTICAL,false);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(beiSuAdapter);
        beiSuAdapter.setOnItemClickListener(new BeiSuItemClick());
        beiSuAdapter.setIndex(currentBeiSuIndex);
    }

    class BeiSuItemClick implements BaseSmartAdapter.OnRecyclerViewItemClickListener{

        @Override
        public void onItemClick(View view, int position) {
            // The chosen index is stored so that applySpeed can apply the same speed again each
            // time playback restarts.
            currentBeiSuIndex = position;
            beiSuAdapter.setIndex(position);
            // PlaybackParams needs API 23. The speed is only applied while playing; otherwise it
            // is applied when playback next starts.
            if (Build.VERSION.SDK_INT >=Build.VERSION_CODES.M ){
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    // The player's current params are read and only the speed is changed, so the
                    // other settings in them are kept.
                    PlaybackParams playbackParams = mediaPlayer.getPlaybackParams();
                    playbackParams.setSpeed(me.dalretia.text2voice.utils.Utils.getSpeed(position));
                    mediaPlayer.setPlaybackParams(playbackParams);

                }

            }
            // The label changes on every API level, including ones where the speed itself is not
            // applied.
            tv_beisu.setText(me.dalretia.text2voice.utils.Utils.getSpeedString(position));
            if (bottomSheetDialog != null){
                bottomSheetDialog.dismiss();
            }
        }
    }

    /**
     * 播放或者暂停
     */
    public void play(){
        // In voice mode the callback receives pause before it flips, so true means playback was
        // paused and is now being resumed. The icon then shows the pause drawable while playing
        // and the play drawable while paused.
        if (voice){
            onPlayClickListener.OnPlayClickListener(pause);
            if (pause){
                pause = false;
                iv_play.setImageResource(R.drawable.ra_ic_state_broadcast_pause_nor);
            }else {
                pause = true;
                iv_play.setImageResource(R.drawable.ra_ic_state_broadcast_play_nor);
            }
        }else {
            // After completion the same url is set again and prepared. onPrepared then starts
            // playback if autoPlay is set.
            if (complete){
                try {
                    mediaPlayer.setDataSource(url);
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
                mediaPlayer.prepareAsync();
            }else {
                if (pause){
                    mediaPlayer.start();
                    // applySpeed only acts while the player reports isPlaying, so it has to come
                    // after start().
                    applySpeed();
                    pause = false;
                    iv_play.setImageResource(R.drawable.ra_ic_state_broadcast_pause_nor);
                }else {
                    mediaPlayer.pause();
                    pause = true;
                    iv_play.setImageResource(R.drawable.ra_ic_state_broadcast_play_nor);
                }
            }
        }
    }

    /**
     * 仅在播放时暂停
     */
    public void pause(){
        // Unlike play(), this never toggles. It does nothing unless the player exists and is
        // playing, so calling it twice keeps playback paused.
        if (mediaPlayer != null && mediaPlayer.isPlaying()){
            mediaPlayer.pause();
            pause = true;
            iv_play.setImageResource(R.drawable.ra_ic_state_broadcast_play_nor);
        }
    }

    /**
     * 切换模式
     */
    private void changeMode(){
        // The mode cycles 0, 1, 2, 3 and back to 0, so a tap while at 3 gives 0.
        if (MODE == 3){
            MODE = 0;
        }else {
            MODE++;
        }
        // Looping is turned off in every mode. A looping MediaPlayer does not report completion,
        // and single-loop mode relies on onCompletion calling playRecycle.
        loop = false;
        if (mediaPlayer != null){
            mediaPlayer.setLooping(false);
        }
        switch (MODE){
            case 0:
                // 播放一次
                Toast.makeText(context,"播放一次",Toast.LENGTH_SHORT).show();
                iv_mode.setImageResource(R.drawable.icon_one_mode_voice);
                break;
            case 1:
                // 单曲循环
                Toast.makeText(context,"单曲循环播放",Toast.LENGTH_SHORT).show();
                iv_mode.setImageResource(R.drawable.icon_singgle_mode_voice);
                break;
            case 2:
                // 列表随机播放
                Toast.makeText(context,"列表随机播放",Toast.LENGTH_SHORT).show();
                iv_mode.setImageResource(R.drawable.icon_suiji_mode_voice);
                break;
            case 3:
                // 列表循环
                Toast.makeText(context,"列表循环",Toast.LENGTH_SHORT).show();
                iv_mode.setImageResource(R.drawable.icon_list_mode_voice);
                break;
        }
    }

    /**
     * 上一首
     */
    private void last(){
        // At index 0 only a toast is shown. Otherwise the index moves back one, and either the
        // voice text and callback are updated or the item is played here.
        if (currentIndex-1>=0){
            --currentIndex;
            if (voice){
                tv_content.setText(Html.fromHtml(list.get(currentIndex).getContent()));
                if (listAdapter != null){
                    listAdapter.setIndex(currentIndex);
                }
                onLastClickListener.OnLastClickListener();
            }else {
                playMusic(currentIndex);
            }
        }else {
            Toast.makeText(context,"当前已经是第一首歌曲了",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 下一首
     */
    private void next(){
        // With 5 items and index 4, 4+1<5 is false, so the last-item toast is shown and the index
        // stays at 4.
        if (currentIndex+1<list.size()){
            ++currentIndex;
            if (voice){
                tv_content.setText(Html.fromHtml(list.get(currentIndex).getContent()));
                if (listAdapter != null){
                    listAdapter.setIndex(currentIndex);
                }
                onNextClickListener.OnNextClickListener();
            }else {
                playMusic(currentIndex);
            }
        }else {
            Toast.makeText(context,"当前已经是最后一首歌曲了",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * This reuses the existing player. It resets it, sets the new source and prepares
     * asynchronously, and onPrepared then starts it because autoPlay is forced true. If no player
     * exists yet, only the text and the highlight change, and no loading dialog is shown on this
     * path.
     */
    private void playMusic(int index){
        if (list.size() == 0){
            Toast.makeText(context,"当前播放列表为空",Toast.LENGTH_SHORT).show();
            return;
        }
        autoPlay = true;
        url = list.get(index).getAudioUrl();
        // Content that, once trimmed, starts with this fixed prefix and ends in .txt is treated as
        // a link and fetched. Any other content is shown as plain text, not through Html.fromHtml
        // as in the voice paths.
        if (list.get(index).getContent().trim().startsWith("https://audio-files.example") && list.get(index).getContent().trim().endsWith(".txt")){
            getOSSText(list.get(index).getContent().trim());
        }else {
            tv_content.setText(list.get(index).getContent());
        }
        // This check runs after the text update, so an item with no audio URL still shows its
        // text.
        if (TextUtils.isEmpty(url)){
            Toast.makeText(context,"无效音频文件",Toast.LENGTH_SHORT).show();
            return;
        }
        if (mediaPlayer != null){
            // reset() returns a used player to the idle state, which setDataSource requires.
            mediaPlayer.reset();
            try {
                mediaPlayer.setDataSource(url);
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            mediaPlayer.prepareAsync();
        }
        if (listAdapter != null){
            listAdapter.setIndex(currentIndex);
        }
    }

    /**
     * 从oss上获取文件内容
     * @param url
     */
    private void getOSSText(String url){
        // This fetches the text asynchronously. The body is parsed as JSON, and only a code of 0
        // replaces the view's text with the data field. Request errors are only printed.
        ApiServerClient.getInstance(context).getOSSText(url, new ResultObserver<ResponseBody>(new ResultListener<ResponseBody>() {
            @Override
            public void complete(ResponseBody body) throws IOException {
                try {
                    JSONObject jsonObject = new JSONObject(body.string());
                    if (jsonObject.optInt("code") == 0){
                        tv_content.setText(jsonObject.getString("data"));
                    }
                } catch (Exception e) {
                    // 解析失败时保留原有内容
                }
            }

            @Override
            public void onError(Throwable e) {
                System.out.println(e.getLocalizedMessage());
            }
        }));
    }

    /**
     * Progress is not applied while the thumb is dragged. The seek happens only when the drag is
     * released.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    /**
     * 滚动到指定位置
     * @param seekBar
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // After completion, dragging ignores the chosen position and plays again from the start
        // through prepareAsync. Otherwise it seeks and starts, so releasing the thumb resumes
        // playback even when paused.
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
    public void stop(){
        // The player is stopped, released and nulled, and the tick timer is cancelled. The sleep
        // countdown is cancelled whether or not a player existed.
        if (mediaPlayer != null){
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            pause = true;
            cancelTimer();
        }
        if (countDownTimer != null){
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    /**
     * 缓冲进度
     * @param mp
     * @param percent
     */
    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        Log.i("info","缓冲进度："+percent);
    }

    /**
     * 准备播放
     * @param mp
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        // Preparing is done, so the loading dialog closes and complete is cleared. If autoPlay is
        // false the player stays prepared but idle, and pause keeps its old value.
        if (smartDialog != null){
            smartDialog.dismiss();
        }
        complete = false;
        if (autoPlay){
            mediaPlayer.start();
            applySpeed();
            pause = false;
            iv_play.setImageResource(R.drawable.ra_ic_state_broadcast_pause_nor);
        }
        // Ticks start even when playback did not, but each tick is skipped while pause is true.
        initTimer();
        initInfo();
    }

    /**
     * 获取文本展示的控件
     * @return
     */
    public SpanTextView getTextView(){
        return tv_content;
    }

    private void initInfo(){
        // getDuration is in milliseconds. A 3:05 track gives 185000, which becomes the seek bar's
        // max after the int cast.
        duration = mediaPlayer.getDuration();
        tv_current.setText(Utils.generateTime(mediaPlayer.getCurrentPosition()));
        tv_duration.setText(Utils.generateTime(duration));
        seekBar.setMax((int) duration);
    }

    private void applySpeed(){
        // This builds new PlaybackParams holding only the speed for currentBeiSuIndex. On API
        // levels below 23, or while not playing, it does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && mediaPlayer != null && mediaPlayer.isPlaying()){
            mediaPlayer.setPlaybackParams(new PlaybackParams().setSpeed(me.dalretia.text2voice.utils.Utils.getSpeed(currentBeiSuIndex)));
        }
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // Returning false tells the player the info event was not handled.
        return false;
    }

    /**
     * 播放错误
     * @param mp
     * @param what
     * @param extra
     * @return
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Outside single-loop mode, returning false makes MediaPlayer also call onCompletion, so
        // after an error the current MODE decides what plays next.
        if (smartDialog != null){
            smartDialog.dismiss();
        }
        // reset() puts the failed player back to idle before the mode decides what happens next.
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
     * 播放完成
     * @param mp
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // complete and pause are set first, so play() and the seek bar re-prepare the source
        // unless the chosen mode starts something new.
        pause = true;
        complete = true;
        switch (MODE){
            case 0:
                // 播放一曲就结束
                reset();
                break;
            case 1:
                // 单曲循环
                playRecycle();
                break;
            case 2:
                // 列表随机播放
                randomPlay();
                break;
            case 3:
                // 列表循环
                listPlay();
                break;
        }
    }

    /**
     * 播放一次
     */
    public void reset(){
        // The UI goes back to zero. In voice mode only the pause flag changes. Otherwise the
        // player is reset to idle, which is why play() sets the data source again when complete is
        // true.
        seekBar.setProgress(0);
        tv_current.setText("00:00");
        iv_play.setImageResource(R.drawable.ra_ic_state_broadcast_play_nor);
        if (voice){
            pause = true;
        }else {
            mediaPlayer.reset();
        }
    }
    /**
     * 循环播放
     */
    public void playRecycle(){
        // The same index is played again through playMusic, which sets a fresh data source and
        // prepares it.
        playMusic(currentIndex);
    }

    /**
     * 随机播放
     */
    public void randomPlay(){
        // Math.random() gives a value in [0, 1). With 4 items and 0.73 the index becomes 2. The
        // current index can be picked again.
        currentIndex = (int) (Math.random()*list.size());
        if (voice){
            listAdapter.setIndex(currentIndex);
            tv_content.setText(Html.fromHtml(list.get(currentIndex).getContent()));
            onNextClickListener.OnNextClickListener();
        }else {
            playMusic(currentIndex);
        }
    }

    /**
     * 列表播放
     */
    public void listPlay(){
        // The index wraps to the start. With 3 items, index 2 becomes 3 and then 0.
        currentIndex++;
        if (currentIndex == list.size()){
            currentIndex = 0;
        }
        if (voice){
            listAdapter.setIndex(currentIndex);
            tv_content.setText(Html.fromHtml(list.get(currentIndex).getContent()));
            onNextClickListener.OnNextClickListener();
        }else {
            playMusic(currentIndex);
        }
    }

    /**
     * 获取当前模式
     * 0 播放一次
     * 1 单曲循环
     * 2 列表随机播放
     * 3 列表循环
     * @return
     */
    public int getMode(){
        return MODE;
    }

    @Override
    public void onItemClick(View view, int position) {
        if (position == 0){
            // Minutes times 60 times 1000 gives milliseconds, for example 10 minutes gives 600000.
            // The largest, 120 minutes, is 7200000, which fits in an int.
            setCountDownTimer(10*60*1000);
        }else if (position == 1){
            setCountDownTimer(15*60*1000);
        }else if (position == 2){
            setCountDownTimer(30*60*1000);
        }else if (position == 3){
            setCountDownTimer(45*60*1000);
        }else if (position == 4){
            setCountDownTimer(60*60*1000);
        }else if (position == 5){
            setCountDownTimer(90*60*1000);
        }else if (position == 6){
            setCountDownTimer(120*60*1000);
        }else if (position == 7){
            // Position 7 cancels any countdown and clears time, so the title goes back to the
            // default label.
            if (countDownTimer != null){
                countDownTimer.cancel();
                countDownTimer = null;
            }
            time = 0;
            tv_timer.setText("定时关闭");
        }
        timerDialog.dismiss();
    }

    /**
     * 设置限时播放
     * @param time
     */
    private void setCountDownTimer(long time){
        // Any running countdown is cancelled first, so choosing a new length replaces it.
        if (countDownTimer != null){
            countDownTimer.cancel();
            countDownTimer = null;
        }
        countDownTimer = new CountDownTimer(time,1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // The time left is kept in the field so that reopening the timer sheet shows it.
                // The label is updated only if that sheet was created.
                AudioPlayView3.this.time = millisUntilFinished;
                if (tv_timer != null){
                    tv_timer.setText(Utils.generateTime(AudioPlayView3.this.time));
                }
            }

            @Override
            public void onFinish() {
                // When the countdown ends it finishes the host, so the context passed to the
                // constructor must be an Activity for this cast.
                AudioPlayView3.this.time = 0;
                ((Activity)context).finish();
            }
        };
        countDownTimer.start();
    }

    /**
     * 设置当前播放的内容的哪一句话的index
     * @param currentIndex
     */
    public void setCurrentIndex(int currentIndex){
        // This only moves the index used by next, previous and the list highlight. Nothing on
        // screen changes until one of those runs.
        this.currentIndex = currentIndex;
    }

    /**
     * 播放暂停点击回调
     */
    public interface OnPlayClickListener{
        /**
         * lastStatus is the pause flag before the toggle: true means playback is resuming, false
         * means it is pausing.
         */
        void OnPlayClickListener(boolean lastStatus);
    }

    /**
     * 上一首点击回调
     */
    public interface OnLastClickListener{
        void OnLastClickListener();
    }

    /**
     * 下一首点击回调
     */
    public interface OnNextClickListener{
        void OnNextClickListener();
    }

    // ------------------------------外部接口------------------------------ //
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
     * 设置播放器的风格
     */
    public void setLocalStyle(){
        // This switches the time labels and the seek bar to the gray local style, using the
        // resource getters that take no theme.
        tv_current.setTextColor(getResources().getColor(R.color.light_black_mode));
        tv_duration.setTextColor(getResources().getColor(R.color.light_black_mode));
        seekBar.setProgressDrawable(getResources().getDrawable(R.drawable.bg_seekbar_gray));
    }

}
