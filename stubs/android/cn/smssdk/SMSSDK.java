// Stand-in for MobTech SMSSDK: no SMS gateway here; it issues a 6-digit code per phone (shown as a toast in place of the SMS, and logged) and checks submitted codes against it.
package cn.smssdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class SMSSDK {
    public static final int EVENT_GET_VERIFICATION_CODE = 2;
    public static final int EVENT_SUBMIT_VERIFICATION_CODE = 3;
    public static final int RESULT_COMPLETE = -1;
    public static final int RESULT_ERROR = 0;

    private static final List<EventHandler> HANDLERS = new CopyOnWriteArrayList<>();
    private static final Map<String, String> CODES = new HashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static Context appContext;

    /**
     * The key and secret are ignored in this stub, while MobTech's SMSSDK uses them to identify
     * the app; only the application context is kept, for the toasts.
     */
    public static void initSDK(Context context, String appKey, String appSecret) {
        appContext = context.getApplicationContext();
    }

    public static void registerEventHandler(EventHandler handler) {
        HANDLERS.add(handler);
    }

    public static void unregisterEventHandler(EventHandler handler) {
        HANDLERS.remove(handler);
    }

    public static void getVerificationCode(String country, String phone) {
        final String code = String.format("%06d", RANDOM.nextInt(1000000));
        synchronized (CODES) {
            CODES.put(country + ":" + phone, code);
        }
        Log.i("SMSSDK", "code for +" + country + " " + phone + ": " + code);
        post(() -> {
            if (appContext != null) {
                Toast.makeText(appContext, "【短信】验证码：" + code, Toast.LENGTH_LONG).show();
            }
            fire(EVENT_GET_VERIFICATION_CODE, RESULT_COMPLETE, true);
        });
    }

    /** Succeeds once for the code last issued to this phone; anything else fails with a Throwable as data. */
    public static void submitVerificationCode(String country, String phone, String code) {
        boolean ok;
        synchronized (CODES) {
            ok = code != null && code.equals(CODES.get(country + ":" + phone));
            if (ok) {
                CODES.remove(country + ":" + phone);
            }
        }
        final boolean passed = ok;
        post(() -> {
            if (passed) {
                fire(EVENT_SUBMIT_VERIFICATION_CODE, RESULT_COMPLETE, phone);
            } else {
                fire(EVENT_SUBMIT_VERIFICATION_CODE, RESULT_ERROR, new Throwable("验证码错误"));
            }
        });
    }

    private static void fire(int event, int result, Object data) {
        for (EventHandler h : HANDLERS) {
            h.afterEvent(event, result, data);
        }
    }

    /**
     * Handlers run on the main thread in this stub, whereas MobTech's SDK calls afterEvent on a
     * background thread.
     */
    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
