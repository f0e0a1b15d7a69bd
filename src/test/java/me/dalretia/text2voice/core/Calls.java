package me.dalretia.text2voice.core;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import me.dalretia.text2voice.api.ApiServerClient;
import me.dalretia.text2voice.api.ResultListener;
import me.dalretia.text2voice.api.ResultObserver;
import okhttp3.ResponseBody;

/** Runs one call of the app's ApiServerClient and idles the main looper until its answer comes. */
final class Calls {

    interface Call<T> {
        void run(ApiServerClient c, ResultObserver<T> o) throws Exception;
    }

    /** A fresh client on this test's application (the singleton would keep an earlier one). */
    static void resetClient() throws Exception {
        java.lang.reflect.Field f = ApiServerClient.class.getDeclaredField("apiClient");
        f.setAccessible(true);
        f.set(null, null);
    }

    /** The result, or the Throwable that onError got. */
    static <T> Object outcome(Call<T> call) throws Exception {
        Object[] box = {null};
        boolean[] done = {false};
        call.run(ApiServerClient.getInstance(RuntimeEnvironment.getApplication()), new ResultObserver<>(new ResultListener<T>() {
            @Override
            public void complete(T r) {
                box[0] = r;
                done[0] = true;
            }

            @Override
            public void onError(Throwable e) {
                box[0] = e;
                done[0] = true;
            }
        }));
        for (long end = System.currentTimeMillis() + 120_000; !done[0] && System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("no answer", done[0]);
        return box[0];
    }

    @SuppressWarnings("unchecked")
    static <T> T ok(Call<T> call) throws Exception {
        Object o = outcome(call);
        if (o instanceof Throwable) throw new AssertionError("call failed", (Throwable) o);
        return (T) o;
    }

    static <T> Throwable fails(Call<T> call) throws Exception {
        Object o = outcome(call);
        assertTrue("expected an error, got " + o, o instanceof Throwable);
        return (Throwable) o;
    }

    /** The {code,msg,data} envelope of a call that answers a raw body. */
    static JSONObject json(Call<ResponseBody> call) throws Exception {
        return new JSONObject(ok(call).string());
    }
}
