/*
 * Robolectric tests of the user-centre screens, run against the ApiServer on port 18080. setUp
 * starts it through Steps.serverUp with nobody signed in, and tearDown stops it. Each test builds
 * screens with Robolectric, drives them by clicks or synthetic touch events, and waits with
 * waitFor, which polls the main looper for up to 15 seconds. To follow a screen the app opens, a
 * test builds that activity from the intent recorded as started. Accounts and shared works are
 * created through Bmob signUp and save calls, and saved() blocks until each one succeeds; rows()
 * and text() read what a list shows.
 */
package me.dalretia.text2voice.centre;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import cn.bmob.v3.listener.SaveListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import me.dalretia.server.ApiServer;
import me.dalretia.text2voice.R;
import me.dalretia.text2voice.Steps;
import me.dalretia.text2voice.activity.HomeActivity;
import me.dalretia.text2voice.activity.OrderActivity;
import me.dalretia.text2voice.activity.PayVipActivity;
import me.dalretia.text2voice.activity.RankActivity;
import me.dalretia.text2voice.activity.ScoreActivity;
import me.dalretia.text2voice.activity.SetActivity;
import me.dalretia.text2voice.activity.ZoneActivity;
import me.dalretia.text2voice.base.BaseApplication;
import me.dalretia.text2voice.base.Conf;
import me.dalretia.text2voice.entity.CoreUser;
import me.dalretia.text2voice.entity.Text2Voice;
import me.dalretia.text2voice.fragment.CenterFragment;
import me.dalretia.text2voice.lock.GuideGesturePasswordActivity;
import me.dalretia.text2voice.lock.UnlockGesturePasswordActivity;
import me.dalretia.text2voice.view.LockPatternView;

