/*
 * Checks the saved-texts screens under Robolectric with native graphics and a local ApiServer for
 * each test. save writes a generated tone as a WAV file plus a DBManager row, and SearchActivity,
 * PlayVoiceActivity and the share dialog then work from those rows. The share test uses ZXing to
 * decode the QR image written under DCIM, recovers the server id from the link, and checks the
 * cloud list. The note test creates a note through the API and edits it in DetailActivity. Rows
 * are read by laying out the RecyclerView at a fixed size, and waitFor polls any condition that
 * depends on other threads.
 */
package me.dalretia.text2voice.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import me.dalretia.server.ApiServer;
import me.dalretia.text2voice.R;
import me.dalretia.text2voice.Steps;
import me.dalretia.text2voice.activity.DetailActivity;
import me.dalretia.text2voice.activity.ListActivity;
import me.dalretia.text2voice.activity.MyListActivity;
import me.dalretia.text2voice.activity.PlayVoiceActivity;
import me.dalretia.text2voice.activity.SearchActivity;
import me.dalretia.text2voice.api.ApiServerClient;
import me.dalretia.text2voice.api.ResultListener;
import me.dalretia.text2voice.api.ResultObserver;
import me.dalretia.text2voice.base.BaseApplication;
import me.dalretia.text2voice.base.Conf;
import me.dalretia.text2voice.db.DBManager;
import me.dalretia.text2voice.entity.Text2Voice;
import me.dalretia.text2voice.utils.PcmToWavUtil;
import me.dalretia.text2voice.utils.Utils;

