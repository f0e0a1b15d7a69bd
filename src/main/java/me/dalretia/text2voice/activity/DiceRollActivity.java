/*
 * Simulates rolling one die on a 3x3 grid of pip views, started by a button tap or, when enabled,
 * by shaking the device. roll() picks the final value first, flashes random faces while the grid
 * spins and pulses for 850 ms, then shows the value and adds it to the per-face tallies. The shake
 * toggle is saved in SharedPreferences, registers the accelerometer listener in onResume and
 * unregisters it in onPause. The rolling flag keeps shakes and taps from starting a second roll
 * while one is animating.
 */
package me.dalretia.text2voice.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.util.Random;

import me.dalretia.text2voice.R;
import me.dalretia.text2voice.base.BaseActivity;

// 模拟投掷骰子
public class DiceRollActivity extends BaseActivity {

    private static final int DEFAULT_PIP_COLOR = 0xFF333A45;
    private static final int RED_PIP_COLOR = 0xFFE54D42;
    /**
     * Measured in multiples of standard gravity, not m/s².
     */
    private static final float SHAKE_THRESHOLD = 2.5f;
    /**
     * Milliseconds that must pass after one accepted shake before another can start a roll.
     */
    private static final long SHAKE_INTERVAL = 1200L;
    private static final String SP_NAME = "text2voice";
    private static final String SP_KEY_SHAKE = "diceRoll_shakeEnabled";

    // 九宫格内点阵位置：0-8 对应 3x3 网格，4 为中心。
    private static final int[][] DICE_PIP_LAYOUTS = {
            {4},
            {0, 8},
            {0, 4, 8},
            {0, 2, 6, 8},
            {0, 2, 4, 6, 8},
            {0, 3, 6, 2, 5, 8}
    };

    private final Random random = new Random();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One pip view per grid cell, indexed 0-8 to match the slot numbers in DICE_PIP_LAYOUTS.
     */
    private final View[] dots = new View[9];
    /**
     * Indexed by face value 1-6, so slot 0 is never used.
     */
    private final int[] faceCounts = new int[7];
    private SensorManager sensorManager;
    private SharedPreferences sp;
    private CheckBox cbShake;
    private GridLayout glPips;
    private TextView tvResult;
    private TextView tvStats;
    /**
     * True from the start of roll() until its animation ends; later rolls are ignored in between.
     */
    private boolean rolling;
    private boolean shakeEnabled;
    private long lastShakeTime;
    /**
     * Tracks registration so start and stop are idempotent and unregisterListener only runs once.
     */
    private boolean sensorRegistered;

