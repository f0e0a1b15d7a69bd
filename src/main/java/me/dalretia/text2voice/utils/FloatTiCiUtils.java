/*
 * Shows a floating teleprompter window over other apps and drives it from buttons, sliders, touch
 * gestures and spoken-command broadcasts. showFloatWindow checks the overlay permission and starts
 * FloatTiCiService, while initFloatView inflates and adds the overlay, restores settings from the
 * "ticiqi" preferences, shows the entry of Conf.ticiList at Conf.position and attaches every
 * handler. Pressing play runs a countdown on first use and then a Handler chain that scrolls the
 * ScrollView a pixel at a time, paced by sudu. The static fields hold settings and the pause,
 * played and rotation flags, which the listeners, touch handlers and the local "ACTION_WAKEUP"
 * receiver all read and change. removeFloatView takes the window down and stops both services,
 * while playAudio and handlerFloat play a url after a delay.
 */
package me.dalretia.text2voice.utils;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;

import me.dalretia.text2voice.R;
import me.dalretia.text2voice.base.BaseApplication;
import me.dalretia.text2voice.base.Conf;
import me.dalretia.text2voice.service.FloatTiCiService;
import me.dalretia.text2voice.service.WakeUpService;
import me.dalretia.text2voice.view.FlowRadioGroup;
import me.dalretia.text2voice.view.MirroredTextView;

/**
 * Every member is static, so there is one overlay state per process; a second initFloatView call
 * works on the same fields rather than on a separate instance.
 */
public class FloatTiCiUtils {

    /**
     * Root of the inflated overlay layout, read by initFloatView and removeFloatView; while it is
     * non-null, removeFloatView treats the window as present and tries to remove it.
     */
    static View view;
    /**
     * Created afresh on every initFloatView call and released by the close button; the voice
     * button and the synthesis-finish callback both reach the engine through this field.
     */
    static OnlineTts baiduTts;
    /**
     * Tracks whether the voice button last asked for speech: the button stops speech when this is
     * true and speaks when it is false. onSynthesizeFinish clears it for the current utterance,
     * and the close button clears it too.
     */
    static boolean playTts;