/** The user centre: VIP orders, check-in and the score log, the gesture lock, settings, the points rank and the shared works. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class UserCentreTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = Steps.serverUp();
    }

    @After
    public void tearDown() {
        // Stopped after each test so the next setUp can start it again on the same port.
        ApiServer.stop();
    }

    @Test
    public void vipOrderIsCreatedAndStaysUnpaid() throws Exception {
        Steps.signInWithQq();
        PayVipActivity pay = Robolectric.buildActivity(PayVipActivity.class, new Intent(app, PayVipActivity.class)).setup().get();
        // Tapping tv_zhifubao must end with the 已取消支付 toast, and the user's VIP end time must not
        // lie in the future.
        pay.findViewById(R.id.tv_zhifubao).performClick();
        waitFor(() -> "已取消支付".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        // An end time at or before now means the cancelled payment granted no VIP time.
        assertTrue(Conf.user.getEndTime() <= System.currentTimeMillis());

        OrderActivity orders = Robolectric.buildActivity(OrderActivity.class, new Intent(app, OrderActivity.class)).setup().get();
        // Rows are counted by the tv_status marker, so list children without it do not count;
        // exactly one order must appear.
        waitFor(() -> rows(orders, R.id.rv_list, R.id.tv_status).size() == 1);
        View row = rows(orders, R.id.rv_list, R.id.tv_status).get(0);
        assertEquals("未支付", text(row, R.id.tv_status));
        // The single order's amount as the list formats it, with the full-width yuan sign.
        assertEquals("￥25.00", text(row, R.id.tv_money));
    }

    @Test
    public void checkInAddsPointsOnceADayAndTheScoreLogShowsIt() throws Exception {
        Steps.signInWithQq();
        int before = Conf.user.getScore();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent(app, HomeActivity.class)).setup().get();
        CenterFragment centre = fragment(home, CenterFragment.class);
        TextView checkin = centre.getView().findViewById(R.id.tv_checkin);
        // The label reads 签到 +5 only once the initial check-in status has loaded.
        waitFor(() -> "签到 +5".equals(checkin.getText().toString()));
        // The page asks for the check-in status as it is created and again as it resumes; a tap
        // before those answers land would be undone by their "not yet". A second lets them land.
        long settled = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() >= settled);
        checkin.performClick();
        waitFor(() -> "已签到".equals(checkin.getText().toString()));
        // gained is reused for the repeat tap and the score log row; for example, a score going
        // from 10 to 15 gives 5.
        int gained = Conf.user.getScore() - before;
        assertTrue(gained > 0);

        // A second tap on the same day must only toast 今日已签到 and leave the score at before +
        // gained.
        checkin.performClick();
        waitFor(() -> "今日已签到".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertEquals(before + gained, Conf.user.getScore());

        centre.getView().findViewById(R.id.ll_score_detail).performClick();
        // Built from the intent that the tap recorded on the home activity, carrying whatever
        // extras it set.
        ScoreActivity score = Robolectric.buildActivity(ScoreActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        waitFor(() -> rows(score, R.id.rv_list, R.id.tv_amount).size() == 1);
        View row = rows(score, R.id.rv_list, R.id.tv_amount).get(0);
        assertEquals("每日签到", text(row, R.id.tv_title));
        // The log row shows the same gain with a plus sign, for example "+5".
        assertEquals("+" + gained, text(row, R.id.tv_amount));
    }

    @Test
    public void gesturePatternIsSetThenAskedForAndAWrongOneIsRefused() throws Exception {
        SetActivity set = Robolectric.buildActivity(SetActivity.class, new Intent(app, SetActivity.class)).setup().get();
        set.findViewById(R.id.sc_cjmm).performClick();
        GuideGesturePasswordActivity guide = Robolectric.buildActivity(GuideGesturePasswordActivity.class, shadowOf(set).getNextStartedActivity()).setup().get();
        // Three cells are below the four-cell minimum, so the tip asks for a redraw.
        draw(guide, 0, 1, 2);
        assertEquals("至少连接4个点，请重新绘制", text(guide.getWindow().getDecorView(), R.id.tv_tip));
        // Drawing the same five-cell pattern twice saves it and finishes the guide screen.
        draw(guide, 0, 1, 2, 5, 8);
        draw(guide, 0, 1, 2, 5, 8);
        assertTrue(guide.isFinishing());
        assertTrue(BaseApplication.getInstance().getLockPatternUtils().savedPatternExists());

        // The next start: WelcomeActivity.enterPage opens the unlock screen when a pattern is saved.
        UnlockGesturePasswordActivity.set = false;
        UnlockGesturePasswordActivity unlock = Robolectric.buildActivity(UnlockGesturePasswordActivity.class, new Intent(app, UnlockGesturePasswordActivity.class)).setup().get();
        // A different five-cell path must be refused, without finishing the screen or starting
        // anything.
        draw(unlock, 0, 3, 6, 7, 8);
        assertEquals("手势密码错误，请重新绘制", text(unlock.getWindow().getDecorView(), R.id.tv_tip));
        assertFalse(unlock.isFinishing());
        assertNull(shadowOf(unlock).getNextStartedActivity());
        draw(unlock, 0, 1, 2, 5, 8);
        assertTrue(unlock.isFinishing());
        // The right pattern finishes the unlock screen and opens HomeActivity.
        assertEquals(HomeActivity.class.getName(), shadowOf(unlock).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void settingsPersistAcrossARestartOfTheScreen() {
        ActivityController<SetActivity> first = Robolectric.buildActivity(SetActivity.class, new Intent(app, SetActivity.class)).setup();
        // sc starts unchecked, and one click flips it. The first controller is then taken through
        // pause, stop and destroy before the screen is built again.
        SwitchCompat sc = first.get().findViewById(R.id.sc);
        assertFalse(sc.isChecked());
        sc.performClick();
        first.pause().stop().destroy();

        SetActivity again = Robolectric.buildActivity(SetActivity.class, new Intent(app, SetActivity.class)).setup().get();
        assertTrue(((SwitchCompat) again.findViewById(R.id.sc)).isChecked());
        assertFalse(((SwitchCompat) again.findViewById(R.id.sc_cjmm)).isChecked());
    }

    @Test
    public void rankListsUsersByScoreHighestFirst() throws Exception {
        // The three users are saved out of score order, so the order of the list comes from the
        // rank screen itself.
        bmobUser("甲", 30);
        bmobUser("乙", 120);
        bmobUser("丙", 75);
        SetActivity set = Robolectric.buildActivity(SetActivity.class, new Intent(app, SetActivity.class)).setup().get();
        set.findViewById(R.id.tv_rank).performClick();
        RankActivity rank = Robolectric.buildActivity(RankActivity.class, shadowOf(set).getNextStartedActivity()).setup().get();
        waitFor(() -> rows(rank, R.id.recyclerView, R.id.tv_rank).size() == 3);
        List<String> shown = new ArrayList<>();
        // Runs of whitespace are collapsed to one space, so the check does not depend on the row's
        // spacing.
        for (View row : rows(rank, R.id.recyclerView, R.id.tv_rank)) shown.add(text(row, R.id.tv_rank).replaceAll("\\s+", " "));
        // Highest score first, each row numbered from 1: 120, then 75, then 30.
        assertEquals(List.of("1、乙 120 积分", "2、丙 75 积分", "3、甲 30 积分"), shown);
    }

    @Test
    public void zoneListsSharedWorksNewestFirstWithTheirAuthorAndATapPlaysThatWork() throws Exception {
        CoreUser author = bmobUser("甲", 0);
        for (String content : new String[]{"今天天气很好", "明天要下雨"}) {
            // as MyZoneActivity.sendZone shares a work
            Text2Voice work = new Text2Voice();
            work.setUser(author);
            work.setContent(content);
            work.setFileUrl("http://localhost/" + content + ".mp3");
            // Each work is saved before the next one starts, so the second, 明天要下雨, is the newer
            // one.
            saved(l -> work.save(app, l));
        }
        ZoneActivity zone = Robolectric.buildActivity(ZoneActivity.class, new Intent(app, ZoneActivity.class)).setup().get();
        waitFor(() -> rows(zone, R.id.recyclerView, R.id.tv_content).size() == 2);
        List<View> cells = rows(zone, R.id.recyclerView, R.id.tv_content);
        // The newer work comes first, and its cell shows the author's nick.
        assertEquals("明天要下雨", text(cells.get(0), R.id.tv_content));
        assertEquals("今天天气很好", text(cells.get(1), R.id.tv_content));
        assertEquals("甲", text(cells.get(0), R.id.tv_name));
        cells.get(0).performClick();
        // A tap on the first cell starts a screen whose url extra is that work's file url.
        assertEquals("http://localhost/明天要下雨.mp3", shadowOf(zone).getNextStartedActivity().getStringExtra("url"));
    }

    /** A Bmob account as the sign-up screens make one, with a nick and a score. */
    private CoreUser bmobUser(String nick, int score) throws InterruptedException {
        CoreUser user = new CoreUser();
        user.setUsername(nick);
        user.setPassword("secret1");
        user.setNick(nick);
        user.setScore(score);
        // Blocks until sign-up succeeds, so the returned user already exists on the server.
        saved(l -> user.signUp(app, l));
        return user;
    }

    private static void saved(Consumer<SaveListener> call) throws InterruptedException {
        // A one-element array lets the anonymous listener set the flag that this method polls.
        boolean[] ok = {false};
        call.accept(new SaveListener() {
            @Override
            public void onSuccess() {
                ok[0] = true;
            }

            @Override
            public void onFailure(int code, String msg) {
                // A failure becomes an AssertionError carrying the message.
                throw new AssertionError(msg);
            }
        });
        waitFor(() -> ok[0]);
    }

    @Test
    public void floatWindowWithoutThePermissionOpensItsSettings() {
        SetActivity set = Robolectric.buildActivity(SetActivity.class, new Intent(app, SetActivity.class)).setup().get();
        set.findViewById(R.id.tv_window).performClick();
        // Without the overlay permission, tapping tv_window must open the system
        // overlay-permission settings; the intent is read from the application's shadow.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).getNextStartedActivity().getAction());
    }

    private static <F extends Fragment> F fragment(FragmentActivity a, Class<F> type) {
        // Returns the first attached fragment of the type, and fails the test if there is none.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Draws a pattern on the screen's gesture grid: down on the first cell, through the others, up. */
    private static void draw(Activity a, int... cells) {
        LockPatternView grid = a.findViewById(R.id.lock_view);
        // A grid that has not been laid out has width 0, so it is measured and laid out at 600 by
        // 600 pixels before any cell position is read.
        if (grid.getWidth() == 0) {
            grid.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
            grid.layout(0, 0, 600, 600);
        }
        // All events share one down time, and event times rise by one millisecond per cell. For
        // example, cells 0, 1, 2 give events at t, t+1 and t+2, with the up event at t+3.
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < cells.length; i++) {
            float[] c = grid.cellCenter(cells[i]);
            grid.dispatchTouchEvent(MotionEvent.obtain(t, t + i, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, c[0], c[1], 0));
        }
        float[] last = grid.cellCenter(cells[cells.length - 1]);
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + cells.length, MotionEvent.ACTION_UP, last[0], last[1], 0));
    }

    /** The list's data rows (those holding marker), laid out as on screen. */
    private static List<View> rows(Activity a, int listId, int marker) {
        RecyclerView rv = a.findViewById(listId);
        // A tall 480 by 4000 layout lets the RecyclerView create children for all the rows these
        // tests expect at once.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 4000);
        List<View> out = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            View child = rv.getChildAt(i);
            // Only ViewGroup children that hold marker count; other children are skipped.
            if (child instanceof ViewGroup && child.findViewById(marker) != null) out.add(child);
        }
        return out;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Caps the waits of this class's own helpers at 15 seconds, polling as Steps.waitFor does.
        Steps.waitFor(15, done);
    }
}
