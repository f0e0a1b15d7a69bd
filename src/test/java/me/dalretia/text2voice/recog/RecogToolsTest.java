/*
 * Drives the app's recognition, OCR, text-check, AI-writing and voice-clone screens under
 * Robolectric, with setUp calling Steps.serverUp and tearDown calling ApiServer.stop around each
 * test. Each test opens a screen, feeds it input the way a user would (a picked image, a picked or
 * recorded audio file, typed text, taps), then polls with waitFor until the screen shows an
 * answer. Images are drawn with AWT, and speech is made with the external espeak-ng and ffmpeg
 * commands, which must be runnable on the host. The text and allText helpers read what the views
 * show, and pickImage and transcribe step through the pick dialogs and activity results.
 */
package me.dalretia.text2voice.recog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.text.format.Formatter;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

import me.dalretia.server.ApiServer;
import me.dalretia.text2voice.R;
import me.dalretia.text2voice.Steps;
import me.dalretia.text2voice.activity.AiCopywritingActivity;
import me.dalretia.text2voice.activity.Audio2TextActivity;
import me.dalretia.text2voice.activity.OcrResultActivity;
import me.dalretia.text2voice.activity.OcrTextActivity;
import me.dalretia.text2voice.activity.PinyinCorrectActivity;
import me.dalretia.text2voice.activity.PlayAudio2Activity;
import me.dalretia.text2voice.activity.SensitiveCheckActivity;
import me.dalretia.text2voice.activity.Speech2TextActivity;
import me.dalretia.text2voice.activity.TextExtractActivity;
import me.dalretia.text2voice.activity.Voice2TextActivity;
import me.dalretia.text2voice.activity.VoiceCloneActivity;
import me.dalretia.text2voice.activity.VoiceCloneAgreementActivity;
import me.dalretia.text2voice.activity.VoiceFileListActivity;
import me.dalretia.text2voice.base.BaseApplication;
import me.dalretia.text2voice.entity.AudioFile;
import me.dalretia.text2voice.uc.Login2Activity;
import me.dalretia.text2voice.utils.LocalMusicUtils;

