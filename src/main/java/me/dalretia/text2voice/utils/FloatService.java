/*
 * Shows a draggable floating button over other apps while the service is bound. onBind creates the
 * button and adds it to the WindowManager, and onUnbind removes it. The touch listener moves the
 * window by the distance the finger has travelled since the press. isAdded ensures removal only
 * happens after a successful add.
 */
package me.dalretia.text2voice.utils;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.IBinder;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;

public class FloatService extends Service {
    private boolean isAdded = false; // 是否已增加悬浮窗
    /**
     * Static fields, so the window service and layout are shared by all instances and replaced on
     * each showWindow call.
     */
    private static WindowManager wm;
    private static LayoutParams params;

    private Button btn_floatView;

    /**
     * Returns false for every message and does nothing else.
     */
    private Handler handler = new Handler(new Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            return false;
        }
    });

    /**
     * Binding is what displays the window. Returning null means clients receive no binder
     * interface.
     */
    @Override
    public IBinder onBind(Intent arg0) {
        showWindow(getApplicationContext());
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        if (isAdded) {
            wm.removeView(btn_floatView);
            isAdded = false;
        }
        return super.onUnbind(intent);
    }

    @Override
    @Deprecated
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    public boolean showWindow(Context context) {
        btn_floatView = new Button(context.getApplicationContext());
        btn_floatView.setText("悬浮窗");
        // 获取window服务
        wm = (WindowManager) context.getApplicationContext()
                .getSystemService(Context.WINDOW_SERVICE);

        // 设置LayoutParams(全局变量）相关参数
        params = new WindowManager.LayoutParams();

        params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT; // 系统提示类型,重要
        params.format = PixelFormat.RGBA_8888;
        // These flags let touches outside the button reach the windows below it, and keep the
        // button from taking key focus.
        params.flags = LayoutParams.FLAG_NOT_TOUCH_MODAL | LayoutParams.FLAG_NOT_FOCUSABLE;

        // The button is 100 by 100 pixels.
        params.width = 100;
        params.height = 100;

        btn_floatView.setOnTouchListener(new OnTouchListener() {

            // Drag state: the raw finger position and the window offset, both recorded at
            // ACTION_DOWN.
            int lastX, lastY;
            int paramX, paramY;
            final LayoutParams lp = params;

            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    lastX = (int) event.getRawX();
                    lastY = (int) event.getRawY();
                    paramX = lp.x;
                    paramY = lp.y;
                    break;

                case MotionEvent.ACTION_MOVE:
                    // Offsets are measured from the press, not from the previous move. For
                    // example, pressing at raw (200, 300) with the window at (10, 20) and moving
                    // to (250, 280) gives dx 50 and dy -20, which places the window at (60, 0).
                    int dx = (int) event.getRawX() - lastX;
                    int dy = (int) event.getRawY() - lastY;
                    lp.x = paramX + dx;
                    lp.y = paramY + dy;

                    // 更新悬浮窗位置
                    wm.updateViewLayout(v, lp);
                    break;
                }
                // Consuming every event keeps the drag gesture with this listener, so the button
                // never receives a normal click.
                return true;
            }
        });
        // The window becomes visible here, and isAdded is set to true only after addView returns.
        wm.addView(btn_floatView, params);
        isAdded = true;

        return isAdded;

    }
}
