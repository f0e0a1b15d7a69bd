/*
 * Drives HomeActivity under Robolectric against a local ApiServer that is started before each test
 * and stopped after it. Each test taps Home's views, then reads the next activity Intent the
 * application recorded, the latest dialog or toast, or the rows the list has laid out. Tests that
 * need a user call signIn first, which also consumes the Intent that sign-in leaves behind, so
 * next() then returns the Intent from the tap under test. Helpers find a fragment's view inside
 * the activity, lay out a RecyclerView at a fixed size so its rows exist, and poll with waitFor,
 * because server answers arrive on other threads.
 */
package me.dalretia.text2voice.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import okhttp3.ResponseBody;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import me.dalretia.server.ApiServer;
import me.dalretia.text2voice.R;
import me.dalretia.text2voice.Steps;
import me.dalretia.text2pic.activity.MainActivity;
import me.dalretia.text2voice.activity.AgeCalcActivity;
import me.dalretia.text2voice.activity.AudioConcatActivity;
import me.dalretia.text2voice.activity.AudioMixBgActivity;
import me.dalretia.text2voice.activity.AudioTrimActivity;
import me.dalretia.text2voice.activity.CoinFlipActivity;
import me.dalretia.text2voice.activity.DiceRollActivity;
import me.dalretia.text2voice.activity.Edit2Activity;
import me.dalretia.text2voice.activity.ExportActivity;
import me.dalretia.text2voice.activity.HomeActivity;
import me.dalretia.text2voice.activity.JishiActivity;
import me.dalretia.text2voice.activity.Md5ModifyActivity;
import me.dalretia.text2voice.activity.PerpetualCalendarActivity;
import me.dalretia.text2voice.activity.PlayVoiceActivity;
import me.dalretia.text2voice.activity.QrcodeGenActivity;
import me.dalretia.text2voice.activity.RandomNumberActivity;
import me.dalretia.text2voice.activity.RecordActivity;
import me.dalretia.text2voice.activity.SearchActivity;
import me.dalretia.text2voice.activity.Speech2TextActivity;
import me.dalretia.text2voice.activity.ThreeGridCoverActivity;
import me.dalretia.text2voice.activity.UnitConvertActivity;
import me.dalretia.text2voice.activity.VideoWaterActivity;
import me.dalretia.text2voice.activity.VoiceCloneActivity;
import me.dalretia.text2voice.activity.WebActivity;
import me.dalretia.text2voice.api.ApiServerClient;
import me.dalretia.text2voice.base.BaseApplication;
import me.dalretia.text2voice.base.Conf;
import me.dalretia.text2voice.entity.VoiceText;
import me.dalretia.text2voice.fragment.ContentFragment;
import me.dalretia.text2voice.fragment.HomeFragment;
import me.dalretia.text2voice.fragment.MubanFragment;
import me.dalretia.text2voice.tici.TiCiActivity;
import me.dalretia.text2voice.uc.Login2Activity;

