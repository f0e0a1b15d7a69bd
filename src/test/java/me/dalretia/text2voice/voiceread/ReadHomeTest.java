package me.dalretia.text2voice.voiceread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import me.dalretia.recyclerview.view.SmartRecyclerview;
import me.dalretia.text2voice.R;
import me.dalretia.text2voice.base.BaseApplication;
import me.dalretia.voiceread.ui.EditActivity;
import me.dalretia.voiceread.ui.MainActivity;
import me.dalretia.voiceread.ui.PlayVoice2Activity;

/** The read-aloud home: a text written in its editor is spoken, listed under its title and opens in the player. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class ReadHomeTest {

    @Test
    public void writtenTextIsListedAndOpensInThePlayer() throws Exception {
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = home.get();
        main.findViewById(R.id.ll_hero).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(EditActivity.class.getName(), open.getComponent().getClassName());

        EditActivity edit = Robolectric.buildActivity(EditActivity.class, open).setup().get();
        String text = "今天天气很好，我们一起去公园散步。";
        ((EditText) edit.findViewById(R.id.et_title)).setText("散步");
        ((EditText) edit.findViewById(R.id.et_content)).setText(text);
        edit.findViewById(R.id.tv_read).performClick();
        for (int i = 0; i < 300 && !edit.isFinishing(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("saved and closed", edit.isFinishing());

        home.pause().resume();
        SmartRecyclerview list = main.findViewById(R.id.recyclerView);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        // Position 0 is the refresh header, 1 the head view, 2 the newest reading.
        View row = list.findViewHolderForAdapterPosition(2).itemView;
        assertEquals("散步", ((TextView) row.findViewById(R.id.tv_title)).getText().toString());
        row.performClick();

        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(PlayVoice2Activity.class.getName(), play.getComponent().getClassName());
        assertEquals(text, play.getStringExtra("content"));
        assertTrue(new File(play.getStringExtra("url")).length() > 1000);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(play.getStringExtra("url")), new ShadowMediaPlayer.MediaInfo(3000, 0));
        PlayVoice2Activity player = Robolectric.buildActivity(PlayVoice2Activity.class, play).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(text, ((TextView) player.findViewById(R.id.tv_content)).getText().toString());
        assertEquals("00:03", ((TextView) player.findViewById(R.id.tv_duration)).getText().toString());
    }
}
