/*
 * Shows the activity_voiceprint_auth layout with its toolbar set as the action bar; tapping the
 * toolbar's navigation icon closes the screen.
 */
package me.dalretia.text2voice.activity;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import me.dalretia.text2voice.R;
import me.dalretia.text2voice.base.BaseActivity;

public class VoiceprintAuthActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voiceprint_auth);
        Toolbar toolbar = find(R.id.toolbar);
        // Drops the gap between the navigation icon and the title.
        toolbar.setContentInsetStartWithNavigation(0);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());
    }
}
