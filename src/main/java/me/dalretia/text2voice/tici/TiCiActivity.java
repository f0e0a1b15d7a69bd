package me.dalretia.text2voice.tici;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import me.dalretia.text2voice.R;
import me.dalretia.text2voice.base.BaseActivity;

/**
 * 提词器 from the tools grid: hosts TiCiFragment, whose own toolbar finishes this screen.
 */
public class TiCiActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tici);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.fl_tici, new TiCiFragment()).commit();
        }
    }

    /**
     * The fragment asks for the camera through this activity, so the answer is handed on to it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
