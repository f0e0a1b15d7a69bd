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
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import me.dalretia.text2voice.R;
import me.dalretia.text2voice.base.BaseApplication;
import me.dalretia.voiceread.base.BaseVoiceInfo;
import me.dalretia.voiceread.ui.InputActivity;
import me.dalretia.voiceread.ui.SetActivity;
import me.dalretia.voiceread.ui.SettingActivity;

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
}
