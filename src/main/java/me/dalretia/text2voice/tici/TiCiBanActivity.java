/*
 * Shows one teleprompter script fetched by id, scrolls it upward one pixel per step on the
 * main-thread Handler, and lets the user pause, resume and swipe to neighbouring scripts in the
 * shared Conf.ticiList. Playback goes through play() or the WakeReceiver, which check the
 * free-read flag or VIP status, run a delay-second CountDownTimer on the first start only, and
 * then post ScrollRunnable. Display settings are read from the "ticiqi" preferences in initView,
 * changed from a bottom-sheet dialog or from wake broadcasts, and written back to those
 * preferences as soon as they change. A VIP-gated voice button reads the fetched script aloud
 * through OnlineTts, and a WakeUpService is started or stopped to follow the yuyin switch.
 */
package me.dalretia.text2voice.tici;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.SwitchCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.io.IOException;

import me.dalretia.text2voice.R;
import me.dalretia.text2voice.api.ApiServerClient;
import me.dalretia.text2voice.api.ResultListener;
import me.dalretia.text2voice.api.ResultObserver;
import me.dalretia.text2voice.base.BaseCommonActivity;
import me.dalretia.text2voice.base.Conf;
import me.dalretia.text2voice.entity.TiCi;
import me.dalretia.text2voice.service.WakeUpService;
import me.dalretia.text2voice.utils.BaseVoiceInfo;
import me.dalretia.text2voice.utils.OnlineTts;
import me.dalretia.text2voice.utils.Utils;
import me.dalretia.text2voice.view.FlowRadioGroup;
import me.dalretia.text2voice.view.MirroredTextView;

public class TiCiBanActivity extends BaseCommonActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener, OnlineTts.Listener {
    /**
     * Set only by getDetail's callback, so it stays null until the fetch succeeds; the voice
     * button checks for that before speaking.
     */
    private TiCi tiCi;
    /**
     * Countdown length in seconds before the first scroll; also the initial value copied into
     * count whenever a countdown starts.
     */
    private int delay = 3;
    /**
     * Countdown value shown while the timer runs; each tick lowers it by one and shows count + 1.
     */
    private int count = 3;
    /**
     * Seek-bar value for the text size; the view is always sized at fontSize + 10 sp, so the
     * default 25 gives 35 sp.
     */
    private int fontSize = 25;
    /**
     * Scroll speed; ScrollRunnable waits 101 - sudu ms between one-pixel steps, so 35 gives 66 ms
     * and 100 gives 1 ms.
     */
    private int sudu = 35;
    /**
     * These flags mirror the preference keys jingxiang, line, loop, yuyin, juhao and title; juhao
     * and title are only read here, while the other four are also written by the settings
     * switches.
     */
    private boolean modeJingXiang = false;
    private boolean modeLine = true;
    private boolean modeLoop = false;
    private boolean modeYuYin = false;
    private boolean modeJuhao = true;
    private boolean modeTitile = true;
    /**
     * Indices into colors for the text and the background; a stored value outside 0..8 would make
     * colors[...] throw.
     */
    private int fontColor = 1;
    private int bgColor = 0;
    /**
     * Order must match both the child order of the two radio groups and the indices their
     * listeners store, because showSetting checks child fontColor and bgColor directly.
     */
    private String[] colors = {"#000000", "#FFFFFF", "#fe0000", "#ff8201", "#fff100", "#C7EDCC", "#00dff8", "#003eff", "#d200ff"};
    /**
     * Script id taken from the launching intent and passed to getTiCiById.
     */
    private String id = "";

    /**
     * Set by startScroll and cleared only in onDestroy, so once scrolling has started every later
     * start skips the countdown, including after leftKey or rightKey.
     */
    private boolean played = false;
    /**
     * Tracks whether the voice button last started speech; onSpeechFinish clears it when the
     * engine's own session ends.
     */
    private boolean playTts = false;

    @BindView(R.id.tv_content)
    MirroredTextView tv_content;
    @BindView(R.id.iv_back)
    ImageView iv_back;
    @BindView(R.id.iv_set)
    ImageView iv_set;
    @BindView(R.id.tv_shuping)
    TextView tv_shuping;
    @BindView(R.id.tv_hengping)
    TextView tv_hengping;
    @BindView(R.id.iv_play)
    ImageView iv_play;
    @BindView(R.id.tv_count)
    TextView tv_count;
    @BindView(R.id.iv_voice)
    ImageView iv_voice;
    @BindView(R.id.view_line)
    View view_line;
    @BindView(R.id.sv)
    ScrollView sv;
    @BindView(R.id.ll_control)
    LinearLayoutCompat ll_control;
    @BindView(R.id.ll_root)
    LinearLayoutCompat ll_root;
    /**
     * These three labels are assigned only when showSetting runs, so callers outside the dialog
     * must check them for null.
     */
    private TextView tv_size;
    private TextView tv_delay;
    private TextView tv_sudu;
    /**
     * Holds every persisted setting under the "ticiqi" name; assigned in initView before any
     * listener can write to it.
     */
    private SharedPreferences sp;
    private OnlineTts baiduTts;

