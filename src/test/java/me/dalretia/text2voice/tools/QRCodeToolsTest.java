/*
 * Exercises the QR-code screens under Robolectric with native graphics, so generated bitmaps carry
 * real pixels that ZXing's QRCodeReader can decode back to text. Most tests start at the
 * QRCodeActivity hub, click one of its rows, build the activity that click queued, fill its fields
 * and press ok. make and readShownCode do this for the text, link and phone rows and require the
 * result to open QRCodeShowActivity. listed reads the made and scanned histories. The audio tests
 * feed the recorder timed silence through hearSilence, and only the recording test starts
 * ApiServer.
 */
package me.dalretia.text2voice.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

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
import org.robolectric.shadows.ShadowToast;

import me.dalretia.server.ApiServer;
import me.dalretia.text2voice.R;
import me.dalretia.text2voice.Steps;
import me.dalretia.text2voice.activity.QRCodeActivity;
import me.dalretia.text2voice.activity.QrcodeGenActivity;
import me.dalretia.text2voice.base.BaseApplication;
import me.dalretia.text2voice.base.Conf;
import me.dalretia.text2voice.qrcode.AudioQRCodeActivity;
import me.dalretia.text2voice.qrcode.ImageQRCodeActivity;
import me.dalretia.text2voice.qrcode.QRCodeDetailActivity;
import me.dalretia.text2voice.qrcode.QRCodeHistoryActivity;
import me.dalretia.text2voice.qrcode.QRCodeShowActivity;
import me.dalretia.text2voice.qrcode.ScanHistoryActivity;
import me.dalretia.text2voice.qrcode.WifiQRCodeActivity;

