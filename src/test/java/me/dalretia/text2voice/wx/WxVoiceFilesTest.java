/*
 * Robolectric tests that build a fake WeChat voice folder of three one-second WAV tones in setUp,
 * then drive WxListActivity, the screens it leads to and WxFloatUtilsService through clicks. The
 * list flows begin with showGrantedWxList, which answers the folder-access dialog and the
 * document-tree picker, and screens reached by a click are built by start() from the intent the
 * previous screen launched, so its extras carry over. The tests share the static Conf.user and
 * Conf.version, reset in setUp, and files under Conf.baseFileShareUrl, which they check by length
 * and by their first bytes. rows() lays a RecyclerView out before reading its children, since its
 * row views only exist after layout.
 */
package me.dalretia.text2voice.wx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.reinhard.wcvcodec.WcvCodec;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

import me.dalretia.server.ApiServer;
import me.dalretia.text2voice.R;
import me.dalretia.text2voice.adapter.MyFragmentPagerAdapter;
import me.dalretia.text2voice.Steps;
import me.dalretia.text2voice.base.BaseApplication;
import me.dalretia.text2voice.base.Conf;
import me.dalretia.text2voice.entity.User;
import me.dalretia.text2voice.entity.Version;
import me.dalretia.text2voice.service.WxFloatUtilsService;