    /**
     * Built during activity construction on the main thread, so the posted scroll steps and the
     * timer callbacks run on that thread and can touch views.
     */
    private Handler mHandler = new Handler();

    /**
     * One scroll step; it reschedules itself until the bottom is reached, and any caller can stop
     * it with removeCallbacks.
     */
    private Runnable ScrollRunnable = new Runnable() {
        public void run() {
            // Maximum scroll offset: for text measuring 3000 px in a 1200 px ScrollView, off is
            // 1800; when the text fits, off is not positive and the runnable ends without
            // rescheduling.
            int off = tv_content.getMeasuredHeight() - sv.getHeight();
            if (off > 0) {
                // Moves one pixel per step, so the speed comes only from the delay between posts.
                sv.smoothScrollBy(0, 1);
                //假若滚动到底部时候
                if (sv.getScrollY() == off) {
                    // At the bottom, loop mode jumps back to the top and posts the next step at
                    // once with no delay; otherwise scrolling stops.
                    if (modeLoop) {
                        //移动到开始位置
                        sv.scrollTo(0, 0);
                        mHandler.post(ScrollRunnable);

                    } else
                        //跳出线程
                        mHandler.removeCallbacks(ScrollRunnable);
                } else {
                    // Next step after 101 - sudu ms; with sudu 0 this is 101 ms, the slowest
                    // speed.
                    mHandler.postDelayed(this, 101 - sudu);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window flags and system UI visibility are applied before setContentView so the layout is
        // inflated into a full-screen window.
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // On API 19 and up the bars are hidden with sticky immersive mode; older versions fall
        // back to low-profile mode together with the hide flags.
        int _ui=android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.KITKAT?View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY:View.SYSTEM_UI_FLAG_LOW_PROFILE|View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_FULLSCREEN;
        getWindow().getDecorView().setSystemUiVisibility(_ui);
        Utils.setStatusBarWithBottom(this, R.color.black, R.color.black);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Re-applies the same flags after the status-bar helper on API 23 and up, so these
            // flags are the last ones set there.
            getWindow().getDecorView().setSystemUiVisibility(_ui);
        }
        // Keeps the display awake for the life of the window while a script is shown or scrolling.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_ticiban);
        // Binding must follow setContentView, since every @BindView field is looked up in the
        // inflated layout, and initView uses them right away.
        ButterKnife.bind(this);
        initView();
    }

    private void initView() {
        wakeReceiver = new WakeReceiver();
        // Registered before anything else so wake commands are received for the whole life of the
        // activity; onDestroy unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(wakeReceiver, new IntentFilter("ACTION_WAKEUP"));
        id = getIntent().getStringExtra("id");
        // Starts the fetch; its callback reads modeJuhao and modeTitile, which are loaded from
        // preferences further down, so the text depends on their values when the result arrives.
        getDetail();
        // The voice settings are strings parsed to ints here; a non-numeric value throws
        // NumberFormatException and stops initView.
        baiduTts = new OnlineTts(this, this, BaseVoiceInfo.voicer,
                Integer.parseInt(BaseVoiceInfo.yindiao), Integer.parseInt(BaseVoiceInfo.yusu),
                Integer.parseInt(BaseVoiceInfo.yinliang));
        sp = getSharedPreferences("ticiqi", MODE_PRIVATE);
        iv_back.setOnClickListener(this);
        iv_set.setOnClickListener(this);
        tv_shuping.setOnClickListener(this);
        tv_hengping.setOnClickListener(this);
        tv_content.setOnClickListener(this);
        iv_play.setOnClickListener(this);
        iv_voice.setOnClickListener(this);
        // The defaults here match the field initialisers, so a fresh install behaves the same as
        // an untouched activity.
        fontSize = sp.getInt("fontSize", 25);
        sudu = sp.getInt("sudu", 35);
        delay = sp.getInt("delay", 3);
        modeJingXiang = sp.getBoolean("jingxiang", false);
        modeLine = sp.getBoolean("line", true);
        modeLoop = sp.getBoolean("loop", false);
        modeYuYin = sp.getBoolean("yuyin", false);
        modeJuhao = sp.getBoolean("juhao", true);
        modeTitile = sp.getBoolean("title", true);

        // Syncs WakeUpService with the stored yuyin flag; API 26 and up need
        // startForegroundService for a service started while the app may be in the background.
        if (modeYuYin) {
            Intent intent = new Intent(this, WakeUpService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }
        } else {
            stopService(new Intent(this, WakeUpService.class));
        }
        fontColor = sp.getInt("fontColor", 1);
        bgColor = sp.getInt("bgColor", 0);
        // Applies the stored color indices; both must be within 0..8.
        tv_content.setTextColor(Color.parseColor(colors[fontColor]));

        ll_root.setBackgroundColor(Color.parseColor(colors[bgColor]));
        view_line.setVisibility(modeLine ? View.VISIBLE : View.GONE);
        // Adds 10 sp to the stored value, the same offset onProgressChanged and the wake font
        // command use.
        tv_content.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize + 10);
        tv_content.setIsMirror(modeJingXiang);
        // Turns gestures on the text into commands: a short tap starts or pauses playback, a
        // horizontal swipe of more than 10 px changes script, and anything else falls through to
        // the normal click handling.
        tv_content.setOnTouchListener(new View.OnTouchListener() {
            // These coordinates live in the listener object, so they keep their values across
            // gestures; none is reset on ACTION_DOWN.
            int mTouchStartX, mTouchStartY, mTouchCurrentX, mTouchCurrentY, mStopX, mStopY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mTouchStartX = (int) event.getRawX();
                        mTouchStartY =(int) event.getRawY();
                        // 存当前手指位置
                        break;
                    case MotionEvent.ACTION_MOVE:
                        mTouchCurrentX =(int) event.getRawX();
                        mTouchCurrentY =(int) event.getRawY();
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        mStopX =(int) event.getRawX();

                        mStopY = (int)event.getRawY();
                        int mOffsetY = mStopY - mTouchStartY;

                        break;
                    case MotionEvent.ACTION_UP:
                        mStopX = (int)event.getRawX();
                        mStopY = (int)event.getRawY();

                        // A tap is a release within 5 px of the down point on both axes.
                        if (Math.abs(mTouchStartX - mStopX) <= 5 && Math.abs(mTouchStartY - mStopY) <= 5) {

                            // mTouchCurrentX is 0 only until the first ACTION_MOVE ever seen, so
                            // such taps return false and reach onClick for tv_content instead.
                            if (mTouchCurrentX == 0) {
                                // 无操作
                            } else {
                                //点击屏幕
                                play();
                                // Returning true consumes the release, so the click listener does
                                // not also run and toggle playback a second time.
                                return true;
                            }

                        } else if (mStopX - mTouchStartX > 10) {
                            // Finger moved right: going from x 100 to x 160 gives 60 > 10, which
                            // selects the previous script; moves of 6 to 10 px match neither
                            // branch.
                            leftKey();
                            return true;
                        } else if (mStopX - mTouchStartX < -10) {
                            // Finger moved left by more than 10 px, which selects the next script.
                            rightKey();
                            return true;
                        }
                        break;
                }
                // Logs only events that were not consumed above.
                System.out.println("蓝牙：" + event.getAction() + "  " + event.getRawX() + "  " + event.getRawY());
                // 响应系统点击事件
                return false;
            }
        });
        // Any press on the control bar toggles playback; returning true for every action keeps the
        // touches from reaching the views underneath.
        ll_control.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    play();
                }
                return true;
            }
        });
    }

    /**
     * Fetches the script by id and fills the text view; on failure the view keeps whatever it
     * showed before.
     */
    private void getDetail() {
        ApiServerClient.getInstance(this).getTiCiById(id, new ResultObserver<TiCi>(new ResultListener<TiCi>() {
            @Override
            public void complete(TiCi data) throws IOException {
                tiCi = data;
                if (modeJuhao) {
                    // Juhao mode breaks the line after every Chinese full stop, so "A。B。" becomes
                    // "A。\nB。\n".
                    String detail = tiCi.getContent().replace("。", "。\n");
                    // The title, or nothing when the title flag is off, is followed by seven blank
                    // lines that push the body down before scrolling begins.
                    tv_content.setText((modeTitile ? tiCi.getTitle() : "") + "\n\n\n\n\n\n\n" + detail);
                } else {
                    tv_content.setText((modeTitile ? tiCi.getTitle() : "") + "\n\n\n\n\n\n\n" + tiCi.getContent());
                }

            }

            @Override
            public void onError(Throwable e) {
                // Only a toast and a log line; tiCi stays as it was, so the voice button keeps
                // working on any earlier value or does nothing while it is null.
                showToast("获取详情失败");
                System.out.println(e.getLocalizedMessage());
            }
        }));
    }

    /**
     * Returns to the paused state at the top of the text and shows the previous item of
     * Conf.ticiList; Conf.ticiList must hold at least one item.
     */
    private void leftKey() {
        iv_play.setVisibility(View.VISIBLE);
        tv_count.setVisibility(View.GONE);
        iv_play.setImageResource(R.drawable.float_palty);
        sv.scrollTo(0, 0);
        mHandler.removeCallbacks(ScrollRunnable);
        ll_control.setVisibility(View.VISIBLE);

        // Steps back and stops at the first item: position 3 becomes 2, while 1 and 0 both become
        // 0.
        Conf.position = Conf.position - 1 > 0 ? Conf.position - 1 : 0;
        if (modeJuhao) {
            String detail = Conf.ticiList.get(Conf.position).getContent().replace("。", "。\n");
            tv_content.setText((modeTitile ? Conf.ticiList.get(Conf.position).getTitle() : "") + "\n\n\n\n\n\n\n" + detail);
        } else {
            tv_content.setText((modeTitile ? Conf.ticiList.get(Conf.position).getTitle() : "") + "\n\n\n\n\n\n\n" + Conf.ticiList.get(Conf.position).getContent());
        }
    }

    /**
     * Same pause-and-reset as leftKey, but it moves to the next item of the shared list.
     */
    private void rightKey() {
        iv_play.setVisibility(View.VISIBLE);
        tv_count.setVisibility(View.GONE);
        iv_play.setImageResource(R.drawable.float_palty);
        sv.scrollTo(0, 0);
        mHandler.removeCallbacks(ScrollRunnable);
        ll_control.setVisibility(View.VISIBLE);

        // Steps forward and stops at the last index: with 5 items, position 2 becomes 3 and
        // position 4 stays 4.
        Conf.position = Conf.position + 1 >= Conf.ticiList.size() ? Conf.ticiList.size() - 1 : Conf.position + 1;
        if (modeJuhao) {
            String detail = Conf.ticiList.get(Conf.position).getContent().replace("。", "。\n");
            tv_content.setText((modeTitile ? Conf.ticiList.get(Conf.position).getTitle() : "") + "\n\n\n\n\n\n\n" + detail);
        } else {
            tv_content.setText((modeTitile ? Conf.ticiList.get(Conf.position).getTitle() : "") + "\n\n\n\n\n\n\n" + Conf.ticiList.get(Conf.position).getContent());
        }
    }

    /**
     * Builds a new settings sheet on each call and wires its controls to this activity's listeners
     * and to preferences.
     */
    private void showSetting() {
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this);
        bottomSheetDialog.setContentView(R.layout.dialog_tici_set);
        // Clears the sheet container's default background so the layout's own background shows.
        bottomSheetDialog.getDelegate().findViewById(R.id.design_bottom_sheet).setBackgroundColor(getResources().getColor(android.R.color.transparent));
        bottomSheetDialog.show();
        // Kept in fields because onProgressChanged updates these labels while a seek bar is
        // dragged.
        tv_size = bottomSheetDialog.findViewById(R.id.tv_size);
        tv_sudu = bottomSheetDialog.findViewById(R.id.tv_sudu);
        tv_delay = bottomSheetDialog.findViewById(R.id.tv_delay);

        SeekBar sb_size = bottomSheetDialog.findViewById(R.id.sb_size);
        SeekBar sb_sudu = bottomSheetDialog.findViewById(R.id.sb_sudu);
        SeekBar sb_delay = bottomSheetDialog.findViewById(R.id.sb_delay);
        FlowRadioGroup rg = bottomSheetDialog.findViewById(R.id.rg);
        FlowRadioGroup rg_bg = bottomSheetDialog.findViewById(R.id.rg_bg);
        SwitchCompat sc_jingxiang = bottomSheetDialog.findViewById(R.id.sc_jingxiang);
        SwitchCompat sc_line = bottomSheetDialog.findViewById(R.id.sc_line);
        SwitchCompat sc_loop = bottomSheetDialog.findViewById(R.id.sc_loop);
        SwitchCompat sc_yuyin = bottomSheetDialog.findViewById(R.id.sc_yuyin);
        // Listeners are attached before the initial values are set, so each setChecked or
        // setProgress that changes a control's state runs the listener and writes the same value
        // back; for sb_delay this also turns the label into the seconds form.
        sc_jingxiang.setOnCheckedChangeListener(this);
        sc_line.setOnCheckedChangeListener(this);
        sc_loop.setOnCheckedChangeListener(this);
        sb_size.setOnSeekBarChangeListener(this);
        sb_sudu.setOnSeekBarChangeListener(this);
        sb_delay.setOnSeekBarChangeListener(this);
        sc_yuyin.setOnCheckedChangeListener(this);
        tv_size.setText("" + fontSize);
        tv_sudu.setText("" + sudu);
        tv_delay.setText("" + delay);
        sc_line.setChecked(modeLine);
        sc_jingxiang.setChecked(modeJingXiang);
        sc_loop.setChecked(modeLoop);
        sc_yuyin.setChecked(modeYuYin);
        sb_sudu.setProgress(sudu);
        sb_size.setProgress(fontSize);
        sb_delay.setProgress(delay);
        // Re-read because the radio listeners below write only to preferences, not to these
        // fields.
        fontColor = sp.getInt("fontColor", 1);
        bgColor = sp.getInt("bgColor", 0);
        ((RadioButton) rg.getChildAt(fontColor)).setChecked(true);
        ((RadioButton) rg_bg.getChildAt(bgColor)).setChecked(true);
        // Each button applies the same color as colors[index] and stores that index; setting the
        // check before attaching the listener keeps the initial selection from writing back.
        rg.setOnCheckedChangeListener(new FlowRadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(FlowRadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.rb_1:
                        tv_content.setTextColor(Color.parseColor("#000000"));
                        sp.edit().putInt("fontColor", 0).apply();
                        break;
                    case R.id.rb_2:
                        tv_content.setTextColor(Color.parseColor("#FFFFFF"));
                        sp.edit().putInt("fontColor", 1).apply();
                        break;
                    case R.id.rb_3:
                        tv_content.setTextColor(Color.parseColor("#fe0000"));
                        sp.edit().putInt("fontColor", 2).apply();
                        break;
                    case R.id.rb_4:
                        tv_content.setTextColor(Color.parseColor("#ff8201"));
                        sp.edit().putInt("fontColor", 3).apply();
                        break;
                    case R.id.rb_5:
                        tv_content.setTextColor(Color.parseColor("#fff100"));
                        sp.edit().putInt("fontColor", 4).apply();
                        break;
                    case R.id.rb_6:
                        tv_content.setTextColor(Color.parseColor("#C7EDCC"));
                        sp.edit().putInt("fontColor", 5).apply();
                        break;
                    case R.id.rb_7:
                        tv_content.setTextColor(Color.parseColor("#00dff8"));
                        sp.edit().putInt("fontColor", 6).apply();
                        break;
                    case R.id.rb_8:
                        tv_content.setTextColor(Color.parseColor("#003eff"));
                        sp.edit().putInt("fontColor", 7).apply();
                        break;
                    case R.id.rb_9:
                        tv_content.setTextColor(Color.parseColor("#d200ff"));
                        sp.edit().putInt("fontColor", 8).apply();
                        break;
                }
            }
        });
        // Same mapping as the text-color group, applied to the root background under the bgColor
        // key.
        rg_bg.setOnCheckedChangeListener(new FlowRadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(FlowRadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.rb_11:
                        ll_root.setBackgroundColor(Color.parseColor("#000000"));
                        sp.edit().putInt("bgColor", 0).apply();
                        break;
                    case R.id.rb_21:
                        ll_root.setBackgroundColor(Color.parseColor("#FFFFFF"));
                        sp.edit().putInt("bgColor", 1).apply();
                        break;
                    case R.id.rb_31:
                        ll_root.setBackgroundColor(Color.parseColor("#fe0000"));
                        sp.edit().putInt("bgColor", 2).apply();
                        break;
                    case R.id.rb_41:
                        ll_root.setBackgroundColor(Color.parseColor("#ff8201"));
                        sp.edit().putInt("bgColor", 3).apply();
                        break;
                    case R.id.rb_51:
                        ll_root.setBackgroundColor(Color.parseColor("#fff100"));
                        sp.edit().putInt("bgColor", 4).apply();
                        break;
                    case R.id.rb_61:
                        ll_root.setBackgroundColor(Color.parseColor("#C7EDCC"));
                        sp.edit().putInt("bgColor", 5).apply();
                        break;
                    case R.id.rb_71:
                        ll_root.setBackgroundColor(Color.parseColor("#00dff8"));
                        sp.edit().putInt("bgColor", 6).apply();
                        break;
                    case R.id.rb_81:
                        ll_root.setBackgroundColor(Color.parseColor("#003eff"));
                        sp.edit().putInt("bgColor", 7).apply();
                        break;
                    case R.id.rb_91:
                        ll_root.setBackgroundColor(Color.parseColor("#d200ff"));
                        sp.edit().putInt("bgColor", 8).apply();
                        break;
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Dispatches clicks from the views registered in initView.
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.iv_play:
                play();
                break;
            case R.id.iv_set:
                showSetting();
                break;
            case R.id.tv_shuping:
                tv_hengping.setBackground(null);
                tv_shuping.setBackgroundResource(R.drawable.bg_tici_check);
                tv_shuping.setTextColor(getResources().getColor(R.color.white));
                tv_hengping.setTextColor(Color.parseColor("#b2b2b2"));
                //竖屏
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case R.id.tv_hengping:
                tv_shuping.setBackground(null);
                tv_hengping.setBackgroundResource(R.drawable.bg_tici_check);
                tv_hengping.setTextColor(getResources().getColor(R.color.white));
                tv_shuping.setTextColor(Color.parseColor("#b2b2b2"));
                //横屏
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                // Moves focus onto the play button after switching to landscape;
                // onConfigurationChanged does the same when that orientation arrives.
                iv_play.requestFocus();
                break;
            case R.id.tv_content:
                // A hidden play button means playback is running or counting down, so a click
                // pauses without the VIP check; otherwise it goes through play().
                if (iv_play.getVisibility() == View.GONE) {
                    iv_play.setVisibility(View.VISIBLE);
                    ll_control.setVisibility(View.VISIBLE);
                    mHandler.removeCallbacks(ScrollRunnable);
                    System.out.println("蓝牙内容点击");
                } else {
                    play();
                }
                break;
            case R.id.iv_voice:
                // Toggles speech for VIP users; playTts changes only when baiduTts exists, and
                // speech starts only after tiCi has loaded.
                if (Utils.isVIP()) {
                    if (playTts) {
                        if (baiduTts != null) {
                            baiduTts.stop();
                            playTts = false;
                        }
                    } else {
                        if (baiduTts != null && tiCi != null) {
                            // Reads the script body only, trimmed, without the title or the juhao
                            // line breaks added to the view.
                            baiduTts.speak(tiCi.getContent().trim(), false, true, "");
                            playTts = true;
                        }
                    }
                } else {
                    showToast("语音朗读，需要开通VIP");
                }
                break;
        }
    }

    private void play() {
        // getFreeRead is compared with null first because it is unboxed for the == 1 test, and a
        // null would throw there.
        if (Conf.version != null && Conf.version.getFreeRead()!=null && Conf.version.getFreeRead() == 1) { //如果免费开放VIP功能
            toPlay();
        } else if (Utils.isVIP()) {
            toPlay();
        } else {
            showToast("请开通VIP");
        }
    }

    /**
     * Toggles playback: a hidden play button means running, so the controls come back and
     * scrolling stops; otherwise the controls hide and scrolling starts.
     */
    private void toPlay() {
        if (iv_play.getVisibility() == View.GONE) {
            iv_play.setVisibility(View.VISIBLE);
            ll_control.setVisibility(View.VISIBLE);
            iv_voice.setVisibility(View.VISIBLE);
            mHandler.removeCallbacks(ScrollRunnable);
            System.out.println("蓝牙内容点击");
        } else {
            iv_play.setVisibility(View.GONE);
            iv_voice.setVisibility(View.GONE);
            // Resets the countdown value each time a start is requested.
            count = delay;
            ll_control.setVisibility(View.GONE);
            // After the first run, scrolling resumes at once from the current position.
            if (played) {
                startScroll();
            } else {
                tv_count.setVisibility(View.VISIBLE);
                tv_count.setText("" + delay);
                countDownTimer = null;
                // Counts delay seconds in one-second ticks and starts scrolling when it finishes.
                countDownTimer = new CountDownTimer(delay * 1000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        count--;
                        // Hides the controls again on every tick, so a pause requested during the
                        // countdown is undone on the next tick.
                        if (iv_play.getVisibility() == View.VISIBLE) {
                            iv_play.setVisibility(View.GONE);
                            ll_control.setVisibility(View.GONE);
                        }
                        // With delay 3 and one tick per second, count falls to 2, 1 and 0 while
                        // the label reads 3, 2 and 1.
                        tv_count.setText("" + (count + 1));
                    }

                    @Override
                    public void onFinish() {
                        tv_count.setVisibility(View.GONE);
                        iv_voice.setVisibility(View.GONE);
                        if (iv_play.getVisibility() == View.VISIBLE) {
                            iv_play.setVisibility(View.GONE);
                            ll_control.setVisibility(View.GONE);
                            iv_voice.setVisibility(View.GONE);
                        }
                        startScroll();
                    }
                }.start();
            }
        }
    }

    /**
     * Marks that scrolling has begun, so later starts skip the countdown, and posts the first step
     * with no delay.
     */
    private void startScroll() {
        played = true;
        mHandler.post(ScrollRunnable);
    }

    /**
     * Holds the latest countdown so the wake commands and onDestroy can cancel it; only the newest
     * timer is referenced.
     */
    private CountDownTimer countDownTimer;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reads the orientation from the resources; portrait needs no action.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            iv_play.requestFocus();
        } else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

        }
    }


    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Shared by the three seek bars, which are told apart by id; the labels are non-null
        // because these listeners are attached only inside showSetting.
        if (seekBar.getId() == R.id.sb_size) {
            tv_size.setText("" + progress);
            fontSize = progress;

            sp.edit().putInt("fontSize", progress).apply();
            // Applies the new size at once using the same + 10 sp offset.
            tv_content.setTextSize(TypedValue.COMPLEX_UNIT_SP, progress + 10);
        } else if (seekBar.getId() == R.id.sb_sudu) {
            tv_sudu.setText("" + progress);
            // ScrollRunnable reads sudu at each step, so the new speed applies from the next post.
            sudu = progress;
            sp.edit().putInt("sudu", progress).apply();
        } else if (seekBar.getId() == R.id.sb_delay) {
            tv_delay.setText(progress + "秒");
            sp.edit().putInt("delay", progress).apply();
            delay = progress;
            // Updates count as well, so the next countdown starts from the new value.
            count = progress;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Handles the four settings switches; each change is applied, persisted and mirrored in
        // its field.
        switch (buttonView.getId()) {
            case R.id.sc_line:
                view_line.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                sp.edit().putBoolean("line", isChecked).apply();
                modeLine = isChecked;
                break;
            case R.id.sc_loop:
                sp.edit().putBoolean("loop", isChecked).apply();
                modeLoop = isChecked;
                break;
            case R.id.sc_jingxiang:
                tv_content.setIsMirror(isChecked);
                sp.edit().putBoolean("jingxiang", isChecked).apply();
                modeJingXiang = isChecked;
                break;
            case R.id.sc_yuyin:
                sp.edit().putBoolean("yuyin", isChecked).apply();
                modeYuYin = isChecked;
                if (isChecked) {
                    Intent intent = new Intent(this, WakeUpService.class);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // On API 26 and up this must be startForegroundService, matching the call
                        // in initView.
                        startForegroundService(intent);
                    } else {
                        startService(intent);
                    }

                } else {
                    stopService(new Intent(this, WakeUpService.class));
                }
                break;
        }
    }
    /**
     * Created and registered in initView; kept so onDestroy can unregister the same instance.
     */
    private WakeReceiver wakeReceiver;

    @Override
    public void onSynthesizeStart(String sessionId) {

    }

    @Override
    public void onSynthesizeDataArrived(String sessionId, byte[] audioData, int progress) {

    }

    @Override
    public void onSynthesizeFinish(String sessionId) {

    }

    @Override
    public void onSpeechStart(String sessionId) {

    }

    @Override
    public void onSpeechProgressChanged(String sessionId, int progress) {

    }

    @Override
    public void onSpeechFinish(String sessionId) {
        // Only the engine's own session clears the flag; a sessionId that is not a number makes
        // parseInt throw.
        if (Integer.parseInt(sessionId) == baiduTts.getUID()) playTts = false;
    }

    @Override
    public void onError(String sessionId, String description) {

    }

    @Override
    protected void onDestroy() {
        // Cancels the countdown and pending scroll steps so no callback touches views after the
        // activity is gone.
        super.onDestroy();
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        if (wakeReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(wakeReceiver);
        }
        played = false;
        playTts = false;
        if (mHandler != null && ScrollRunnable != null) mHandler.removeCallbacks(ScrollRunnable);
        if (baiduTts != null) baiduTts.release();
        // Stops WakeUpService even when yuyin is on; initView starts it again on the next launch.
        stopService(new Intent(this, WakeUpService.class));
    }

    /**
     * Runs wake commands sent as local "ACTION_WAKEUP" broadcasts; each command is the string in
     * the "wake" extra, and unknown or volume commands do nothing.
     */
    class WakeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("ACTION_WAKEUP")) {
                // The sender must include this extra, since the equals calls below run on it
                // directly.
                String wakeMsg = intent.getStringExtra("wake");
                if (wakeMsg.equals("播放")) {
                    // Uses the same free-read or VIP condition as play(), but always starts rather
                    // than toggling.
                    if ((Conf.version != null && Conf.version.getFreeRead()!=null && Conf.version.getFreeRead() == 1) || Utils.isVIP()) {
                        // Clears any running scroll or countdown first, so a repeated start
                        // command restarts the countdown instead of running two timers.
                        mHandler.removeCallbacks(ScrollRunnable);
                        if (countDownTimer != null) countDownTimer.cancel();
                        iv_play.setVisibility(View.GONE);
                        iv_voice.setVisibility(View.GONE);
                        count = delay;
                        ll_control.setVisibility(View.GONE);
                        if (played) {
                            startScroll();

                        } else {
                            tv_count.setVisibility(View.VISIBLE);
                            tv_count.setText("" + delay);
                            countDownTimer = null;
                            // Unlike the timer in toPlay, its ticks do not hide the controls,
                            // since they were hidden just above.
                            countDownTimer = new CountDownTimer(delay * 1000, 1000) {
                                @Override
                                public void onTick(long millisUntilFinished) {
                                    count--;
                                    tv_count.setText("" + (count + 1));
                                }

                                @Override
                                public void onFinish() {
                                    tv_count.setVisibility(View.GONE);
                                    iv_voice.setVisibility(View.GONE);
                                    startScroll();
                                }
                            };
                            countDownTimer.start();
                        }
                    } else {
                        showToast("请开通VIP");
                    }
                } else if (wakeMsg.equals("停止")) {
                    // Pauses in place: the scroll position and the played flag are kept, so the
                    // next start resumes without a countdown.
                    iv_play.setVisibility(View.VISIBLE);
                    ll_control.setVisibility(View.VISIBLE);
                    iv_voice.setVisibility(View.VISIBLE);
                    mHandler.removeCallbacks(ScrollRunnable);
                    if (countDownTimer != null) countDownTimer.cancel();
                    tv_count.setVisibility(View.GONE);
                } else if (wakeMsg.equals("暂停")) {
                    // Does exactly the same as the stop command.
                    iv_play.setVisibility(View.VISIBLE);
                    ll_control.setVisibility(View.VISIBLE);
                    iv_voice.setVisibility(View.VISIBLE);
                    mHandler.removeCallbacks(ScrollRunnable);
                    if (countDownTimer != null) countDownTimer.cancel();
                    tv_count.setVisibility(View.GONE);
                } else if (wakeMsg.equals("上一首")) {
                    // Same as a right swipe on the text; the next two commands mirror the swipe
                    // gestures.
                    leftKey();
                } else if (wakeMsg.equals("下一首")) {
                    rightKey();
                } else if (wakeMsg.equals("增大音量")) {

                } else if (wakeMsg.equals("减小音量")) {

                } else if (wakeMsg.equals("加快速度")) {
                    // Each speed-up adds 10 to sudu, up to the seek bar's 100; for example, 35
                    // becomes 45, cutting the step delay from 66 to 56 ms. tv_sudu and tv_size are
                    // set only once the settings sheet has been opened, hence the null checks.
                    sudu = sudu + 10 <= 100 ? sudu + 10 : 100;
                    if (tv_sudu != null) tv_sudu.setText("" + sudu);
                    sp.edit().putInt("sudu", sudu).apply();
                } else if (wakeMsg.equals("减慢速度")) {
                    // Lowers sudu by 10 with a floor of 0: 5 becomes 0, and the step delay rises
                    // to 101 ms.
                    sudu = sudu - 10 >= 0 ? sudu - 10 : 0;
                    if (tv_sudu != null) tv_sudu.setText("" + sudu);
                    sp.edit().putInt("sudu", sudu).apply();
                } else if (wakeMsg.equals("增大字体")) {
                    // Adds 10 with no upper limit: 25 becomes 35 and the text is set to 45 sp; the
                    // seek bar is not moved.
                    fontSize = fontSize + 10;
                    if (tv_size != null) tv_size.setText("" + fontSize);
                    sp.edit().putInt("fontSize", fontSize).apply();
                    tv_content.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize + 10);
                }
            }
        }
    }
}
