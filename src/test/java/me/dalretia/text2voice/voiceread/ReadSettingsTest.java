package me.dalretia.text2voice.voiceread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import me.dalretia.server.ApiServer;
import me.dalretia.text2voice.R;
import me.dalretia.text2voice.Steps;
import me.dalretia.text2voice.base.BaseApplication;
import me.dalretia.voiceread.base.BaseVoiceInfo;
import me.dalretia.voiceread.ui.InputActivity;
import me.dalretia.voiceread.ui.SetActivity;
import me.dalretia.voiceread.ui.SettingActivity;
import me.dalretia.voiceread.ui.VoicerActivity;

@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class ReadSettingsTest {

    /** The input screen's settings button; the switches persist and change the input screen. */
    @Test
    public void settingsPersistAndReachTheInputScreen() {
        InputActivity input = Robolectric.buildActivity(InputActivity.class).setup().get();
        input.findViewById(R.id.iv_set).performClick();
        Intent open = shadowOf(input).getNextStartedActivity();
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class, open).setup().get();
        ((SwitchCompat) setting.findViewById(R.id.sc_floatD)).setChecked(true);
        ((SwitchCompat) setting.findViewById(R.id.sc_hclipper)).setChecked(false);

        SettingActivity again = Robolectric.buildActivity(SettingActivity.class, open).setup().get();
        assertTrue(((SwitchCompat) again.findViewById(R.id.sc_floatD)).isChecked());
        assertFalse(((SwitchCompat) again.findViewById(R.id.sc_hclipper)).isChecked());
        // Direct reading hides the input screen's buttons.
        InputActivity direct = Robolectric.buildActivity(InputActivity.class).setup().get();
        assertEquals(View.GONE, direct.findViewById(R.id.ll_view).getVisibility());
    }

    /** The older settings screen (t2v SetActivity's "tv_set_read"): filter and speed persist. */
    @Test
    public void clipboardFilterAndSpeedPersist() {
        Application app = RuntimeEnvironment.getApplication();
        SetActivity set = Robolectric.buildActivity(SetActivity.class, new Intent(app, SetActivity.class)).setup().get();
        set.findViewById(R.id.rb_link).performClick();
        set.findViewById(R.id.ll_yusu).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        list.performItemClick(list.getAdapter().getView(7, null, list), 7, 7);

        SharedPreferences sp = app.getSharedPreferences("voiceread", Context.MODE_PRIVATE);
        assertEquals("link", sp.getString("type", "all"));
        assertEquals("80", BaseVoiceInfo.yusu);
        BaseVoiceInfo.yusu = "60";
        SetActivity again = Robolectric.buildActivity(SetActivity.class, new Intent(app, SetActivity.class)).setup().get();
        assertEquals("80", ((TextView) again.findViewById(R.id.tv_yusu)).getText().toString());
        assertEquals("80", BaseVoiceInfo.yusu);
        assertTrue(((android.widget.RadioButton) again.findViewById(R.id.rb_link)).isChecked());
    }

    /** 发音人 opens the voicer tabs; the voicer picked there becomes the read-aloud speaker. */
    @Test
    public void voicerTabsShowAndAPickSetsTheSpeaker() throws Exception {
        Application app = Steps.serverUp();
        ActivityController<SetActivity> set = Robolectric.buildActivity(SetActivity.class, new Intent(app, SetActivity.class)).setup();
        set.get().findViewById(R.id.ll_speaker).performClick();
        VoicerActivity voicers = Robolectric.buildActivity(VoicerActivity.class, shadowOf(set.get()).getNextStartedActivity()).setup().get();
        assertEquals(8, ((TabLayout) voicers.findViewById(R.id.tabLayout)).getTabCount());
        View screen = voicers.getWindow().getDecorView();
        Steps.waitFor(30, () -> {
            screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            screen.layout(0, 0, 480, 800);
            return voicerRow(screen, "小峰") != null;
        });
        voicerRow(screen, "小峰").performClick();
        assertTrue(voicers.isFinishing());
        assertEquals("xiaofeng", app.getSharedPreferences("voiceread", Context.MODE_PRIVATE).getString("speaker", ""));
        set.pause().resume();
        assertEquals("小峰", ((TextView) set.get().findViewById(R.id.tv_fayinren)).getText().toString());
        ApiServer.stop();
    }

    /** Turned, say: the system rebuilds the voicer tabs, which load their voicers again. */
    @Test
    public void voicerTabsComeBackWhenTheScreenIsRecreated() throws Exception {
        Application app = Steps.serverUp();
        SetActivity set = Robolectric.buildActivity(SetActivity.class, new Intent(app, SetActivity.class)).setup().get();
        set.findViewById(R.id.ll_speaker).performClick();
        ActivityController<VoicerActivity> voicers = Robolectric.buildActivity(VoicerActivity.class, shadowOf(set).getNextStartedActivity()).setup();
        voicers.recreate();
        View screen = voicers.get().getWindow().getDecorView();
        Steps.waitFor(30, () -> {
            screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            screen.layout(0, 0, 480, 800);
            return voicerRow(screen, "小峰") != null;
        });
        ApiServer.stop();
    }

    /** The shown row of the voicer named name under v, or null. */
    private static View voicerRow(View v, String name) {
        if (v.getId() == R.id.ll_voicer && ((TextView) v.findViewById(R.id.tv_title)).getText().toString().trim().equals(name)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View row = voicerRow(((ViewGroup) v).getChildAt(i), name);
            if (row != null) return row;
        }
        return null;
    }
}
