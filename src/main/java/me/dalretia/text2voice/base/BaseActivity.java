/*
 * Base screen for the app's activities. It paints a white window, fills the swipe-back layer with
 * the snapshot of the previously paused activity (or plain white), tints the status bar and
 * registers itself with the app's activity manager. Unless Utils.getBoolean returns true, it also
 * forces its resources back to the default configuration.
 */
package me.dalretia.text2voice.base;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import me.imid.swipebacklayout.lib.SwipeBackLayout;
import me.imid.swipebacklayout.lib.app.SwipeBackActivity;
import me.dalretia.text2voice.R;
import me.dalretia.text2voice.utils.AppManager;
import me.dalretia.text2voice.utils.Tools;
import me.dalretia.text2voice.utils.Utils;

public class BaseActivity extends SwipeBackActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 让窗口背景纯白
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        SwipeBackLayout swipeBackLayout = getSwipeBackLayout();
        if (swipeBackLayout != null) {
            // Taking the snapshot clears it, so only the first activity created after a pause gets
            // it. A snapshot older than three seconds comes back as null.
            Bitmap snapshot = BaseApplication.consumeActivitySnapshot();
            if (snapshot != null) {
                swipeBackLayout.setBackground(new BitmapDrawable(getResources(), snapshot));
            } else {
                swipeBackLayout.setBackgroundColor(Color.WHITE);
            }
        }
        Tools.setStatusBar(this, R.color.global_bg);

        AppManager.getAppManager().addActivity(this);
    }


    /**************************************************************
     *                   控件查找处理事件                          *
     **************************************************************/
    public void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    public <T extends View> T find(int id) {
        return super.findViewById(id);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (newConfig.fontScale != 1 && !Utils.getBoolean(this)) {
            // This call is made only for its side effect, because getResources resets the
            // configuration.
            getResources();
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        // Any font scale other than 1, such as 1.3 from system settings, triggers a reset.
        // setToDefaults replaces the whole configuration, which puts fontScale back to 1.
        if (res.getConfiguration().fontScale != 1 && !Utils.getBoolean(this)) {
            Configuration newConfig = new Configuration();
            newConfig.setToDefaults();
            res.updateConfiguration(newConfig, res.getDisplayMetrics());
        }
        return res;
    }

}
