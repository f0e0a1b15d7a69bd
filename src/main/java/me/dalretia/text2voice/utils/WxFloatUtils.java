/*
 * Shows a draggable overlay window that lists audio entries and plays the chosen one after a delay
 * the user picks. showFloatWindow either sends the user to the overlay-permission screen or starts
 * WxFloatUtilsService. initFloatView attaches the static view to the WindowManager and wires up
 * its list, size toggles, delay buttons and drag handling. A tapped entry is played as is, played
 * from an existing mp3, or first converted with WcvCodec.decode; playAudio then replaces the
 * single static MediaPlayer and posts the path to handlerFloat after tingdun seconds. All state
 * (view, player, delay, last tapped position) is static and shared across calls, and
 * removeFloatView detaches the view and stops the service.
 */
package me.dalretia.text2voice.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.reinhard.wcvcodec.WcvCodec;

import java.io.File;
import java.io.IOException;
import java.util.List;

import me.dalretia.recyclerview.adapter.BaseSmartAdapter;
import me.dalretia.recyclerview.view.SmartRecyclerview;
import me.dalretia.text2voice.R;
import me.dalretia.text2voice.adapter.WxFloatAdapter;
import me.dalretia.text2voice.base.BaseApplication;
import me.dalretia.text2voice.base.Conf;
import me.dalretia.text2voice.base.Constant;
import me.dalretia.text2voice.entity.WxFile;
import me.dalretia.text2voice.service.WxFloatUtilsService;

