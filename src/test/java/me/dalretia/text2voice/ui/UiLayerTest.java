package me.dalretia.text2voice.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import me.dalretia.recyclerview.view.SmartRecyclerview;
import me.dalretia.text2voice.R;
import me.dalretia.text2voice.SoxCmd;
import me.dalretia.text2voice.base.BaseActivity;
import me.dalretia.text2voice.base.BaseApplication;
import me.dalretia.text2voice.utils.Utils;
import me.dalretia.voiceread.adapter.ReadAdapter;
import me.dalretia.voiceread.entity.Read;

/** Rules the screens rest on: list rows and their clicks, date and time texts, font scale, audio jobs. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class UiLayerTest {

    private static long time(int year, int month, int day, int hour, int minute, int second) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, day, hour, minute, second);
        return c.getTimeInMillis();
    }

    @Test
    public void rowIsBoundBelowTheHeadersAndReportsItsPosition() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Read read = new Read();
        read.setTitle("");
        read.setContent("第一段朗读的文字");
        read.setMark("小媛");
        read.setTime(time(2024, 3, 5, 14, 7, 9));
        List<Read> rows = new ArrayList<>();
        rows.add(read);
        ReadAdapter adapter = new ReadAdapter(activity, R.layout.item_read, rows, true);
        final int[] clicked = {-1, -1};
        adapter.setOnItemClickListener((v, position) -> clicked[0] = position);
        adapter.setOnDelClickListener(position -> clicked[1] = position);

        SmartRecyclerview list = new SmartRecyclerview(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.addHeaderView(new TextView(activity));
        list.setAdapter(adapter);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);

        View row = list.findViewHolderForAdapterPosition(2).itemView;
        // An empty title falls back to the text.
        assertEquals("第一段朗读的文字", ((TextView) row.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("小媛    字数:8   2024/03/05 14:07:09", ((TextView) row.findViewById(R.id.tv_info)).getText().toString());
        row.performClick();
        row.findViewById(R.id.iv_more).performClick();
        assertEquals(2, clicked[0]);
        assertEquals(2, clicked[1]);
    }

    @Test
    public void datesAndDurationsReadAsTheScreensShowThem() {
        long t = time(2024, 12, 31, 8, 5, 3);
        assertEquals("2024年12月31日 08:05:03", Utils.getDate(t));
        assertEquals("2024/12/31 08:05:03", Utils.getGeneralDate(t));
        assertEquals("00:00", Utils.generateTime(999));
        assertEquals("01:05", Utils.generateTime(65_000));
        assertEquals("01:02:05", Utils.generateTime(3_725_000));
        // Reading time of a text: none for no text, at least one second for any.
        assertEquals("0", Utils.getMillsText(0));
        assertEquals("1", Utils.getMillsText(1));
    }

    @Test
    public void systemFontScaleIsUndoneUnlessTheUserKeepsIt() {
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        assertEquals(1.0f, scaled(activity).getConfiguration().fontScale, 0f);
        Utils.putBoolean(activity, true);
        assertEquals(1.3f, scaled(activity).getConfiguration().fontScale, 0f);
    }

    /** The activity's resources after the system font scale became 1.3. */
    private static Resources scaled(BaseActivity activity) {
        Resources res = activity.getBaseContext().getResources();
        Configuration c = new Configuration(res.getConfiguration());
        c.fontScale = 1.3f;
        res.updateConfiguration(c, res.getDisplayMetrics());
        return activity.getResources();
    }

    @Test
    public void wavBecomesAnMp3AndVoiceMixesOverLoopedMusic() throws Exception {
        File dir = new File("target/ui-audio");
        dir.mkdirs();
        File voice = new File(dir, "voice.wav");
        File music = new File(dir, "music.wav");
        File mp3 = new File(dir, "voice.mp3");
        File mixed = new File(dir, "mixed.mp3");
        ffmpeg("-y", "-f", "lavfi", "-i", "sine=frequency=440:duration=2", voice.getPath());
        ffmpeg("-y", "-f", "lavfi", "-i", "sine=frequency=220:duration=1", music.getPath());

        final boolean[] ok = new boolean[2];
        Thread worker = new Thread(() -> {
            ok[0] = SoxCmd.converMp3(voice.getPath(), mp3.getPath());
            ok[1] = SoxCmd.audioMixing(voice.getPath(), music.getPath(), mixed.getPath(), 1.0, 0.5, 1, 1);
        });
        worker.start();
        // ffmpeg's answers arrive on the main looper.
        while (worker.isAlive()) {
            ShadowLooper.idleMainLooper();
            worker.join(50);
        }
        assertTrue(ok[0] && ok[1]);
        String info = ffmpeg("-i", mp3.getPath(), "-af", "volumedetect", "-f", "null", "-");
        assertTrue(info, info.contains("Audio: mp3"));
        assertTrue(info, meanVolume(info) > -30);
        // Voice 2 s, 1 s in, with 1 s after it: 4 s, music under all of it.
        String mix = ffmpeg("-i", mixed.getPath(), "-af", "volumedetect", "-f", "null", "-");
        assertTrue(mix, mix.contains("Duration: 00:00:04") || mix.contains("Duration: 00:00:03.9"));
        assertTrue(mix, meanVolume(mix) > -30);
    }

    private static double meanVolume(String ffmpegOutput) {
        Matcher m = Pattern.compile("mean_volume: (-?[\\d.]+) dB").matcher(ffmpegOutput);
        assertTrue(ffmpegOutput, m.find());
        return Double.parseDouble(m.group(1));
    }

    private static String ffmpeg(String... args) throws Exception {
        List<String> cmd = new ArrayList<>();
        cmd.add("ffmpeg");
        for (String a : args) cmd.add(a);
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        StringBuilder out = new StringBuilder();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            for (String l; (l = r.readLine()) != null; ) out.append(l).append('\n');
        }
        assertEquals(out.toString(), 0, p.waitFor());
        return out.toString();
    }
}