/** Saved texts: the local list and its search, the player, sharing (upload, QR code, cloud list), note details. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SavedTextsTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = Steps.serverUp();
    }

    @After
    public void tearDown() {
        ApiServer.stop();
    }

    @Test
    public void savedTextsListAndSearchFindsAWordInOne() throws Exception {
        // Saved in this order, so the unfiltered list shows the newer row, 带伞, first.
        save("公园", "今天天气很好，我们去公园散步");
        save("带伞", "明天要下雨，出门记得带伞");
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, new Intent(app, SearchActivity.class)).setup().get();
        assertEquals(List.of("带伞", "公园"), titles(search));

        ((EditText) search.findViewById(R.id.et_search)).setText("散步");
        // Only the 公园 text contains 散步.
        search.findViewById(R.id.tv_search).performClick();
        assertEquals(List.of("公园"), titles(search));

        ((EditText) search.findViewById(R.id.et_search)).setText("下雪");
        search.findViewById(R.id.tv_search).performClick();
        // A word that is in neither text leaves the list empty.
        assertEquals(List.of(), titles(search));
    }

    @Test
    public void savedAudioPlaysAndNextGoesToTheNextItem() throws Exception {
        Text2Voice first = save("公园", "今天天气很好，我们去公园散步");
        Text2Voice second = save("带伞", "明天要下雨，出门记得带伞");
        // The two durations, 8000 and 60000 ms, differ, so the seek bar's max shows which item is
        // loaded.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(first.getFileUrl()), new ShadowMediaPlayer.MediaInfo(8000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(second.getFileUrl()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, new Intent(app, SearchActivity.class)).setup().get();
        row(search, "带伞").performClick();

        // The row tap's Intent is read from the search activity's shadow and used to build the
        // player.
        PlayVoiceActivity play = Robolectric.buildActivity(PlayVoiceActivity.class, shadowOf(search).getNextStartedActivity()).setup().get();
        assertEquals(second.getContent(), text(play, R.id.tv_content));
        SeekBar bar = play.findViewById(R.id.sb);
        // The player's clock only moves as the looper is idled, so each poll steps it 500 ms until
        // progress appears; the max then matches the 60000 ms item.
        waitFor(() -> {
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            return bar.getProgress() > 0;
        });
        assertEquals(60000, bar.getMax());

        // paused, the headphones come out: it stays paused, and play goes on from there
        play.findViewById(R.id.iv_play).performClick();
        app.sendBroadcast(new Intent(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        // The looper and the wall clock are both advanced, so any progress updates, posted or
        // threaded, have run before the paused position is taken.
        for (int i = 0; i < 4; i++) {
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            Thread.sleep(500);
        }
        // A further second of looper time and real time must leave progress where it was.
        int paused = bar.getProgress();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Thread.sleep(1500);
        ShadowLooper.idleMainLooper();
        assertEquals(paused, bar.getProgress());
        // Play again: progress must go past the paused position.
        play.findViewById(R.id.iv_play).performClick();
        waitFor(() -> {
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            return bar.getProgress() > paused;
        });

        // Next moves from 带伞 to the following list row, 公园, and loads its 8000 ms audio.
        play.findViewById(R.id.iv_next).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(first.getContent(), text(play, R.id.tv_content));
        assertEquals(8000, bar.getMax());
    }

    @Test
    public void sharingUploadsTheTextAndItsQrCodeReadsBack() throws Exception {
        // Uploading a share needs a signed-in user.
        Steps.signInWithQq();
        save("公园", "今天天气很好，我们去公园散步");
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, new Intent(app, SearchActivity.class)).setup().get();
        row(search, "公园").performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_share).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.ll_code) != null);
        // Choosing the QR code option saves a JPEG under DCIM.
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_code).performClick();

        String link = decodeQr(newestImage());
        // The id follows id=; its last dot-separated part gives the length of the server id, which
        // starts at index 6. For example, xxxxxx789.3 gives length 3 and server id 789.
        String shareId = link.substring(link.indexOf("id=") + 3);
        int idLength = Integer.parseInt(shareId.substring(shareId.lastIndexOf('.') + 1));
        String serverId = shareId.substring(6, 6 + idLength);
        assertTrue(link.startsWith("https://voice.share.example/teacherV2/index.html?id="));
        // save set authorId to a nanoTime string, so equality shows that sharing replaced it with
        // the server id carried in the link.
        assertEquals(serverId, new DBManager(app).getVoices().get(0).getAuthorId());

        // The upload also appears in the signed-in user's cloud list.
        MyListActivity cloud = Robolectric.buildActivity(MyListActivity.class, new Intent(app, MyListActivity.class)).setup().get();
        waitFor(() -> titles(cloud).size() == 1);
        assertEquals(List.of("公园"), titles(cloud));
    }

    @Test
    public void importListShowsAFilesDate() throws Exception {
        // A text file in the external Download folder for ListActivity to find.
        File txt = new File(Environment.getExternalStorageDirectory(), "Download/稿子.txt");
        txt.getParentFile().mkdirs();
        java.nio.file.Files.write(txt.toPath(), "你好".getBytes());
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        ShadowEnvironment.addExternalDir("sdcard");    // isExternalStorageManager reads the first external dir
        // as SearchActivity opens it once storage may be read
        ListActivity list = Robolectric.buildActivity(ListActivity.class, new Intent(app, ListActivity.class)).setup().get();
        RecyclerView rv = list.findViewById(R.id.rv);
        // Rows appear only after the scan, so each poll lays the list out again until an info view
        // exists.
        waitFor(() -> {
            rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
            rv.layout(0, 0, 480, 2000);
            return rv.findViewById(R.id.tv_info) != null;
        });
        String info = ((TextView) rv.findViewById(R.id.tv_info)).getText().toString();
        // The file time is cut down to whole seconds before formatting, for example 12345 ms
        // becomes 12000 ms; the info text must end with that date.
        assertTrue(info, info.endsWith(Utils.getDate(txt.lastModified() / 1000 * 1000)));
    }

    @Test
    public void noteDetailShowsAndSavesAnEdit() throws Exception {
        Steps.signInWithQq();
        AtomicLong id = new AtomicLong();
        // Creates the note through the API; the listener stores the new id from the data field,
        // and an error leaves id at 0, so the wait below times out.
        ApiServerClient.getInstance(app).insertNote(Conf.user.getUserId(), "先买菜，再做饭", "周末", "text2voice_android", 0,
                new ResultObserver<>(new ResultListener<ResponseBody>() {
                    @Override
                    public void complete(ResponseBody body) throws java.io.IOException, org.json.JSONException {
                        id.set(new JSONObject(body.string()).getLong("data"));
                    }

                    @Override
                    public void onError(Throwable e) {
                    }
                }));
        waitFor(() -> id.get() > 0);
        // noteId carries the server note's id; the same Intent is used again below to reopen the
        // note after saving.
        Intent open = new Intent(app, DetailActivity.class).putExtra("id", System.currentTimeMillis()).putExtra("noteId", id.get());
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, open).setup().get();
        waitFor(() -> "先买菜，再做饭".equals(text(detail, R.id.et_content)));
        assertEquals("周末", text(detail, R.id.et_title));
        // The note opens read-only; action_edit enables the content field.
        assertFalse(detail.findViewById(R.id.et_content).isEnabled());

        shadowOf(detail).clickMenuItem(R.id.action_edit);
        assertTrue(detail.findViewById(R.id.et_content).isEnabled());
        ((EditText) detail.findViewById(R.id.et_content)).setText("先买菜，再做饭，晚上散步");
        shadowOf(detail).clickMenuItem(R.id.action_save);
        // The save counts as done once an ACTION_ADD broadcast has gone out.
        waitFor(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "ACTION_ADD".equals(i.getAction())));

        // A fresh DetailActivity built from the same Intent must load the edited text, which shows
        // the edit was kept.
        DetailActivity again = Robolectric.buildActivity(DetailActivity.class, open).setup().get();
        waitFor(() -> "先买菜，再做饭，晚上散步".equals(text(again, R.id.et_content)));
    }

    /** Saves a synthesised text as the editor does: a WAV under the app's files and a row in the database. */
    private Text2Voice save(String title, String content) throws Exception {
        File dir = app.getExternalFilesDir(null);
        File pcm = new File(dir, title + ".pcm");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(pcm))) {
            // One second of a 440 Hz sine wave at 16000 samples per second and amplitude 8000,
            // written as 16-bit little-endian PCM, low byte first.
            for (int i = 0; i < 16000; i++) {
                short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 16000.0));
                out.writeByte(s & 0xff);
                out.writeByte((s >> 8) & 0xff);
            }
        }
        File wav = new File(dir, title + ".wav");
        // Wraps the raw PCM file into the WAV file that the row points to.
        PcmToWavUtil.convertAudioFiles(pcm.getPath(), wav.getPath(), 1, 16000, 16, 16);
        Text2Voice voice = new Text2Voice();
        // A nanoTime author id keeps rows apart; the share test checks that the upload replaces
        // it.
        voice.setAuthorId("" + System.nanoTime());
        voice.setContent(content);
        voice.setDuration(title);
        voice.setFileName(wav.getName());
        voice.setFileUrl(wav.getPath());
        voice.setFileSize("" + wav.length());
        voice.setFileTime("" + System.currentTimeMillis());
        voice.setMark("小燕");
        DBManager db = new DBManager(app);
        db.add(voice);
        // Closes the database, so every screen built later opens its own DBManager.
        db.closeDB();
        return voice;
    }

    /** The titles of the list's data rows, laid out as on screen. */
    private static List<String> titles(Activity a) {
        List<String> out = new ArrayList<>();
        for (View row : rows(a)) {
            out.add(((TextView) row.findViewById(R.id.tv_title)).getText().toString());
        }
        return out;
    }

    private static View row(Activity a, String title) {
        for (View row : rows(a)) {
            if (title.equals(((TextView) row.findViewById(R.id.tv_title)).getText().toString())) return row;
        }
        throw new AssertionError("no row " + title);
    }

    private static List<View> rows(Activity a) {
        RecyclerView rv = a.findViewById(R.id.recyclerView);
        // A layout pass at 480 by 2000 px makes the RecyclerView attach its rows; only ViewGroup
        // children that hold a tv_title count.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 2000);
        List<View> out = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            View child = rv.getChildAt(i);
            if (child instanceof ViewGroup && child.findViewById(R.id.tv_title) != null) out.add(child);
        }
        return out;
    }

    private static File newestImage() {
        // Picks, by lastModified, the newest .jpg in the external DCIM folder, which is the QR
        // image the share step just saved.
        File[] images = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM).listFiles((d, n) -> n.endsWith(".jpg"));
        File newest = images[0];
        for (File f : images) if (f.lastModified() > newest.lastModified()) newest = f;
        return newest;
    }

    private static String decodeQr(File image) throws Exception {
        java.awt.image.BufferedImage img = javax.imageio.ImageIO.read(image);
        // Reads every pixel as an ARGB int, the form RGBLuminanceSource takes, then binarises the
        // image and decodes one QR code.
        int[] pixels = img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
        RGBLuminanceSource source = new RGBLuminanceSource(img.getWidth(), img.getHeight(), pixels);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        Steps.waitFor(15, done);
    }
}
