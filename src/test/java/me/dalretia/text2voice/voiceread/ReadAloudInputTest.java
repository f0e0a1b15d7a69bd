package me.dalretia.text2voice.voiceread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.google.gson.Gson;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import me.dalretia.text2voice.R;
import me.dalretia.text2voice.base.BaseApplication;
import me.dalretia.text2voice.entity.Voicer;
import me.dalretia.voiceread.base.BaseVoiceInfo;
import me.dalretia.voiceread.base.Conf;
import me.dalretia.voiceread.db.DBManager;
import me.dalretia.voiceread.entity.Read;
import me.dalretia.voiceread.service.FloatService;
import me.dalretia.voiceread.ui.InputActivity;
import me.dalretia.voiceread.utils.Utils;

/** The float button opens the input screen; "列表" speaks the text into a file and lists it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class ReadAloudInputTest {

    @Test
    public void typedTextIsSpokenAndSavedInTheList() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(true);
        Utils.showFloatWindow(app);
        FloatService service = Robolectric.buildService(FloatService.class, shadowOf(app).getNextStartedService()).create().get();
        WindowManager wm = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
        List<View> shown = ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
        shown.get(shown.size() - 1).findViewById(R.id.fl_show).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();

        InputActivity input = Robolectric.buildActivity(InputActivity.class, open).setup().get();
        String text = "你好，这是一段朗读测试。";
        ((EditText) input.findViewById(R.id.et_content)).setText(text);
        input.findViewById(R.id.tv_list).performClick();

        List<Read> reads = savedReads(app);
        assertEquals(1, reads.size());
        assertEquals(text, reads.get(0).getContent());
        assertEquals("xunfei", reads.get(0).getType());
        File audio = new File(reads.get(0).getFileUrl());
        assertTrue(audio.getPath(), audio.length() > 1000);
    }

    /** With an ali voicer, a volume below 50 is quieter but still heard in the saved file. */
    @Test
    public void aLowVolumeStillSpeaksWithAnAliVoicer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Voicer ali = new Voicer();
        ali.setVoicer("xiaomei");
        ali.setName("小美");
        ali.setCompany("ali");
        ali.setType("rec");
        app.getSharedPreferences("voiceread", Context.MODE_PRIVATE).edit().putString("voicers", new Gson().toJson(ali)).commit();
        new File(Conf.VOICE_PATH).mkdirs(); // as WelcomeActivity does at start
        String volume = BaseVoiceInfo.yinliang;
        BaseVoiceInfo.yinliang = "30";
        try {
            InputActivity input = Robolectric.buildActivity(InputActivity.class).setup().get();
            ((EditText) input.findViewById(R.id.et_content)).setText("你好，这是一段朗读测试。");
            input.findViewById(R.id.tv_list).performClick();

            List<Read> reads = savedReads(app);
            assertEquals("ali", reads.get(0).getType());
            byte[] wav = Files.readAllBytes(new File(reads.get(0).getFileUrl()).toPath());
            int loudest = 0;
            for (int i = 44; i + 1 < wav.length; i += 2) {
                loudest = Math.max(loudest, Math.abs((short) ((wav[i] & 0xff) | wav[i + 1] << 8)));
            }
            assertTrue("loudest sample " + loudest, loudest > 1000);
        } finally {
            BaseVoiceInfo.yinliang = volume;
        }
    }

    /** The saved readings, once the first one is listed (up to 30 s). */
    private static List<Read> savedReads(Application app) throws InterruptedException {
        List<Read> reads = null;
        for (int i = 0; i < 300 && (reads == null || reads.isEmpty()); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
            DBManager db = new DBManager(app);
            reads = db.getVoices();
            db.closeDB();
        }
        assertNotNull(reads);
        return reads;
    }
}
