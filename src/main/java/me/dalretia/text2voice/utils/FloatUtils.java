/*
 * Shows a floating overlay that lists the phrases stored by DBManager and plays a phrase's audio
 * after a chosen delay in seconds. showFloatWindow checks the overlay permission and starts
 * FloatUtilsService. initFloatView inflates and attaches the overlay, then wires its refresh,
 * play, copy, delay, minimise, expand and drag handlers. removeFloatView broadcasts a close,
 * detaches the overlay and stops the service. Static fields carry the shared state: the overlay
 * view, one MediaPlayer, the delay tingdun and the last clicked position. playAudio posts the
 * audio URL to handlerFloat after the delay, and the handler prepares and starts the player.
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
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.util.List;

import me.dalretia.recyclerview.adapter.BaseSmartAdapter;
import me.dalretia.recyclerview.view.SmartRecyclerview;
import me.dalretia.text2voice.R;
import me.dalretia.text2voice.adapter.ReadFloatAdapter;
import me.dalretia.text2voice.base.BaseApplication;
import me.dalretia.text2voice.db.DBManager;
import me.dalretia.text2voice.entity.Text2Voice;
import me.dalretia.voiceread.base.Constant;
import me.dalretia.voiceread.service.FloatUtilsService;

public class FloatUtils {
    /**
     * Only one player exists at a time, shared by playAudio, handlerFloat and the close button.
     * Null means nothing is loaded, and the handler checks for null before using it.
     */
    private static MediaPlayer mediaPlayer;
    /**
     * Holds the inflated overlay across initFloatView calls. It is reset to null only after
     * removeFloatView detaches it successfully, so the next initFloatView inflates a fresh one.
     */
    static View view;
    /**
     * Sets the delay in seconds before playback, from 0 to 5. The tv0s..tv5s buttons set it,
     * playAudio multiplies it by 1000, and it starts at 2.
     */
    static int tingdun = 2;
    static boolean show;

    /**
     * 显示悬浮窗
     */
    public static void showFloatWindow(Context context) {
        // 6.0 动态申请悬浮窗权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Without the permission this only opens the system settings page for this package and
            // returns, so the service is not started. The caller has to call again once the user
            // grants it.
            if (!Settings.canDrawOverlays(context)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + context.getPackageName()));
                context.startActivity(intent);
                return;
            }
        }
        // On Android O and later the service is started with startForegroundService; older
        // versions use a plain startService.
        Intent intent = new Intent(context, FloatUtilsService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * Holds the adapter position of the most recent item tap. It is written after playAudio
     * returns, so inside playAudio it still holds the previous tap, which is how a second tap on
     * the same playing item is recognised.
     */
    static int lastClick;

    /**
     * 创建加载布局
     */
    public static void initFloatView(Context context) {
        ImageView ivClose = null;
        ImageView ivShow = null;
        ImageView ivSmall = null;
        WindowManager mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            wmParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            wmParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        // The window is 2/3 of the screen width by 1/3 of its height, with its top-left corner at
        // the screen centre because gravity is TOP|LEFT. On a 1080x1920 screen that gives 720x640
        // at x=540, y=960.
        wmParams.format = PixelFormat.TRANSPARENT;
        //设置宽高
        wmParams.width = getScreenWidth(context) * 2 / 3;
        wmParams.height = getScreenHeight(context) / 3;
        //设置悬浮框位置
        wmParams.x = getScreenWidth(context) / 2;
        wmParams.y = getScreenHeight(context) / 2;
        // FLAG_NOT_FOCUSABLE keeps key input, including Back, with the app underneath.
        // FLAG_NOT_TOUCH_MODAL lets touches outside the overlay pass through to it.
        wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        wmParams.gravity = Gravity.TOP | Gravity.LEFT;

        TextView tv0s = null;
        TextView tv1s = null;
        TextView tv2s = null;
        TextView tv3s = null;
        TextView tv4s = null;
        TextView tv5s = null;
        SmartRecyclerview srv = null;
        TextView tvEmpty = null;
        FrameLayout rlShow = null;
        TextView tvMove = null;
        HorizontalScrollView hsv = null;
        LinearLayoutCompat llShow = null;
        LinearLayoutCompat llMove = null;
            //设置悬浮框视图
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.layout_floatutils, null);
        }
            ivClose = view.findViewById(R.id.iv_close);
            tvMove = view.findViewById(R.id.tv_move);
            srv = view.findViewById(R.id.srv);
            rlShow = view.findViewById(R.id.fl_show);
            tv0s = view.findViewById(R.id.tv_0s);
            tv1s = view.findViewById(R.id.tv_1s);
            tv2s = view.findViewById(R.id.tv_2s);
            tv3s = view.findViewById(R.id.tv_3s);
            tv4s = view.findViewById(R.id.tv_4s);
            tv5s = view.findViewById(R.id.tv_5s);
            ivSmall = view.findViewById(R.id.iv_small);
            ivShow = view.findViewById(R.id.iv_show);
            hsv = view.findViewById(R.id.hsv);
            llMove = view.findViewById(R.id.ll_move);
            llShow = view.findViewById(R.id.ll_show);
            tvEmpty = view.findViewById(R.id.tv_empty);
            // Detaching first keeps addView from failing when the view is already attached. When
            // it is not attached, removeView throws and the exception is ignored.
            try {
                mWindowManager.removeView(view);
            }catch (Exception e){}

            // The minimise, expand and drag handlers below share wmParams by reference; they
            // change it and push it again with updateViewLayout.
            mWindowManager.addView(view, wmParams);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);

        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        srv.setLayoutManager(linearLayoutManager);
        srv.setLoadingListener(new SmartRecyclerview.LoadingListener() {
            @Override
            public void onRefresh() {
            }

            @Override
            public void onLoadMore() {
            }
        });

        // This list is handed to the adapter, and the refresh handler below refills it in place
        // instead of replacing it.
        DBManager dbManager = new DBManager(context);
        //全部短语
        List<Text2Voice> voices = dbManager.getVoices();

        srv.setRefreshProgressStyle(Constant.REFRESH);
        srv.setLoadingMoreProgressStyle(Constant.LOADMORE);
        srv.setPullRefreshEnabled(true);
        srv.setLoadingMoreEnabled(false);
        ReadFloatAdapter readFloatAdapter = new ReadFloatAdapter(context, R.layout.item_readfloat, voices,true);
        srv.setAdapter(readFloatAdapter);
        // These final copies exist because anonymous listeners can only capture effectively final
        // locals, and srv, tvEmpty and the other views are assigned twice: first null, then
        // findViewById.
        SmartRecyclerview finalSrv = srv;
        TextView finalTvEmpty = tvEmpty;
        srv.setLoadingListener(new SmartRecyclerview.LoadingListener() {
            @Override
            public void onRefresh() {
                // Refresh clears the list and copies the database rows back one by one into the
                // same list object, then notifies the adapter. A null result from getVoices leaves
                // the list empty, so tvEmpty is shown.
                voices.clear();
                if (dbManager.getVoices() != null) {
                    List<Text2Voice> dbData = dbManager.getVoices();
                    for (int i = 0; i < dbManager.getVoices().size(); i++) {
                        voices.add(dbData.get(i));
                    }
                }
                readFloatAdapter.notifyDataSetChanged();
                finalSrv.refreshComplete();
                if (voices.size() > 0) {
                    finalTvEmpty.setVisibility(View.GONE);
                } else {
                    finalTvEmpty.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onLoadMore() {
            }
        });
        // tvEmpty is visible only when no phrases are stored; the refresh handler repeats this
        // check after reloading.
        if (voices.size() > 0) {
            tvEmpty.setVisibility(View.GONE);
        } else {
            tvEmpty.setVisibility(View.VISIBLE);
        }

        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The player is released before the overlay is torn down, so audio stops with it.
                // A delayed play still queued in handlerFloat then finds mediaPlayer null and does
                // nothing.
                if (mediaPlayer != null) {
                    mediaPlayer.stop();
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
                removeFloatView(context);
            }
        });
        TextView finalTv0s = tv0s;
        TextView finalTv2s = tv2s;
        TextView finalTv3s = tv3s;
        TextView finalTv4s = tv4s;
        TextView finalTv5s = tv5s;
        TextView finalTv1s = tv1s;
        FrameLayout finalRlShow = rlShow;
        LinearLayoutCompat finalLlShow = llShow;
        ImageView finalIvShow = ivShow;
        ivSmall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Minimising hides the full panel, shows only ivShow and shrinks the shared params
                // to a 36 dp square. x and y are left unchanged, so the icon appears where the
                // panel's corner was.
                finalLlShow.setVisibility(View.GONE);
                finalIvShow.setVisibility(View.VISIBLE);
                wmParams.width = Tools.dip2px(context,36);
                wmParams.height=Tools.dip2px(context,36);
                mWindowManager.updateViewLayout(finalRlShow, wmParams);
            }
        });
        ivShow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //设置宽高
                wmParams.width = getScreenWidth(context) * 2 / 3;
                wmParams.height = getScreenHeight(context) / 3;
                // Expanding restores the 2/3 by 1/3 size, computed again from the screen at the
                // time of the tap, and keeps whatever position dragging left in wmParams.
                finalLlShow.setVisibility(View.VISIBLE);
                finalIvShow.setVisibility(View.GONE);
                mWindowManager.updateViewLayout(finalRlShow, wmParams);
            }
        });

        readFloatAdapter.setOnItemClickListener(new BaseSmartAdapter.OnRecyclerViewItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                try {
                    // position is one ahead of the list index, so tapping position 1 plays
                    // voices.get(0). setIndex runs even when playAudio only stops the current
                    // audio.
                    playAudio(context, position, voices.get(position-1).getFileUrl());
                } catch (IOException e) {
                    e.printStackTrace();
                }
                readFloatAdapter.setIndex(position);
                lastClick = position;
            }
        });
        readFloatAdapter.setOnItemLongClickListener(new BaseSmartAdapter.OnRecyclerViewItemLongClickListener() {
            @Override
            public void onItemLongClick(View view, int position) {
                // Uses the same offset of one as the click handler; a long press copies the phrase
                // text instead of playing it.
                copyText(context, voices.get(position-1).getContent());
            }
        });

        // The six delay buttons tv0s..tv5s act as one radio group. Each one paints itself with
        // float_select_text and the other five with float_normal_text, then sets tingdun to its
        // own value from 0 to 5, which the next playAudio call reads.
        tv0s.setOnClickListener(new View.OnClickListener() {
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
        tv1s.setOnClickListener(new View.OnClickListener() {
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
        tv2s.setOnClickListener(new View.OnClickListener() {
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
        tv3s.setOnClickListener(new View.OnClickListener() {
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
        tv4s.setOnClickListener(new View.OnClickListener() {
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
        tv5s.setOnClickListener(new View.OnClickListener() {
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
        rlShow.setOnTouchListener(new View.OnTouchListener() {
            private float startTouchY;
            private int startY;
            private float startTouchX;
            private int startX;
            private boolean flag = false;
            private int mStartX, mStartY, mStopX, mStopY;
            private boolean isMove;
            int mTouchStartX;
            int mTouchStartY;
            int mTouchCurrentX;
            int mTouchCurrentY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                //getAction()是执行的动作
                switch (event.getAction()) {
                    //按住事件，发生的第一个事件
                    case MotionEvent.ACTION_DOWN:
                        // Reset on every DOWN, so DOWN and the MOVEs that follow return false
                        // until UP decides.
                        isMove = false;
                        mTouchStartX = (int) event.getRawX();
                        mTouchStartY = (int) event.getRawY();
                        mStartX = (int) event.getRawX();
                        mStartY = (int) event.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        mTouchCurrentX = (int) event.getRawX();
                        mTouchCurrentY = (int) event.getRawY();
                        // Each MOVE adds only the change since the previous event, then makes the
                        // current point the new baseline. From a DOWN at x=100, moves to 130 and
                        // then 125 shift wmParams.x by +30 and then -5.
                        wmParams.x += mTouchCurrentX - mTouchStartX;
                        wmParams.y += mTouchCurrentY - mTouchStartY;
                        mWindowManager.updateViewLayout(finalRlShow, wmParams);
                        mTouchStartX = mTouchCurrentX;
                        mTouchStartY = mTouchCurrentY;
                        break;
                    //松开事件的处理
                    case MotionEvent.ACTION_UP:
                        mStopX = (int) event.getRawX();
                        mStopY = (int) event.getRawY();
                        // Tap and drag are told apart by a 5 px threshold in raw screen
                        // coordinates between DOWN and UP. Returning true on UP consumes it, so a
                        // drag does not also fire the click listener, while DOWN returns false to
                        // keep the click path open.
                        if (Math.abs(mStartX - mStopX) >= 5 || Math.abs(mStartY - mStopY) >= 5) {
                            isMove = true;
                        } else {
                            isMove = false;
                        }
                        break;
                    default:
                        break;
                }
                return isMove;
            }
        });
        // This has the same drag logic as the expanded window, but it moves finalRlShow, so
        // dragging the minimized icon moves the whole overlay. Its UP return value also keeps a
        // drag from expanding it.
        ivShow.setOnTouchListener(new View.OnTouchListener() {
            private float startTouchY;
            private int startY;
            private float startTouchX;
            private int startX;
            private boolean flag = false;
            private int mStartX, mStartY, mStopX, mStopY;
            private boolean isMove;
            int mTouchStartX;
            int mTouchStartY;
            int mTouchCurrentX;
            int mTouchCurrentY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                //getAction()是执行的动作
                switch (event.getAction()) {
                    //按住事件，发生的第一个事件
                    case MotionEvent.ACTION_DOWN:
                        isMove = false;
                        mTouchStartX = (int) event.getRawX();
                        mTouchStartY = (int) event.getRawY();
                        mStartX = (int) event.getRawX();
                        mStartY = (int) event.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        mTouchCurrentX = (int) event.getRawX();
                        mTouchCurrentY = (int) event.getRawY();
                        wmParams.x += mTouchCurrentX - mTouchStartX;
                        wmParams.y += mTouchCurrentY - mTouchStartY;
                        mWindowManager.updateViewLayout(finalRlShow, wmParams);
                        mTouchStartX = mTouchCurrentX;
                        mTouchStartY = mTouchCurrentY;
                        break;
                    //松开事件的处理
                    case MotionEvent.ACTION_UP:
                        mStopX = (int) event.getRawX();
                        mStopY = (int) event.getRawY();
                        // Example: a DOWN at (200, 300) and an UP at (203, 302) differ by 3 and 2,
                        // both under 5. The touch counts as a tap, onTouch returns false and the
                        // click listener expands the overlay.
                        if (Math.abs(mStartX - mStopX) >= 5 || Math.abs(mStartY - mStopY) >= 5) {
                            isMove = true;
                        } else {
                            isMove = false;
                        }
                        break;
                    default:
                        break;
                }
                return isMove;
            }
        });
    }

    /**
     * 关闭悬浮窗
     */
    public static void removeFloatView(Context context) {
        // The close broadcast goes out first, whether or not a view is attached. It uses
        // LocalBroadcastManager, so only receivers in this app process get it.
        Intent intent = new Intent("ACTION_FLOAT_CLOSE");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        WindowManager mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            wmParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            wmParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        // The service is stopped on every path. view is cleared only when removeView succeeds, so
        // after a failed removal the next initFloatView reuses the old reference.
        if (view != null) {
            try {
                mWindowManager.removeView(view);
                view = null;
                context.stopService(new Intent(context, FloatUtilsService.class));
            }catch (Exception e){
                context.stopService(new Intent(context, FloatUtilsService.class));
            }
        } else {
            context.stopService(new Intent(context, FloatUtilsService.class));
        }
    }

    /**
     * 获取屏幕宽度
     */
    public static int getScreenWidth(Context context) {
        // Reads the default display's metrics in pixels on every call, so the result follows the
        // current orientation.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics.widthPixels;
    }

    /**
     * 获取屏幕高度
     */
    public static int getScreenHeight(Context context) {
        // The height counterpart of getScreenWidth. The expand handler calls both again, so after
        // rotation the panel is sized to the new screen.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics.heightPixels;
    }

    /**
     * 停顿 tingdun 秒后播放音频，再次点击正在播放的条目则停止
     *
     * @param context  上下文
     */
    private static void playAudio(Context context, int position, String url) throws IOException {
        // There are three cases. With no player yet, a new one is created. If the same item is
        // still playing, its player is stopped and released and the method returns, which acts as
        // a toggle. Anything else, such as another item or the same item still waiting out its
        // delay, discards the old player and starts over with a new one.
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        } else {
            if (mediaPlayer.isPlaying() && lastClick == position) {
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
        }
        // Clearing pending callbacks means only the latest tap plays: tapping item 2 and then item
        // 3 within the delay cancels item 2. The new player stays idle until the delayed message
        // arrives.
        handlerFloat.removeCallbacksAndMessages(null);
        // With tingdun at 3 the URL is sent after 3000 ms. With 0 it still goes through the
        // handler on a later pass of the message loop.
        handlerFloat.postDelayed(new Runnable() {
            @Override
            public void run() {
                Message message = new Message();
                message.obj = url;
                handlerFloat.sendMessage(message);
            }
        }, tingdun*1000);
    }

    /**
     * It is created without an explicit Looper, so it binds to the looper of the thread that first
     * initialises FloatUtils. Delayed plays and their handling run on that thread.
     */
    static Handler handlerFloat = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // 悬浮窗已关闭，播放器已释放
            if (mediaPlayer == null) {
                return false;
            }
            try {
                // The URL arrives in msg.obj. If setDataSource fails, the message is dropped and
                // the player stays unprepared until a later tap replaces it.
                mediaPlayer.setDataSource(msg.obj.toString());
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            //异步准备
            mediaPlayer.prepareAsync();
            // finalMediaPlayer pins the instance being prepared here, so onPrepared starts that
            // same instance.
            MediaPlayer finalMediaPlayer = mediaPlayer;
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    finalMediaPlayer.start();
                }
            });
            // Returning false from onError lets MediaPlayer go on to call its completion listener,
            // which is not set here. The toast uses the application context, and any failure to
            // show it is swallowed.
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    try {
                        Toast.makeText(BaseApplication.getContext(), "播放错误", Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                    }
                    return false;
                }
            });
            // Returning false lets the Handler fall through to its own handleMessage, which does
            // nothing on a plain Handler.
            return false;
        }
    });

    /**
     * 复制文本
     */
    public static void copyText(Context context, String content) {
        //获取剪贴板管理器：
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // 创建普通字符型ClipData
        ClipData mClipData = ClipData.newPlainText("Label",""+ content);
        // 将ClipData内容放到系统剪贴板里。
        cm.setPrimaryClip(mClipData);
        // The clip text was built by concatenation with an empty string, so a null phrase is
        // copied as the text "null". The toast confirms the copy in either case.
        Toast.makeText(context, "文本已经复制到剪贴板", Toast.LENGTH_SHORT).show();
    }
}
