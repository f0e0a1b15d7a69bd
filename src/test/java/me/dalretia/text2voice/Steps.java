package me.dalretia.text2voice;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.widget.CheckBox;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import me.dalretia.server.ApiServer;
import me.dalretia.text2voice.api.ResultListener;
import me.dalretia.text2voice.api.ResultObserver;
import me.dalretia.text2voice.base.Conf;
import me.dalretia.text2voice.uc.Login2Activity;

/** Steps the screen tests share: the app server up with nobody signed in, the QQ sign-in, waiting on the main looper. */
public final class Steps {

    private Steps() {
    }

    /** Starts the app-server stand-in on the port the app calls and signs out; the test's application. */
    public static Application serverUp() throws Exception {
        ApiServer.start(18080);
        Conf.login = false;
        Conf.user = null;
        return RuntimeEnvironment.getApplication();
    }

    /** Signs in as the login screen does: agreement ticked, the QQ button tapped; the screen. */
    public static Login2Activity signInWithQq() throws InterruptedException {
        Login2Activity login = Robolectric.buildActivity(Login2Activity.class, new Intent(RuntimeEnvironment.getApplication(), Login2Activity.class)).setup().get();
        ((CheckBox) login.findViewById(R.id.cb_rule)).setChecked(true);
        login.findViewById(R.id.iv_qq).performClick();
        waitFor(30, () -> Conf.login);
        return login;
    }

    /** Polls done every 50 ms for up to seconds, running the main looper's due tasks in between. */
    public static void waitFor(int seconds, BooleanSupplier done) throws InterruptedException {
        waitFor(seconds, 0, done);
    }

    /** As waitFor, and each poll also moves the main looper's clock by stepMs (for the screens' own timers). */
    public static void waitFor(int seconds, long stepMs, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < seconds * 20 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            if (stepMs > 0) {
                ShadowLooper.idleMainLooper(stepMs, TimeUnit.MILLISECONDS);
            } else {
                ShadowLooper.idleMainLooper();
            }
        }
        assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()), done.getAsBoolean());
    }

    /** The answer of one ApiServerClient call (an error fails the test), waited for up to a minute. */
    public static <T> T answer(Consumer<ResultObserver<T>> request) throws InterruptedException {
        List<T> box = new ArrayList<>();
        request.accept(new ResultObserver<>(new ResultListener<T>() {
            @Override
            public void complete(T t) {
                box.add(t);
            }

            @Override
            public void onError(Throwable e) {
                throw new AssertionError(e);
            }
        }));
        waitFor(60, () -> !box.isEmpty());
        return box.get(0);
    }
}
