/*
 * Runs the tools pages of the app in Robolectric. Each test opens a screen, feeds it files that
 * ffmpeg generates, presses its buttons, and checks the result files with ffprobe and ffmpeg's
 * volumedetect. setUp starts the local ApiServer through Steps.serverUp, which also gives the
 * application, and tearDown stops it. Screens whose work goes to the server show a result URL,
 * which ApiServer.get().localFile turns back into a file for measuring. Several screens take their
 * input from static fields, such as ShengChengActivity.voice and HeChengActivity.url, so a test
 * sets those before it opens the screen. File pickers are answered by handing a result to the
 * activity's shadow. Long-running work is awaited with waitFor, which polls with Steps.waitFor.
 */
package me.dalretia.text2voice.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.larswerkman.holocolorpicker.ColorPicker;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import me.dalretia.server.ApiServer;
import me.dalretia.text2pic.activity.MainActivity;
import me.dalretia.text2pic.activity.ShengChengActivity;
import me.dalretia.text2pic.activity.YulanActivity;
import me.dalretia.text2voice.R;
import me.dalretia.text2voice.Steps;
import me.dalretia.text2voice.activity.AudioConcatActivity;
import me.dalretia.text2voice.activity.AudioTrimActivity;
import me.dalretia.text2voice.activity.DialogueDubActivity;
import me.dalretia.text2voice.activity.GuanliActivity;
import me.dalretia.text2voice.activity.HeChengActivity;
import me.dalretia.text2voice.activity.LookActivity;
import me.dalretia.text2voice.activity.Md5ModifyActivity;
import me.dalretia.text2voice.activity.RecordActivity;
import me.dalretia.text2voice.base.BaseApplication;
import me.dalretia.text2voice.base.Conf;
import me.dalretia.text2voice.db.DBManager;
import me.dalretia.text2voice.entity.Text2Voice;
import me.dalretia.text2voice.view.TrimRangeView;