/** QR codes made from the hub (a recording's through the app server), read back, and kept in the made and scanned histories. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QRCodeToolsTest {

    /**
     * Taken from RuntimeEnvironment rather than Steps.serverUp, since most tests here need no
     * server.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void madeCodesReadBackAndShowInTheHistory() throws Exception {
        QRCodeActivity hub = Robolectric.buildActivity(QRCodeActivity.class, new Intent(app, QRCodeActivity.class)).setup().get();
        // Each make call must start QRCodeShowActivity; readShownCode then decodes its image and
        // the payload must match exactly.
        assertEquals("你好，二维码", readShownCode(make(hub, R.id.ll_text, "你好，二维码")));
        assertEquals("http://www.example.com/a", readShownCode(make(hub, R.id.ll_url, "www.example.com/a")));
        // The spaces typed into the number are dropped and tel: is prefixed, as the expected
        // payload shows.
        assertEquals("tel:13800138000", readShownCode(make(hub, R.id.ll_tel, "138 0013 8000")));

        hub.findViewById(R.id.ll_wifi).performClick();
        WifiQRCodeActivity wifi = Robolectric.buildActivity(WifiQRCodeActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        ((EditText) wifi.findViewById(R.id.et_name)).setText("Home;5G");
        ((EditText) wifi.findViewById(R.id.et_password)).setText("pass1234");
        wifi.findViewById(R.id.tv_ok).performClick();
        // The payload uses the WIFI: form with the semicolon in the network name escaped by a
        // backslash; the Java literal doubles that backslash.
        assertEquals("WIFI:T:WPA;S:Home\\;5G;P:pass1234;;", readShownCode(shadowOf(app).getNextStartedActivity()));

        hub.findViewById(R.id.ll_make).performClick();
        QRCodeHistoryActivity history = Robolectric.buildActivity(QRCodeHistoryActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // Newest first: the Wi-Fi code made last heads the list and the first text code ends it.
        assertEquals(Arrays.asList("WIFI:T:WPA;S:Home\\;5G;P:pass1234;;", "tel:13800138000", "http://www.example.com/a", "你好，二维码"),
                listed(history));

        String longText = "这是第一章的内容#一&".repeat(16);    // over 150 characters: the code holds a link to the text
        // The 11-character phrase repeated 16 times gives 176 characters; getQueryParameter undoes
        // percent-escaping, so the text comes back whole only if its # and & were escaped in the
        // link.
        assertEquals(longText, Uri.parse(readShownCode(make(hub, R.id.ll_text, longText))).getQueryParameter("qrcode"));
    }

    @Test
    public void wrongInputMakesNoCode() {
        QRCodeActivity hub = Robolectric.buildActivity(QRCodeActivity.class, new Intent(app, QRCodeActivity.class)).setup().get();
        // make returns null when ok started nothing, which is how a refused input shows here; the
        // toast then gives the reason.
        assertNull(make(hub, R.id.ll_url, "not a url"));
        assertEquals("请输入正确的网址", ShadowToast.getTextOfLatestToast());
        assertNull(make(hub, R.id.ll_tel, "12ab"));
        assertEquals("请输入正确的电话号码", ShadowToast.getTextOfLatestToast());

        hub.findViewById(R.id.ll_wifi).performClick();
        WifiQRCodeActivity wifi = Robolectric.buildActivity(WifiQRCodeActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        ((EditText) wifi.findViewById(R.id.et_name)).setText("Home");
        ((EditText) wifi.findViewById(R.id.et_password)).setText("short");
        wifi.findViewById(R.id.tv_ok).performClick();
        assertEquals("WPA密码至少8位", ShadowToast.getTextOfLatestToast());
        // The Wi-Fi screen's own start was taken off the queue when it was built above, so null
        // means the ok click started nothing for a password under 8 characters.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void scanResultOpensItsDetailAndStaysInTheScanHistory() {
        QRCodeActivity hub = Robolectric.buildActivity(QRCodeActivity.class, new Intent(app, QRCodeActivity.class)).setup().get();
        // Limiting the broadcast to the app's package lets the hub, once set up, receive the
        // ACTION_QRCODE intent with its content extra; idling the main looper delivers it.
        app.sendBroadcast(new Intent("ACTION_QRCODE").setPackage(app.getPackageName()).putExtra("content", "https://scan.example/x"));
        ShadowLooper.idleMainLooper();

        // The scan must open QRCodeDetailActivity showing the scanned text.
        QRCodeDetailActivity detail = Robolectric.buildActivity(QRCodeDetailActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals("https://scan.example/x", ((TextView) detail.findViewById(R.id.tv_content)).getText().toString());
        hub.findViewById(R.id.ll_history).performClick();
        ScanHistoryActivity scans = Robolectric.buildActivity(ScanHistoryActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // The same scan must also be kept in the scan history list.
        assertEquals(Arrays.asList("https://scan.example/x"), listed(scans));
    }

    @Test
    public void generatorMakesAReadableCodeAndRefusesSameColours() throws Exception {
        // Conf.login is static and outlives a test, so it is reset here before the generator is
        // built.
        Conf.login = false;
        QrcodeGenActivity gen = Robolectric.buildActivity(QrcodeGenActivity.class, new Intent(app, QrcodeGenActivity.class)).setup().get();
        ((EditText) gen.findViewById(R.id.et_content)).setText("文字转语音 QR");
        ((EditText) gen.findViewById(R.id.et_fg)).setText("#1d82d0");
        gen.findViewById(R.id.tv_generate).performClick();
        // Only the foreground colour is set; the code made with the default background must still
        // decode.
        assertEquals("文字转语音 QR", read((ImageView) gen.findViewById(R.id.iv_qrcode)));

        ((EditText) gen.findViewById(R.id.et_bg)).setText("#1D82D0");
        gen.findViewById(R.id.tv_generate).performClick();
        // The refusal is shown in tv_error rather than as a toast.
        assertEquals("前景色与背景色不能相同，否则无法识别", ((TextView) gen.findViewById(R.id.tv_error)).getText().toString());
    }

    @Test
    public void audioCodeReadsBackAsALinkServingTheRecording() throws Exception {
        // Only this test needs ApiServer, which serves the recording through the link the code
        // holds.
        Steps.serverUp();
        // Must come before the audio screen is built so the permission and the silent source are
        // in place when recording begins.
        hearSilence();
        QRCodeActivity hub = Robolectric.buildActivity(QRCodeActivity.class, new Intent(app, QRCodeActivity.class)).setup().get();
        hub.findViewById(R.id.ll_audio).performClick();
        AudioQRCodeActivity audio = Robolectric.buildActivity(AudioQRCodeActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        TextView time = audio.findViewById(R.id.tv_time);
        audio.findViewById(R.id.tv_record).performClick();
        // The silent source delivers 16,000 shorts per second, so tv_time reaches 00:02 after
        // about two seconds of real time; the second click then stops recording.
        Steps.waitFor(10, () -> time.getText().toString().equals("00:02"));
        audio.findViewById(R.id.tv_record).performClick();
        audio.findViewById(R.id.tv_ok).performClick();
        // Upload and code making take longer, so this wait uses 30, and peek leaves the intent
        // queued for readShownCode.
        Steps.waitFor(30, () -> shadowOf(app).peekNextStartedActivity() != null);

        String url = readShownCode(shadowOf(app).getNextStartedActivity());
        // Only the .wav files in VOICE_PATH are kept, and recorded[0] needs at least one of them.
        File[] recorded = new File(Conf.VOICE_PATH).listFiles((d, n) -> n.endsWith(".wav"));
        // the WAV holds the whole take: its 44-byte header and every raw byte recorded
        assertEquals(new File(Conf.VOICE_PATH + "voice.pcm").length() + 44, recorded[0].length());
        // The link decoded from the code is fetched over HTTP and must return the WAV byte for
        // byte.
        try (InputStream served = new URL(url).openStream()) {
            assertArrayEquals(Files.readAllBytes(recorded[0].toPath()), served.readAllBytes());
        }
        hub.findViewById(R.id.ll_make).performClick();
        // A recording's code appears in the made history as its link.
        assertEquals(Arrays.asList(url), listed(Robolectric.buildActivity(QRCodeHistoryActivity.class, shadowOf(app).getNextStartedActivity()).setup().get()));
        ApiServer.stop();
    }

    @Test
    public void leavingTheAudioCodePageEndsTheRecording() throws Exception {
        hearSilence();
        QRCodeActivity hub = Robolectric.buildActivity(QRCodeActivity.class, new Intent(app, QRCodeActivity.class)).setup().get();
        hub.findViewById(R.id.ll_audio).performClick();
        org.robolectric.android.controller.ActivityController<AudioQRCodeActivity> audio =
                Robolectric.buildActivity(AudioQRCodeActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        TextView time = audio.get().findViewById(R.id.tv_time);
        audio.get().findViewById(R.id.tv_record).performClick();
        Steps.waitFor(10, () -> time.getText().toString().equals("00:01"));
        // Recording is running at 00:01 when the controller takes the screen through pause, stop
        // and destroy without the stop button being pressed.
        audio.pause().stop().destroy();

        File raw = new File(Conf.VOICE_PATH + "voice.pcm");
        // After half a second to settle, the size is read twice half a second apart; a reader
        // still running at the simulated pace would pull about 8,000 more shorts in between.
        Thread.sleep(500);
        long size = raw.length();
        Thread.sleep(500);
        assertEquals("the microphone is still read", size, raw.length());
    }

    @Test
    public void generatorSavesItsCodeAndReadsOneFromTheAlbum() throws Exception {
        // Granted up front so reading the picked album image does not stop at a permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        QrcodeGenActivity gen = Robolectric.buildActivity(QrcodeGenActivity.class, new Intent(app, QrcodeGenActivity.class)).setup().get();
        EditText content = gen.findViewById(R.id.et_content);
        content.setText("相册里的二维码");
        gen.findViewById(R.id.tv_generate).performClick();
        gen.findViewById(R.id.tv_save).performClick();
        // The save result arrives as a toast, which is polled because it may come after the click
        // returns.
        Steps.waitFor(10, () -> "已保存到相册".equals(ShadowToast.getTextOfLatestToast()));

        // The code on screen is written to a PNG in the cache dir, which is then returned as the
        // album pick.
        File png = new File(app.getCacheDir(), "album.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            ((BitmapDrawable) ((ImageView) gen.findViewById(R.id.iv_qrcode)).getDrawable()).getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Clearing the field first means any text found there later can only come from
        // recognition.
        content.setText("");
        gen.findViewById(R.id.tv_recognize).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        Intent album = shadowOf(gen).getNextStartedActivityForResult().intent;
        // receiveResult hands the PNG's file URI back to the generator as the picker's answer.
        shadowOf(gen).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        Steps.waitFor(10, () -> "识别成功".equals(ShadowToast.getTextOfLatestToast()));
        // Recognition writes the decoded text back into et_content.
        assertEquals("相册里的二维码", content.getText().toString());
    }

    @Test
    public void imageCodeScreenShowsThePickedPicture() throws Exception {
        QRCodeActivity hub = Robolectric.buildActivity(QRCodeActivity.class, new Intent(app, QRCodeActivity.class)).setup().get();
        hub.findViewById(R.id.ll_image).performClick();
        ImageQRCodeActivity image = Robolectric.buildActivity(ImageQRCodeActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        File png = new File(app.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // A blank 40 by 30 PNG is returned as the picked picture.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        image.findViewById(R.id.tv_choose).performClick();
        shadowOf(image).receiveResult(shadowOf(image).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        // An intrinsic width of 40 shows the screen displays the picked image.
        assertEquals(40, ((ImageView) image.findViewById(R.id.iv_image)).getDrawable().getIntrinsicWidth());
    }

    /** Opens a generator row of the hub, types input and taps make; the intent it started, or null. */
    private Intent make(QRCodeActivity hub, int row, String input) {
        // The class to build comes from whatever the row's click queued, so each row drives its
        // own screen.
        hub.findViewById(row).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(intentClass(intent), intent).setup().get();
        ((EditText) screen.findViewById(R.id.et_content)).setText(input);
        screen.findViewById(R.id.tv_ok).performClick();
        // Null when ok started nothing, which callers read as a refused input.
        return shadowOf(app).getNextStartedActivity();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> intentClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private String readShownCode(Intent intent) throws Exception {
        // Fails unless the intent targets QRCodeShowActivity, and only then builds that screen
        // from it.
        assertEquals(QRCodeShowActivity.class.getName(), intent.getComponent().getClassName());
        QRCodeShowActivity show = Robolectric.buildActivity(QRCodeShowActivity.class, intent).setup().get();
        return read((ImageView) show.findViewById(R.id.iv_code));
    }

    /**
     * Copies the ARGB pixels row by row with stride equal to the width (a 300x300 image fills
     * 90,000 ints), lets HybridBinarizer threshold them, and has QRCodeReader decode; ZXing throws
     * when no code is found.
     */
    private static String read(ImageView view) throws Exception {
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }

    private static List<String> listed(Activity history) {
        RecyclerView list = history.findViewById(R.id.rv_list);
        // The raw numbers are read as MeasureSpecs whose mode bits are zero, that is UNSPECIFIED,
        // unlike the EXACTLY specs used in NotesTest.
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        List<String> contents = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Every row is cast and read, so each history row must have a tv_content.
            contents.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_content)).getText().toString());
        }
        return contents;
    }

    /** The app may record, and the microphone hears silence at the pace a real one would. */
    private void hearSilence() {
        new File(Conf.VOICE_PATH).mkdirs();    // as WelcomeActivity makes it
        // Granted so the audio screen may open the microphone.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // Blocks 62,500 ns per short asked for, so a 1,600-short read takes 100 ms, and
                // reports all of them read without writing into the array.
                LockSupport.parkNanos(size * 62_500L);
                return size;
            }
        });
    }
}