public class WxFloatUtils {
    /**
     * Root of the inflated overlay, kept across calls so initFloatView reuses it; removeFloatView
     * sets it back to null after detaching, which makes the next initFloatView inflate a fresh
     * layout.
     */
    static View view;
    /**
     * Adapter position of the last entry whose playback was started or toggled; playAudio compares
     * it with the new position to tell a second tap on the playing entry from a tap on another
     * one.
     */
    static int lastClick;
    static boolean show;
    /**
     * One player shared by all entries; playAudio releases and replaces it for each new tap, and
     * it is null after a stop toggle or after the close button.
     */
    private static MediaPlayer mediaPlayer;
    /**
     * Seconds to wait before playback starts, multiplied by 1000 in playAudio; the six delay
     * buttons set it to 0 through 5 and it starts at 2, so the default wait is 2000 ms. Being
     * static, the choice survives closing and reopening the overlay.
     */
    static int tingdun = 2;
    /**
     * Receives the file path posted by playAudio after the delay and takes the player through
     * setDataSource, prepareAsync and start on prepare. It is created with no explicit Looper, so
     * it is tied to the looper of the thread that first loads this class.
     */
    static Handler handlerFloat = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // the player may have been released while the delayed message was pending
            if (mediaPlayer == null) {
                return false;
            }
            try {
                // Every path in playAudio that posts here first creates a new player, so this is
                // the first data source that player receives.
                mediaPlayer.setDataSource(msg.obj.toString());
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // Preparation runs in the background and playback begins only in onPrepared below, so
            // a failed preparation plays nothing and reaches the error listener instead.
            mediaPlayer.prepareAsync();
            // Final copy so the anonymous listener can reach the player this message configured.
            final MediaPlayer finalMediaPlayer = mediaPlayer;
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    finalMediaPlayer.start();
                }
            });

            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer player, int what, int extra) {
                    try {
                        // The toast uses the application context because this listener has no
                        // other context at hand; exceptions from showing it are caught here.
                        Toast.makeText(BaseApplication.getContext(), "播放错误", Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {

                    }
                    return false;
                }
            });
            // Returning false marks the message as not handled by the callback, so
            // Handler.handleMessage also runs; the base Handler implementation does nothing with
            // it.
            return false;
        }
    });

    /**
     * Starts WxFloatUtilsService when overlays may be drawn. On Android 6.0 and later without the
     * overlay permission, it only opens the settings page for this package and starts nothing, so
     * the caller has to call again once the user grants it. From Android 8.0 the service is
     * started with startForegroundService.
     */
    public static void showFloatWindow(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(context)) {
                // The package: URI opens this app's own entry in the overlay permission list.
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName()));
                context.startActivity(intent);
            } else {
                Intent intent = new Intent(context, WxFloatUtilsService.class);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(intent);
                } else {
                    context.startService(intent);
                }
            }
        } else {
            // Before Android 6.0 no runtime overlay check exists, so the service is started
            // directly.
            Intent intent = new Intent(context, WxFloatUtilsService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        }
    }

    /**
     * Attaches the overlay and wires its controls. wxFileList backs the list and must stay
     * indexable by position - 1 for every row the adapter shows. A new LayoutParams is built on
     * each call, and all listeners below capture and change that same object, so dragging and
     * resizing share one position and size until the next call resets them.
     */
    public static void initFloatView(Context context, List<WxFile> wxFileList) {
        WindowManager wm = (WindowManager) context.getSystemService(context.WINDOW_SERVICE);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // TYPE_APPLICATION_OVERLAY is the overlay type apps use from Android 8.0; TYPE_PHONE
            // is used on older releases.
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            params.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        params.format = PixelFormat.TRANSLUCENT;

        // Size and position are in pixels, offset from the screen's top-left corner because of
        // gravity LEFT|TOP. On a 1080 x 1920 screen the window is 720 x 640 and its top-left
        // corner starts at (540, 960).
        params.width = WxFloatUtils.getScreenWidth(context) * 2 / 3;
        params.height = WxFloatUtils.getScreenHeight(context) / 3;

        params.x = WxFloatUtils.getScreenWidth(context) / 2;
        params.y = WxFloatUtils.getScreenHeight(context) / 2;

        // NOT_FOCUSABLE leaves key input with the app underneath, and NOT_TOUCH_MODAL lets touches
        // outside the overlay reach the windows behind it.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams
                .FLAG_NOT_TOUCH_MODAL;
        params.gravity = Gravity.LEFT | Gravity.TOP;


        ImageView ivClose = null;
        TextView tv_move = null;
        SmartRecyclerview recyclerview = null;
        FrameLayout fl_show = null;
        TextView tv_0s = null;
        TextView tv_1s = null;
        TextView tv_2s = null;
        TextView tv_3s = null;
        TextView tv_4s = null;
        TextView tv_5s = null;

        ImageView iv_small = null;
        ImageView iv_show = null;
        HorizontalScrollView hsv = null;
        LinearLayoutCompat ll_move = null;
        LinearLayoutCompat ll_show = null;
        TextView tv_empty = null;
        // The inflated view lives in a static field across calls. Child lookups happen on every
        // call.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.layout_floatutils, null);
        }
            ivClose = view.findViewById(R.id.iv_close);
            tv_move = view.findViewById(R.id.tv_move);
            recyclerview = view.findViewById(R.id.srv);
            fl_show = view.findViewById(R.id.fl_show);

            tv_0s = view.findViewById(R.id.tv_0s);
            tv_1s = view.findViewById(R.id.tv_1s);
            tv_2s = view.findViewById(R.id.tv_2s);
            tv_3s = view.findViewById(R.id.tv_3s);
            tv_4s = view.findViewById(R.id.tv_4s);
            tv_5s = view.findViewById(R.id.tv_5s);

            iv_small = view.findViewById(R.id.iv_small);
            iv_show = view.findViewById(R.id.iv_show);
            hsv = view.findViewById(R.id.hsv);
            ll_move = view.findViewById(R.id.ll_move);
            ll_show = view.findViewById(R.id.ll_show);
            tv_empty = view.findViewById(R.id.tv_empty);

        try {
            // Detaches the view if an earlier call already added it, so the addView below does not
            // fail on a view that is still attached; when it was not attached, the exception is
            // ignored.
            wm.removeView(view);
        } catch (Exception e) {

        }
        wm.addView(view, params);

        // Pull-to-refresh and load-more are switched off, so the list never asks for more entries
        // than wxFileList holds.
        LinearLayoutManager manager = new LinearLayoutManager(context);
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerview.setLayoutManager(manager);
        recyclerview.setRefreshProgressStyle(Constant.REFRESH);
        recyclerview.setLoadingMoreProgressStyle(Constant.LOADMORE);
        recyclerview.setPullRefreshEnabled(false);
        recyclerview.setLoadingMoreEnabled(false);
        final WxFloatAdapter finalAdapter = new WxFloatAdapter(context, R.layout.item_readfloat, wxFileList, true);
        recyclerview.setAdapter(finalAdapter);

        // The empty-state text is hidden whatever the size of wxFileList.
        tv_empty.setVisibility(View.GONE);

        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops and releases the player before closing so audio does not keep playing
                // after the overlay is gone; only stop is guarded because it is rejected in some
                // player states.
                if (mediaPlayer != null) {
                    try {
                        mediaPlayer.stop();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
                removeFloatView(context);
            }
        });
        final ImageView finalIvShow = iv_show;
        final LinearLayoutCompat finalLlShow = ll_show;
        final TextView finalTv1s = tv_1s;
        final TextView finalTv2s = tv_2s;
        final TextView finalTv3s = tv_3s;
        final TextView finalTv4s = tv_4s;
        final TextView finalTv5s = tv_5s;
        final TextView finalTv0s = tv_0s;
        final FrameLayout finalFlShow = fl_show;
        iv_small.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Collapses the overlay to a 36 dp square that shows only iv_show; params.x and
                // params.y are untouched, so the icon sits where the panel's top-left corner was.
                finalLlShow.setVisibility(View.GONE);
                finalIvShow.setVisibility(View.VISIBLE);

                params.width = Tools.dip2px(context,36);
                params.height = Tools.dip2px(context,36);

                wm.updateViewLayout(finalFlShow, params);
            }
        });

        iv_show.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restores the panel to 2/3 of the screen width and 1/3 of the height, measured
                // again now so a rotation since attaching is reflected, and keeps the current
                // dragged position.
                params.width = WxFloatUtils.getScreenWidth(context) * 2 / 3;
                params.height = WxFloatUtils.getScreenHeight(context) / 3;

                finalLlShow.setVisibility(View.VISIBLE);
                finalIvShow.setVisibility(View.GONE);
                wm.updateViewLayout(finalFlShow, params);
            }
        });

        finalAdapter.setOnItemClickListener(new BaseSmartAdapter.OnRecyclerViewItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Adapter positions are one more than the list index, so position 1 is
                // wxFileList.get(0). Paths containing wx_soundchange.mp3 or wx_hc.mp3 are played
                // as they are; any other entry is played from a converted mp3 in
                // Conf.baseFileShareUrl, converted first when needed.
                if (wxFileList.get(position - 1).getPath().contains("wx_soundchange.mp3")) {
                    try {
                        playAudio(context, position, wxFileList.get(position - 1).getPath());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // The highlight and lastClick move to this row after every play attempt here,
                    // including the stop toggle inside playAudio.
                    finalAdapter.setIndex(position);
                    lastClick = position;
                } else if (wxFileList.get(position - 1).getPath().contains("wx_hc.mp3")) {
                    try {
                        playAudio(context, position, wxFileList.get(position - 1).getPath());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    finalAdapter.setIndex(position);
                    lastClick = position;
                } else {
                    // The entry's name loses its last four characters and gains ".mp3", so
                    // "voice1.amr" becomes "voice1.mp3". A name shorter than four characters makes
                    // substring throw.
                    String path = Conf.baseFileShareUrl + wxFileList.get(position - 1).getName().substring(0, wxFileList.get(position - 1).getName().length() - 4) + ".mp3";

                    // The pcm file has one fixed name shared by every conversion and is deleted on
                    // each tap in this branch, whether or not a conversion follows.
                    String pcm = Conf.baseFileShareUrl + "wx_temp.pcm";
                    File pcmFile = new File(pcm);
                    File file = new File(path);

                    if (pcmFile.exists()) {
                        pcmFile.delete();
                    }

                    // An mp3 left by an earlier conversion is played without decoding again.
                    if (file.exists()) {
                        try {
                            playAudio(context, position, path);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        finalAdapter.setIndex(position);
                        lastClick = position;
                    } else {
                        String src = wxFileList.get(position - 1).getPath();
                        // When getCopyDir is set, the source is first copied into
                        // Conf.baseFileShareUrl under its own name, after deleting any stale copy,
                        // and decoding then reads that copy instead of getPath.
                        if (!TextUtils.isEmpty(wxFileList.get(position - 1).getCopyDir())) {
                            File copyFile = new File(Conf.baseFileShareUrl + wxFileList.get(position - 1).getName());
                            if (copyFile.exists()) {
                                copyFile.delete();
                            }
                            Utils.copyToSdcard(context, wxFileList.get(position - 1).getCopyDir(), wxFileList.get(position - 1).getName(), Conf.baseFileShareUrl + wxFileList.get(position - 1).getName());
                            src = Conf.baseFileShareUrl + wxFileList.get(position - 1).getName();
                        }

                        // A return of 0 is taken as success, after which path holds the mp3 to
                        // play; any other value shows a failure toast and leaves the highlight and
                        // lastClick unchanged.
                        if (WcvCodec.decode(src, pcm, path) == 0) {
                            try {
                                playAudio(context, position, path);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            finalAdapter.setIndex(position);
                            lastClick = position;
                        } else {
                            Toast.makeText(context, "转码失败", Toast.LENGTH_SHORT).show();
                        }

                    }
                }
            }
        });

        // Each of the six delay buttons sets tingdun to its own value, marks itself with the
        // selected color and the other five with the normal color. Only plays scheduled after the
        // tap use the new delay; a start already posted keeps the delay it was posted with.
        finalTv0s.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finalTv0s.setTextColor(context.getResources().getColor(R.color.float_select_text));
                finalTv1s.setTextColor(context.getResources().getColor(R.color.float_normal_text));
                finalTv2s.setTextColor(context.getResources().getColor(R.color.float_normal_text));
                finalTv3s.setTextColor(context.getResources().getColor(R.color.float_normal_text));
                finalTv4s.setTextColor(context.getResources().getColor(R.color.float_normal_text));
                finalTv5s.setTextColor(context.getResources().getColor(R.color.float_normal_text));
                tingdun = 0;

            }
        });
        finalTv1s.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finalTv0s.setTextColor(context.getResources().getColor(R.color.float_normal_text));
                finalTv1s.setTextColor(context.getResources().getColor(R.color.float_select_text));
                finalTv2s.setTextColor(context.getResources().getColor(R.color.float_normal_text));
                finalTv3s.setTextColor(context.getResources().getColor(R.color.float_normal_text));
                finalTv4s.setTextColor(context.getResources().getColor(R.color.float_normal_text));
                finalTv5s.setTextColor(context.getResources().getColor(R.color.float_normal_text));

                tingdun = 1;
            }
        });
        finalTv2s.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tingdun = 2;

                finalTv0s.setTextColor(context.getResources().getColor(R.color.float_normal_text));
                finalTv1s.setTextColor(context.getResources().getColor(R.color.float_normal_text));
                finalTv2s.setTextColor(context.getResources().getColor(R.color.float_select_text));
                finalTv3s.setTextColor(context.getResources().getColor(R.color.float_normal_text));
                finalTv4s.setTextColor(context.getResources().getColor(R.color.float_normal_text));
                finalTv5s.setTextColor(context.getResources().getColor(R.color.float_normal_text));

            }
        });
        finalTv3s.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tingdun = 3;

                finalTv0s.setTextColor(context.getResources().getColor(R.color.float_normal_text));
                finalTv1s.setTextColor(context.getResources().getColor(R.color.float_normal_text));
                finalTv2s.setTextColor(context.getResources().getColor(R.color.float_normal_text));
                finalTv3s.setTextColor(context.getResources().getColor(R.color.float_select_text));
                finalTv4s.setTextColor(context.getResources().getColor(R.color.float_normal_text));
                finalTv5s.setTextColor(context.getResources().getColor(R.color.float_normal_text));

            }
        });
        finalTv4s.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tingdun = 4;

                finalTv0s.setTextColor(context.getResources().getColor(R.color.float_normal_text));
                finalTv1s.setTextColor(context.getResources().getColor(R.color.float_normal_text));
                finalTv2s.setTextColor(context.getResources().getColor(R.color.float_normal_text));
                finalTv3s.setTextColor(context.getResources().getColor(R.color.float_normal_text));
                finalTv4s.setTextColor(context.getResources().getColor(R.color.float_select_text));
                finalTv5s.setTextColor(context.getResources().getColor(R.color.float_normal_text));

            }
        });
        finalTv5s.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tingdun = 5;

                finalTv0s.setTextColor(context.getResources().getColor(R.color.float_normal_text));
                finalTv1s.setTextColor(context.getResources().getColor(R.color.float_normal_text));
                finalTv2s.setTextColor(context.getResources().getColor(R.color.float_normal_text));
                finalTv3s.setTextColor(context.getResources().getColor(R.color.float_normal_text));
                finalTv4s.setTextColor(context.getResources().getColor(R.color.float_normal_text));
                finalTv5s.setTextColor(context.getResources().getColor(R.color.float_select_text));

            }
        });


        //事件监听（设置控件移动）
        final View.OnTouchListener touch = new View.OnTouchListener() {
            private float startTouchX;
            private float startTouchY;

            private int startX;
            private int startY;

            private boolean flag;
            private boolean isMove;
            private int mStartX;
            private int mStartY;
            private int mStopX;
            private int mStopY;

            {
                flag = false;
            }

            private int mTouchStartX;
            private int mTouchCurrentX;
            private int mTouchStartY;
            private int mTouchCurrentY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Moves the window by the finger's change since the previous event and, on
                // release, reports whether the gesture was a drag. For example, down at (100, 200)
                // and up at (103, 206) gives a vertical change of 6, which is at least 5, so
                // isMove is true.
                switch (event.getAction()) {
                    //按下
                    case MotionEvent.ACTION_DOWN:
                        isMove = false;
                        mTouchStartX = (int) event.getRawX(); //获取触摸事件触摸位置的原始X坐标
                        mTouchStartY = (int) event.getRawY();
                        mStartX = (int) event.getRawX();
                        mStartY = (int) event.getRawY();
                        break;

                    //移动
                    case MotionEvent.ACTION_MOVE:
                        mTouchCurrentX = (int) event.getRawX();
                        mTouchCurrentY = (int) event.getRawY();
                        // Deltas are added to the shared params, so the window follows the finger
                        // from wherever it is now, and the next MOVE measures from this event's
                        // point.
                        params.x += mTouchCurrentX - mTouchStartX;
                        params.y += mTouchCurrentY - mTouchStartY;
                        wm.updateViewLayout(finalFlShow, params);    //刷新显示
                        mTouchStartX = mTouchCurrentX;
                        mTouchStartY = mTouchCurrentY;
                        break;

                    //抬起
                    case MotionEvent.ACTION_UP:
                        mStopX = (int) event.getRawX();
                        mStopY = (int) event.getRawY();
                        // Distance is measured from the ACTION_DOWN point, not from the last MOVE,
                        // so dragging away and coming back within 5 px still counts as a tap.
                        if (Math.abs(mStartX - mStopX) >= 5 || Math.abs(mStartY - mStopY) >= 5)
                            isMove = true;
                        else
                            isMove = false;
                        break;
                }
                // Only an ACTION_UP after a drag returns true, which consumes it so the view's own
                // onTouchEvent never sees it and no click fires; DOWN, MOVE and a tap's UP return
                // false, so normal handling continues.
                return isMove;
            }

        };


        // Same drag-or-tap logic as touch with its own state; it is set on iv_show, so a short tap
        // on the collapsed icon still reaches its click listener and expands the panel, while a
        // drag only moves the window.
        final View.OnTouchListener touch2 = new View.OnTouchListener() {
            private float startTouchX;
            private float startTouchY;

            private int startX;
            private int startY;

            private boolean flag;
            private boolean isMove;
            private int mStartX;
            private int mStartY;
            private int mStopX;
            private int mStopY;

            {
                flag = false;
            }

            private int mTouchStartX;
            private int mTouchCurrentX;
            private int mTouchStartY;
            private int mTouchCurrentY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    //按下
                    case MotionEvent.ACTION_DOWN:
                        isMove = false;
                        mTouchStartX = (int) event.getRawX(); //获取触摸事件触摸位置的原始X坐标
                        mTouchStartY = (int) event.getRawY();
                        mStartX = (int) event.getRawX();
                        mStartY = (int) event.getRawY();
                        break;

                    //移动
                    case MotionEvent.ACTION_MOVE:
                        mTouchCurrentX = (int) event.getRawX();
                        mTouchCurrentY = (int) event.getRawY();
                        params.x += mTouchCurrentX - mTouchStartX;
                        params.y += mTouchCurrentY - mTouchStartY;
                        wm.updateViewLayout(finalFlShow, params);    //刷新显示
                        mTouchStartX = mTouchCurrentX;
                        mTouchStartY = mTouchCurrentY;
                        break;

                    //抬起
                    case MotionEvent.ACTION_UP:
                        mStopX = (int) event.getRawX();
                        mStopY = (int) event.getRawY();
                        if (Math.abs(mStartX - mStopX) >= 5 || Math.abs(mStartY - mStopY) >= 5)
                            isMove = true;
                        else
                            isMove = false;
                        break;
                }
                return isMove;
            }
        };

        // Both listeners move the same params and window, so the panel and the collapsed icon
        // share one position.
        iv_show.setOnTouchListener(touch2);
        fl_show.setOnTouchListener(touch);

    }


    /**
     * Sends a local ACTION_FLOAT_CLOSE broadcast first, then detaches the overlay and stops
     * WxFloatUtilsService; the service is stopped on every path, including when view is already
     * null or removeView throws.
     */
    public static void removeFloatView(Context context) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("ACTION_FLOAT_CLOSE"));
        WindowManager wm = (WindowManager) context.getSystemService(context.WINDOW_SERVICE);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            params.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        if (view != null) {
            try {
                wm.removeView(view);
                // view is cleared only after a successful remove, so the next initFloatView
                // inflates a new layout; if removeView throws, the old reference stays and is
                // reused.
                view = null;
                context.stopService(new Intent(context, WxFloatUtilsService.class));
            } catch (Exception e) {
                context.stopService(new Intent(context, WxFloatUtilsService.class));
            }
        } else {
            context.stopService(new Intent(context, WxFloatUtilsService.class));
        }
    }

    /**
     * Reads the default display's current width in pixels; initFloatView calls this on each use
     * instead of storing it, so the value follows orientation changes.
     */
    public static int getScreenWidth(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }

    public static int getScreenHeight(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        return dm.heightPixels;
    }

    /**
     * Decides whether a tap starts or stops playback, then schedules the start. A second tap on
     * the entry that is playing, with position equal to lastClick, stops and releases the player
     * and schedules nothing. Any other tap discards the old player, creates a new one, cancels any
     * pending start and posts url to handlerFloat after tingdun seconds. Example: with tingdun 2,
     * tapping row 3 and then row 5 one second later plays only row 5, two seconds after its tap.
     */
    private static void playAudio(Context context, final int position, final String url) throws IOException {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        } else if (mediaPlayer.isPlaying() && lastClick == position) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            return;
        } else {
            try {
                // The catch lets release run even when stop is rejected for the player's current
                // state, such as a player still waiting for its delayed start.
                mediaPlayer.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            mediaPlayer.release();
            mediaPlayer = null;
            mediaPlayer = new MediaPlayer();
        }

        // Removing every pending callback and message means only the latest tap's start is
        // delivered; a tap during the delay cancels the earlier one.
        handlerFloat.removeCallbacksAndMessages(null);
        // The Runnable passes url in message.obj so the player setup runs in handlerFloat's
        // callback.
        handlerFloat.postDelayed(new Runnable() {
            @Override
            public void run() {
                Message message = new Message();
                message.obj = url;
                System.out.println("播放地址：" + url);
                handlerFloat.sendMessage(message);
            }
        }, tingdun * 1000);
    }

    /**
     * Puts the text on the system clipboard as plain text and confirms with a toast. Appending an
     * empty string turns a null argument into the text null instead of failing.
     */
    public static void copyText(Context context, String string) {
        //获取剪贴板管理器：
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // 创建普通字符型ClipData
        ClipData mClipData = ClipData.newPlainText("Label", string + "");
        // 将ClipData内容放到系统剪贴板里。
        cm.setPrimaryClip(mClipData);

        Toast.makeText(context, "文本已经复制到剪贴板", Toast.LENGTH_SHORT).show();
    }
}