    private final SensorEventListener shakeListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            if (!shakeEnabled || rolling) {
                return;
            }
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];
            // Divides the acceleration magnitude by gravity, so a resting device reads about 1; a
            // reading of 30 m/s² gives about 3.06, which passes the 2.5 threshold.
            double g = Math.sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH;
            if (g > SHAKE_THRESHOLD && System.currentTimeMillis() - lastShakeTime > SHAKE_INTERVAL) {
                lastShakeTime = System.currentTimeMillis();
                roll();
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dice_roll);
        ((Toolbar) find(R.id.toolbar)).setNavigationOnClickListener(v -> finish());

        glPips = find(R.id.gl_pips);
        tvResult = find(R.id.tv_result);
        tvStats = find(R.id.tv_stats);
        cbShake = find(R.id.cb_shake);
        find(R.id.tv_roll).setOnClickListener(v -> roll());

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

        sp = getSharedPreferences(SP_NAME, MODE_PRIVATE);
        shakeEnabled = sp.getBoolean(SP_KEY_SHAKE, false);
        cbShake.setChecked(shakeEnabled);
        // If the sensor cannot start, the flag and saved preference are reset to false.
        // setChecked(false) then fires this listener again, which saves false once more and calls
        // stopShakeListening, a harmless no-op.
        cbShake.setOnCheckedChangeListener((buttonView, isChecked) -> {
            shakeEnabled = isChecked;
            sp.edit().putBoolean(SP_KEY_SHAKE, isChecked).apply();
            if (isChecked) {
                if (!startShakeListening()) {
                    shakeEnabled = false;
                    sp.edit().putBoolean(SP_KEY_SHAKE, false).apply();
                    cbShake.setChecked(false);
                }
            } else {
                stopShakeListening();
            }
        });

        // 每个点位都是真实 View，滚动时只切换视觉状态，不使用 emoji 或字体骰子符号。
        buildPips();
        showFace(1);
        updateStats();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only re-registers when the saved toggle is on; onPause always unregisters, so the sensor
        // never stays active in the background.
        if (shakeEnabled) {
            startShakeListening();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopShakeListening();
    }

    /**
     * Returns true if already registered, and false when there is no accelerometer or registration
     * fails, so the caller can roll back the toggle.
     */
    private boolean startShakeListening() {
        if (sensorRegistered) {
            return true;
        }
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer == null) {
            showToast("当前设备不支持摇一摇");
            return false;
        }
        resetShakeState();
        sensorRegistered = sensorManager.registerListener(shakeListener, accelerometer, SensorManager.SENSOR_DELAY_GAME);
        return sensorRegistered;
    }

    private void stopShakeListening() {
        if (sensorRegistered) {
            sensorManager.unregisterListener(shakeListener);
            sensorRegistered = false;
        }
        resetShakeState();
    }

    private void resetShakeState() {
        // 停止监听后清空时间戳，下次重新开启时可以立即响应第一次摇晃。
        lastShakeTime = 0L;
    }

    private void buildPips() {
        // Each cell is 40 dp square with a 16 dp oval centred in it; dp() scales by screen
        // density.
        int size = dp(40);
        for (int i = 0; i < dots.length; i++) {
            FrameLayout slot = new FrameLayout(this);
            GridLayout.LayoutParams slotParams = new GridLayout.LayoutParams();
            slotParams.width = size;
            slotParams.height = size;
            slot.setLayoutParams(slotParams);

            View dot = new View(this);
            dot.setBackground(createPipDrawable(DEFAULT_PIP_COLOR));
            FrameLayout.LayoutParams dotParams = new FrameLayout.LayoutParams(dp(16), dp(16));
            dotParams.gravity = Gravity.CENTER;
            slot.addView(dot, dotParams);

            dots[i] = dot;
            glPips.addView(slot);
        }
    }

    private GradientDrawable createPipDrawable(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(color);
        return drawable;
    }

    private void showFace(int face) {
        // Clamps out-of-range input, so 0 shows one pip and 9 shows six, and the layout index
        // cannot go out of bounds.
        int safeFace = Math.max(1, Math.min(6, face));
        int[] activeSlots = DICE_PIP_LAYOUTS[safeFace - 1];
        // 只有 1 点和 4 点使用红色，其余点数使用默认颜色；滚动动画也走同一套规则。
        int color = safeFace == 1 || safeFace == 4 ? RED_PIP_COLOR : DEFAULT_PIP_COLOR;
        for (int i = 0; i < dots.length; i++) {
            boolean active = false;
            for (int slot : activeSlots) {
                if (slot == i) {
                    active = true;
                    break;
                }
            }
            dots[i].setVisibility(active ? View.VISIBLE : View.INVISIBLE);
            // Every dot gets the face's colour, including hidden ones, so a later face never keeps
            // a stale colour.
            dots[i].setBackground(createPipDrawable(color));
        }
    }

    private void roll() {
        if (rolling) {
            return;
        }
        rolling = true;
        // The result is fixed before animating; the faces flashed during the spin are separate
        // random draws and only decorative.
        int value = random.nextInt(6) + 1;
        tvResult.setText("投掷中...");
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(850);
        // A one-element array lets the lambda update the last change time, since captured locals
        // must be effectively final.
        long[] lastPip = {0};
        animator.addUpdateListener(animation -> {
            float fraction = animation.getAnimatedFraction();
            // Two full turns over the animation; the scale rises to 1.12 at the midpoint and
            // returns to 1 via the sine curve.
            glPips.setRotation(fraction * 720f);
            float scale = 1f + 0.12f * (float) Math.sin(fraction * Math.PI);
            glPips.setScaleX(scale);
            glPips.setScaleY(scale);
            long time = animation.getCurrentPlayTime();
            // Changes the shown face at most once per 60 ms of play time, rather than on every
            // frame.
            if (time - lastPip[0] > 60) {
                showFace(random.nextInt(6) + 1);
                lastPip[0] = time;
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Resets rotation and scale before showing the real face, and clears rolling last,
                // so a new roll can only start once the result is recorded.
                glPips.setRotation(0f);
                glPips.setScaleX(1f);
                glPips.setScaleY(1f);
                showFace(value);
                tvResult.setText("点数 " + value);
                faceCounts[value]++;
                updateStats();
                rolling = false;
            }
        });
        animator.start();
    }

    private void updateStats() {
        StringBuilder sb = new StringBuilder();
        // Builds six lines, one per face from 1 to 6, each with that face's count.
        for (int i = 1; i <= 6; i++) {
            if (i > 1) {
                sb.append("\n");
            }
            sb.append(i).append("点：").append(faceCounts[i]);
        }
        tvStats.setText(sb.toString());
    }

    private int dp(int value) {
        // Converts dp to pixels, for example 40 dp at density 2.75 gives 110 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
