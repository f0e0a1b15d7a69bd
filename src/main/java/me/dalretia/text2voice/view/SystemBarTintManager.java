/*
 * Adds two coloured views to the activity's decor view, one at the top with the status bar's
 * height and one at the bottom with the navigation bar's height, both starting GONE. The setters
 * change only their visibility and background. Whether the navigation bar is translucent is read
 * once, in the constructor.
 */
package me.dalretia.text2voice.view;

import android.app.Activity;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * Colours the area behind a translucent status bar (and navigation bar): a view of the bar's
 * height laid over the top (bottom) edge of the activity's decor view, hidden until enabled.
 */
public class SystemBarTintManager {

    private final View statusBarTintView;
    private final View navBarTintView;
    private final boolean navBarTranslucent;

    public SystemBarTintManager(Activity activity) {
        ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        // Read only here, so a flag set on the window after construction does not enable the
        // navigation tint.
        navBarTranslucent = (activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION) != 0;

        statusBarTintView = new View(activity);
        FrameLayout.LayoutParams statusParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, barHeight(activity.getResources(), "status_bar_height"));
        statusParams.gravity = Gravity.TOP;
        statusBarTintView.setLayoutParams(statusParams);
        statusBarTintView.setVisibility(View.GONE);
        decorView.addView(statusBarTintView);

        navBarTintView = new View(activity);
        FrameLayout.LayoutParams navParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, barHeight(activity.getResources(), "navigation_bar_height"));
        navParams.gravity = Gravity.BOTTOM;
        navBarTintView.setLayoutParams(navParams);
        navBarTintView.setVisibility(View.GONE);
        decorView.addView(navBarTintView);
    }

    private static int barHeight(Resources res, String name) {
        // Looks up the platform dimension by name. If it does not exist, the id is 0 and so is the
        // height, and the tint view takes no space.
        int id = res.getIdentifier(name, "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    public void setStatusBarTintEnabled(boolean enabled) {
        // Unlike the navigation bar, the status bar gets no translucency check here.
        statusBarTintView.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    /**
     * Takes effect only where the window's navigation bar is translucent.
     */
    public void setNavigationBarTintEnabled(boolean enabled) {
        navBarTintView.setVisibility(enabled && navBarTranslucent ? View.VISIBLE : View.GONE);
    }

    public void setStatusBarTintColor(int color) {
        statusBarTintView.setBackgroundColor(color);
    }

    public void setStatusBarTintResource(int res) {
        statusBarTintView.setBackgroundResource(res);
    }

    public void setNavigationBarTintColor(int color) {
        navBarTintView.setBackgroundColor(color);
    }

    /**
     * Same colour for both bars.
     */
    public void setTintColor(int color) {
        // Only sets the colours; each bar still needs its enabled call before it shows.
        setStatusBarTintColor(color);
        setNavigationBarTintColor(color);
    }
}
