/*
 * Tests the prompter screens under Robolectric against a local ApiServer: adding a script, the
 * scrolling board, VIP refusals, spoken speed commands, the mirror setting, the floating window
 * and the templates page. setUp brings the server up, resets Conf.version to an empty Version and
 * stores "clipper" as false in the "ticiqi" preferences that several tests read back. Most tests
 * sign in, open TiCiActivity through openPrompter, which waits until adapter position 2 shows the
 * seeded introduction, then open the board for that row through openBoard. row lays a RecyclerView
 * out at a fixed size so findViewHolderForAdapterPosition can return holders, and rowText reads
 * one TextView of a row, giving null while it is missing.
 */
package me.dalretia.text2voice.tici;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import me.dalretia.server.ApiServer;
import me.dalretia.text2voice.R;
import me.dalretia.text2voice.Steps;
import me.dalretia.text2voice.activity.Edit2Activity;
import me.dalretia.text2voice.base.BaseApplication;
import me.dalretia.text2voice.base.Conf;
import me.dalretia.text2voice.entity.Version;
import me.dalretia.text2voice.fragment.MubanFragment;
import me.dalretia.text2voice.service.FloatTiCiService;
import me.dalretia.text2voice.utils.FloatTiCiUtils;

/** The prompter (scripts, board, floating window) and the templates page. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class PrompterTest {

    /**
     * Long enough that the board has room to scroll, so a scroll position above zero can be
     * observed.
     */
    private static final String SCRIPT = "大家好，今天讲三件事。第一，准备。第二，练习。第三，复盘。"
            + "每一件事都要认真对待，镜头前放慢语速，看着提词器一句一句读下去。";
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = Steps.serverUp();
        // An empty Version for each test; only the adding test swaps in a version with freeRead
        // set.
        Conf.version = new Version();
        // Each test starts with "clipper" stored as false in the same preferences file the speed
        // and mirror checks read.
        app.getSharedPreferences("ticiqi", Context.MODE_PRIVATE).edit().putBoolean("clipper", false).apply();
    }

    @After
    public void tearDown() {
        ApiServer.stop();
    }

    @Test
    public void scriptIsAddedListedAndScrollsOnTheBoard() throws Exception {
        Steps.signInWithQq();
        // Free reading is opened before the prompter starts; the refusal test skips this step and
        // is refused play.
        openFreeReading();
        TiCiActivity host = openPrompter();
        RecyclerView rv = host.findViewById(R.id.rv);
        host.findViewById(R.id.iv_add).performClick();
        AddActivity add = Robolectric.buildActivity(AddActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        ((EditText) add.findViewById(R.id.et_title)).setText("开场白");
        ((EditText) add.findViewById(R.id.et_content)).setText(SCRIPT);
        add.findViewById(R.id.tv_save).performClick();
        // Saving finishes AddActivity, so isFinishing is polled as the sign that the save went
        // through.
        waitFor(add::isFinishing);
        // The new script appears at position 2, pushing the seeded introduction down to position
        // 3.
        waitFor(() -> "开场白".equals(rowText(rv, 2, R.id.tv_title)));
        assertEquals("关于提词器", rowText(rv, 3, R.id.tv_title));
        assertEquals(SCRIPT, rowText(rv, 2, R.id.tv_text));

        TiCiBanActivity board = openBoard(host, rv);
        board.findViewById(R.id.iv_play).performClick();
        // Play first shows a countdown starting at "3".
        assertEquals("3", ((TextView) board.findViewById(R.id.tv_count)).getText().toString());
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        // Two idles advance the clock seven seconds in all, past the countdown, after which the
        // controls must be hidden and the text scrolled.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(View.GONE, board.findViewById(R.id.ll_control).getVisibility());
        assertTrue(board.findViewById(R.id.sv).getScrollY() > 0);
    }

    @Test
    public void nonVipIsRefusedScrollingAndReading() throws Exception {
        Steps.signInWithQq();
        TiCiActivity host = openPrompter();
        TiCiBanActivity board = openBoard(host, host.findViewById(R.id.rv));
        board.findViewById(R.id.iv_play).performClick();
        assertEquals("请开通VIP", ShadowToast.getTextOfLatestToast());
        // After the refusal the play button stays visible.
        assertEquals(View.VISIBLE, board.findViewById(R.id.iv_play).getVisibility());
        board.findViewById(R.id.iv_voice).performClick();
        assertEquals("语音朗读，需要开通VIP", ShadowToast.getTextOfLatestToast());
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        // Even five seconds later the board has not scrolled.
        assertEquals(0, board.findViewById(R.id.sv).getScrollY());
    }

    @Test
    public void spokenSpeedUpStopsAtTheSeekBarsTop() throws Exception {
        Steps.signInWithQq();
        TiCiActivity host = openPrompter();
        openBoard(host, host.findViewById(R.id.rv));
        for (int i = 0; i < 8; i++) {    // 35 + 80 would pass the speed bar's 100
            // sendBroadcastSync delivers each "加快速度" command before returning, so all eight
            // increases are applied before the stored speed is read.
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(app)
                    .sendBroadcastSync(new Intent("ACTION_WAKEUP").putExtra("wake", "加快速度"));
        }
        // The stored "sudu" value stops at the speed bar's maximum of 100 instead of going past
        // it.
        assertEquals(100, app.getSharedPreferences("ticiqi", Context.MODE_PRIVATE).getInt("sudu", 0));
    }

    @Test
    public void mirrorSwitchFlipsTheText() throws Exception {
        Steps.signInWithQq();
        TiCiActivity host = openPrompter();
        TiCiBanActivity board = openBoard(host, host.findViewById(R.id.rv));
        View text = board.findViewById(R.id.tv_content);
        // An unmirrored draw makes no scale call, so drawnScaleX keeps its default of 1.
        assertEquals(1f, drawnScaleX(text), 0f);

        board.findViewById(R.id.iv_set).performClick();
        // The mirror switch lives in the settings dialog that the settings button opens.
        SwitchCompat mirror = ShadowDialog.getLatestDialog().findViewById(R.id.sc_jingxiang);
        mirror.setChecked(true);
        assertEquals(-1f, drawnScaleX(text), 0f);
        // Turning the switch on is also stored as "jingxiang" in the "ticiqi" preferences.
        assertTrue(app.getSharedPreferences("ticiqi", Context.MODE_PRIVATE).getBoolean("jingxiang", false));
    }

    @Test
    public void floatingPrompterAsksForOverlayThenShowsTheScript() throws Exception {
        Steps.signInWithQq();
        TiCiActivity host = openPrompter();
        RecyclerView rv = host.findViewById(R.id.rv);
        ShadowSettings.setCanDrawOverlays(false);
        row(rv, 2).findViewById(R.id.tv_xuanfu).performClick();
        // Without overlay permission, the float button opens the overlay permission settings
        // screen instead of starting the service.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(host).getNextStartedActivity().getAction());

        ShadowSettings.setCanDrawOverlays(true);
        row(rv, 2).findViewById(R.id.tv_xuanfu).performClick();
        // With the permission granted, the same tap starts FloatTiCiService; the test reads the
        // start request from the application.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(FloatTiCiService.class.getName(), start.getComponent().getClassName());
        // The started service is built and taken through create by hand; the window check below
        // runs against that instance.
        FloatTiCiService service = Robolectric.buildService(FloatTiCiService.class, start).create().get();
        ShadowWindowManagerImpl wm = Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE));
        View window = null;
        // Among all views added to the window manager, the one with id fl_show is the prompter
        // window; if several match, the last wins.
        for (View v : wm.getViews()) if (v.getId() == R.id.fl_show) window = v;
        assertTrue(((TextView) window.findViewById(R.id.tv_content)).getText().toString().startsWith("关于提词器"));
        // The floating view is removed once the check is done.
        FloatTiCiUtils.removeFloatView(service);
    }

    @Test
    public void templateOpensInTheEditor() throws Exception {
        AppCompatActivity home = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // A bare AppCompatActivity hosts MubanFragment; commitNow attaches it at once, so its
        // RecyclerView can be found on the next line.
        home.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new MubanFragment()).commitNow();
        RecyclerView rv = home.findViewById(R.id.recyclerView);
        // Templates load asynchronously, so the first template's title is polled for before the
        // row is clicked.
        waitFor(() -> "开场口播".equals(rowText(rv, 1, R.id.tv_title)));
        row(rv, 1).performClick();
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(Edit2Activity.class.getName(), open.getComponent().getClassName());

        Edit2Activity editor = Robolectric.buildActivity(Edit2Activity.class, open).setup().get();
        // The editor's content must equal the text shown in the template row that was tapped.
        assertEquals(rowText(rv, 1, R.id.tv_text), ((EditText) editor.findViewById(R.id.et_content)).getText().toString());
    }

    /** The version answer that HomeActivity keeps in Conf.version when the server opens free reading. */
    private static void openFreeReading() {
        // Gson fills only versionCode and freeRead, leaving every other field of Version at its
        // default.
        Conf.version = new Gson().fromJson("{\"versionCode\":1,\"freeRead\":1}", Version.class);
    }

    /** The tools grid's Intent; a signed-in user's list starts with the seeded introduction. */
    private TiCiActivity openPrompter() throws InterruptedException {
        TiCiActivity host = Robolectric.buildActivity(TiCiActivity.class, new Intent(app, TiCiActivity.class)).setup().get();
        RecyclerView rv = host.findViewById(R.id.rv);
        // Position 2 holds the seeded introduction for a signed-in user; polling it waits out the
        // list's load.
        waitFor(() -> "关于提词器".equals(rowText(rv, 2, R.id.tv_title)));
        return host;
    }

    private TiCiBanActivity openBoard(TiCiActivity host, RecyclerView rv) throws InterruptedException {
        // The title is read before the tap so the wait below can match the board's content against
        // it.
        String title = rowText(rv, 2, R.id.tv_title);
        row(rv, 2).findViewById(R.id.tv_ticiban).performClick();
        TiCiBanActivity board = Robolectric.buildActivity(TiCiBanActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        waitFor(() -> ((TextView) board.findViewById(R.id.tv_content)).getText().toString().startsWith(title));
        return board;
    }

    /** The x scale that the view's drawing applies (-1 when mirrored). */
    private static float drawnScaleX(View view) {
        // A one-element array lets the anonymous Canvas record the scale; if scale is never called
        // it stays 1, and if called more than once the last x wins.
        float[] sx = {1f};
        view.draw(new Canvas(Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888)) {
            @Override
            public void scale(float x, float y) {
                sx[0] = x;
                super.scale(x, y);
            }
        });
        return sx[0];
    }

    private static View row(RecyclerView rv, int position) {
        // A fixed 480 by 4000 layout gives the list room to bind rows at the positions the tests
        // read.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 4000);
        RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(position);
        // null when no holder is bound at that position, for example before the list has loaded.
        return h == null ? null : h.itemView;
    }

    private static String rowText(RecyclerView rv, int position, int id) {
        View row = row(rv, position);
        TextView tv = row == null ? null : row.findViewById(id);
        // Gives null when either the row or the view with that id is missing, so polls keep
        // waiting instead of throwing.
        return tv == null ? null : tv.getText().toString();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls in this class pass 10 to Steps.waitFor, less than the 60 used in the editor tests.
        Steps.waitFor(10, done);
    }
}