/** WeChat voice files: the granted folder's list, contacts, MP3 playback, merging, voice change, forwarding, VIP gates. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class WxVoiceFilesTest {

    /**
     * One hour in milliseconds, used to space the voice files' modification times.
     */
    private static final long HOUR = 3600_000L;
    private Application app;
    /**
     * Taken once in setUp, so the three voice files and the merged WAV in a test are timed against
     * the same instant.
     */
    private long now;

    @Before
    public void setUp() throws Exception {
        ApiServer.start(18080);
        app = RuntimeEnvironment.getApplication();
        ExternalStorageDocuments.register();
        // Conf.user and Conf.version are static, so each test gets new ones; otherwise a VIP end
        // time set by one test could carry into withoutVipTheMergedVoiceOnlyPlays.
        Conf.user = new User();
        Conf.version = new Version();
        now = System.currentTimeMillis();
        // WeChat keeps voice under <account>/voice2/<hash>/<hash>/; chars 16-22 of a name are the contact.
        File voice2 = new File(Environment.getExternalStorageDirectory(), "Android/data/com.tencent.mm/MicroMsg/0123456789abcdef0123456789abcdef/voice2");
        // Modification times of three, two and one hour ago give the list its order; the newest,
        // zhangsa03, is the file the later tests reach as row 0.
        voice(new File(voice2, "aa/11/msg_202401010800zhangsa01.amr"), 1, now - 3 * HOUR);
        // The contact is cut by position, not by pattern: here the seven characters from index 16
        // are lisi000, digits included, which is why that contact is expected as lisi000 below.
        voice(new File(voice2, "bb/22/msg_202401010900lisi00002.amr"), 1, now - 2 * HOUR);
        voice(new File(voice2, "bb/22/msg_202401011000zhangsa03.amr"), 1, now - HOUR);
    }

    @After
    public void tearDown() {
        ApiServer.stop();
    }

    @Test
    public void grantedFolderListsVoiceFilesByDateAndContact() throws Exception {
        WxListActivity wx = showGrantedWxList();
        assertEquals(Arrays.asList("zhangsa", "lisi000", "zhangsa"), texts(rows(page(wx, 0)), R.id.tv_name));

        wx.bnv_menu.findViewById(R.id.action_contact).performClick();
        Map<String, String> counts = new HashMap<>();
        for (View row : rows(page(wx, 1))) {
            counts.put(text(row, R.id.tv_name), text(row, R.id.tv_more));
        }
        // The contacts page groups files by the cut name: zhangsa has the 01 and 03 files, lisi000
        // only one; a map is used so the check does not depend on the order of the contact rows.
        assertEquals(Map.of("zhangsa", "2条", "lisi000", "1条"), counts);

        rowWith(page(wx, 1), "zhangsa").performClick();
        // Clicking a contact launches WxPersonListActivity, whose toolbar title joins the name
        // with the count shown on the contacts page.
        Activity person = start(wx, WxPersonListActivity.class);
        assertEquals("zhangsa（2条）", ((Toolbar) person.findViewById(R.id.toolbar)).getTitle().toString());
    }

    @Test
    public void aVoiceFileConvertsToMp3AndPlays() throws Exception {
        WxListActivity wx = showGrantedWxList();
        File mp3 = new File(Conf.baseFileShareUrl + "wx_temp.mp3");
        // ShadowMediaPlayer only prepares data sources that have registered media info, so the MP3
        // the click writes is registered up front as 1000 ms long with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mp3.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        View newest = rows(page(wx, 0)).get(0);
        newest.findViewById(R.id.ll_voice2).performClick();
        // Runs what the click posted to the main looper before the checks.
        ShadowLooper.idleMainLooper();

        assertTrue(isMp3(mp3));
        // The speaker animation running is the test's sign that playback started.
        assertTrue(((AnimationDrawable) newest.findViewById(R.id.iv_voice).getBackground()).isRunning());
    }

    @Test
    public void aVoiceFileTurnsToTextThatATapCopies() throws Exception {
        WxListActivity wx = showGrantedWxList();
        rows(page(wx, 0)).get(0).findViewById(R.id.iv_toText).performClick();
        // Transcription finishes after the click returns, so the test polls until the latest
        // dialog shows the result title rather than idling the looper once.
        waitFor(() -> {
            TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.tv_title);
            return title != null && title.getText().toString().equals("识别后内容");
        });
        TextView text = ShadowDialog.getLatestDialog().findViewById(R.id.tv_text);
        // Tapping the recognised text is expected to put the same text on the clipboard.
        text.performClick();
        android.content.ClipboardManager cm = (android.content.ClipboardManager) wx.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        assertEquals(text.getText().toString(), String.valueOf(cm.getPrimaryClip().getItemAt(0).getText()));
    }

    @Test
    public void aVoiceFileThatWontDecodeClosesTheTranscribingDialog() throws Exception {
        File voice2 = new File(Environment.getExternalStorageDirectory(), "Android/data/com.tencent.mm/MicroMsg/0123456789abcdef0123456789abcdef/voice2");
        File broken = new File(voice2, "bb/22/msg_202401011000zhangsa03.amr");
        // Overwriting the newest file with bytes that are not audio makes its conversion fail.
        java.nio.file.Files.write(broken.toPath(), "not a voice".getBytes());
        // Restores the hour-old time setUp gave the file, so the three files keep the same times
        // as in the other tests.
        broken.setLastModified(now - HOUR);
        WxListActivity wx = showGrantedWxList();
        rows(page(wx, 0)).get(0).findViewById(R.id.iv_toText).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals("转码失败", ShadowToast.getTextOfLatestToast());
        // The failure must close the transcribing dialog, not only raise the toast.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void checkedFilesMergeIntoOneMp3() throws Exception {
        WxListActivity wx = showGrantedWxList();
        for (int i = 0; i < 2; i++) {
            // Ticks the two newest files, the zhangsa03 and lisi000 rows.
            rows(page(wx, 0)).get(i).findViewById(R.id.cb_wx).performClick();
        }
        ShadowLooper.idleMainLooper();
        // With files ticked the bottom menu is hidden, and the page's own tv_hc merge button is
        // used instead.
        assertEquals(View.GONE, wx.bnv_menu.getVisibility());
        page(wx, 0).findViewById(R.id.tv_hc).performClick();
        // WxHCActivity is built from the intent the merge button started, then its own merge
        // button is pressed.
        Activity hc = start(wx, WxHCActivity.class);
        hc.findViewById(R.id.tv_hc).performClick();

        waitFor(() -> shadowOf(hc).peekNextStartedActivity() != null);
        assertEquals(HCActivity.class.getName(), shadowOf(hc).getNextStartedActivity().getComponent().getClassName());
        // Each ticked file holds 32000 bytes of samples (one second at 16000 Hz, 16-bit mono, as
        // voice writes it), so the merged PCM is expected to be exactly 64000 bytes.
        assertEquals(2 * 32000, new File(Conf.baseFileShareUrl + "wx_hc.pcm").length());
        assertTrue(isMp3(new File(Conf.baseFileShareUrl + "wx_hc.mp3")));
    }

    @Test
    public void voiceChangeWritesAChangedFile() throws Exception {
        makeMergedMp3();
        // A VIP end time a day past Conf.CURRENT_TIME lets the voice-change button through;
        // withoutVipTheMergedVoiceOnlyPlays leaves it unset and gets the VIP toast instead.
        Conf.user.setEndTime(Conf.CURRENT_TIME + 24 * HOUR);
        Activity hc = Robolectric.buildActivity(HCActivity.class, new Intent(app, HCActivity.class)).setup().get();
        hc.findViewById(R.id.tv_biansheng).performClick();
        Activity change = start(hc, SoundChange2Activity.class);

        // The ll8 option is the one the test expects to set the tempo to 150%.
        change.findViewById(R.id.ll8).performClick();
        assertEquals("150%", text(change.getWindow().getDecorView(), R.id.tv_current_tempo));
        change.findViewById(R.id.tv_mp3).performClick();
        File mp3 = new File(Conf.baseFileShareUrl + "wx_soundchange.mp3");
        // Saving runs past the click, so the test waits for the toast starting with 已保存 before
        // reading the files.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("已保存"));

        assertTrue(isMp3(mp3));
        // At 150% tempo one second of voice becomes two thirds of a second.
        long changed = new File(Conf.baseFileShareUrl + "wx_soundchange.pcm").length();
        // 32000 / 1.5 is about 21333 bytes, and the tolerance of 32000 * 0.05 allows 1600 bytes
        // either side.
        assertEquals(32000 / 1.5, changed, 32000 * 0.05);
    }

    @Test
    public void forwardingShowsTheFileInTheFloatingWindow() throws Exception {
        makeMergedMp3();
        Conf.user.setEndTime(Conf.CURRENT_TIME + 24 * HOUR);
        // Reports the draw-over-other-apps permission as granted for the floating window
        // forwarding opens.
        ShadowSettings.setCanDrawOverlays(true);
        Activity hc = Robolectric.buildActivity(HCActivity.class, new Intent(app, HCActivity.class)).setup().get();
        hc.findViewById(R.id.tv_zhuanfa).performClick();

        // Forwarding is expected to start WxFloatUtilsService rather than an activity.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(WxFloatUtilsService.class.getName(), service.getComponent().getClassName());
        // Robolectric records the started service but does not run it, so the test creates it from
        // the same intent.
        Robolectric.buildService(WxFloatUtilsService.class, service).create();
        List<View> windows = ((ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(app.getSystemService(android.view.WindowManager.class))).getViews();
        // The floating window is taken to be the last view added to the window manager.
        View floating = windows.get(windows.size() - 1);
        assertEquals(List.of("合成的微信语音"), texts(rows(floating), R.id.tv_title));
    }

    @Test
    public void withoutVipTheMergedVoiceOnlyPlays() throws Exception {
        makeMergedMp3();
        Activity hc = Robolectric.buildActivity(HCActivity.class, new Intent(app, HCActivity.class)).setup().get();
        for (int id : new int[]{R.id.tv_biansheng, R.id.tv_share, R.id.tv_zhuanfa}) {
            // Reset before each click so every assertion sees that button's toast and not one left
            // by the previous button.
            ShadowToast.reset();
            hc.findViewById(id).performClick();
            assertEquals("请开通VIP", ShadowToast.getTextOfLatestToast());
        }
        // Without VIP none of the three buttons may start an activity or a service, or open a
        // dialog.
        assertNull(shadowOf(hc).getNextStartedActivity());
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void contactsTabOpensAfterTheScreenIsRecreated() {
        org.robolectric.android.controller.ActivityController<WxListActivity> c =
                Robolectric.buildActivity(WxListActivity.class, new Intent(app, WxListActivity.class)).setup();
        // recreate() destroys the activity and builds a new one from its saved state, so c.get()
        // below returns the new instance.
        c.recreate();
        c.get().bnv_menu.findViewById(R.id.action_contact).performClick();
        ShadowLooper.idleMainLooper();
        // Page 1 is the contacts page, as in page().
        assertEquals(1, c.get().vp.getCurrentItem());
    }

    /** WxListActivity (nothing in the app opens it) from a plain Intent; the user grants Android/data when asked. */
    private WxListActivity showGrantedWxList() throws Exception {
        WxListActivity wx = Robolectric.buildActivity(WxListActivity.class, new Intent(app, WxListActivity.class)).setup().get();
        // setup() leaves the folder-access dialog showing; its OK button is expected to start the
        // system folder picker.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
        Intent pick = shadowOf(wx).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
        // Answers the picker as if the user had chosen the tree ExternalStorageDocuments.TREE.
        shadowOf(wx).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse(ExternalStorageDocuments.TREE)));
        // Listing finishes after the result arrives, so this waits for all three rows and for the
        // latest dialog to close.
        waitFor(() -> rows(page(wx, 0)).size() == 3 && !ShadowDialog.getLatestDialog().isShowing());
        return wx;
    }

    /** The view of the pager's page i: 0 the voice files, 1 the contacts. */
    private static View page(WxListActivity wx, int i) {
        return ((MyFragmentPagerAdapter) wx.vp.getAdapter()).getItem(i).getView();
    }

    /** One second of a tone as a WAV, under a WeChat name: ffmpeg reads it by its content (WeChat's own SILK it cannot). */
    private static void voice(File file, int seconds, long modified) throws Exception {
        file.getParentFile().mkdirs();
        // 16000 samples a second at 2 bytes each make 32000 bytes a second, the figure the merge
        // and voice-change tests check against.
        int bytes = seconds * 32000;
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeBytes("RIFF");
            // The RIFF size counts the 36 header bytes after this field plus the data; WAV numbers
            // are little-endian while DataOutputStream writes big-endian, hence reverseBytes here
            // and below.
            out.writeInt(Integer.reverseBytes(36 + bytes));
            out.writeBytes("WAVEfmt ");
            out.writeInt(Integer.reverseBytes(16));
            // The fmt chunk: PCM format 1, one channel, 16000 Hz, byte rate 32000 (16000 × 2),
            // block align 2 and 16 bits per sample.
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeInt(Integer.reverseBytes(16000));
            out.writeInt(Integer.reverseBytes(32000));
            out.writeShort(Short.reverseBytes((short) 2));
            out.writeShort(Short.reverseBytes((short) 16));
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(bytes));
            for (int i = 0; i < bytes / 2; i++) {
                // A 440 Hz sine at amplitude 8000, well inside the 16-bit range, one 2-byte sample
                // per step.
                out.writeShort(Short.reverseBytes((short) (8000 * Math.sin(2 * Math.PI * 440 * i / 16000.0))));
            }
        }
        // Set after the stream is closed, so the write cannot move the time again.
        file.setLastModified(modified);
    }

    /** HCActivity's file, as WxHCActivity leaves it. */
    private void makeMergedMp3() throws Exception {
        File wav = new File(app.getCacheDir(), "hc.wav");
        voice(wav, 1, now);
        // Creates the share folder so the codec can write wx_hc.mp3 into it.
        new File(Conf.baseFileShareUrl).mkdirs();
        // The test treats 0 from WcvCodec.decode as success; hc.pcm stays in the cache dir and
        // only the MP3 goes where HCActivity reads it.
        assertEquals(0, WcvCodec.decode(wav.getPath(), app.getCacheDir() + "/hc.pcm", Conf.baseFileShareUrl + "wx_hc.mp3"));
    }

    private static boolean isMp3(File f) throws Exception {
        byte[] head = new byte[3];
        try (java.io.FileInputStream in = new java.io.FileInputStream(f)) {
            // A file shorter than 3 bytes cannot be an MP3.
            if (in.read(head) != 3) return false;
        }
        // An MP3 starts either with an ID3 tag or directly with a frame, whose first byte is 0xff.
        return new String(head, "ISO-8859-1").equals("ID3") || (head[0] & 0xff) == 0xff;
    }

    private Activity start(Activity from, Class<? extends Activity> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        // Building from the recorded intent keeps the extras the previous screen put in it.
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    /** The list rows (views holding a tv_name or tv_title) of the first RecyclerView under root, laid out as on screen. */
    private static List<View> rows(View root) {
        RecyclerView rv = findRecycler(root);
        // A RecyclerView only creates its row views during layout, so it is measured and laid out
        // at 480 × 3000 px, tall enough for every row these tests create.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 3000);
        List<View> out = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            View child = rv.getChildAt(i);
            if (child instanceof ViewGroup && (child.findViewById(R.id.tv_name) != null || child.findViewById(R.id.tv_title) != null)) out.add(child);
        }
        return out;
    }

    private static RecyclerView findRecycler(View v) {
        if (v instanceof RecyclerView) return (RecyclerView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                RecyclerView r = findRecycler(((ViewGroup) v).getChildAt(i));
                if (r != null) return r;
            }
        }
        return null;
    }

    private static View rowWith(View root, String name) {
        // Fails the test with the missing name rather than returning null.
        for (View row : rows(root)) if (name.equals(text(row, R.id.tv_name))) return row;
        throw new AssertionError("no row " + name);
    }

    private static List<String> texts(List<View> rows, int id) {
        List<String> out = new ArrayList<>();
        for (View row : rows) out.add(text(row, id));
        return out;
    }

    private static String text(View root, int id) {
        // A root without that id gives null from findViewById, so the call throws and the test
        // fails.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        Steps.waitFor(10, 200, done);
    }
}