/** Recognition, OCR, text checks, AI writing and voice cloning, each screen opened as its caller opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class RecogToolsTest {

    /**
     * Holds the application returned by Steps.serverUp, used for intents, permissions and the
     * cache directory.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = Steps.serverUp();
        // Both permissions are granted up front, so screens that pick files or record audio are
        // not stopped by a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
    }

    @After
    public void tearDown() {
        ApiServer.stop();
    }

    @Test
    public void printedImageGivesItsTextOnTheResultScreen() throws Exception {
        Steps.signInWithQq();
        OcrTextActivity ocr = open(OcrTextActivity.class);    // ContentFragment "图片转文字"
        pickImage(ocr, R.id.ll_empty, printed("HELLO OCR 2024"));
        ocr.findViewById(R.id.btn_recognize).performClick();

        Intent[] shown = new Intent[1];
        waitFor(() -> {
            // Drains the started-activity queue, skipping other intents, until one targets the
            // result screen. The array lets the lambda keep the match between polls.
            for (Intent i; shown[0] == null && (i = shadowOf(ocr).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(OcrResultActivity.class.getName())) shown[0] = i;
            }
            return shown[0] != null;
        });
        OcrResultActivity result = Robolectric.buildActivity(OcrResultActivity.class, shown[0]).setup().get();
        // The text from the block list and the plain view is concatenated, so the test passes if
        // either one shows the string.
        String text = allText(result.findViewById(R.id.ll_blocks)) + text(result, R.id.tv_plain);
        assertTrue(text, text.contains("HELLO OCR 2024"));
    }

    @Test
    public void extractScreenReadsAnImage() throws Exception {
        TextExtractActivity extract = open(TextExtractActivity.class);    // ContentFragment "文案提取"
        // With nothing pasted and no image, submitting only shows a toast.
        extract.findViewById(R.id.tv_submit).performClick();
        assertEquals("请粘贴分享链接或文案", ShadowToast.getTextOfLatestToast());

        // The image tab must be chosen first, so that the image box is the one that opens the
        // picker.
        extract.findViewById(R.id.ll_tab_image).performClick();
        pickImage(extract, R.id.box_image_pick, printed("SPEAK THIS TEXT"));
        extract.findViewById(R.id.tv_submit).performClick();
        waitFor(() -> extract.findViewById(R.id.tv_result).getVisibility() == View.VISIBLE);
        assertEquals("SPEAK THIS TEXT", text(extract, R.id.tv_result).trim());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)    // real text layout, so a tap finds its character
    public void pinyinShowsForAPickedPolyphone() throws Exception {
        // As Edit2Activity opens it for its text.
        PinyinCorrectActivity p = Robolectric.buildActivity(PinyinCorrectActivity.class,
                new Intent(app, PinyinCorrectActivity.class).putExtra(PinyinCorrectActivity.EXTRA_TEXT, "他去银行存钱")).setup().visible().get();
        TextView tv = p.findViewById(R.id.tv_text);
        // The tap helper reads the view's layout, so it must wait until the layout exists.
        waitFor(() -> tv.getVisibility() == View.VISIBLE && tv.getLayout() != null);

        tap(tv, 3);    // 行
        Dialog sheet = ShadowDialog.getLatestDialog();
        LinearLayout readings = sheet.findViewById(R.id.ll_readings);
        View hang = null;
        for (int i = 0; i < readings.getChildCount(); i++) {
            // hang ends up as the last reading row whose text starts with the toned reading, and
            // stays null if no row does.
            if (allText(readings.getChildAt(i)).startsWith("háng")) hang = readings.getChildAt(i);
        }
        assertTrue(allText(readings), allText(readings).contains("建议"));
        hang.performClick();
        // Choosing a reading shows it in parentheses right after the character.
        assertEquals("他去银行(háng)存钱", tv.getText().toString());

        p.findViewById(R.id.tv_confirm).performClick();
        // The returned content marks the character in brackets with its pinyin and tone number, so
        // háng becomes hang2.
        assertEquals("他去银[行=hang2]存钱", shadowOf(p).getResultIntent().getStringExtra("content"));
    }

    @Test
    public void sensitiveWordIsMarkedAndCleanTextPasses() throws Exception {
        SensitiveCheckActivity s = Robolectric.buildActivity(SensitiveCheckActivity.class,
                new Intent(app, SensitiveCheckActivity.class).putExtra(SensitiveCheckActivity.EXTRA_TEXT, "这是全网最低价的好东西")).setup().get();
        waitFor(() -> text(s, R.id.tv_count).startsWith("共命中"));
        // One phrase in the sample text is expected to be hit, and the word list begins with it
        // numbered 1.
        assertEquals("共命中 1 处", text(s, R.id.tv_count));
        assertTrue(allText(s.findViewById(R.id.ll_words)).startsWith("1. 全网最低"));

        SensitiveCheckActivity clean = Robolectric.buildActivity(SensitiveCheckActivity.class,
                new Intent(app, SensitiveCheckActivity.class).putExtra(SensitiveCheckActivity.EXTRA_TEXT, "今天天气很好，我们去公园散步")).setup().get();
        waitFor(() -> text(clean, R.id.tv_count).startsWith("共命中"));
        assertEquals("共命中 0 处", text(clean, R.id.tv_count));
        // When nothing is hit, the list holds only the message saying so.
        assertEquals("未检测到敏感词", allText(clean.findViewById(R.id.ll_words)));
    }

    @Test
    public void spokenEnglishFilesComeBackAsTheirText() throws Exception {
        Steps.signInWithQq();
        Speech2TextActivity s = open(Speech2TextActivity.class);    // ContentFragment "语音转文字"
        s.findViewById(R.id.ll_tab_file).performClick();
        String first = transcribe(s, "The children are playing in the garden.");
        // The match is case-sensitive and needs any one of the lowercase words as a whole word.
        assertTrue(first, first.matches(".*\\b(children|playing|garden)\\b.*"));

        // The first file is removed before the second pick, so the second result cannot come from
        // the first file.
        s.findViewById(R.id.tv_file_remove).performClick();
        String second = transcribe(s, "Please open the window.");
        assertTrue(second, second.matches(".*\\b(please|open|window)\\b.*"));
    }

    @Test
    public void shortSpeechIsSavedWithItsAudioAndOpensInThePlayer() throws Exception {
        // The microphone hears the sentence, then silence; the recogniser paces its reads.
        byte[] speech = pcm16k("The children are playing in the garden.");
        // The shadow microphone returns the synthesised PCM in order across reads and then zeros
        // as silence. Every read is filled to the full requested size.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private int at;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++, at++) data[offset + i] = at < speech.length ? speech[at] : 0;
                return size;
            }
        });
        Audio2TextActivity menu = open(Audio2TextActivity.class);
        menu.findViewById(R.id.ll_short).performClick();
        // The menu starts the recorder through the application, so the intent is taken from the
        // application's shadow.
        Voice2TextActivity v = Robolectric.buildActivity(Voice2TextActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        waitFor(() -> text(v, R.id.et_neirong).matches(".*\\b(children|playing|garden)\\b.*"));
        String heard = text(v, R.id.et_neirong);
        v.findViewById(R.id.tv_save).performClick();

        menu.findViewById(R.id.ll_list).performClick();
        VoiceFileListActivity list = Robolectric.buildActivity(VoiceFileListActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        ViewGroup rv = list.findViewById(R.id.rv);
        // The list is measured and laid out at a fixed 480 x 2000 px, so its adapter binds rows
        // that can be found and clicked.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 2000);
        View row = rv.findViewById(R.id.tv_info);
        while (row.getParent() != rv) row = (View) row.getParent();
        row.performClick();
        Intent open = shadowOf(list).getNextStartedActivity();
        AudioFile audio = (AudioFile) open.getSerializableExtra("audio");
        File wav = new File(audio.getFileUrl());
        // The saved size string must equal the WAV's actual length in bytes.
        assertEquals(wav.length(), Long.parseLong(audio.getFileSize()));
        // 16 kHz mono 16-bit audio is 32000 bytes per second, so bytes / 32 gives milliseconds.
        // For example, 64000 bytes is 2000 ms. The 1000 ms tolerance allows for the trailing
        // silence recorded.
        assertEquals(speech.length / 32, audio.getDuration(), 1000);    // the utterance and the pause after it
        String info = allText(row);
        assertTrue(info, info.contains(LocalMusicUtils.formatTime(audio.getDuration())) && info.contains("短语音转写")
                && info.contains(Formatter.formatFileSize(app, wav.length())));

        // The shadow player is told the duration so the player screen can prepare the file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(wav.getPath()), new ShadowMediaPlayer.MediaInfo((int) audio.getDuration(), 0));
        PlayAudio2Activity player = Robolectric.buildActivity(PlayAudio2Activity.class, open).setup().get();
        assertEquals(heard, text(player, R.id.et_content));
    }

    @Test
    public void loginAndVipGatesHoldForANewUser() throws Exception {
        Audio2TextActivity menu = open(Audio2TextActivity.class);
        menu.findViewById(R.id.ll_timing2).performClick();
        // A signed-out user gets a toast and is sent to the login screen.
        assertEquals("请登录", ShadowToast.getTextOfLatestToast());
        assertEquals(Login2Activity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        Steps.signInWithQq();
        menu.findViewById(R.id.ll_file).performClick();
        // A signed-in user without VIP is stopped with a toast.
        assertEquals("非VIP用户请开通VIP", ShadowToast.getTextOfLatestToast());

        VoiceCloneActivity clone = open(VoiceCloneActivity.class);    // ContentFragment "声音克隆"
        clone.findViewById(R.id.tv_agree_link).performClick();
        // The agreement page is started for a result, so its result is handed back through
        // receiveResult below.
        Intent agreement = shadowOf(clone).getNextStartedActivityForResult().intent;
        VoiceCloneAgreementActivity page = Robolectric.buildActivity(VoiceCloneAgreementActivity.class, agreement).setup().get();
        assertEquals("file:///android_asset/voice_clone_agreement.html", shadowOf((android.webkit.WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
        page.findViewById(R.id.tv_agree).performClick();
        shadowOf(clone).receiveResult(agreement, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        assertEquals(View.VISIBLE, clone.findViewById(R.id.iv_agree_check).getVisibility());

        clone.findViewById(R.id.tv_start).performClick();
        // This dialog is the platform AlertDialog, not the androidx one used by the image source
        // picker.
        android.app.AlertDialog vip = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("创建克隆音色为VIP专享，开通VIP后即可使用", shadowOf(vip).getMessage().toString());
    }

    @Test
    public void aiCopywritingRefusesAnEmptyTopicAndShowsTheServersAnswer() throws Exception {
        AiCopywritingActivity ai = open(AiCopywritingActivity.class);    // ContentFragment "AI文案写作"
        ai.findViewById(R.id.btn_generate).performClick();
        // An empty topic is refused before anything else, here while still signed out.
        assertEquals("请先填写文案主题", ShadowToast.getTextOfLatestToast());

        Steps.signInWithQq();
        // A scene chip fills the prompt with its fixed text.
        ai.findViewById(R.id.tv_scene_product).performClick();
        assertEquals("写一段产品介绍文案", ((EditText) ai.findViewById(R.id.et_prompt)).getText().toString());
        ai.findViewById(R.id.btn_generate).performClick();
        // String.valueOf turns a missing toast into "null", so the check cannot throw before a
        // toast appears.
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("生成失败"));
        assertEquals("生成失败：AI 写作暂不可用", ShadowToast.getTextOfLatestToast());
        // On failure the result area stays hidden.
        assertEquals(View.GONE, ai.findViewById(R.id.ll_result).getVisibility());
    }

    // ---- helpers ----

    /** Taps the picker, chooses the album in the source dialog and answers the album with the file. */
    private void pickImage(Activity a, int picker, File image) {
        a.findViewById(picker).performClick();
        AlertDialog source = (AlertDialog) ShadowDialog.getLatestDialog();
        // Clicks list position 1 of the source dialog, which is the album entry.
        source.getListView().performItemClick(null, 1, 1);
        // Idling runs the click handler, so the album intent has been started before it is read.
        ShadowLooper.idleMainLooper();
        Intent album = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, album.getAction());
        shadowOf(a).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
    }

    /** The English sentence spoken by espeak-ng as 16 kHz mono 16-bit PCM. */
    private byte[] pcm16k(String sentence) throws Exception {
        File wav = new File(app.getCacheDir(), "said.wav"), pcm = new File(app.getCacheDir(), "said.pcm");
        // A nonzero exit code fails the test, so a missing or failing espeak-ng shows up here and
        // not as bad audio.
        assertEquals(0, new ProcessBuilder("espeak-ng", "-v", "en-us+f2", "-s", "150", "-w", wav.getPath(), sentence).start().waitFor());
        // Converts the synthesised WAV into raw little-endian 16-bit, 16 kHz, mono samples with no
        // header, the form the shadow microphone hands out.
        assertEquals(0, new ProcessBuilder("ffmpeg", "-y", "-v", "error", "-i", wav.getPath(), "-ar", "16000", "-ac", "1", "-f", "s16le", pcm.getPath())
                .redirectErrorStream(true).start().waitFor());
        return java.nio.file.Files.readAllBytes(pcm.toPath());
    }

    /** Speaks the English sentence into a WAV with espeak-ng, picks it in file mode and starts; the text shown. */
    private String transcribe(Speech2TextActivity s, String sentence) throws Exception {
        File wav = new File(app.getCacheDir(), "speech.wav");
        // espeak-ng writes its own WAV, and that file is picked as it is without conversion.
        assertEquals(0, new ProcessBuilder("espeak-ng", "-v", "en-us+f2", "-s", "150", "-w", wav.getPath(), sentence).start().waitFor());
        s.findViewById(R.id.ll_file_pick).performClick();
        Intent pick = shadowOf(s).getNextStartedActivityForResult().intent;
        shadowOf(s).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(wav)));
        Steps.waitFor(30, () -> s.findViewById(R.id.ll_file_info).getVisibility() == View.VISIBLE);    // the pick is copied off the UI thread
        s.findViewById(R.id.tv_file_start).performClick();
        Steps.waitFor(180, 1000, () -> "识别完成".equals(text(s, R.id.tv_file_status)));    // the screen polls every 5 s
        return text(s, R.id.tv_result_content);
    }

    /** A PNG with the text printed large, black on white. */
    private File printed(String text) throws Exception {
        // The canvas is 900 x 160, the text is 56 pt bold, and it is drawn at x 30 with its
        // baseline at y 100, which keeps it inside the image for the short strings used here.
        BufferedImage img = new BufferedImage(900, 160, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 900, 160);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 56));
        g.drawString(text, 30, 100);
        g.dispose();
        File f = new File(app.getCacheDir(), "printed.png");
        ImageIO.write(img, "png", f);
        return f;
    }

    /** A tap on the character at index of the text view's layout. */
    private static void tap(TextView tv, int index) {
        Layout layout = tv.getLayout();
        int line = layout.getLineForOffset(index);
        // The x coordinate is the midpoint between the character's left edge and the next
        // character's left edge, shifted by the padding. It needs index + 1 to be a valid offset.
        float x = tv.getTotalPaddingLeft() + (layout.getPrimaryHorizontal(index) + layout.getPrimaryHorizontal(index + 1)) / 2;
        // The y coordinate is the vertical middle of that character's line, also shifted by the
        // padding.
        float y = tv.getTotalPaddingTop() + (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f;
        long t = SystemClock.uptimeMillis();
        tv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event comes 50 ms after the down at the same point, which reads as a single tap
        // rather than a long press.
        tv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static <T extends Activity> T open(Class<T> cls) {
        // Each screen is built from an explicit intent to its own class, and setup runs it through
        // create, start and resume.
        return Robolectric.buildActivity(cls, new Intent(RuntimeEnvironment.getApplication(), cls)).setup().get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String allText(View v) {
        // Any TextView, including EditText and buttons, returns its own text without descending
        // further.
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) {
            // Child texts are joined depth-first with no separator, so callers match with contains
            // or startsWith.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(allText(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // OCR and the server's other tools may be slow on a busy machine.
        Steps.waitFor(180, done);
    }
}
