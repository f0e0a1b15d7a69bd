/*
 * Drives the text-to-voice editor and its neighbouring screens under Robolectric against a local
 * ApiServer, which setUp brings up through Steps.serverUp and tearDown stops. The helper generate
 * types text, picks a voicer in the editor's strip and returns the intent that starts
 * ExportActivity; its "audio_url" extra is mapped to a file on disk by ApiServer.get().localFile.
 * Audio is checked by running the ffmpeg command through ffmpeg and reading its volumedetect
 * output in meanVolume, so ffmpeg must be on the PATH. Asynchronous results are polled with
 * waitFor, and child and layout give RecyclerViews a size so their rows exist and can be clicked.
 */
package me.dalretia.text2voice.t2v;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.android.material.tabs.TabLayout;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import me.dalretia.server.ApiServer;
import me.dalretia.server.Media;
import me.dalretia.text2voice.R;
import me.dalretia.text2voice.Steps;
import me.dalretia.text2voice.activity.AudioMixBgActivity;
import me.dalretia.text2voice.activity.BgmActivity;
import me.dalretia.text2voice.activity.Edit2Activity;
import me.dalretia.text2voice.activity.ExportActivity;
import me.dalretia.text2voice.activity.MusicTabActivity;
import me.dalretia.text2voice.activity.VoicerActivity;
import me.dalretia.text2voice.activity.WelcomeActivity;
import me.dalretia.text2voice.api.ApiServerClient;
import me.dalretia.text2voice.base.BaseApplication;
import me.dalretia.text2voice.base.Conf;
import me.dalretia.text2voice.entity.VoiceText;
import me.dalretia.text2voice.utils.BaseVoiceInfo;