    /**
     * Turns a message whose obj is a url into playback on mediaPlayer: it sets the data source,
     * prepares asynchronously and starts once prepared. playAudio creates a new player before
     * posting each url. Built with Handler(Callback) in a static initialiser, it is bound to the
     * Looper of the thread that first loads this class.
     */
    static Handler handlerFloat = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            try {
                // An IOException from setDataSource is only printed; the steps below still run on
                // the same player.
                mediaPlayer.setDataSource(msg.obj.toString());
            } catch (IOException e) {
                e.printStackTrace();
            }
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // prepareAsync returns at once; the player starts from the OnPreparedListener when
            // preparation completes.
            mediaPlayer.prepareAsync();
            // Captures the current player so the prepared callback starts this exact instance,
            // even if playAudio has since put a different player in the static field.
            final MediaPlayer finalMediaPlayer = mediaPlayer;
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    finalMediaPlayer.start();
                }
            });
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                    try {
                        Toast.makeText(BaseApplication.getContext(), "播放错误", Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                    }
                    // Returning false tells MediaPlayer the error was not handled, so it goes on
                    // to call its OnCompletionListener, of which none is set here.
                    return false;
                }
            });
            // Returning false lets Handler fall through to its own handleMessage, which does
            // nothing for a plain Handler.
            return false;
        }
    });
    /**
     * Owned by playAudio, which creates, stops and releases it; handlerFloat only configures and
     * starts whichever player the field holds when a message arrives.
     */
    private static MediaPlayer mediaPlayer;

    /**
     * Starts the overlay service only once drawing over other apps is allowed. On API 23 and above
     * without that permission it opens the system overlay-permission screen for this package and
     * returns, so nothing starts until this method is called again after the user grants it. From
     * API 26 the service is started with startForegroundService, which requires FloatTiCiService
     * to call startForeground shortly after starting.
     */
    public static void showFloatWindow(Context context) {
        //先判断是否开启了浮窗权限，6.0系统适用
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(context)) {
                //没有权限，去申请权限
                context.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + context.getPackageName())));
                return;
            }
        }
        //有权限
        Intent floatingWindow = new Intent(context, FloatTiCiService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(floatingWindow);
        } else {
            context.startService(floatingWindow);
        }
    }

    /**
     * Starting values for the settings; initFloatView overwrites all of them except count from the
     * "ticiqi" preferences. The preference defaults match these values except for touming, whose
     * default there is 60, so 35 only holds before the first initFloatView call.
     */
    static int fontSize = 25;
    static int sudu = 35;
    /**
     * Seconds left in the start countdown; set to delay when a countdown starts and whenever the
     * delay slider moves, and decremented once per tick.
     */
    static int count = 3;
    static int delay = 3;
    static int touming = 35;
    static boolean modeJingXiang;
    static boolean modeLine = true;
    static boolean modeLoop;
    static boolean modeYuYin;
    static boolean modeJuhao = true;
    static boolean modeTitile = true;

    /**
     * Holds the countdown built by the most recent play start, so the close button and the stop
     * and pause wake commands can cancel it.
     */
    static CountDownTimer countDownTimer;

    /**
     * Window position saved by the minimise button before it moves the window to the screen edge,
     * and put back when the small icon is tapped; both are set to 0 on each initFloatView call.
     */
    static int floatX, floatY;
    /**
     * Compared with the id passed to playAudio: when the current player is playing and the ids
     * match, the call stops playback instead of starting new audio.
     */
    static int lastClick;
    /**
     * False until scrolling has started once after initFloatView. While it is false a play request
     * runs the delay countdown first; afterwards play resumes scrolling at once.
     */
    static boolean played;
    /**
     * True while scrolling is stopped. The play button, the middle tap and the "播放" command all
     * check it: true starts or resumes scrolling and sets it false, false pauses and sets it true.
     * Navigation and the stop commands set it true.
     */
    static boolean pause = true;
    /**
     * True while the panel is turned 90 degrees by the rotate button; full screen, resize, icon
     * restore and swipe direction all branch on it, and the close button resets it to false.
     */
    static boolean rotation;
    static boolean show;

    /**
     * Builds the overlay and wires every control to the shared static state. It needs a non-empty
     * Conf.ticiList with Conf.position in range, or the first get on the list fails before any
     * handler is attached. The steps run in this order: window parameters, inflate or reuse the
     * view, re-add it, load preferences, start or stop WakeUpService, render text and colours,
     * attach listeners, register the wake receiver. Each call attaches new listeners and registers
     * another receiver. The method does not check the overlay permission; showFloatWindow does
     * that before starting the service.
     */
    @SuppressLint("ClickableViewAccessibility")
    public static void initFloatView(Context context) {
        // Private preferences file from which every setting is restored here; each slider, switch
        // and colour choice writes its new value back with apply as soon as it changes.
        SharedPreferences ticiqi = context.getSharedPreferences("ticiqi", Context.MODE_PRIVATE);
        floatX = 0;
        floatY = 0;
        LinearLayoutCompat llTools = null, llText = null;
        FrameLayout llShow = null, flShow = null;
        TextView tv_text = null, tv_color = null, tv_play = null, tv_count = null;
        ImageView iv_next = null, iv_last = null, iv_size = null, iv_play = null, iv_full = null, iv_rotation = null, iv_small = null, iv_set = null, iv_show = null, iv_move = null, iv_close = null;
        LinearLayoutCompat llBottom = null, ll_move = null, ll_bg = null, ll_play = null;
        MirroredTextView tv_content = null;
        View view_line = null;
        ScrollView sv = null;
        TextView tv_size = null, tv_sudu = null, tv_delay = null, tv_touming = null;
        SeekBar sb_size = null, sb_sudu = null, sb_delay = null, sb_touming = null;
        FlowRadioGroup rg = null, rg_bg = null;
        ImageView iv_voice = null;
        Switch sc_yuyin = null, sc_jingxiang = null, sc_line = null, sc_loop = null;
        // Colour table indexed by the stored fontColor and bgColor values. Its order matches the
        // radio cases below, which store indexes 0 to 8 in the same order. The default fontColor 1
        // picks "#FFFFFF" and the default bgColor 0 picks "#000000", and the same index selects
        // which radio child is checked.
        String[] colorss = {"#000000", "#FFFFFF", "#fe0000", "#ff8201", "#fff100", "#C7EDCC", "#00dff8", "#003eff", "#d200ff"};
        // Reset so that the first play after each initFloatView call runs the countdown.
        played = false;
        WindowManager mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // One LayoutParams object shared by all the handlers below: minimise, rotate, full screen,
        // restore, drag and resize each change its fields and call updateViewLayout, so their
        // changes build on each other rather than starting again from these defaults.
        WindowManager.LayoutParams param = new WindowManager.LayoutParams();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            param.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            param.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        // A translucent format lets the rounded corners and the partly transparent background show
        // what lies beneath the window.
        param.format = PixelFormat.TRANSPARENT;
        // The window is the screen width less 20 px and half the screen height, placed 10 px from
        // the left and 50 px from the top. When the metrics report 1080 by 2340 that gives a 1060
        // by 1170 window at (10, 50).
        param.width = getScreenWidth(context) - 20;
        param.height = getScreenHeight(context) / 2;
        param.x = 10;
        param.y = 50;
        // FLAG_NOT_FOCUSABLE leaves key input with the app underneath, FLAG_NOT_TOUCH_MODAL passes
        // touches outside the window through to it, FLAG_KEEP_SCREEN_ON stops the screen sleeping
        // while the overlay is shown, and FLAG_LAYOUT_NO_LIMITS lets drags place the window partly
        // off screen.
        param.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // With this gravity, x and y count from the screen's top-left corner, which the drag,
        // minimise and full-screen handlers rely on when they set positions directly.
        param.gravity = Gravity.TOP | Gravity.LEFT;
        // Full-size FrameLayout parameters that the rotate, full-screen and resize handlers change
        // and apply to the text panel; changing width or height here only matters once the object
        // is set on a view or that view is laid out again.
        FrameLayout.LayoutParams flParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        flParam.gravity = Gravity.TOP | Gravity.LEFT;
        // A view is inflated only when none exists, and the widgets are looked up on every call.
        // removeFloatView sets view to null after removing it, so the next call inflates afresh.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.layout_floattici, null);
        }
        {
            iv_close = view.findViewById(R.id.iv_close);
            llShow = view.findViewById(R.id.ll_show);
            flShow = view.findViewById(R.id.fl_show);
            iv_small = view.findViewById(R.id.iv_small);
            iv_show = view.findViewById(R.id.iv_show);
            iv_move = view.findViewById(R.id.iv_move);
            view_line = view.findViewById(R.id.view_line);
            llTools = view.findViewById(R.id.ll_tools);
            tv_text = view.findViewById(R.id.tv_text);
            tv_color = view.findViewById(R.id.tv_color);
            tv_play = view.findViewById(R.id.tv_play);
            iv_set = view.findViewById(R.id.iv_set);
            iv_voice = view.findViewById(R.id.iv_voice);
            llBottom = view.findViewById(R.id.ll_bottom);
            llText = view.findViewById(R.id.ll_text);
            ll_bg = view.findViewById(R.id.ll_bg);
            ll_play = view.findViewById(R.id.ll_play);
            tv_content = view.findViewById(R.id.tv_content);
            ll_move = view.findViewById(R.id.ll_move);
            iv_size = view.findViewById(R.id.iv_size);
            iv_full = view.findViewById(R.id.iv_full);
            iv_rotation = view.findViewById(R.id.iv_rotation);
            iv_play = view.findViewById(R.id.iv_play);
            tv_count = view.findViewById(R.id.tv_count);
            sv = view.findViewById(R.id.sv);
            iv_last = view.findViewById(R.id.iv_last);
            iv_next = view.findViewById(R.id.iv_next);
            tv_size = view.findViewById(R.id.tv_size);
            tv_sudu = view.findViewById(R.id.tv_sudu);
            tv_delay = view.findViewById(R.id.tv_delay);
            sb_size = view.findViewById(R.id.sb_size);
            sb_sudu = view.findViewById(R.id.sb_sudu);
            sb_delay = view.findViewById(R.id.sb_delay);
            tv_touming = view.findViewById(R.id.tv_touming);
            sb_touming = view.findViewById(R.id.sb_touming);
            rg = view.findViewById(R.id.rg);
            rg_bg = view.findViewById(R.id.rg_bg);
            sc_jingxiang = view.findViewById(R.id.sc_jingxiang);
            sc_line = view.findViewById(R.id.sc_line);
            sc_loop = view.findViewById(R.id.sc_loop);
            sc_yuyin = view.findViewById(R.id.sc_yuyin);
        }
        // Removing first lets a reused view that is still attached from an earlier call be added
        // again, since addView on a view already in a window throws; the exception for a view that
        // is not attached is ignored.
        try {
            mWindowManager.removeView(view);
        } catch (Exception e) {
        }
        mWindowManager.addView(view, param);
        // Settings are read after the window is added; each key here is the one that its slider,
        // switch or wake command writes back.
        fontSize = ticiqi.getInt("fontSize", 25);
        sudu = ticiqi.getInt("sudu", 35);
        delay = ticiqi.getInt("delay", 3);
        touming = ticiqi.getInt("touming", 60);
        modeJingXiang = ticiqi.getBoolean("jingxiang", false);
        modeLine = ticiqi.getBoolean("line", true);
        modeLoop = ticiqi.getBoolean("loop", false);
        modeYuYin = ticiqi.getBoolean("yuyin", false);
        modeJuhao = ticiqi.getBoolean("juhao", true);
        modeTitile = ticiqi.getBoolean("title", true);
        // Matches WakeUpService to the saved setting on every init: started when enabled, as a
        // foreground service on API 26 and above, and stopped otherwise.
        if (modeYuYin) {
            Intent wakeIntent = new Intent(context, WakeUpService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(wakeIntent);
            } else {
                context.startService(wakeIntent);
            }
        } else {
            Intent wakeIntent = new Intent(context, WakeUpService.class);
            context.stopService(wakeIntent);
        }
        // Both indexes must lie between 0 and 8, since they select from colorss and pick a radio
        // child to check; the defaults are 1 for text and 0 for background.
        int fontColor = ticiqi.getInt("fontColor", 1);
        int bgColor = ticiqi.getInt("bgColor", 0);
        //设置文本的颜色
        tv_content.setTextColor(Color.parseColor(colorss[fontColor]));

        //初始化文本框
        GradientDrawable shape = new GradientDrawable();
        //矩形
        shape.setShape(GradientDrawable.RECTANGLE);
        //设置颜色渐变类型
        shape.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        //设置矩形圆角半径
        shape.setCornerRadius(Tools.dip2px(context, 10));
        //设置实心的背景颜色
        shape.setColor(Color.parseColor(colorss[bgColor]));
        llShow.setBackground(shape);
        view_line.setVisibility(modeLine ? View.VISIBLE : View.GONE);
        // The displayed size is the slider value plus 10 sp, so the default 25 shows at 35 sp; the
        // size slider and the "增大字体" command use the same offset.
        tv_content.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize + 10);
        tv_content.setIsMirror(modeJingXiang);
        tv_touming.setText(touming + "");
        // The text is the title when modeTitile is set, then seven newlines, then the content.
        // With modeJuhao a newline is put after every "。" so each sentence starts a new line,
        // turning "A。B" into "A。\nB". The same composition is repeated wherever the entry changes.
        if (modeJuhao) {
            String replace = Conf.ticiList.get(Conf.position).getContent().replace("。", "。\n");
            tv_content.setText((modeTitile ? Conf.ticiList.get(Conf.position).getTitle() : "") + "\n\n\n\n\n\n\n" + replace);
        } else {
            tv_content.setText((modeTitile ? Conf.ticiList.get(Conf.position).getTitle() : "") + "\n\n\n\n\n\n\n" + Conf.ticiList.get(Conf.position).getContent());
        }
        // Maps touming from its 0 to 100 slider range onto the drawable's 0 to 255 alpha; with the
        // cast truncating, 50 gives 127.
        llShow.getBackground().setAlpha((int) (touming * 2.55));
        tv_size.setText(fontSize + "");
        tv_sudu.setText(sudu + "");
        tv_delay.setText(delay + "");
        // Switch states and slider progress are restored before any listener is attached, so
        // restoring them writes nothing back to the preferences and starts no service.
        sc_line.setChecked(modeLine);
        sc_jingxiang.setChecked(modeJingXiang);
        sc_loop.setChecked(modeLoop);
        sc_yuyin.setChecked(modeYuYin);
        // Local copies are effectively final so the anonymous listeners below can capture them;
        // the originals are reassigned from null above, so they cannot be captured directly.
        SeekBar finalSb_sudu = sb_sudu;
        finalSb_sudu.setProgress(sudu);
        SeekBar finalSb_size = sb_size;
        finalSb_size.setProgress(fontSize);
        sb_delay.setProgress(delay);
        sb_touming.setProgress(touming);
        ((RadioButton) rg.getChildAt(fontColor)).setChecked(true);
        ((RadioButton) rg_bg.getChildAt(bgColor)).setChecked(true);
        TextView finalTv_delay = tv_delay;
        // The delay slider updates delay and count right away. The countdown itself reads
        // delay when play is pressed.
        sb_delay.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The label gets a "秒" suffix here, while the initial text set above is the bare
                // number.
                finalTv_delay.setText(progress + "秒");
                ticiqi.edit().putInt("delay", progress).apply();
                delay = progress;
                count = delay;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        TextView finalTv_size = tv_size;
        MirroredTextView finalTv_content = tv_content;
        // Applies a new size at once: the field, the stored value and the on-screen size, at
        // progress plus 10 sp, all change in the same callback.
        finalSb_size.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                finalTv_size.setText(progress + "");
                fontSize = progress;
                ticiqi.edit().putInt("fontSize", progress).apply();
                finalTv_content.setTextSize(TypedValue.COMPLEX_UNIT_SP, progress + 10);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        TextView finalTv_sudu = tv_sudu;
        // Only stores the new value; the scroll runnable reads sudu each time it reposts, so the
        // next step uses it even in the middle of a scroll.
        finalSb_sudu.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                finalTv_sudu.setText(progress + "");
                sudu = progress;
                ticiqi.edit().putInt("sudu", progress).apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        TextView finalTv_touming = tv_touming;
        FrameLayout finalLl_show = llShow;
        // Applies the new alpha to the panel's current background drawable. The background colour
        // handler builds a new drawable and applies the alpha from touming again, so the chosen
        // transparency survives a colour change.
        sb_touming.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                finalTv_touming.setText(progress + "");
                touming = progress;
                ticiqi.edit().putInt("touming", progress).apply();
                finalLl_show.getBackground().setAlpha((int) (progress * 2.55));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Mirroring takes effect at once through setIsMirror, and the choice is stored under
        // "jingxiang" for the next initFloatView call.
        sc_jingxiang.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                finalTv_content.setIsMirror(isChecked);
                ticiqi.edit().putBoolean("jingxiang", isChecked).apply();
                modeJingXiang = isChecked;
            }
        });
        View finalView_line = view_line;
        // Shows or hides view_line at once and stores the choice under "line".
        sc_line.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                finalView_line.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                ticiqi.edit().putBoolean("line", isChecked).apply();
                modeLine = isChecked;
            }
        });
        // Only records the choice; the scroll runnable checks modeLoop when it reaches the bottom,
        // so a change also applies to the run in progress.
        sc_loop.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ticiqi.edit().putBoolean("loop", isChecked).apply();
                modeLoop = isChecked;
            }
        });
        // Starts or stops WakeUpService the same way initFloatView does, so the service follows
        // the switch without reopening the overlay.
        sc_yuyin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ticiqi.edit().putBoolean("yuyin", isChecked).apply();
                modeYuYin = isChecked;
                if (modeYuYin) {
                    Intent wakeIntent = new Intent(context, WakeUpService.class);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        context.startForegroundService(wakeIntent);
                    } else {
                        context.startService(wakeIntent);
                    }
                } else {
                    Intent wakeIntent = new Intent(context, WakeUpService.class);
                    context.stopService(wakeIntent);
                }
            }
        });

        TextView finalTv_play = tv_play;
        ImageView finalIv_voice = iv_voice;
        // The voice parameters come from BaseVoiceInfo strings parsed with Integer.parseInt, which
        // throws NumberFormatException if any of them is not a whole number. Of the callbacks only
        // onSynthesizeFinish acts, and only when the utterance id parses to the value of getUID,
        // so a finish for an earlier utterance leaves playTts alone.
        baiduTts = new OnlineTts(context, new OnlineTts.Listener() {

            @Override
            public void onSynthesizeDataArrived(String utteranceId, byte[] audioData, int progress) {

            }

            @Override
            public void onSynthesizeFinish(String utteranceId) {
                if (Integer.parseInt(utteranceId) == baiduTts.getUID()) {
                    playTts = false;
                }
            }

            @Override
            public void onSynthesizeStart(String utteranceId) {

            }

            @Override
            public void onSpeechStart(String utteranceId) {

            }

            @Override
            public void onSpeechProgressChanged(String utteranceId, int progress) {

            }

            @Override
            public void onSpeechFinish(String utteranceId) {

            }

            @Override
            public void onError(String utteranceId, String message) {

            }
        }, BaseVoiceInfo.voicer, Integer.parseInt(BaseVoiceInfo.yindiao),
                Integer.parseInt(BaseVoiceInfo.yusu), Integer.parseInt(BaseVoiceInfo.yinliang));
        // Gated on Utils.isVIP(). When speech is marked active it stops it; otherwise it speaks
        // the whole displayed text, trimmed, including the title in front of the content. playTts
        // is only flipped when baiduTts exists.
        View.OnClickListener voiceListerner = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!Utils.isVIP()) {
                    Toast.makeText(context, "语音朗读，需要开通VIP", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (playTts) {
                    if (baiduTts != null) {
                        baiduTts.stop();
                        playTts = false;
                    }
                } else {
                    if (baiduTts != null) {
                        baiduTts.speak(finalTv_content.getText().toString().trim(), false, true, "");
                        playTts = true;
                    }
                }
            }
        };
        finalIv_voice.setOnClickListener(voiceListerner);
        // Each case sets the text colour and stores the index that colorss uses for the same
        // colour, so rb_1 maps to 0 and rb_9 to 8; an id without a case changes nothing.
        rg.setOnCheckedChangeListener(new FlowRadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(FlowRadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.rb_1:
                        finalTv_content.setTextColor(Color.parseColor("#000000"));
                        ticiqi.edit().putInt("fontColor", 0).apply();
                        break;
                    case R.id.rb_2:
                        finalTv_content.setTextColor(Color.parseColor("#FFFFFF"));
                        ticiqi.edit().putInt("fontColor", 1).apply();
                        break;
                    case R.id.rb_3:
                        finalTv_content.setTextColor(Color.parseColor("#fe0000"));
                        ticiqi.edit().putInt("fontColor", 2).apply();
                        break;
                    case R.id.rb_4:
                        finalTv_content.setTextColor(Color.parseColor("#ff8201"));
                        ticiqi.edit().putInt("fontColor", 3).apply();
                        break;
                    case R.id.rb_5:
                        finalTv_content.setTextColor(Color.parseColor("#fff100"));
                        ticiqi.edit().putInt("fontColor", 4).apply();
                        break;
                    case R.id.rb_6:
                        finalTv_content.setTextColor(Color.parseColor("#C7EDCC"));
                        ticiqi.edit().putInt("fontColor", 5).apply();
                        break;
                    case R.id.rb_7:
                        finalTv_content.setTextColor(Color.parseColor("#00dff8"));
                        ticiqi.edit().putInt("fontColor", 6).apply();
                        break;
                    case R.id.rb_8:
                        finalTv_content.setTextColor(Color.parseColor("#003eff"));
                        ticiqi.edit().putInt("fontColor", 7).apply();
                        break;
                    case R.id.rb_9:
                        finalTv_content.setTextColor(Color.parseColor("#d200ff"));
                        ticiqi.edit().putInt("fontColor", 8).apply();
                        break;
                }
            }
        });
        // Each case builds a new rounded drawable like the one made at startup, sets it as the
        // panel background and applies the alpha from touming again, because a new
        // GradientDrawable starts fully opaque. The stored index again follows the colorss order,
        // and myGrad keeps only the latest drawable between calls.
        rg_bg.setOnCheckedChangeListener(new FlowRadioGroup.OnCheckedChangeListener() {
            GradientDrawable myGrad = null;

            @Override
            public void onCheckedChanged(FlowRadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.rb_11:
                        myGrad = new GradientDrawable();
                        //矩形
                        myGrad.setShape(GradientDrawable.RECTANGLE);
                        //设置颜色渐变类型
                        myGrad.setGradientType(GradientDrawable.LINEAR_GRADIENT);
                        //设置矩形圆角半径
                        myGrad.setCornerRadius(Tools.dip2px(context, 10));
                        //设置实心的背景颜色
                        myGrad.setColor(Color.parseColor("#000000"));
                        finalLl_show.setBackground(myGrad);
                        finalLl_show.getBackground().setAlpha((int) (touming * 2.55));
                        ticiqi.edit().putInt("bgColor", 0).apply();
                        break;
                    case R.id.rb_21:
                        myGrad = new GradientDrawable();
                        //矩形
                        myGrad.setShape(GradientDrawable.RECTANGLE);
                        //设置颜色渐变类型
                        myGrad.setGradientType(GradientDrawable.LINEAR_GRADIENT);
                        //设置矩形圆角半径
                        myGrad.setCornerRadius(Tools.dip2px(context, 10));
                        //设置实心的背景颜色
                        myGrad.setColor(Color.parseColor("#FFFFFF"));
                        finalLl_show.setBackground(myGrad);
                        finalLl_show.getBackground().setAlpha((int) (touming * 2.55));
                        ticiqi.edit().putInt("bgColor", 1).apply();
                        break;
                    case R.id.rb_31:
                        myGrad = new GradientDrawable();
                        //矩形
                        myGrad.setShape(GradientDrawable.RECTANGLE);
                        //设置颜色渐变类型
                        myGrad.setGradientType(GradientDrawable.LINEAR_GRADIENT);
                        //设置矩形圆角半径
                        myGrad.setCornerRadius(Tools.dip2px(context, 10));
                        //设置实心的背景颜色
                        myGrad.setColor(Color.parseColor("#fe0000"));
                        finalLl_show.setBackground(myGrad);
                        finalLl_show.getBackground().setAlpha((int) (touming * 2.55));
                        ticiqi.edit().putInt("bgColor", 2).apply();
                        break;
                    case R.id.rb_41:
                        myGrad = new GradientDrawable();
                        //矩形
                        myGrad.setShape(GradientDrawable.RECTANGLE);
                        //设置颜色渐变类型
                        myGrad.setGradientType(GradientDrawable.LINEAR_GRADIENT);
                        //设置矩形圆角半径
                        myGrad.setCornerRadius(Tools.dip2px(context, 10));
                        //设置实心的背景颜色
                        myGrad.setColor(Color.parseColor("#ff8201"));
                        finalLl_show.setBackground(myGrad);
                        finalLl_show.getBackground().setAlpha((int) (touming * 2.55));
                        ticiqi.edit().putInt("bgColor", 3).apply();
                        break;
                    case R.id.rb_51:
                        myGrad = new GradientDrawable();
                        //矩形
                        myGrad.setShape(GradientDrawable.RECTANGLE);
                        //设置颜色渐变类型
                        myGrad.setGradientType(GradientDrawable.LINEAR_GRADIENT);
                        //设置矩形圆角半径
                        myGrad.setCornerRadius(Tools.dip2px(context, 10));
                        //设置实心的背景颜色
                        myGrad.setColor(Color.parseColor("#fff100"));
                        finalLl_show.setBackground(myGrad);
                        finalLl_show.getBackground().setAlpha((int) (touming * 2.55));
                        ticiqi.edit().putInt("bgColor", 4).apply();
                        break;
                    case R.id.rb_61:
                        myGrad = new GradientDrawable();
                        //矩形
                        myGrad.setShape(GradientDrawable.RECTANGLE);
                        //设置颜色渐变类型
                        myGrad.setGradientType(GradientDrawable.LINEAR_GRADIENT);
                        //设置矩形圆角半径
                        myGrad.setCornerRadius(Tools.dip2px(context, 10));
                        //设置实心的背景颜色
                        myGrad.setColor(Color.parseColor("#C7EDCC"));
                        finalLl_show.setBackground(myGrad);
                        finalLl_show.getBackground().setAlpha((int) (touming * 2.55));
                        ticiqi.edit().putInt("bgColor", 5).apply();
                        break;
                    case R.id.rb_71:
                        myGrad = new GradientDrawable();
                        //矩形
                        myGrad.setShape(GradientDrawable.RECTANGLE);
                        //设置颜色渐变类型
                        myGrad.setGradientType(GradientDrawable.LINEAR_GRADIENT);
                        //设置矩形圆角半径
                        myGrad.setCornerRadius(Tools.dip2px(context, 10));
                        //设置实心的背景颜色
                        myGrad.setColor(Color.parseColor("#00dff8"));
                        finalLl_show.setBackground(myGrad);
                        finalLl_show.getBackground().setAlpha((int) (touming * 2.55));
                        ticiqi.edit().putInt("bgColor", 6).apply();
                        break;
                    case R.id.rb_81:
                        myGrad = new GradientDrawable();
                        //矩形
                        myGrad.setShape(GradientDrawable.RECTANGLE);
                        //设置颜色渐变类型
                        myGrad.setGradientType(GradientDrawable.LINEAR_GRADIENT);
                        //设置矩形圆角半径
                        myGrad.setCornerRadius(Tools.dip2px(context, 10));
                        //设置实心的背景颜色
                        myGrad.setColor(Color.parseColor("#003eff"));
                        finalLl_show.setBackground(myGrad);
                        finalLl_show.getBackground().setAlpha((int) (touming * 2.55));
                        ticiqi.edit().putInt("bgColor", 7).apply();
                        break;
                    case R.id.rb_91:
                        myGrad = new GradientDrawable();
                        //矩形
                        myGrad.setShape(GradientDrawable.RECTANGLE);
                        //设置颜色渐变类型
                        myGrad.setGradientType(GradientDrawable.LINEAR_GRADIENT);
                        //设置矩形圆角半径
                        myGrad.setCornerRadius(Tools.dip2px(context, 10));
                        //设置实心的背景颜色
                        myGrad.setColor(Color.parseColor("#d200ff"));
                        finalLl_show.setBackground(myGrad);
                        finalLl_show.getBackground().setAlpha((int) (touming * 2.55));
                        ticiqi.edit().putInt("bgColor", 8).apply();
                        break;
                }
            }
        });
        // Handler on the Looper of the thread calling initFloatView; it runs the scroll steps, and
        // the play, navigation, close and wake handlers all post or remove the same runnable
        // through it.
        final Handler mHandler = new Handler();
        ScrollView finalSv = sv;
        // Scrolls one step and schedules the next. offset is the content height minus the visible
        // height, the furthest the view can scroll; when the text fits, offset is not positive and
        // the chain stops without posting. Between steps it waits 101 - sudu ms, so sudu 35 gives
        // 66 ms per pixel, at most about 15 pixels a second, and sudu 100 gives 1 ms.
        Runnable mScrollRunnable = new Runnable() {
            @Override
            public void run() {
                int offset = finalTv_content.getMeasuredHeight() - finalSv.getHeight();

                if (offset > 0) {
                    finalSv.smoothScrollBy(0, 1);
                    // The bottom is detected by exact equality with offset. With modeLoop the view
                    // jumps back to the top and the next step is posted straight away; otherwise
                    // nothing is posted and scrolling ends there, with pause still false.
                    if (finalSv.getScrollY() == offset) {
                        if (modeLoop) {
                            finalSv.scrollTo(0, 0);
                            mHandler.post(this);
                        } else {
                            mHandler.removeCallbacks(this);
                        }
                    } else {
                        mHandler.postDelayed(this, 101 - sudu);
                    }
                }
            }
        };
        ImageView finalIv_play = iv_play;
        TextView finalTv_count = tv_count;
        LinearLayoutCompat finalLl_bottom = llBottom;
        LinearLayoutCompat finalLl_move = ll_move;
        // Starts, resumes or pauses scrolling. It is allowed when Conf.version reports getFreeRead
        // of 1 or Utils.isVIP() is true; otherwise it only shows a toast. With pause set, the
        // first run shows the countdown in tv_count and hides the bottom and move bars, while
        // later runs post the scroll runnable at once. With pause clear it swaps the icon back and
        // removes the runnable. The middle tap on the text and the "播放" wake command repeat this
        // logic.
        View.OnClickListener playListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((Conf.version != null &&
                        Conf.version.getFreeRead() != null &&
                        Conf.version.getFreeRead() == 1) || Utils.isVIP()) {
                    // 展示滚动内容
                    if (pause) {
                        finalIv_play.setImageResource(R.drawable.float_pause);
                        pause = false;
                        // The play button hides itself while scrolling runs; tapping the text
                        // shows it again so that playback can be paused.
                        finalIv_play.setVisibility(View.GONE);
                        finalIv_voice.setVisibility(View.GONE);
                        if (!played) {
                            finalIv_play.setVisibility(View.GONE);
                            finalTv_count.setVisibility(View.VISIBLE);
                            finalTv_count.setText(delay + "");
                            count = delay;
                            finalLl_bottom.setVisibility(View.GONE);
                            finalLl_move.setVisibility(View.GONE);
                            // The field is overwritten, not cancelled. Only the timer stored here
                            // is cancelled, by iv_close or the "停止" and "暂停" wake commands.
                            countDownTimer = null;
                            // With delay 3, the first tick drops count to 2 and shows count +
                            // 1, that is 3, so the label counts down from the full value. With
                            // delay 0 the timer goes straight to onFinish and scrolling
                            // starts at once.
                            countDownTimer = new CountDownTimer(delay * 1000, 1000) {
                                @Override
                                public void onTick(long millisUntilFinished) {
                                    count--;
                                    finalTv_count.setText(count + 1 + "");
                                }

                                @Override
                                public void onFinish() {
                                    // When the countdown ends, scrolling starts from the current
                                    // position and played is set, so later starts skip the
                                    // countdown.
                                    finalTv_count.setVisibility(View.GONE);
                                    mHandler.post(mScrollRunnable);
                                    played = true;
                                    finalIv_play.setVisibility(View.GONE);
                                    finalIv_voice.setVisibility(View.GONE);
                                }
                            };
                            countDownTimer.start();
                        } else {
                            // Resuming keeps the current scroll position, since nothing in this
                            // path scrolls back to the top.
                            finalTv_count.setVisibility(View.GONE);
                            mHandler.post(mScrollRunnable);
                            finalLl_bottom.setVisibility(View.GONE);
                            finalLl_move.setVisibility(View.GONE);
                            finalIv_voice.setVisibility(View.GONE);
                            played = true;
                        }
                    } else {
                        finalIv_play.setImageResource(R.drawable.float_palty);
                        pause = true;
                        mHandler.removeCallbacks(mScrollRunnable);
                    }
                } else {
                    Toast.makeText(context, "请开通VIP", Toast.LENGTH_SHORT).show();
                }
            }
        };
        finalIv_play.setOnClickListener(playListener);
        // Stops scrolling, scrolls back to the top, shows the bars and steps to the previous
        // entry, never below 0: position 3 becomes 2, while 1 and 0 both become 0. played is not
        // cleared, so the next play on the new entry starts at once without a countdown.
        iv_last.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finalIv_play.setVisibility(View.VISIBLE);
                finalTv_count.setVisibility(View.GONE);
                finalIv_play.setImageResource(R.drawable.float_palty);
                pause = true;
                mHandler.removeCallbacks(mScrollRunnable);

                finalSv.scrollTo(0, 0);
                finalLl_bottom.setVisibility(View.VISIBLE);
                finalLl_move.setVisibility(View.VISIBLE);
                Conf.position = Conf.position - 1 > 0 ? Conf.position - 1 : 0;
                if (modeJuhao) {
                    String replace1 = Conf.ticiList.get(Conf.position).getContent().replace("。", "。\n");
                    finalTv_content.setText((modeTitile ? Conf.ticiList.get(Conf.position).getTitle() : "") + "\n\n\n\n\n\n\n" + replace1);
                } else {
                    finalTv_content.setText((modeTitile ? Conf.ticiList.get(Conf.position).getTitle() : "") + "\n\n\n\n\n\n\n" + Conf.ticiList.get(Conf.position).getContent());
                }
            }
        });
        // Works like the previous-entry button but steps forward, clamped to the last index: with
        // 5 entries, position 4 stays 4. With an empty list the clamp yields -1 and the get call
        // throws.
        iv_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finalIv_play.setVisibility(View.VISIBLE);
                finalTv_count.setVisibility(View.GONE);
                finalIv_play.setImageResource(R.drawable.float_palty);
                pause = true;

                finalSv.scrollTo(0, 0);
                mHandler.removeCallbacks(mScrollRunnable);
                finalLl_bottom.setVisibility(View.VISIBLE);
                finalLl_move.setVisibility(View.VISIBLE);
                Conf.position = Conf.position + 1 >= Conf.ticiList.size() ? Conf.ticiList.size() - 1 : Conf.position + 1;
                if (modeJuhao) {
                    String replace2 = Conf.ticiList.get(Conf.position).getContent().replace("。", "。\n");
                    finalTv_content.setText((modeTitile ? Conf.ticiList.get(Conf.position).getTitle() : "") + "\n\n\n\n\n\n\n" + replace2);
                } else {
                    finalTv_content.setText((modeTitile ? Conf.ticiList.get(Conf.position).getTitle() : "") + "\n\n\n\n\n\n\n" + Conf.ticiList.get(Conf.position).getContent());
                }
            }
        });
        ImageView finalIv_show = iv_show;
        FrameLayout finalFl_show = flShow;
        // Shrinks the window to a 40 dp square at the right edge, half way down the screen, hiding
        // the panel and showing iv_show. The old x and y go into floatX and floatY for the restore
        // click; width and height are not saved, because the restore reads them back from the
        // panel.
        iv_small.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finalLl_show.setVisibility(View.GONE);
                finalIv_show.setVisibility(View.VISIBLE);
                param.width = Tools.dip2px(context, 40);
                param.height = Tools.dip2px(context, 40);
                floatX = param.x;
                floatY = param.y;
                param.x = getScreenWidth(context) - +Tools.dip2px(context, 40);
                param.y = getScreenHeight(context) / 2;
                mWindowManager.updateViewLayout(finalFl_show, param);
            }
        });
        // Toggles a 90 degree turn of the text panel, and both branches size the panel and fl_show
        // to a square whose side is the screen width less 20 px. On turning, the panel pivots on
        // its top-left corner; a clockwise quarter turn there swings it to the left of its origin,
        // so setX to the square's side moves it back into the window. Turning back clears the
        // rotation and offsets and puts the window at x 10.
        iv_rotation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //旋转
                if (rotation) {
                    int widthTxt = getScreenWidth(context) - 20;
                    int heightTxt = getScreenWidth(context) - 20;
                    finalLl_show.setRotation(0);
                    finalLl_show.setTranslationX(0);
                    finalLl_show.setTranslationY(0);
                    param.x = 10;
                    ViewGroup.LayoutParams layoutParams = finalLl_show.getLayoutParams();
                    layoutParams.height = heightTxt;
                    layoutParams.width = widthTxt;
                    ViewGroup.LayoutParams flShowParams = finalFl_show.getLayoutParams();
                    flShowParams.height = heightTxt;
                    flShowParams.width = widthTxt;
                    finalLl_show.setLayoutParams(flParam);
                    mWindowManager.updateViewLayout(finalFl_show, param);
                } else {
                    int widthTxt = getScreenWidth(context) - 20;
                    int heightTxt = getScreenWidth(context) - 20;
                    finalLl_show.setRotation(90);
                    ViewGroup.LayoutParams layoutParams = finalLl_show.getLayoutParams();
                    layoutParams.height = heightTxt;
                    layoutParams.width = widthTxt;
                    ViewGroup.LayoutParams flShowParams = finalFl_show.getLayoutParams();
                    flShowParams.height = heightTxt;
                    flShowParams.width = widthTxt;
                    finalLl_show.setLayoutParams(flParam);
                    mWindowManager.updateViewLayout(finalFl_show, param);
                    finalFl_show.setPivotX(widthTxt);
                    finalFl_show.setPivotY(0);
                    finalLl_show.setX(widthTxt);
                    finalLl_show.setY(0);
                    finalLl_show.setPivotX(0);
                    finalLl_show.setPivotY(0);

                }
                rotation = !rotation;
            }
        });
        // Fills the screen less the status bar, at (0, 0). When rotated, the panel is laid out
        // with swapped sides, screen height less status bar by screen width, so after its turn it
        // covers the screen, and setX to the screen width brings the turned panel back into view.
        // On a 1080 by 2340 screen with an 80 px status bar, the window is 1080 by 2260 and the
        // rotated panel is laid out 2260 by 1080.
        iv_full.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //全屏
                if (rotation) {
                    flParam.width = getScreenHeight(context) - Utils.getStatusBarHeight(context);
                    flParam.height = getScreenWidth(context);
                    finalLl_show.setLayoutParams(flParam);
                    param.width = getScreenWidth(context);
                    param.height = getScreenHeight(context) - Utils.getStatusBarHeight(context);
                    mWindowManager.updateViewLayout(finalFl_show, param);
                    param.x = 0;
                    param.y = 0;
                    mWindowManager.updateViewLayout(finalFl_show, param);
                    finalLl_show.setX(getScreenWidth(context));
                } else {
                    param.width = getScreenWidth(context);
                    param.height = getScreenHeight(context) - Utils.getStatusBarHeight(context);
                    param.x = 0;
                    param.y = 0;
                    flParam.width = getScreenWidth(context);
                    flParam.height = getScreenHeight(context) - Utils.getStatusBarHeight(context);
                    finalLl_show.setLayoutParams(flParam);
                    mWindowManager.updateViewLayout(finalFl_show, param);
                }
            }
        });
        // Restores the window from the small icon to the saved position, sized from the panel's
        // current width and height; when rotated these are swapped, since the turned panel's
        // footprint on screen has its sides exchanged.
        View.OnClickListener ivShowClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rotation) {
                    param.width = finalLl_show.getHeight();
                    param.height = finalLl_show.getWidth();
                } else {
                    param.width = finalLl_show.getWidth();
                    param.height = finalLl_show.getHeight();
                }
                finalLl_show.setVisibility(View.VISIBLE);
                finalIv_show.setVisibility(View.GONE);
                param.x = floatX;
                param.y = floatY;
                mWindowManager.updateViewLayout(finalFl_show, param);
            }
        };
        iv_show.setOnClickListener(ivShowClick);
        LinearLayoutCompat finalLl_tools = llTools;
        LinearLayoutCompat finalLl_text = llText;
        LinearLayoutCompat finalLl_bg = ll_bg;
        LinearLayoutCompat finalLl_play = ll_play;
        TextView finalTv_color = tv_color;
        TextView finalTv_text = tv_text;
        // Opens the tool area with the text settings tab selected: the text panel shows, the
        // colour and play panels hide, and the bottom bar gives way to the tools.
        iv_set.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finalLl_tools.setVisibility(View.VISIBLE);
                finalLl_bottom.setVisibility(View.GONE);
                finalLl_text.setVisibility(View.VISIBLE);
                finalLl_bg.setVisibility(View.GONE);
                finalLl_play.setVisibility(View.GONE);
                finalTv_text.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                finalTv_color.setTextColor(context.getResources().getColor(R.color.white));
                finalTv_play.setTextColor(context.getResources().getColor(R.color.white));
            }
        });
        // Each tab toggles its own panel, hides the other two and colours its own label
        // colorPrimary and the other two white, so the tabs never leave more than one settings
        // panel open.
        View.OnClickListener text_click = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (finalLl_text.getVisibility() == View.VISIBLE) {
                    finalLl_text.setVisibility(View.GONE);
                } else {
                    finalLl_text.setVisibility(View.VISIBLE);
                }
                finalLl_bg.setVisibility(View.GONE);
                finalLl_play.setVisibility(View.GONE);

                finalTv_text.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                finalTv_color.setTextColor(context.getResources().getColor(R.color.white));
                finalTv_play.setTextColor(context.getResources().getColor(R.color.white));
            }
        };
        tv_text.setOnClickListener(text_click);
        View.OnClickListener color_click = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (finalLl_bg.getVisibility() == View.VISIBLE) {
                    finalLl_bg.setVisibility(View.GONE);
                } else {
                    finalLl_bg.setVisibility(View.VISIBLE);
                }
                finalLl_text.setVisibility(View.GONE);
                finalLl_play.setVisibility(View.GONE);
                finalTv_color.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                finalTv_text.setTextColor(context.getResources().getColor(R.color.white));
                finalTv_play.setTextColor(context.getResources().getColor(R.color.white));
            }
        };
        finalTv_color.setOnClickListener(color_click);
        finalTv_play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (finalLl_play.getVisibility() == View.VISIBLE) {
                    finalLl_play.setVisibility(View.GONE);
                } else {
                    finalLl_play.setVisibility(View.VISIBLE);
                }
                finalLl_text.setVisibility(View.GONE);
                finalLl_bg.setVisibility(View.GONE);

                finalTv_play.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                finalTv_text.setTextColor(context.getResources().getColor(R.color.white));
                finalTv_color.setTextColor(context.getResources().getColor(R.color.white));
            }
        });
        // Toggles the controls, using ll_move's visibility as the state. When they are shown,
        // everything is hidden; when hidden, the move bar, bottom bar and the play and voice
        // buttons come back, and the settings panels stay closed.
        tv_content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (finalLl_move.getVisibility() == View.VISIBLE) {
                    finalLl_move.setVisibility(View.GONE);
                    finalLl_bottom.setVisibility(View.GONE);
                    finalLl_tools.setVisibility(View.GONE);
                    finalLl_text.setVisibility(View.GONE);
                    finalLl_bg.setVisibility(View.GONE);
                    finalLl_play.setVisibility(View.GONE);
                    finalIv_play.setVisibility(View.GONE);
                    finalIv_voice.setVisibility(View.GONE);
                } else {
                    finalLl_move.setVisibility(View.VISIBLE);
                    finalLl_bottom.setVisibility(View.VISIBLE);
                    finalIv_play.setVisibility(View.VISIBLE);
                    finalLl_tools.setVisibility(View.GONE);
                    finalLl_text.setVisibility(View.GONE);
                    finalLl_bg.setVisibility(View.GONE);
                    finalLl_play.setVisibility(View.GONE);
                    finalIv_voice.setVisibility(View.VISIBLE);
                }
            }
        });
        // Drags the window. Each move adds the raw finger movement since the previous event to the
        // window position and remembers the new point, so a press at (500, 800) followed by a move
        // to (520, 790) shifts the window 20 px right and 10 px up.
        iv_move.setOnTouchListener(new View.OnTouchListener() {
            //移动的坐标
            private int mTouchStartX;
            private int mTouchStartY;
            //手指第一次点击的坐标
            private int mStartX;
            private int mStartY;
            private int mStopX;
            private int mStopY;
            private boolean flag = false;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int mTouchCurrentX;
                int mTouchCurrentY;
                // Only ACTION_UP can set this to true; press and move events always return false.
                boolean isMove = false;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        isMove = false;
                        //获取相对屏幕的坐标，即以屏幕左上角为原点
                        mTouchStartX = (int) event.getRawX();
                        mTouchStartY = (int) event.getRawY();
                        mStartX = (int) event.getRawX();
                        mStartY = (int) event.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        //移动手指时调用，mTouchCurrentX、mTouchCurrentY相对于在手机屏幕的绝对位置坐标
                        mTouchCurrentX = (int) event.getRawX();
                        mTouchCurrentY = (int) event.getRawY();
                        param.x += mTouchCurrentX - mTouchStartX;
                        param.y += mTouchCurrentY - mTouchStartY;
                        //更新浮动窗口位置参数
                        mWindowManager.updateViewLayout(finalFl_show, param);
                        //将当前坐标设为起始坐标
                        mTouchStartX = mTouchCurrentX;
                        mTouchStartY = mTouchCurrentY;
                        break;
                    case MotionEvent.ACTION_UP:
                        // 获取相对屏幕的坐标，即以屏幕左上角为原点
                        mStopX = (int) event.getRawX();
                        mStopY = (int) event.getRawY();
                        // The release is treated as a tap when it lands within 5 px of the press
                        // point, measured in raw screen coordinates. Otherwise true is
                        // returned on ACTION_UP, which suppresses the view's click.
                        if (Math.abs(mStartX - mStopX) < 5 && Math.abs(mStartY - mStopY) < 5) {
                            isMove = false;
                        } else {
                            isMove = true;
                        }
                        break;
                }
                return isMove;
            }
        });
        // The same drag logic as one shared instance for ll_move and iv_show. For iv_show,
        // returning true after a real drag keeps its click listener from restoring the full
        // window, so dragging the small icon only moves it.
        View.OnTouchListener systemMove = new View.OnTouchListener() {
            //移动的坐标
            private int mTouchStartX;
            private int mTouchStartY;
            //手指第一次点击的坐标
            private int mStartX;
            private int mStartY;
            private int mStopX;
            private int mStopY;
            private boolean flag = false;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int mTouchCurrentX;
                int mTouchCurrentY;
                boolean isMove = false;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        isMove = false;
                        //获取相对屏幕的坐标，即以屏幕左上角为原点
                        mTouchStartX = (int) event.getRawX();
                        mTouchStartY = (int) event.getRawY();
                        mStartX = (int) event.getRawX();
                        mStartY = (int) event.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        //移动手指时调用，mTouchCurrentX、mTouchCurrentY相对于在手机屏幕的绝对位置坐标
                        mTouchCurrentX = (int) event.getRawX();
                        mTouchCurrentY = (int) event.getRawY();
                        param.x += mTouchCurrentX - mTouchStartX;
                        param.y += mTouchCurrentY - mTouchStartY;
                        //更新浮动窗口位置参数
                        mWindowManager.updateViewLayout(finalFl_show, param);
                        //将当前坐标设为起始坐标
                        mTouchStartX = mTouchCurrentX;
                        mTouchStartY = mTouchCurrentY;
                        break;
                    case MotionEvent.ACTION_UP:
                        // 获取相对屏幕的坐标，即以屏幕左上角为原点
                        mStopX = (int) event.getRawX();
                        mStopY = (int) event.getRawY();
                        if (Math.abs(mStartX - mStopX) < 5 && Math.abs(mStartY - mStopY) < 5) {
                            isMove = false;
                        } else {
                            isMove = true;
                        }
                        break;
                }
                return isMove;
            }
        };
        ll_move.setOnTouchListener(systemMove);
        iv_show.setOnTouchListener(systemMove);
        // Resizes the window from the handle and always returns false. At press it records the raw
        // point and the panel's size. Unrotated, the window's width and height become the finger's
        // raw coordinates, so with the window at x 10 a finger at (600, 900) gives a 600 by 900
        // window whose right edge is at 610.
        iv_size.setOnTouchListener(new View.OnTouchListener() {
            //移动的坐标
            private int mTouchStartX;
            private int mTouchStartY;
            //手指第一次点击的坐标
            private int mStartX;
            private int mStartY;
            private int mStopX;
            private int mStopY;
            private int width, height = 0;
            private float startTouchX;
            private float startTouchY;
            private int startX;
            private int startY;
            private boolean flag = false;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int mTouchCurrentX;
                int mTouchCurrentY;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        //获取相对屏幕的坐标，即以屏幕左上角为原点
                        mTouchStartX = (int) event.getRawX();
                        mTouchStartY = (int) event.getRawY();
                        // 获取相对View的坐标，即以此View左上角为原点
                        mStartX = (int) event.getX();
                        mStartY = (int) event.getY();
                        width = finalLl_show.getWidth();
                        height = finalLl_show.getHeight();
                        System.out.println("坐标：初始 " + width + "   " + height + "   "
                                + mTouchStartX + "  " + mTouchStartY + "   " + finalFl_show.getPivotX() + "  " + finalFl_show.getPivotY());
                        break;
                    case MotionEvent.ACTION_MOVE:
                        //移动手指时调用，mTouchCurrentX、mTouchCurrentY相对于在手机屏幕的绝对位置坐标
                        mTouchCurrentX = (int) event.getRawX();
                        mTouchCurrentY = (int) event.getRawY();
                        //按手指位置调整悬浮窗大小
                        if (rotation) {
                            // When rotated, the finger's distance below the window top sets the
                            // long side, and moving left of the press point grows the short side
                            // from the recorded height. A press at x 900 with height 1000, a
                            // finger at (800, 1500) and a window top of 50 give a 1450 by 1100
                            // panel and a window 1100 wide by 1450 tall whose left edge moves to x
                            // 800; setX then repeats the rotation offset.
                            flParam.width = mTouchCurrentY - param.y;
                            flParam.height = height + mTouchStartX - mTouchCurrentX;
                            finalLl_show.setLayoutParams(flParam);
                            param.width = height + mTouchStartX - mTouchCurrentX;
                            param.height = mTouchCurrentY - param.y;
                            mWindowManager.updateViewLayout(finalFl_show, param);
                            param.x = mTouchCurrentX;
                            mWindowManager.updateViewLayout(finalFl_show, param);
                            finalLl_show.setX(param.width);
                            System.out.println("坐标：" + mTouchCurrentX + "   " + mTouchCurrentY + "   "
                                    + (height + mTouchStartX - mTouchCurrentX) + "   " + finalLl_show.getHeight() + "  " + param.y);
                        } else {
                            flParam.width = mTouchCurrentX;
                            flParam.height = mTouchCurrentY;
                            finalLl_show.requestLayout();
                            param.width = mTouchCurrentX;
                            param.height = mTouchCurrentY;
                            mWindowManager.updateViewLayout(finalFl_show, param);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // 获取相对View的坐标，即以此View左上角为原点
                        mStopX = (int) event.getX();
                        mStopY = (int) event.getY();
                        break;
                }
                return false;
            }
        });
        // Turns gestures on the text into commands, comparing only the press and release points.
        // Any displacement counts as a swipe, but only a move of more than 10 px along the active
        // axis acts, so a release 1 to 10 px away does nothing. Unrotated, a rightward swipe goes
        // to the previous entry and a leftward one to the next: press at x 400 and release at x
        // 380 gives -20 and moves forward. Rotated, down means previous and up means next. A
        // release exactly on the press point toggles play.
        tv_content.setOnTouchListener(new View.OnTouchListener() {
            //按下时的坐标
            private int mTouchStartX;
            private int mTouchStartY;
            //移动的坐标
            private int mTouchCurrentX;
            private int mTouchCurrentY;

            private int mStopX;
            private int mStopY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        //获取相对屏幕的坐标，即以屏幕左上角为原点
                        mTouchStartX = (int) event.getRawX();
                        mTouchStartY = (int) event.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        //移动手指时调用，mTouchCurrentX、mTouchCurrentY相对于在手机屏幕的绝对位置坐标
                        mTouchCurrentX = (int) event.getRawX();
                        mTouchCurrentY = (int) event.getRawY();
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        mStopX = (int) event.getRawX();
                        mStopY = (int) event.getRawY();
                        break;
                    case MotionEvent.ACTION_UP:
                        // 获取相对屏幕的坐标
                        mStopX = (int) event.getRawX();
                        mStopY = (int) event.getRawY();
                        System.out.println("蓝牙：" + mTouchStartX + "  " + mStopX + "  " + mTouchStartY + "  " + mStopY + "   " + mTouchCurrentX);
                        if (Math.abs(mTouchStartX - mStopX) > 0 || Math.abs(mTouchStartY - mStopY) > 0) {
                            //旋转时判断上下，否则判断左右：大于10 上一首，小于-10 下一首
                            if (rotation) {
                                if (mStopY - mTouchStartY > 10) {
                                    finalIv_play.setVisibility(View.VISIBLE);
                                    finalTv_count.setVisibility(View.GONE);
                                    finalIv_voice.setVisibility(View.VISIBLE);
                                    finalIv_play.setImageResource(R.drawable.float_palty);
                                    pause = true;

                                    mHandler.removeCallbacks(mScrollRunnable);
                                    finalSv.scrollTo(0, 0);
                                    finalLl_bottom.setVisibility(View.VISIBLE);
                                    finalLl_move.setVisibility(View.VISIBLE);
                                    // This clamp uses a different comparison from the previous
                                    // button's but gives the same result: position 1 or 0 becomes
                                    // 0.
                                    Conf.position = Conf.position - 1 <= 0 ? 0 : Conf.position - 1;
                                    if (modeJuhao) {
                                        String replace1 = Conf.ticiList.get(Conf.position).getContent().replace("。", "。\n");
                                        finalTv_content.setText((modeTitile ? Conf.ticiList.get(Conf.position).getTitle() : "") + "\n\n\n\n\n\n\n" + replace1);
                                    } else {
                                        finalTv_content.setText((modeTitile ? Conf.ticiList.get(Conf.position).getTitle() : "") + "\n\n\n\n\n\n\n" + Conf.ticiList.get(Conf.position).getContent());
                                    }
                                }
                                if (mStopY - mTouchStartY < -10) {
                                    finalIv_play.setVisibility(View.VISIBLE);
                                    finalIv_voice.setVisibility(View.VISIBLE);
                                    finalTv_count.setVisibility(View.GONE);
                                    finalIv_play.setImageResource(R.drawable.float_palty);
                                    pause = true;

                                    finalSv.scrollTo(0, 0);
                                    mHandler.removeCallbacks(mScrollRunnable);
                                    finalLl_bottom.setVisibility(View.VISIBLE);
                                    finalLl_move.setVisibility(View.VISIBLE);
                                    Conf.position = Conf.position + 1 >= Conf.ticiList.size() ? Conf.ticiList.size() - 1 : Conf.position + 1;
                                    if (modeJuhao) {
                                        String replace2 = Conf.ticiList.get(Conf.position).getContent().replace("。", "。\n");
                                        finalTv_content.setText((modeTitile ? Conf.ticiList.get(Conf.position).getTitle() : "") + "\n\n\n\n\n\n\n" + replace2);
                                    } else {
                                        finalTv_content.setText((modeTitile ? Conf.ticiList.get(Conf.position).getTitle() : "") + "\n\n\n\n\n\n\n" + Conf.ticiList.get(Conf.position).getContent());
                                    }
                                }
                            } else {
                                if (mStopX - mTouchStartX > 10) {
                                    finalIv_play.setVisibility(View.VISIBLE);
                                    finalTv_count.setVisibility(View.GONE);
                                    finalIv_voice.setVisibility(View.VISIBLE);
                                    finalIv_play.setImageResource(R.drawable.float_palty);
                                    pause = true;

                                    mHandler.removeCallbacks(mScrollRunnable);
                                    finalSv.scrollTo(0, 0);
                                    finalLl_bottom.setVisibility(View.VISIBLE);
                                    finalLl_move.setVisibility(View.VISIBLE);
                                    Conf.position = Conf.position - 1 <= 0 ? 0 : Conf.position - 1;
                                    if (modeJuhao) {
                                        String replace1 = Conf.ticiList.get(Conf.position).getContent().replace("。", "。\n");
                                        finalTv_content.setText((modeTitile ? Conf.ticiList.get(Conf.position).getTitle() : "") + "\n\n\n\n\n\n\n" + replace1);
                                    } else {
                                        finalTv_content.setText((modeTitile ? Conf.ticiList.get(Conf.position).getTitle() : "") + "\n\n\n\n\n\n\n" + Conf.ticiList.get(Conf.position).getContent());
                                    }
                                }
                                if (mStopX - mTouchStartX < -10) {
                                    finalIv_play.setVisibility(View.VISIBLE);
                                    finalIv_voice.setVisibility(View.VISIBLE);
                                    finalTv_count.setVisibility(View.GONE);
                                    finalIv_play.setImageResource(R.drawable.float_palty);
                                    pause = true;

                                    finalSv.scrollTo(0, 0);
                                    mHandler.removeCallbacks(mScrollRunnable);
                                    finalLl_bottom.setVisibility(View.VISIBLE);
                                    finalLl_move.setVisibility(View.VISIBLE);
                                    Conf.position = Conf.position + 1 >= Conf.ticiList.size() ? Conf.ticiList.size() - 1 : Conf.position + 1;
                                    if (modeJuhao) {
                                        String replace2 = Conf.ticiList.get(Conf.position).getContent().replace("。", "。\n");
                                        finalTv_content.setText((modeTitile ? Conf.ticiList.get(Conf.position).getTitle() : "") + "\n\n\n\n\n\n\n" + replace2);
                                    } else {
                                        finalTv_content.setText((modeTitile ? Conf.ticiList.get(Conf.position).getTitle() : "") + "\n\n\n\n\n\n\n" + Conf.ticiList.get(Conf.position).getContent());
                                    }
                                }
                            }

                        } else {
                            //其他为播放与停止
                            System.out.println("蓝牙：按中间按键");
                            // Same permission check and play logic as the play button, except that
                            // the resume, pause and refused cases return true so the event ends
                            // here.
                            if ((Conf.version != null &&
                                    Conf.version.getFreeRead() != null &&
                                    Conf.version.getFreeRead() == 1) || Utils.isVIP()) {
                                // 展示滚动内容
                                if (pause) {
                                    finalIv_play.setImageResource(R.drawable.float_pause);
                                    pause = false;
                                    finalIv_play.setVisibility(View.GONE);
                                    if (!played) {
                                        finalIv_play.setVisibility(View.GONE);
                                        finalTv_count.setVisibility(View.VISIBLE);
                                        finalTv_count.setText(delay + "");
                                        count = delay;
                                        finalLl_bottom.setVisibility(View.GONE);
                                        finalLl_move.setVisibility(View.GONE);
                                        countDownTimer = null;
                                        countDownTimer = new CountDownTimer(delay * 1000, 1000) {
                                            @Override
                                            public void onTick(long millisUntilFinished) {
                                                count--;
                                                finalTv_count.setText(count + 1 + "");
                                            }

                                            @Override
                                            public void onFinish() {
                                                finalTv_count.setVisibility(View.GONE);
                                                mHandler.post(mScrollRunnable);
                                                played = true;
                                                finalIv_play.setVisibility(View.GONE);
                                                finalIv_voice.setVisibility(View.GONE);
                                            }
                                        };
                                        countDownTimer.start();
                                    } else {
                                        finalTv_count.setVisibility(View.GONE);
                                        mHandler.post(mScrollRunnable);
                                        finalLl_bottom.setVisibility(View.GONE);
                                        finalLl_move.setVisibility(View.GONE);
                                        finalIv_voice.setVisibility(View.GONE);
                                        played = true;
                                        return true;
                                    }
                                } else {
                                    finalIv_play.setImageResource(R.drawable.float_palty);
                                    pause = true;
                                    mHandler.removeCallbacks(mScrollRunnable);
                                    return true;
                                }
                            } else {
                                Toast.makeText(context, "请开通VIP", Toast.LENGTH_SHORT).show();
                                return true;
                            }
                        }
                        break;
                }
                System.out.println("蓝牙：" + event.getAction() + "  " + event.getRawX() + "  " + event.getRawY());
                // Returning false leaves the event to the view's own handling, so the click
                // listener set above can still run; the branches that return true stop that for
                // their release.
                return false;
            }
        });

        // A local class, so it can use the same views, handler and runnable as the listeners
        // above. It handles "ACTION_WAKEUP" local broadcasts and reads the command from the "wake"
        // string extra; the intent must carry both an action and that extra, since each is
        // compared with equals. The command strings select the play toggle, stop, pause, previous,
        // next, speed and font-size changes.
        class WakeReceiver extends BroadcastReceiver {
            @Override
            public void onReceive(Context cxt, Intent intent) {
                if (intent.getAction().equals("ACTION_WAKEUP")) {
                    String message = intent.getStringExtra("wake");
                    System.out.println("唤醒：" + message);
                    // Mirrors the play button's logic, including the same free-read and
                    // Utils.isVIP() check; the toast uses the receiver's context.
                    if (message.equals("播放")) {
                        if ((Conf.version != null &&
                                Conf.version.getFreeRead() != null &&
                                Conf.version.getFreeRead() == 1) || Utils.isVIP()) {
                            // 展示滚动内容
                            if (pause) {
                                finalIv_play.setImageResource(R.drawable.float_pause);
                                pause = false;
                                finalIv_play.setVisibility(View.GONE);
                                finalIv_voice.setVisibility(View.GONE);
                                if (!played) {
                                    finalIv_play.setVisibility(View.GONE);
                                    finalTv_count.setVisibility(View.VISIBLE);
                                    finalTv_count.setText(delay + "");
                                    count = delay;
                                    finalLl_bottom.setVisibility(View.GONE);
                                    finalLl_move.setVisibility(View.GONE);
                                    countDownTimer = null;
                                    countDownTimer = new CountDownTimer(delay * 1000, 1000) {
                                        @Override
                                        public void onTick(long millisUntilFinished) {
                                            count--;
                                            finalTv_count.setText(count + 1 + "");
                                        }

                                        @Override
                                        public void onFinish() {
                                            finalTv_count.setVisibility(View.GONE);
                                            mHandler.post(mScrollRunnable);
                                            played = true;
                                            finalIv_play.setVisibility(View.GONE);
                                            finalIv_voice.setVisibility(View.GONE);
                                        }
                                    };
                                    countDownTimer.start();
                                } else {
                                    finalTv_count.setVisibility(View.GONE);
                                    mHandler.post(mScrollRunnable);
                                    finalLl_bottom.setVisibility(View.GONE);
                                    finalLl_move.setVisibility(View.GONE);
                                    played = true;
                                }
                            } else {
                                finalIv_play.setImageResource(R.drawable.float_palty);
                                pause = true;
                                mHandler.removeCallbacks(mScrollRunnable);
                            }
                        } else {
                            Toast.makeText(cxt, "请开通VIP", Toast.LENGTH_SHORT).show();
                        }
                    } else if (message.equals("停止")) {
                        // "停止" and "暂停" take the same steps: show the controls, stop the scroll
                        // chain, cancel any countdown and hide its label. Neither scrolls back to
                        // the top or clears played, so the next play resumes where the text
                        // stopped.
                        finalIv_play.setImageResource(R.drawable.float_palty);
                        pause = true;
                        finalLl_bottom.setVisibility(View.VISIBLE);
                        finalLl_move.setVisibility(View.VISIBLE);
                        finalIv_play.setVisibility(View.VISIBLE);
                        finalIv_voice.setVisibility(View.VISIBLE);
                        mHandler.removeCallbacks(mScrollRunnable);
                        if (countDownTimer != null) countDownTimer.cancel();
                        finalTv_count.setVisibility(View.GONE);
                    } else if (message.equals("暂停")) {
                        finalIv_play.setImageResource(R.drawable.float_palty);
                        finalLl_bottom.setVisibility(View.VISIBLE);
                        finalLl_move.setVisibility(View.VISIBLE);
                        finalIv_play.setVisibility(View.VISIBLE);
                        finalIv_voice.setVisibility(View.VISIBLE);
                        pause = true;
                        mHandler.removeCallbacks(mScrollRunnable);
                        if (countDownTimer != null) countDownTimer.cancel();
                        finalTv_count.setVisibility(View.GONE);
                    } else if (message.equals("上一首")) {
                        // The "上一首" and "下一首" commands repeat the previous and next buttons, with
                        // the same clamping to the list bounds.
                        finalIv_play.setVisibility(View.VISIBLE);
                        finalTv_count.setVisibility(View.GONE);
                        finalIv_play.setImageResource(R.drawable.float_palty);
                        pause = true;
                        mHandler.removeCallbacks(mScrollRunnable);

                        finalSv.scrollTo(0, 0);
                        finalLl_bottom.setVisibility(View.VISIBLE);
                        finalLl_move.setVisibility(View.VISIBLE);
                        Conf.position = Conf.position - 1 > 0 ? Conf.position - 1 : 0;
                        if (modeJuhao) {
                            String replace1 = Conf.ticiList.get(Conf.position).getContent().replace("。", "。\n");
                            finalTv_content.setText((modeTitile ? Conf.ticiList.get(Conf.position).getTitle() : "") + "\n\n\n\n\n\n\n" + replace1);
                        } else {
                            finalTv_content.setText((modeTitile ? Conf.ticiList.get(Conf.position).getTitle() : "") + "\n\n\n\n\n\n\n" + Conf.ticiList.get(Conf.position).getContent());
                        }
                    } else if (message.equals("下一首")) {
                        finalIv_play.setVisibility(View.VISIBLE);
                        finalTv_count.setVisibility(View.GONE);
                        finalIv_play.setImageResource(R.drawable.float_palty);
                        pause = true;

                        finalSv.scrollTo(0, 0);
                        mHandler.removeCallbacks(mScrollRunnable);
                        finalLl_bottom.setVisibility(View.VISIBLE);
                        finalLl_move.setVisibility(View.VISIBLE);
                        Conf.position = Conf.position + 1 >= Conf.ticiList.size() ? Conf.ticiList.size() - 1 : Conf.position + 1;
                        if (modeJuhao) {
                            String replace2 = Conf.ticiList.get(Conf.position).getContent().replace("。", "。\n");
                            finalTv_content.setText((modeTitile ? Conf.ticiList.get(Conf.position).getTitle() : "") + "\n\n\n\n\n\n\n" + replace2);
                        } else {
                            finalTv_content.setText((modeTitile ? Conf.ticiList.get(Conf.position).getTitle() : "") + "\n\n\n\n\n\n\n" + Conf.ticiList.get(Conf.position).getContent());
                        }
                    } else if (message.equals("增大音量")) {

                    } else if (message.equals("减小音量")) {

                    } else if (message.equals("加快速度")) {
                        // Speeding up adds 10 up to the seek bar's 100. Slowing down, below,
                        // clamps at 0.
                        sudu = sudu + 10 <= 100 ? sudu + 10 : 100;
                        if (finalTv_sudu != null) {
                            finalTv_sudu.setText(sudu + "");
                        }
                        // setProgress notifies the speed slider's listener when the value changes,
                        // and that listener stores the same value again.
                        finalSb_sudu.setProgress(sudu);
                        ticiqi.edit().putInt("sudu", sudu).apply();
                    } else if (message.equals("减慢速度")) {
                        sudu = sudu - 10 >= 0 ? sudu - 10 : 0;
                        if (finalTv_sudu != null) {
                            finalTv_sudu.setText(sudu + "");
                        }
                        finalSb_sudu.setProgress(sudu);
                        ticiqi.edit().putInt("sudu", sudu).apply();
                    } else if (message.equals("增大字体")) {
                        // Each command raises the size by 10, so 25 becomes 35 and shows at 45 sp;
                        // as with speed, setProgress also runs the size slider's listener when the
                        // value changes.
                        fontSize = fontSize + 10;
                        if (finalTv_size != null) {
                            finalTv_size.setText(fontSize + "");
                        }
                        finalSb_size.setProgress(fontSize);
                        ticiqi.edit().putInt("fontSize", fontSize).apply();
                        finalTv_content.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize + 10);
                    }
                }

            }
        }
        // Registered with LocalBroadcastManager, so only broadcasts sent through it within this
        // process arrive; the close button is the only place that unregisters it.
        WakeReceiver wakeReceiver = new WakeReceiver();
        LocalBroadcastManager.getInstance(context).registerReceiver(wakeReceiver, new IntentFilter("ACTION_WAKEUP"));
        // Tears down in order: it cancels the countdown, clears rotation and playTts, stops
        // scrolling, releases the speech engine, unregisters the wake receiver and then removes
        // the window through removeFloatView. pause and the settings fields keep their values.
        iv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                    countDownTimer = null;
                }
                rotation = false;
                playTts = false;
                if (mHandler != null && mScrollRunnable != null) {
                    mHandler.removeCallbacks(mScrollRunnable);
                }
                if (baiduTts != null) {
                    baiduTts.release();
                }
                if (wakeReceiver != null) {
                    LocalBroadcastManager.getInstance(context).unregisterReceiver(wakeReceiver);
                }
                FloatTiCiUtils.removeFloatView(context);
            }
        });
    }

    //删除浮窗并取消唤醒服务
    public static void removeFloatView(Context context) {
        // Sends "ACTION_FLOAT_CLOSE" through LocalBroadcastManager first, then removes the overlay
        // and stops FloatTiCiService whatever the removal does. When removeView throws, view keeps
        // its value and the next initFloatView reuses it; WakeUpService is stopped in every case.
        Intent intentCast = new Intent("ACTION_FLOAT_CLOSE");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intentCast);

        WindowManager mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        WindowManager.LayoutParams param = new WindowManager.LayoutParams();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            param.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            param.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        if (view != null) {
            try {
                mWindowManager.removeView(view);
                view = null;
                Intent floatingWindow = new Intent(context, FloatTiCiService.class);
                context.stopService(floatingWindow);
            } catch (Exception e) {
                Intent floatingWindow = new Intent(context, FloatTiCiService.class);
                context.stopService(floatingWindow);
            }
        } else {
            Intent floatingWindow = new Intent(context, FloatTiCiService.class);
            context.stopService(floatingWindow);
        }
        Intent wakeIntent = new Intent(context, WakeUpService.class);
        context.stopService(wakeIntent);
    }

    //获取屏幕的宽度
    public static int getScreenWidth(Context context) {
        // Reads the default display's metrics through WindowManager on each call; getMetrics
        // reports the area available to apps, which can leave out system decorations, so the width
        // can be smaller than the physical one.
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }

    //获取屏幕的高度
    public static int getScreenHeight(Context context) {
        // Same lookup as the width, so the height can likewise leave out system decorations such
        // as the navigation bar.
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        return dm.heightPixels;
    }

    /**
     * Seconds that playAudio waits before sending the url to handlerFloat; 2 gives a 2000 ms
     * delay.
     */
    static int tingdun = 2;

    /**
     * Chooses between three cases. With no player it makes one; with a player that is playing and
     * an id equal to lastClick it stops and releases it and returns, so a second call for the same
     * id acts as a stop. Otherwise it releases the old player and makes a new one. In both
     * starting cases the url is posted to handlerFloat after tingdun seconds.
     */
    private static void playAudio(Context context, int id, final String url) throws IOException {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        } else if (mediaPlayer != null && mediaPlayer.isPlaying() && lastClick == id) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            return;
        } else {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            mediaPlayer = new MediaPlayer();
        }

        // Clears every pending runnable and message on handlerFloat, so when calls come faster
        // than the delay only the latest url is played.
        handlerFloat.removeCallbacksAndMessages(null);
        handlerFloat.postDelayed(new Runnable() {
            @Override
            public void run() {
                Message message = new Message();

                message.obj = url;
                handlerFloat.sendMessage(message);
            }
        }, tingdun * 1000);
    }

    /**
     * Puts the text on the clipboard as a plain-text clip labelled "Label" and shows a toast;
     * concatenating with "" turns a null argument into the string "null" instead of failing.
     */
    public static void copyText(Context context,String text){
        // 获得ClipboardManager对象
        final ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // 创建一个新的文本clip对象
        final ClipData clip = ClipData.newPlainText("Label", text + "");
        // 把数据集设置（复制）到剪贴板
        clipboard.setPrimaryClip(clip);
        Toast.makeText(context, "文本已经复制到剪贴板", Toast.LENGTH_SHORT).show();
    }
}