/**
 * Home as WelcomeActivity opens it: HomeFragment's jobs (add, import, list, synthesise, play, share a text) and
 * ContentFragment's tools grid with its login and VIP gates.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class HomeJobsTest {

    /**
     * Set from Steps.serverUp; its shadow records the started activities that next() reads.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Paired with ApiServer.stop in tearDown, so each test gets its own server run.
        app = Steps.serverUp();
    }

    @After
    public void tearDown() {
        ApiServer.stop();
    }

    @Test
    public void addOpensTheEditorOnceSignedIn() throws Exception {
        HomeActivity home = home();
        // Signed out, the hero tap goes to the login screen, not the editor.
        page(home, HomeFragment.class).findViewById(R.id.ll_hero).performClick();
        assertEquals(Login2Activity.class.getName(), next().getComponent().getClassName());

        // The same HomeActivity is reused, so the second tap proves the click handler reads the
        // sign-in state when it is tapped.
        signIn();
        page(home, HomeFragment.class).findViewById(R.id.ll_hero).performClick();
        assertEquals(Edit2Activity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void importTakesATemplateIntoTheEditor() throws Exception {
        HomeActivity home = home();
        // The quick template tile switches the ViewPager to page index 1 instead of starting an
        // activity.
        page(home, HomeFragment.class).findViewById(R.id.ll_quick_muban).performClick();
        assertEquals(1, ((androidx.viewpager.widget.ViewPager) home.findViewById(R.id.vp)).getCurrentItem());
        View muban = page(home, MubanFragment.class);
        // The template list loads asynchronously, so the test polls until a row exists before
        // clicking it.
        waitFor(() -> !rows(muban).isEmpty());
        rows(muban).get(0).performClick();
        Intent open = next();
        assertEquals(Edit2Activity.class.getName(), open.getComponent().getClassName());
        // The editor is built from the exact Intent Home sent, so the assert checks that the
        // mubanContent extra reaches the content field unchanged.
        Edit2Activity editor = Robolectric.buildActivity(Edit2Activity.class, open).setup().get();
        String text = ((EditText) editor.findViewById(R.id.et_content)).getText().toString();
        assertFalse(text.isEmpty());
        assertEquals(open.getStringExtra("mubanContent"), text);
    }

    @Test
    public void listShowsTheUsersTextsNewestFirst() throws Exception {
        signIn();
        // Added through the API in this order, so 带伞 is the newer text.
        addText("公园", "今天天气很好，我们去公园散步");
        addText("带伞", "明天要下雨，出门记得带伞");
        View page = page(home(), HomeFragment.class);
        waitFor(() -> titles(page).size() == 2);
        // Newest first: 带伞 was added second, so it leads.
        assertEquals(List.of("带伞", "公园"), titles(page));
        assertEquals(View.GONE, page.findViewById(R.id.ll_empty).getVisibility());
    }

    @Test
    public void synthesisFromTheEditorIsListedOnHomeAndFoundBySearch() throws Exception {
        signIn();
        HomeActivity home = home();
        View page = page(home, HomeFragment.class);
        // Waiting for the empty state first makes the later reload show as a change from zero rows
        // to one.
        waitFor(() -> page.findViewById(R.id.ll_empty).getVisibility() == View.VISIBLE);
        page.findViewById(R.id.ll_hero).performClick();
        Edit2Activity editor = Robolectric.buildActivity(Edit2Activity.class, next()).setup().get();
        ((EditText) editor.findViewById(R.id.et_content)).setText("今天天气很好，我们一起去公园散步吧。");
        // Generating starts ExportActivity only after the audio exists; its audio_url extra names
        // a file that the local ApiServer holds, and that file must be non-empty.
        editor.findViewById(R.id.tv_generate).performClick();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent export = next();
        assertEquals(ExportActivity.class.getName(), export.getComponent().getClassName());
        assertTrue(ApiServer.get().localFile(export.getStringExtra("audio_url")).length() > 0);
        // the editor's ACTION_REFRESH reloads Home's list
        waitFor(() -> titles(page).size() == 1);
        assertEquals(View.GONE, page.findViewById(R.id.ll_empty).getVisibility());

        ((Toolbar) page.findViewById(R.id.toolbarHome)).getMenu().performIdentifierAction(R.id.action_search, 0);
        // The search menu action starts SearchActivity; a word from the synthesised text must find
        // the same titles Home lists.
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, next()).setup().get();
        ((EditText) search.findViewById(R.id.et_search)).setText("散步");
        search.findViewById(R.id.tv_search).performClick();
        assertEquals(titles(page), titles(search.getWindow().getDecorView()));
    }

    @Test
    public void aRowOpensItsPlayer() throws Exception {
        signIn();
        VoiceText text = addText("公园", "今天天气很好，我们去公园散步");
        // ShadowMediaPlayer needs media info registered for each data source it is given; here the
        // text's audio URL gets a 3000 ms duration.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(text.getAudioUrl()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        View page = page(home(), HomeFragment.class);
        waitFor(() -> titles(page).size() == 1);
        rows(page).get(0).performClick();
        Intent open = next();
        assertEquals(PlayVoiceActivity.class.getName(), open.getComponent().getClassName());
        // The row passes the audio URL in the url extra, and the player shows the text's content.
        assertEquals(text.getAudioUrl(), open.getStringExtra("url"));
        PlayVoiceActivity play = Robolectric.buildActivity(PlayVoiceActivity.class, open).setup().get();
        assertEquals(text.getContent(), ((TextView) play.findViewById(R.id.tv_content)).getText().toString());
    }

    @Test
    public void shareGoesToQqAndAsAFileThroughTheFileProvider() throws Exception {
        signIn();
        addText("公园", "今天天气很好，我们去公园散步");
        View page = page(home(), HomeFragment.class);
        waitFor(() -> titles(page).size() == 1);

        // The QQ share only closes the sheet; idling the main looper lets the dismiss run before
        // the check.
        Dialog sheet = shareSheet(page);
        sheet.findViewById(R.id.ll_qq).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(sheet.isShowing());

        // A fresh sheet for the file share, which goes out as an ACTION_CHOOSER wrapping a send
        // Intent whose EXTRA_STREAM is a content URI under the app's FileProvider authority.
        shareSheet(page).findViewById(R.id.ll_code).performClick();
        Intent chooser = next();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri stream = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("me.dalretia.text2voice.fileProvider", stream.getAuthority());
        // Querying the URI through the resolver shows that the provider serves a file with a
        // positive SIZE in its first row.
        try (Cursor c = app.getContentResolver().query(stream, null, null, null, null)) {
            assertTrue(c.moveToFirst() && c.getLong(c.getColumnIndex(OpenableColumns.SIZE)) > 0);
        }
    }

    /** Tools grid tiles (after the server's list) and what a tap on each gives a signed-in non-VIP user. */
    private static final Map<String, Object> TOOLS = new LinkedHashMap<>();
    /**
     * Tiles that send a signed-out user to Login2Activity; for any other tile, the signed-out tap
     * must not open login.
     */
    private static final Set<String> NEED_LOGIN = Set.of("文案提取", "真人录音", "音频拼接", "音频剪切", "加背景音乐", "去水印",
            "文字转图片", "图片转文字", "记事本", "AI文案写作", "PDF转换", "多人对话配音", "提词器");

    static {
        // In TOOLS, a Class value means the tap starts that activity, a String[] holds the message
        // of a dialog that must appear, and a plain String is the text of the toast that must
        // show.
        Object vip = new String[]{"该功能为VIP专享，开通VIP后即可使用"};
        // Alternating name and expected result, in grid order.
        Object[] t = {"声音克隆", VoiceCloneActivity.class, "多人对话配音", vip, "语音转文字", Speech2TextActivity.class,
                "文案提取", vip, "语音朗读助手", "请先安装微信", "真人录音", RecordActivity.class, "提词器", TiCiActivity.class,
                "音频拼接", AudioConcatActivity.class, "音频剪切", AudioTrimActivity.class, "加背景音乐", AudioMixBgActivity.class,
                "去水印", VideoWaterActivity.class, "MD5修改", Md5ModifyActivity.class, "文字转图片", MainActivity.class,
                "三联屏封面", ThreeGridCoverActivity.class, "证件照水印", WebActivity.class, "图片转文字", vip,
                "记事本", JishiActivity.class, "AI文案写作", vip, "PDF转换", "PDF转换功能即将上线", "字帖生成", "字帖生成功能即将上线",
                "二维码生成", QrcodeGenActivity.class, "单位转换器", UnitConvertActivity.class, "万年历", PerpetualCalendarActivity.class,
                "年龄计算", AgeCalcActivity.class, "随机抛硬币", CoinFlipActivity.class, "投骰子", DiceRollActivity.class,
                "随机数生成", RandomNumberActivity.class, "小程序版本", new String[]{"是否跳转到小程序版本"}};
        // Pairs elements i and i+1; for example, i=0 maps 声音克隆 to VoiceCloneActivity.
        for (int i = 0; i < t.length; i += 2) TOOLS.put((String) t[i], t[i + 1]);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void signedInNonVipOpensFreeToolsAndMeetsTheVipGate() throws Exception {
        signIn();
        // Set equality ignores order, so this checks that the grid shows exactly these names.
        Map<String, View> tiles = toolTiles();
        assertEquals(TOOLS.keySet(), tiles.keySet());
        for (Map.Entry<String, Object> e : TOOLS.entrySet()) {
            tiles.get(e.getKey()).performClick();
            // Flushes any dialog or toast the click posted, and any Intent it started.
            ShadowLooper.idleMainLooper();
            Intent open = next();
            // A Class means a screen opened: it must be the expected one, and it must not finish
            // itself during setup.
            if (e.getValue() instanceof Class) {
                assertEquals(e.getKey(), ((Class<?>) e.getValue()).getName(), open.getComponent().getClassName());
                Activity screen = Robolectric.buildActivity((Class<? extends Activity>) e.getValue(), open).setup().get();
                assertFalse(e.getKey(), screen.isFinishing());
            } else if (e.getValue() instanceof String[]) {
                // A gated tile starts nothing; the latest dialog's message must match, and
                // dismissing it stops it from being mistaken for the next tile's dialog.
                assertEquals(e.getKey(), null, open);
                Dialog gate = ShadowDialog.getLatestDialog();
                assertEquals(((String[]) e.getValue())[0], ((TextView) gate.findViewById(android.R.id.message)).getText().toString());
                gate.dismiss();
            } else {
                // Tiles that neither open nor gate must show exactly this toast.
                assertEquals(e.getKey(), null, open);
                assertEquals(e.getValue(), ShadowToast.getTextOfLatestToast());
            }
        }
    }

    @Test
    public void signedOutGetsTheLoginScreenForToolsThatNeedIt() throws Exception {
        // Without signIn, login must open exactly for the NEED_LOGIN names; no Intent, or any
        // other screen, counts as not login.
        Map<String, View> tiles = toolTiles();
        for (String name : tiles.keySet()) {
            tiles.get(name).performClick();
            Intent open = next();
            boolean login = open != null && Login2Activity.class.getName().equals(open.getComponent().getClassName());
            assertEquals(name, NEED_LOGIN.contains(name), login);
        }
    }

    /** The tools page's tiles by name, once the server's list has replaced the built-in one. */
    private Map<String, View> toolTiles() {
        // The requests run as they are made, so Home opens with the server's answers.
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        HomeActivity home = home();
        // Reset right after setup, so later requests in the test run on the normal IO scheduler
        // again.
        RxJavaPlugins.reset();
        // Tapping the view with id three shows the ContentFragment page, whose ll_content holds
        // the tiles.
        home.findViewById(R.id.three).performClick();
        return findTiles(page(home, ContentFragment.class).findViewById(R.id.ll_content), new LinkedHashMap<>());
    }

    /** Clickable views under v, by the first text they show. */
    private static Map<String, View> findTiles(View v, Map<String, View> out) {
        // A clickable view counts as a tile and its children are not searched; if a label appears
        // twice, the later view replaces the earlier one in the map.
        if (v.hasOnClickListeners()) {
            out.put(firstText(v), v);
        } else if (v instanceof ViewGroup) {
            // Depth-first through the children, so the map keeps on-screen tree order.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) findTiles(((ViewGroup) v).getChildAt(i), out);
        }
        return out;
    }

    private static String firstText(View v) {
        // Depth-first: the first TextView found returns its text, even if that text is empty; a
        // non-group view or an empty group gives null, and the search goes on to the next sibling.
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            String t = firstText(((ViewGroup) v).getChildAt(i));
            if (t != null) return t;
        }
        return null;
    }

    /** Long-clicks the row, taps 分享 and waits for the platforms sheet. */
    private Dialog shareSheet(View page) throws Exception {
        // The long-click opens the row's action dialog; its share entry then brings up the
        // platforms sheet, which the wait on ll_code catches once it is the latest dialog.
        rows(page).get(0).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_share).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.ll_code) != null);
        return ShadowDialog.getLatestDialog();
    }

    private HomeActivity home() {
        // setup drives create, start and resume; idling the main looper runs the work they posted
        // before the test looks at the views.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent(app, HomeActivity.class)).setup().get();
        ShadowLooper.idleMainLooper();
        return home;
    }

    private static View page(HomeActivity home, Class<? extends Fragment> cls) {
        // Returns the view of the first fragment of the given type; if there is none, it fails
        // with an AssertionError naming the page.
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f)) return f.getView();
        }
        throw new AssertionError("no page " + cls.getSimpleName());
    }

    private Intent next() {
        // getNextStartedActivity removes the Intent it returns, so each call reads the next one,
        // and null means nothing else was started.
        return shadowOf(app).getNextStartedActivity();
    }

    private void signIn() throws Exception {
        // The following next() drops the Intent that sign-in started, so later next() calls see
        // only the Intents from the test's own taps.
        Steps.signInWithQq();
        next();
    }

    /** A text kept by the server for the signed-in user, once the server has made its audio. */
    private VoiceText addText(String title, String content) throws Exception {
        // Adds the text for the signed-in user through the API client, then reads the new id from
        // the data field of the JSON reply.
        ResponseBody added = Steps.answer(o -> ApiServerClient.getInstance(app).addReadText(Conf.user.getUserId(), title, content,
                0, 50, 50, "", false, "", "", "", "", "", o));
        int id = new JSONObject(added.string()).getInt("data");
        VoiceText text = null;
        // Polls findReadTextById every 100 ms, up to 300 times (about 30 s), until the audio URL
        // is set; if the loop runs out, the last answer is returned.
        for (int i = 0; i < 300 && (text == null || TextUtils.isEmpty(text.getAudioUrl())); i++) {
            Thread.sleep(100);
            text = Steps.answer(o -> ApiServerClient.getInstance(app).findReadTextById(id, o));
        }
        return text;
    }

    private static List<String> titles(View page) {
        List<String> out = new ArrayList<>();
        for (View row : rows(page)) out.add(((TextView) row.findViewById(R.id.tv_title)).getText().toString());
        return out;
    }

    /** The list's data rows (those with a title), laid out as on screen. */
    private static List<View> rows(View page) {
        // A measure and layout pass at 1080 by 4000 px makes the RecyclerView bind and attach
        // rows; only rows that fit in that height become children.
        ViewGroup rv = page.findViewById(R.id.recyclerView);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        List<View> out = new ArrayList<>();
        // Children without a tv_title are not data rows and are skipped.
        for (int i = 0; i < rv.getChildCount(); i++) {
            if (rv.getChildAt(i).findViewById(R.id.tv_title) != null) out.add(rv.getChildAt(i));
        }
        return out;
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        Steps.waitFor(60, done);
    }
}