/** The audio, video and picture tools of the tools page, each on real files (ffmpeg makes them). */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class EditToolsTest {

    /**
     * The application from Steps.serverUp, used for intents, preferences and file locations.
     */
    private Application app;
    /**
     * A fresh temporary directory per test for the generated tones.
     */
    private File work;

    @Before
    public void setUp() throws Exception {
        app = Steps.serverUp();
        work = Files.createTempDirectory("edit").toFile();
    }

    @After
    public void tearDown() {
        ApiServer.stop();
    }

    @Test
    public void recordingBecomesAnMp3WithSound() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Marks the voiceprint consent as already given, so the record screen starts without
        // asking for it.
        app.getSharedPreferences("text2voice", Context.MODE_PRIVATE).edit().putBoolean("voiceprint_agreed_luyin", true).apply();
        // The microphone hears a 440 Hz tone, at the pace a real one would.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // Counts samples across reads, so the sine stays continuous from one buffer to the
            // next.
            private long frame;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Writes 16-bit samples little-endian, low byte first. The i + 1 < size test
                // leaves the last byte of an odd-sized buffer untouched.
                for (int i = 0; i + 1 < size; i += 2, frame++) {
                    // An amplitude of 12000 peaks at about -8.7 dBFS, comfortably above the -20 dB
                    // asserted later.
                    short s = (short) (12000 * Math.sin(2 * Math.PI * 440 * frame / 16000.0));
                    data[offset + i] = (byte) s;
                    data[offset + i + 1] = (byte) (s >> 8);
                }
                // At 16000 samples of 2 bytes, the mic gives 32000 bytes per second, so a
                // 3200-byte read waits 100 ms, like a real microphone.
                sleep(size * 1000L / 32000);
                return size;
            }
        });
        RecordActivity a = open(RecordActivity.class);
        a.findViewById(R.id.ll_start).performClick();
        // Lets the recording thread capture about 1.5 s of tone before the main looper's timers
        // run and stop is pressed.
        Thread.sleep(1500);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        a.findViewById(R.id.ll_stop).performClick();
        waitFor(() -> text(a, R.id.tv_record_state).equals("录音完成，可试听或保存"));
        // Exactly one record_*.mp3 is expected in the voice folder, which shows the stop step
        // wrote a single file.
        File[] mp3 = new File(Conf.VOICE_PATH).listFiles((d, n) -> n.startsWith("record_") && n.endsWith(".mp3"));
        assertEquals(1, mp3.length);
        assertTrue(duration(mp3[0]) > 1.0);
        assertTrue(maxVolume(mp3[0]) > -20);
    }

    @Test
    public void twoClipsConcatenate() throws Exception {
        AudioConcatActivity a = open(AudioConcatActivity.class);
        // The pick button starts a chooser activity, and its result is delivered by hand below.
        a.findViewById(R.id.tv_pick_empty).performClick();
        Intent picked = new Intent();
        ClipData clips = ClipData.newRawUri("a", Uri.fromFile(tone("one.wav", 1, 440)));
        // One clip is WAV and the other MP3, so the join has to handle mixed formats; they last 1
        // s and 2 s.
        clips.addItem(new ClipData.Item(Uri.fromFile(tone("two.mp3", 2, 660))));
        picked.setClipData(clips);
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, picked);
        // Both picked clips appear as rows in the file list.
        assertEquals(2, ((ViewGroup) a.findViewById(R.id.ll_file_list)).getChildCount());
        a.findViewById(R.id.tv_concat).performClick();
        waitFor(() -> a.findViewById(R.id.ll_result).getVisibility() == View.VISIBLE);
        File out = ApiServer.get().localFile(text(a, R.id.tv_result_url));
        // The joined clips last 1 + 2 = 3.0 s, within 0.15 s.
        assertEquals(3.0, duration(out), 0.15);
    }

    @Test
    public void clipIsTrimmedToTheChosenRange() throws Exception {
        AudioTrimActivity a = open(AudioTrimActivity.class);
        Uri uri = Uri.fromFile(tone("four.mp3", 4, 440));
        // The shadow retriever reports only metadata registered for a data source, so the 4000 ms
        // length is registered for this URI before it is picked.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, uri), MediaMetadataRetriever.METADATA_KEY_DURATION, "4000");
        a.findViewById(R.id.tv_pick_empty).performClick();
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(uri));
        ((TrimRangeView) a.findViewById(R.id.trim_range)).setRange(25, 75);
        a.findViewById(R.id.tv_trim).performClick();
        waitFor(() -> a.findViewById(R.id.ll_result).getVisibility() == View.VISIBLE);
        File out = ApiServer.get().localFile(text(a, R.id.tv_result_url));
        assertEquals(2.0, duration(out), 0.15);
    }

    @Test
    public void dialogueOfTwoLinesBecomesAudio() throws Exception {
        // The dialogue screen needs a signed-in user.
        Steps.signInWithQq();
        DialogueDubActivity a = open(DialogueDubActivity.class);
        // Waits until role B's label no longer ends with the unselected text, meaning the screen
        // has filled in its roles.
        waitFor(() -> !text(a, R.id.tv_role_b).endsWith("未选择"));
        ViewGroup lines = a.findViewById(R.id.ll_lines);
        ((EditText) lines.getChildAt(0).findViewById(R.id.et_line)).setText("你好，今天天气不错。");
        ((EditText) lines.getChildAt(1).findViewById(R.id.et_line)).setText("是啊，我们去公园吧。");
        a.findViewById(R.id.tv_start).performClick();
        waitFor(() -> a.findViewById(R.id.ll_result).getVisibility() == View.VISIBLE);
        File out = ApiServer.get().localFile(text(a, R.id.tv_result_url));
        assertTrue(duration(out) > 1.0);
        assertTrue(maxVolume(out) > -30);
        // The progress line reports two sentences, one for each line typed in.
        assertEquals("合成完成，共2句", text(a, R.id.tv_progress));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void typedTextBecomesAPictureOnTheChosenBackground() throws Exception {
        MainActivity main = open(MainActivity.class);
        ((EditText) main.findViewById(R.id.et_content)).setText("春眠不觉晓");
        main.findViewById(R.id.tv_next).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        // The next button must lead to the preview screen, which is then built from that same
        // intent.
        assertEquals(YulanActivity.class.getName(), next.getComponent().getClassName());
        YulanActivity yulan = Robolectric.buildActivity(YulanActivity.class, next).setup().visible().get();
        ((ColorPicker) yulan.findViewById(R.id.picker2)).setColor(Color.rgb(255, 230, 0));
        // The generate menu item is found by its title.
        yulan.onOptionsItemSelected(new RoboMenuItem().setTitle("生成"));
        Intent done = shadowOf(yulan).getNextStartedActivity();
        assertEquals(ShengChengActivity.class.getName(), done.getComponent().getClassName());
        BufferedImage png = ImageIO.read(new File(ShengChengActivity.url));
        // The bottom-right corner is expected to be plain background, in exactly the colour set on
        // picker2.
        assertEquals(Color.rgb(255, 230, 0), png.getRGB(png.getWidth() - 1, png.getHeight() - 1));
        int dark = 0;
        for (int x = 0; x < png.getWidth(); x++) {
            for (int y = 0; y < Math.min(png.getHeight(), 200); y++) {
                // The background's red is 255, so any pixel with red under 100 in the top 200 rows
                // counts as drawn text.
                if (Color.red(png.getRGB(x, y)) < 100) dark++;
            }
        }
        assertTrue("the text is drawn", dark > 20);
    }

    @Test
    public void savedVoiceIsListedInManageAndDeleted() throws Exception {
        // 保存/分享 (activity.ShengChengActivity) takes the voice from its static fields
        File wav = new File(Conf.VOICE_PATH, "问候.wav");
        // Creates the voice folder if it is missing, then writes 2048 zero bytes as the WAV; only
        // the file's existence and path matter here.
        wav.getParentFile().mkdirs();
        Files.write(wav.toPath(), new byte[2048]);
        // The shadow MediaPlayer plays only registered sources, so this path is given a 1000 ms
        // length.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(wav.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        Text2Voice voice = new Text2Voice();
        voice.setFileUrl(wav.getPath());
        voice.setContent("早上好");
        me.dalretia.text2voice.activity.ShengChengActivity.voice = voice;
        me.dalretia.text2voice.activity.ShengChengActivity.content = "早上好";
        me.dalretia.text2voice.activity.ShengChengActivity saved = open(me.dalretia.text2voice.activity.ShengChengActivity.class);
        assertEquals("保存/分享", saved.getSupportActionBar().getTitle());

        saved.findViewById(R.id.tv_manage).performClick();
        GuanliActivity manage = Robolectric.buildActivity(GuanliActivity.class, shadowOf(saved).getNextStartedActivity()).setup().get();
        ListView lv = manage.findViewById(R.id.lv);
        assertEquals(1, lv.getCount());
        assertEquals("早上好", ((Text2Voice) lv.getItemAtPosition(0)).getContent());
        // A long press on the first row opens the dialog whose delete button is pressed next.
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_del).performClick();
        assertEquals(0, lv.getCount());
        // Deleting removes both the list entry and the WAV file itself.
        assertFalse(wav.exists());
        // A freshly opened manage screen is also empty, so the row is gone from storage and not
        // only from the first screen's adapter.
        assertEquals(0, ((ListView) open(GuanliActivity.class).findViewById(R.id.lv)).getCount());
    }

    @Test
    public void leavingTheSaveScreenWhileItMakesTheMp3KeepsTheVoice() throws Exception {
        // MusicMixActivity's 合成 with no music: the voice's id as an extra, the rest in static fields
        File wav = new File(app.getExternalFilesDir(null), "Voice/晚安.wav");    // where it makes the MP3
        wav.getParentFile().mkdirs();
        // A real 1 s tone, because the MP3 is actually converted from this file.
        ffmpeg("-f", "lavfi", "-i", "sine=f=440:duration=1", wav.getPath());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(wav.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        Text2Voice voice = new Text2Voice();
        voice.setAuthorId("4242");
        voice.setFileUrl(wav.getPath());
        voice.setContent("晚安");
        DBManager db = new DBManager(app);
        // The stored row with author id "4242" is what the screen later reaches through its "id"
        // extra.
        db.add(voice);
        HeChengActivity.voiceName = wav.getName();
        HeChengActivity.url = wav.getPath();
        HeChengActivity.content = "晚安";
        HeChengActivity.from = "text2voice";
        ActivityController<HeChengActivity> saved = Robolectric.buildActivity(HeChengActivity.class,
                new Intent(app, HeChengActivity.class).putExtra("hasmusic", false).putExtra("id", "4242")).setup();
        // Starts the MP3 conversion, which is still running when the screen is torn down on the
        // next line.
        saved.get().findViewById(R.id.tv_mp3).performClick();
        saved.pause().stop().destroy();    // back, while the MP3 is made

        File mp3 = new File(wav.getParent(), "晚安.mp3");
        // Waits until the MP3 has some bytes in it.
        waitFor(() -> mp3.length() > 0);
        for (int i = 0; i < 20; i++) {    // the finished conversion reports back
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        // The stored voice still points at the WAV after the conversion finished with its screen
        // gone.
        assertEquals(wav.getPath(), db.getVoice("4242").getFileUrl());
        db.closeDB();
    }

    @Test
    public void bigPictureScreenSharesItsPicture() {
        LookActivity.outUrl = new File(app.getCacheDir(), "pic.png").getPath();
        LookActivity look = open(LookActivity.class);
        look.findViewById(R.id.tv_share).performClick();
        // The share button starts a chooser, and the send intent travels inside it as
        // EXTRA_INTENT.
        Intent send = shadowOf(look).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared stream is a plain file URI of outUrl.
        assertEquals(Uri.fromFile(new File(LookActivity.outUrl)), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void md5OfAVideoChangesAndItStillPlays() throws Exception {
        // picked files come from a document provider, which names their type
        File video = new File(app.getCacheDir(), "clip.mp4");
        // A 2 s clip with test-pattern video and a sine audio track; -shortest ends the file at
        // the shorter stream.
        ffmpeg("-f", "lavfi", "-i", "testsrc=size=160x120:rate=10", "-f", "lavfi", "-i", "sine=f=440",
                "-t", "2", "-pix_fmt", "yuv420p", "-shortest", video.getPath());
        Md5ModifyActivity a = open(Md5ModifyActivity.class);
        a.findViewById(R.id.ll_pick_empty).performClick();
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(
                FileProvider.getUriForFile(app, "me.dalretia.text2voice.fileProvider", video)));
        waitFor(() -> a.findViewById(R.id.ll_pick_file).getVisibility() == View.VISIBLE);    // the pick is copied off the UI thread
        a.findViewById(R.id.tv_modify).performClick();
        waitFor(() -> a.findViewById(R.id.ll_result).getVisibility() == View.VISIBLE);
        String oldMd5 = text(a, R.id.tv_old_md5);
        String newMd5 = text(a, R.id.tv_new_md5);
        // The new MD5 is shown as 32 hex characters.
        assertEquals(32, newMd5.length());
        assertNotEquals(oldMd5, newMd5);
        File[] out = new File(app.getExternalFilesDir(null), "md5").listFiles();
        assertEquals(1, out.length);
        // The output is exactly 16 bytes longer than the input, so the hash changes by adding
        // bytes rather than re-encoding.
        assertEquals(video.length() + 16, out[0].length());
        assertEquals(2.0, duration(out[0]), 0.2);
        // -xerror makes any decode error fatal, and ffmpeg() asserts a zero exit, so this checks
        // that the output still plays.
        ffmpeg("-v", "error", "-xerror", "-i", out[0].getPath(), "-f", "null", "-");
    }

    /** A tone of the given seconds and pitch, in the format of the name's extension. */
    private File tone(String name, int seconds, int hz) throws Exception {
        File f = new File(work, name);
        ffmpeg("-f", "lavfi", "-i", "sine=f=" + hz + ":d=" + seconds, f.getPath());
        return f;
    }

    private static void ffmpeg(String... args) throws Exception {
        // "-y" overwrites existing outputs and "-nostdin" stops ffmpeg from reading the test's
        // standard input.
        String[] cmd = new String[args.length + 3];
        cmd[0] = "ffmpeg";
        cmd[1] = "-y";
        cmd[2] = "-nostdin";
        System.arraycopy(args, 0, cmd, 3, args.length);
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // Reads all output before waitFor, so a full pipe cannot stall the process; the log
        // becomes the assert message on failure.
        String log = new String(p.getInputStream().readAllBytes());
        assertEquals(log, 0, p.waitFor());
    }

    private static double duration(File f) throws Exception {
        // csv=p=0 prints only the duration number, which is parsed directly.
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", f.getPath()).start();
        String out = new String(p.getInputStream().readAllBytes()).trim();
        p.waitFor();
        return Double.parseDouble(out);
    }

    /** The loudest sample in dB (0 is full scale; silence is -91). */
    private static double maxVolume(File f) throws Exception {
        // volumedetect writes to stderr, which is merged into the stream read below.
        Process p = new ProcessBuilder("ffmpeg", "-nostdin", "-i", f.getPath(), "-af", "volumedetect", "-f", "null", "-")
                .redirectErrorStream(true).start();
        String log = new String(p.getInputStream().readAllBytes());
        p.waitFor();
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("max_volume: (-?[\\d.]+) dB").matcher(log);
        assertTrue(log, m.find());
        return Double.parseDouble(m.group(1));
    }

    /**
     * Swallows the interrupt, so a read from the fake microphone always returns its full size.
     */
    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
        }
    }

    private <T extends Activity> T open(Class<T> cls) {
        // setup() takes the activity through create, start and resume before the test touches it.
        return Robolectric.buildActivity(cls, new Intent(app, cls)).setup().get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // the screens' own timers (polls, ticks) move with the clock
        Steps.waitFor(30, 50, done);
    }
}