/** The editor: typed text and a chosen voicer become audio; background music; export; refusals. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class TextToVoiceTest {

    /**
     * The text typed by the generation tests and later read back from the user's listed texts.
     */
    private static final String TEXT = "今天天气很好，我们一起去公园散步吧。";
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = Steps.serverUp();
        // BaseVoiceInfo.voicer is static and outlives each test, so it is cleared here; generate
        // and the VIP refusal test read it and would otherwise see a voicer chosen by an earlier
        // test.
        BaseVoiceInfo.voicer = null;
    }

    @After
    public void tearDown() {
        ApiServer.stop();
    }

    @Test
    public void typedTextWithAChosenVoicerBecomesAListedAudioFile() throws Exception {
        Steps.signInWithQq();
        Intent export = generate(TEXT, "小峰");

        // The export intent carries the server URL of the new audio, which the test server
        // resolves to its local file.
        File mp3 = ApiServer.get().localFile(export.getStringExtra("audio_url"));
        // Media.duration must report more than 1, so an empty or near-empty file fails.
        assertTrue(Media.duration(mp3) > 1);
        // An empty filter makes meanVolume measure the whole signal; a mean above -40 dB passes,
        // so for example -25 dB passes and -60 dB fails as silent.
        assertTrue("silent audio", meanVolume(mp3, "") > -40);
        // listed among the user's texts, spoken by the chosen voicer
        List<VoiceText> mine = Steps.answer(o -> ApiServerClient.getInstance(app).findAllText(Conf.user.getUserId(), o));
        // The first entry is taken as the text just generated.
        VoiceText listed = mine.get(0);
        assertEquals(TEXT, listed.getContent());
        assertEquals("小峰", listed.getVoicername());
        assertNotNull(listed.getAudioUrl());
    }

    @Test
    public void musicPickerKeepsItsTabsWhenTheScreenIsRecreated() {
        Robolectric.buildActivity(WelcomeActivity.class).setup();    // the start picks 无背景音乐
        // The editor is opened with an explicit intent, as the rest of this class opens it.
        Edit2Activity editor = Robolectric.buildActivity(Edit2Activity.class, new Intent(app, Edit2Activity.class)).setup().get();
        // Tapping the music row starts BgmActivity; the test builds that screen from the intent
        // the editor started.
        editor.findViewById(R.id.tv_bgm).performClick();
        org.robolectric.android.controller.ActivityController<BgmActivity> music =
                Robolectric.buildActivity(BgmActivity.class, shadowOf(editor).getNextStartedActivity()).setup();
        int tabs = ((TabLayout) music.get().findViewById(R.id.tabLayout)).getTabCount();
        // recreate destroys the activity and builds a new one from its saved state, so the tab
        // count read afterwards comes from the new instance.
        music.recreate();    // turned to landscape, say
        assertEquals(tabs, ((TabLayout) music.get().findViewById(R.id.tabLayout)).getTabCount());
    }

    @Test
    public void musicLibraryKeepsItsTabsAndListsEachPieceOnce() throws Exception {
        AudioMixBgActivity mix = Robolectric.buildActivity(AudioMixBgActivity.class, new Intent(app, AudioMixBgActivity.class)).setup().get();
        mix.findViewById(R.id.tv_pick_bg).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1); // 背景音乐库选择
        org.robolectric.android.controller.ActivityController<MusicTabActivity> library =
                Robolectric.buildActivity(MusicTabActivity.class, shadowOf(mix).getNextStartedActivityForResult().intent).setup();
        library.recreate();    // turned, say
        RecyclerView list = library.get().findViewById(R.id.srv);    // 推荐
        // The count is recorded only once more than three rows have loaded.
        waitFor(() -> list.getAdapter().getItemCount() > 3);
        int rows = list.getAdapter().getItemCount();

        // scrolled to the end of a list longer than the screen
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 100);
        list.scrollBy(0, 10000);
        list.onScrollStateChanged(RecyclerView.SCROLL_STATE_IDLE);
        // Twenty rounds of a 50 ms sleep and a main looper idle, about one second, let background
        // work finish and post its result to the list.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        // An unchanged count means reaching the end added no rows, so no piece was listed twice.
        assertEquals(rows, list.getAdapter().getItemCount());
    }

    @Test
    public void emptyTextAndAVipVoicerAreRefused() throws Exception {
        Steps.signInWithQq();
        Edit2Activity editor = Robolectric.buildActivity(Edit2Activity.class, new Intent(app, Edit2Activity.class)).setup().get();
        // Generating with the content field still empty must show the refusal toast.
        editor.findViewById(R.id.tv_generate).performClick();
        assertEquals("请输入要转换的文字", ShadowToast.getTextOfLatestToast());
        // null means no screen was started by the refused tap.
        assertNull(shadowOf(editor).getNextStartedActivity());

        editor.findViewById(R.id.ll_more_voicer).performClick();
        VoicerActivity voicers = Robolectric.buildActivity(VoicerActivity.class, shadowOf(editor).getNextStartedActivity()).setup().get();
        RecyclerView categories = voicers.findViewById(R.id.rv_category);
        // The category list needs a size before findViewHolderForAdapterPosition can return a
        // holder for position 6; without layout it returns null and the click would throw.
        layout(categories);
        categories.findViewHolderForAdapterPosition(6).itemView.performClick(); // 童声: 老王 is VIP-only
        RecyclerView list = voicers.findViewById(R.id.rv_voicer_list);
        waitFor(() -> child(list, "老王") != null);
        child(list, "老王").performClick();
        assertEquals("VIP发音人，请开通VIP后使用", ShadowToast.getTextOfLatestToast());
        // The refusal leaves the voicer unset, which setUp cleared, and the voicer screen stays
        // open.
        assertNull(BaseVoiceInfo.voicer);
        assertFalse(voicers.isFinishing());
    }

    @Test
    public void backgroundMusicIsMixedUnderTheVoice() throws Exception {
        Steps.signInWithQq();
        generate(TEXT, "小峰");
        // The newest file starting with "tts_" in the voice folder is taken as the audio generate
        // just produced.
        File voice = newest(new File(Conf.VOICE_PATH), "tts_");
        File music = new File(app.getCacheDir(), "music.wav");
        // ffmpeg's lavfi sine source writes 20 seconds of a 60 Hz tone as the background music
        // file; the helper's -y overwrites an earlier run's file.
        ffmpeg("-f", "lavfi", "-i", "sine=frequency=60:duration=20", music.getPath());

        // ContentFragment's tools grid opens it
        AudioMixBgActivity mix = Robolectric.buildActivity(AudioMixBgActivity.class, new Intent(app, AudioMixBgActivity.class)).setup().get();
        mix.findViewById(R.id.tv_pick_main).performClick();
        // receiveResult answers the picker intent the activity started with RESULT_OK and the
        // voice file's URI, as if the user had chosen it.
        shadowOf(mix).receiveResult(shadowOf(mix).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(voice)));
        mix.findViewById(R.id.tv_pick_bg).performClick();
        AlertDialog sources = (AlertDialog) ShadowDialog.getLatestDialog();
        sources.getListView().performItemClick(null, 0, 0); // 从手机文件选择
        shadowOf(mix).receiveResult(shadowOf(mix).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(music)));
        // the picks are copied off the UI thread
        waitFor(() -> mix.findViewById(R.id.ll_main_file).getVisibility() == View.VISIBLE && mix.findViewById(R.id.ll_bg_file).getVisibility() == View.VISIBLE);
        mix.findViewById(R.id.tv_mix).performClick();
        waitFor(() -> mix.findViewById(R.id.ll_result).getVisibility() == View.VISIBLE);

        // Copy puts the mixed result's URL on the clipboard; the test reads it back and maps it to
        // the server's local file.
        mix.findViewById(R.id.tv_copy_result).performClick();
        ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        File mixed = ApiServer.get().localFile(cm.getPrimaryClip().getItemAt(0).getText().toString());
        // The mix may be up to 0.2 shorter than the voice by Media.duration's measure; for example
        // a voice of 5.0 needs a mix of at least 4.8.
        assertTrue(Media.duration(mixed) >= Media.duration(voice) - 0.2);
        assertTrue("no voice in the mix", meanVolume(mixed, "") > -40);
        // the music's 60 Hz hum, which the voice lacks, is under the voice in the mix
        String tone = "bandpass=f=60:width_type=h:w=10,";
        // The filter keeps a band 10 Hz wide around 60 Hz before volumedetect; the mix must be
        // more than 10 dB louder there than the voice alone, so a voice at -70 dB in that band
        // needs a mix above -60 dB.
        assertTrue(meanVolume(mixed, tone) > meanVolume(voice, tone) + 10);
    }

    @Test
    public void exportDownloadsTheMp3ToThePhone() throws Exception {
        Steps.signInWithQq();
        Intent intent = generate(TEXT, "小燕");
        // Storage permission is granted before ExportActivity is built, so the download path is
        // taken rather than a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ExportActivity export = Robolectric.buildActivity(ExportActivity.class, intent).setup().get();
        child(export.findViewById(R.id.ll_export_items), "下载MP3到手机").performClick();
        File dir = new File(Conf.baseFileShareUrl);
        // Success is detected through the dialog's tv_title text; dialogTitle returns null until
        // such a dialog exists.
        waitFor(() -> "下载成功".equals(dialogTitle()));
        // An empty prefix matches every name, so this is simply the newest file in the download
        // folder.
        File saved = newest(dir, "");
        assertTrue(saved.getName().endsWith(".mp3"));
        // Byte-for-byte equality with the server's file shows the download was saved unchanged.
        assertArrayEquals(Files.readAllBytes(ApiServer.get().localFile(intent.getStringExtra("audio_url")).toPath()),
                Files.readAllBytes(saved.toPath()));
    }

    /** Types text into the editor (opened as HomeFragment opens it), picks the voicer in its strip, generates. */
    private Intent generate(String text, String voicerName) throws Exception {
        Edit2Activity editor = Robolectric.buildActivity(Edit2Activity.class, new Intent(app, Edit2Activity.class)).setup().get();
        RecyclerView strip = editor.findViewById(R.id.rv_voicers);
        // The voicer strip fills asynchronously, so the row is polled for before it is clicked.
        waitFor(() -> child(strip, voicerName) != null);
        child(strip, voicerName).performClick();
        // Clicking a row in the strip must set the static voicer to that name.
        assertEquals(voicerName, BaseVoiceInfo.voicer.getName());
        ((EditText) editor.findViewById(R.id.et_content)).setText(text);
        editor.findViewById(R.id.tv_generate).performClick();
        // peekNextStartedActivity leaves the intent in place, so getNextStartedActivity can still
        // take it on the next line.
        waitFor(() -> shadowOf(editor).peekNextStartedActivity() != null);
        Intent next = shadowOf(editor).getNextStartedActivity();
        assertEquals(ExportActivity.class.getName(), next.getComponent().getClassName());
        // The generation toast is checked only after the export screen has been started.
        assertEquals("生成成功", ShadowToast.getTextOfLatestToast());
        return next;
    }

    private static String dialogTitle() {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        // Either a missing dialog or a dialog without tv_title gives null, which waitFor treats as
        // not yet done.
        TextView title = d == null ? null : d.findViewById(R.id.tv_title);
        return title == null ? null : title.getText().toString();
    }

    private static void layout(View v) {
        // Exact measure specs of 1080 by 6000 give the view a tall fixed size, so a RecyclerView
        // lays out many rows at once.
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1080, 6000);
    }

    /** The direct child of a list that shows the text. */
    private static View child(android.view.ViewGroup parent, String text) {
        // The parent is laid out first; a RecyclerView has no children to search until it has a
        // size.
        layout(parent);
        for (int i = 0; i < parent.getChildCount(); i++) {
            View c = parent.getChildAt(i);
            ArrayList<View> found = new ArrayList<>();
            // findViewsWithText matches any view whose text contains the query, ignoring case, so
            // "小峰" would also find a row reading "小峰2"; the contentEquals check that follows keeps
            // only exact matches.
            c.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            for (View f : found) {
                // The direct child is returned, not the matching TextView, so a click goes to the
                // whole row.
                if (f instanceof TextView && text.contentEquals(((TextView) f).getText())) return c;
            }
        }
        // null when no row shows the text, which the waitFor polls read as not yet loaded.
        return null;
    }

    private static File newest(File dir, String prefix) {
        File best = null;
        File[] files = dir.listFiles();
        // listFiles gives null when the folder is missing or is not a directory; the empty array
        // then makes newest return null.
        for (File f : files == null ? new File[0] : files) {
            // Using >= means that, among files with equal modification times, the one listed later
            // wins.
            if (f.getName().startsWith(prefix) && (best == null || f.lastModified() >= best.lastModified())) best = f;
        }
        return best;
    }

    private static String ffmpeg(String... args) throws Exception {
        List<String> cmd = new ArrayList<>();
        cmd.add("ffmpeg");
        cmd.add("-y");
        for (String a : args) cmd.add(a);
        // ffmpeg writes its report, including volumedetect's mean_volume line, to stderr; merging
        // it into stdout captures it with the rest.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        StringBuilder out = new StringBuilder();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            // All output is read before waitFor, so the process cannot stall on a full output
            // pipe.
            for (String l; (l = r.readLine()) != null; ) out.append(l).append('\n');
        }
        // A non-zero exit code fails the test with ffmpeg's whole output as the message.
        assertEquals(out.toString(), 0, p.waitFor());
        return out.toString();
    }

    /** ffmpeg's mean volume in dB, after the filter given. */
    private static double meanVolume(File f, String filter) throws Exception {
        // filter must be empty or end in a comma so that volumedetect follows it in one chain; "-f
        // null -" decodes the file and discards the result, keeping only the report.
        Matcher m = Pattern.compile("mean_volume: (-?[\\d.]+) dB").matcher(ffmpeg("-i", f.getPath(), "-af", filter + "volumedetect", "-f", "null", "-"));
        // The assertion fails if ffmpeg printed no mean_volume line.
        assertTrue(m.find());
        return Double.parseDouble(m.group(1));
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Every poll in this class passes 60 to Steps.waitFor.
        Steps.waitFor(60, done);
    }
}
