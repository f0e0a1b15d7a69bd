/*
 * Reuses the short screen's recognition but lets the play button start and stop it. While
 * listening it shows a seconds timer and a volume wave. Every UI update hangs off the base class's
 * onStateChanged and onVolume hooks. The timer is a Runnable that reposts itself on a main-thread
 * handler.
 */
package me.dalretia.text2voice.activity;

import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import me.dalretia.text2voice.R;
import me.dalretia.text2voice.utils.Tools;

/**
 * 实时语音转写: the short screen's recogniser started and stopped by the play button, with a timer
 * and a volume wave (the layout Voice2TextActivityAli shares).
 */
public class Voice2TextActivityBaidu extends Voice2TextActivity {

    private ImageView iv_play;
    private ImageView imageView;
    private TextView tv_tips;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private long time;
    /**
     * Adds one second and reposts itself every second until onStateChanged or onDestroy removes
     * it.
     */
    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            time++;
            tv_tips.setText(Tools.generateTime2(time * 1000));
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    protected int layoutId() {
        return R.layout.activity_voice2_text_activity_baidu;
    }

    @Override
    protected String title() {
        return "实时语音转写";
    }

    @Override
    protected void initView() {
        iv_play = find(R.id.iv_play);
        imageView = find(R.id.imageView);
        tv_tips = find(R.id.tv_tips);
        iv_play.setOnClickListener(v -> {
            if (listening) {
                stopListening();
            } else {
                // Starting goes through the permission check, which begins listening once the
                // microphone is allowed.
                getAudioPermission();
            }
        });
    }

    @Override
    protected void onStateChanged() {
        super.onStateChanged();
        // Each state change stops the old timer and resets it to zero, so a new session counts
        // from 00:00:00.
        handler.removeCallbacks(ticker);
        time = 0;
        tv_tips.setText("00:00:00");
        iv_play.setImageResource(listening ? R.drawable.ra_ic_state_broadcast_pause_nor : R.drawable.ra_ic_state_broadcast_play_nor);
        imageView.setImageResource(R.drawable.bd_asr_wave);
        if (listening) {
            handler.postDelayed(ticker, 1000);
        }
    }

    /** Seven wave images over 0..100 %. */
    @Override
    protected void onVolume(int percent) {
        int[] waves = {R.drawable.bd_asr_wave1, R.drawable.bd_asr_wave2, R.drawable.bd_asr_wave3,
                R.drawable.bd_asr_wave4, R.drawable.bd_asr_wave5, R.drawable.bd_asr_wave6};
        // Six images, indexed by percent × 6 / 100 and clamped to 0..5. For example, 50 % gives 3
        // (wave4), and 100 % gives 6, which is clamped to 5.
        imageView.setImageResource(waves[Math.max(0, Math.min(waves.length - 1, percent * waves.length / 100))]);
    }

    @Override
    protected void onDestroy() {
        // Removes the pending tick so the handler cannot run it after the screen is gone.
        handler.removeCallbacks(ticker);
        super.onDestroy();
    }
}
