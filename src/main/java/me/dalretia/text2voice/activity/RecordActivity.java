/*
 * Records microphone audio for a titled work and submits it to the server. A background thread
 * writes 16 kHz mono 16-bit PCM into one temp file, and it drops reads while paused. On stop, the
 * PCM is wrapped into a WAV and transcoded to mp3 with ffmpeg, and the result becomes outputFile
 * for playback and upload. Submitting chains upload, record creation and synthesis (plain or mixed
 * with the selected background music), then polls every 3 seconds until an audio URL appears and
 * opens PlayActivity. The state field plus the submitting and processingAudio flags gate every
 * click handler. Starting requires voiceprint consent first, then microphone permission.
 */
package me.dalretia.text2voice.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.db.policylib.PermissionPolicy;
import com.db.policylib.Policy;

import io.microshow.rxffmpeg.RxFFmpegInvoke;
import io.microshow.rxffmpeg.RxFFmpegSubscriber;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import me.dalretia.text2voice.R;
import me.dalretia.text2voice.api.ApiServerClient;
import me.dalretia.text2voice.api.ResultListener;
import me.dalretia.text2voice.api.ResultObserver;
import me.dalretia.text2voice.base.BaseActivity;
import me.dalretia.text2voice.base.Conf;
import me.dalretia.text2voice.entity.BgmMusic;
import me.dalretia.text2voice.entity.VoiceText;
import me.dalretia.text2voice.uc.Login2Activity;
import me.dalretia.text2voice.utils.BaseVoiceInfo;
import me.dalretia.text2voice.view.SmartDialog;

import okhttp3.ResponseBody;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * 真人录音。
 * <p>
 * 开始/暂停 + 停止录音；暂停前后的录音写入同一个 PCM 临时文件。
 * 停止后先生成 WAV（44 字节头 + PCM），再用 ffmpeg 转单声道 mp3，供试听与上传；
 * mp3 生成失败时保留 WAV。
 */
public class RecordActivity extends BaseActivity implements View.OnClickListener,
        EasyPermissions.PermissionCallbacks, EasyPermissions.RationaleCallbacks, Policy.PolicyClick {

    private static final int RECORD_AUDIO_PERM = 124;          // EasyPermissions 请求码：录音权限
    private static final String SP_NAME = "text2voice";       // SharedPreferences 文件名
    /**
     * Set to true once the user taps agree in the voiceprint dialog; nothing in this class clears
     * it again.
     */
    private static final String SP_VOICEPRINT = "voiceprint_agreed_luyin"; // 真人录音已同意声纹授权标记
    /** 录音采样率（Hz） */
    private static final int SAMPLE_RATE = 16000;
    /** 最长录音时长 36000 秒（10 小时），到达后自动停止 */
    private static final int MAX_TOTAL_SECONDS = 36000;

    // 录音状态
    private static final int STATE_IDLE = -1;
    /**
     * Every write to state happens in click handlers or the ticker, both on the main looper, so
     * the recording thread never reads it and only sees the volatile flags.
     */
    private static final int STATE_RECORDING = 0;
    private static final int STATE_PAUSED = 1;

    /**
     * The same array is used both for checking and for requesting the microphone permission.
     */
    private final String[] perms = new String[]{Manifest.permission.RECORD_AUDIO};
    /**
     * Holds one policy entry and is passed to EasyPermissions and to the settings dialog so they
     * can show the microphone explanation.
     */
    private final List<PermissionPolicy> permissionPolicies = new ArrayList<>();
    private Toolbar toolbar;
    private EditText etTitle;
    private TextView tvTitleCount;
    private TextView tvRecordState;
    private TextView tvTime;
    private TextView tvStartLabel;
    private TextView tvBgmName;
    private TextView tvSave;
    private TextView tvListen;
    private ImageView ivStart;

    /**
     * 当前录音状态（使用 STATE_RECORDING/STATE_PAUSED 与 STATE_IDLE）管理 UI 与互斥逻辑。
     */
    private int state = STATE_IDLE;
    /** 是否处于 start 中（录音线程仍活跃，还未 stop/join） */
    private volatile boolean sessionActive;
    /** 暂停标志：录音线程在 read() 返回后检测，若为 true 则丢弃数据而不写入 PCM 文件 */
    private volatile boolean paused;
    /** 权限请求等待返回标志 */
    private boolean waitingPermission;
    /**
     * Set when continueStart has to ask for permission; onRecordPermissionGranted consumes it, and
     * denial, rationale refusal or policy cancel clears it.
     */
    private boolean pendingStart;
    /**
     * True from a stop with data until an ffmpeg callback (or a WAV write failure) resets it;
     * while true, start, stop, listen, background music and save are all refused.
     */
    private boolean processingAudio;
    /** 提交流程进行中标志：确保“保存”点击幂等 */
    private boolean submitting;

    /**
     * Read by the recording thread on every loop while the main thread may stop and release it,
     * which is why the thread checks it for null before each read.
     */
    private AudioRecord audioRecord;
    /** 录音后台线程 */
    private Thread recordThread;
    /** 同一次录音会话的临时 PCM 累积文件 */
    private File pcmFile;
    /**
     * The recording thread writes through its own captured reference; this field exists so the
     * main thread can close the stream after the thread has been joined.
     */
    private FileOutputStream pcmOut;
    /** 当前展示/试听/保存使用的音频文件：优先 mp3，回退 wav/pcm */
    private File outputFile;
    /** 本次录音文件基准名：{BASE}.pcm / .wav / .mp3 */
    private String baseName = "";

    /**
     * Counts only ticks while recording, so paused time is excluded; it is sent as the work's
     * duration, clamped to at least 1.
     */
    private int seconds;
    /**
     * Runs both the recording ticker and the poll task on the main thread; onDestroy drops
     * everything queued here at once.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Self-rescheduling one-second timer; it stops either by being removed or by finding the state
     * no longer recording.
     */
    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            // Pause removes the callback, but this guard also neutralises a tick that was already
            // queued when the state changed.
            if (state != STATE_RECORDING) return;
            seconds++;
            updateTimeText();
            // On the 36000th tick the recording is stopped and transcoding begins, and the
            // runnable returns without reposting itself.
            if (seconds >= MAX_TOTAL_SECONDS) {
                showToast("已达最长录音时长，自动停止");
                stopRecording();
                return;
            }
            ui.postDelayed(this, 1000);
        }
    };

    /**
     * A new player is created for each playback and released by stopPlayer.
     */
    private MediaPlayer player;
    /**
     * Drives the listen button label and makes a second tap stop playback instead of starting it.
     */
    private boolean listening;
    /**
     * Created on first use and reused, with only its message text changed for each submit step.
     */
    private SmartDialog loadingDialog;
    private SharedPreferences prefs;

    // ---- 上传合成轮询 ----
    private long pollingTextId = -1;
    /**
     * Counts both successful and failed checks; 120 checks spaced 3 seconds apart give at least
     * 360 seconds before the timeout message.
     */
    private int pollTimes;
    private static final int MAX_POLL_TIMES = 120;
    /**
     * Does nothing unless pollingTextId is positive; success, failure and onDestroy reset it to -1
     * so a runnable still queued becomes a no-op.
     */
    private final Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            if (pollingTextId > 0) checkProgress(pollingTextId);
        }
    };

    // ================= 生命周期 =================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views are bound before updateTimeText and renderState run, because both dereference
        // them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record);
        prefs = getSharedPreferences(SP_NAME, MODE_PRIVATE);
        // Keeps the screen awake so a long recording is not interrupted by the display timing out;
        // onDestroy clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        initViews();
        initPermissions();
        updateTimeText();
        renderState();
    }

    private void initViews() {
        toolbar = find(R.id.toolbar);
        toolbar.setContentInsetStartWithNavigation(0);
        setSupportActionBar(toolbar);
        // The toolbar's back arrow simply finishes the activity; onDestroy then tears down any
        // recording in progress.
        toolbar.setNavigationOnClickListener(view -> finish());

        etTitle = find(R.id.et_title);
        tvTitleCount = find(R.id.tv_title_count);
        tvRecordState = find(R.id.tv_record_state);
        tvTime = find(R.id.tv_time);
        tvStartLabel = find(R.id.tv_start_label);
        tvBgmName = find(R.id.tv_bgm_name);
        tvSave = find(R.id.tv_save);
        tvListen = find(R.id.tv_listen);
        ivStart = find(R.id.iv_start);

        find(R.id.ll_start).setOnClickListener(this);
        find(R.id.ll_stop).setOnClickListener(this);
        find(R.id.ll_bgm).setOnClickListener(this);
        tvSave.setOnClickListener(this);
        tvListen.setOnClickListener(this);
        find(R.id.tv_agreement).setOnClickListener(this);

        // Shows the trimmed-or-not current length against 100; this watcher only displays the
        // count and does not cut the text.
        etTitle.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                tvTitleCount.setText(s.length() + "/100");
            }
        });
    }

    /**
     * Describes the single RECORD_AUDIO permission for the permission request and settings
     * dialogs.
     */
    private void initPermissions() {
        PermissionPolicy policy = new PermissionPolicy();
        policy.setPermission(Manifest.permission.RECORD_AUDIO);
        policy.setTitle("录音权限");
        policy.setDes("真人录音需要使用麦克风。");
        policy.setIcon(R.mipmap.icon_record_audio);
        policy.setRequest(true);
        permissionPolicies.add(policy);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The background music choice lives in the static BaseVoiceInfo.bgmMusic, so the label is
        // re-read each time this screen returns to the foreground, e.g. after BgmActivity.
        refreshBgmLabel();
    }

    // ================= 点击事件 =================

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_start:
                onStartClicked();
                break;
            case R.id.ll_stop:
                onStopClicked();
                break;
            case R.id.ll_bgm:
                openBgm();
                break;
            case R.id.tv_save:
                submit();
                break;
            case R.id.tv_listen:
                toggleListen();
                break;
            case R.id.tv_agreement:
                showAgreement();
                break;
        }
    }

    /**
     * One button serves three roles: pause while recording, resume while paused, and start a new
     * recording when idle.
     */
    private void onStartClicked() {
        if (submitting) {
            showToast("正在保存，请稍候");
            return;
        }
        if (processingAudio) {
            showToast("正在生成 mp3，请稍候");
            return;
        }
        if (state == STATE_RECORDING) {
            pauseRecording();
        } else if (state == STATE_PAUSED) {
            resumeRecording();
        } else {
            // 第一步：确保声纹授权
            if (!isVoiceprintAgreed()) {
                // Remembers that the dialog was opened by the start button, so that agreeing
                // continues straight into the permission check.
                pendingAuthStart = true;
                showVoiceprintDialog();
                return;
            }
            // 第二步：确保麦克风权限
            continueStart();
        }
    }

    /**
     * 继续开始录音：检查麦克风权限，未授权时触发 EasyPermissions 流程；
     * 已授权时直接进入 {@link #beginRecording()}。
     */
    private void continueStart() {
        // When permission is missing both flags are set, so only a grant that answers this request
        // can start recording.
        if (!EasyPermissions.hasPermissions(this, perms)) {
            waitingPermission = true;
            pendingStart = true;
            EasyPermissions.requestPermissions(this,
                    "真人录音需要使用麦克风权限",
                    RECORD_AUDIO_PERM,
                    permissionPolicies,
                    perms);
            return;
        }
        beginRecording();
    }

    /**
     * Runs when EasyPermissions reports a grant for RECORD_AUDIO_PERM; the waitingPermission guard
     * ignores invocations that this flow did not request.
     */
    @AfterPermissionGranted(RECORD_AUDIO_PERM)
    public void onRecordPermissionGranted() {
        if (!waitingPermission) return;
        if (!EasyPermissions.hasPermissions(this, perms)) return;
        waitingPermission = false;
        // Rechecks that nothing else started in the meantime, since the state may have changed
        // while the system permission dialog was up.
        if (pendingStart && state == STATE_IDLE && !submitting && !processingAudio) {
            pendingStart = false;
            beginRecording();
        }
    }

    /**
     * Set only by onStartClicked and cleared by either voiceprint dialog button.
     */
    private boolean pendingAuthStart;

    private void openBgm() {
        if (submitting || processingAudio) {
            showToast("正在处理，请稍候");
            return;
        }
        // Background music can only be changed while idle, because the mix choice is read when the
        // work is submitted.
        if (state != STATE_IDLE) {
            showToast("请先停止录音再选择背景音乐");
            return;
        }
        startActivity(new Intent(this, BgmActivity.class));
    }

    // ================= 录音主流程 =================

    /**
     * 开始录音：创建 PCM 临时文件与 AudioRecord，启动后台线程把录音数据写入 PCM 文件。
     */
    private void beginRecording() {
        // Guards against a double start; beginRecording is reached from both the click path and
        // the permission callback.
        if (state != STATE_IDLE) return;
        stopPlayer();
        // A new take replaces the previous one: the earlier output file and any leftover PCM are
        // deleted and the timer is reset.
        clearRecording();

        File dir = new File(Conf.VOICE_PATH);
        if (!dir.exists() && !dir.mkdirs()) {
            showToast("无法创建录音目录");
            return;
        }
        // The millisecond timestamp gives the .pcm, .wav and .mp3 files of one take a shared base
        // name.
        baseName = "record_" + System.currentTimeMillis();
        // 提前准备好 pcm 文件（单文件累积）
        pcmFile = new File(dir, baseName + ".pcm");
        try {
            pcmOut = new FileOutputStream(pcmFile);
        } catch (Exception e) {
            pcmFile = null;
            showToast("录音启动失败");
            return;
        }

        // Sizes the buffer for 16 kHz mono 16-bit input; the recorder gets twice the minimum, but
        // never less than 8192 bytes.
        int minBuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

        try {
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                    SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    Math.max(minBuffer * 2, 8192));
        } catch (Exception e) {
            audioRecord = null;
        }
        // Both a constructor exception and an uninitialized recorder end here, and the cleanup
        // undoes the earlier steps in reverse: recorder, stream, then the empty PCM file.
        if (audioRecord == null || audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            releaseAudioRecord();
            closePcmOut();
            deleteQuietly(pcmFile);
            pcmFile = null;
            showToast("录音初始化失败，请检查麦克风权限后重试");
            return;
        }

        // The loop condition must be true before the thread starts, and paused is reset so data
        // from a fresh session is written.
        sessionActive = true;
        paused = false;
        try {
            audioRecord.startRecording();
        } catch (Exception e) {
            releaseAudioRecord();
            closePcmOut();
            deleteQuietly(pcmFile);
            pcmFile = null;
            sessionActive = false;
            showToast("录音启动失败，请稍后重试");
            return;
        }
        // The thread keeps this local reference, so closePcmOut can null the field without the
        // loop ever seeing null.
        final FileOutputStream out = pcmOut;
        recordThread = new Thread(() -> {
            // 4096 bytes is 2048 samples; at 16000 samples per second times 2 bytes, that is 32000
            // bytes per second, so each read covers about 128 ms.
            byte[] buffer = new byte[4096];
            while (sessionActive) {
                int read;
                try {
                    // A read exception ends the loop; the recorder is also treated as finished if
                    // the field is null.
                    read = audioRecord == null ? -1 : audioRecord.read(buffer, 0, buffer.length);
                } catch (Exception e) {
                    break;
                }
                // While paused the recorder keeps running and is still drained, but the bytes are
                // dropped, so the PCM file holds only recorded segments joined back to back.
                if (read > 0 && !paused) {
                    try {
                        out.write(buffer, 0, read);
                    } catch (IOException e) {
                        break;
                    }
                }
            }
        });
        recordThread.start();

        state = STATE_RECORDING;
        seconds = 0;
        updateTimeText();
        renderState();

        // Counting starts only after the recorder and thread are running; the first tick comes one
        // second later.
        startTicker();
    }

    private void startTicker() {
        // 先移除再投递，避免计时任务重复
        ui.removeCallbacks(ticker);
        ui.postDelayed(ticker, 1000);
    }

    /**
     * Pausing does not stop AudioRecord; it only sets the flag the thread checks and halts the
     * timer.
     */
    private void pauseRecording() {
        if (state != STATE_RECORDING) return;
        paused = true;
        state = STATE_PAUSED;
        ui.removeCallbacks(ticker);
        renderState();
    }

    private void resumeRecording() {
        if (state != STATE_PAUSED) return;
        paused = false;
        state = STATE_RECORDING;
        renderState();
        startTicker();
    }

    private void onStopClicked() {
        if (submitting) {
            showToast("正在保存，请稍候");
            return;
        }
        if (processingAudio) {
            showToast("正在生成 mp3，请稍候");
            return;
        }
        if (state == STATE_IDLE) return;
        stopRecording();
    }

    /**
     * Also called by the ticker at the length limit, which is why the start-click checks in
     * onStopClicked are not repeated here.
     */
    private void stopRecording() {
        ui.removeCallbacks(ticker);
        // paused is set first so any read that completes during shutdown is discarded rather than
        // written.
        paused = true;
        sessionActive = false;

        try {
            if (audioRecord != null) {
                // Stopping the recorder lets a blocking read in the thread return, so the join
                // below can finish.
                audioRecord.stop();
            }
        } catch (Exception ignore) {
            // ignore
        }

        // The thread is joined before the recorder is released and the stream closed, so it is no
        // longer inside read or write when they go away.
        joinRecordThread();
        releaseAudioRecord();
        closePcmOut();

        state = STATE_IDLE;

        // Cleared before the transcode so renderState shows no finished take until a callback sets
        // the result.
        outputFile = null;
        // An empty PCM means nothing was kept, e.g. stopped right away or paused for the entire
        // session, so the take is discarded.
        if (pcmFile != null && pcmFile.exists() && pcmFile.length() > 0) {
            processingAudio = true;
            renderState();
            buildMp3();
        } else {
            deleteQuietly(pcmFile);
            pcmFile = null;
            showToast("录音时间太短，请重新录制");
            renderState();
        }
    }

    // ================= WAV → MP3 转码 =================

    /**
     * 先把累积的 PCM 写成 WAV，再用 ffmpeg 转 mp3。
     * mp3 生成失败时回退 WAV 作为试听与上传文件。
     */
    private void buildMp3() {
        // The WAV is written to the same directory as the PCM, under the take's base name.
        final File wav = new File(Conf.VOICE_PATH, baseName + ".wav");
        try {
            writeWav(pcmFile, wav);
        } catch (IOException e) {
            processingAudio = false;
            // If the WAV cannot be written, the raw PCM file itself becomes the output and is no
            // longer tracked as temporary.
            outputFile = pcmFile;
            pcmFile = null;
            showToast("生成录音文件失败");
            renderState();
            return;
        }

        // pcm 已写入 wav，删除原 pcm
        deleteQuietly(pcmFile);
        pcmFile = null;

        final File mp3 = new File(Conf.VOICE_PATH, baseName + ".mp3");
        // Removes any stale mp3 so the size check in onFinish only sees output from this run.
        deleteQuietly(mp3);

        // Drops any video stream and encodes MP3 with LAME at 48 kbps, 16000 Hz, one channel.
        // Because the string is split on single spaces, each path has to be free of spaces to stay
        // one argument.
        String cmd = "ffmpeg -y -i " + wav.getAbsolutePath()
                + " -vn -acodec libmp3lame -b:a 48k -ar " + SAMPLE_RATE + " -ac 1 "
                + mp3.getAbsolutePath();

        RxFFmpegInvoke.getInstance()
                .runCommandRxJava(cmd.split(" "))
                .subscribe(new RxFFmpegSubscriber() {
                    @Override
                    public void onFinish() {
                        // The Activity may be gone by the time ffmpeg reports back. Its state and
                        // views are then left untouched and the temporary files are removed.
                        if (isFinishing() || isDestroyed()) { deleteQuietly(wav); deleteQuietly(mp3); return; }
                        // A non-empty mp3 replaces the WAV, which is then deleted; otherwise the
                        // WAV is kept as the playable and uploadable file.
                        processingAudio = false;
                        if (mp3.exists() && mp3.length() > 0) {
                            outputFile = mp3;
                            deleteQuietly(wav);
                        } else {
                            outputFile = wav;
                            showToast("MP3 生成失败，已保留 WAV 录音");
                        }
                        renderState();
                    }

                    @Override
                    public void onCancel() {
                        if (isFinishing() || isDestroyed()) { deleteQuietly(wav); deleteQuietly(mp3); return; }
                        processingAudio = false;
                        outputFile = wav;
                        renderState();
                    }

                    @Override
                    public void onError(String s) {
                        if (isFinishing() || isDestroyed()) { deleteQuietly(wav); deleteQuietly(mp3); return; }
                        processingAudio = false;
                        outputFile = wav;
                        showToast("MP3 生成失败，已保留 WAV 录音");
                        renderState();
                    }

                    @Override
                    public void onProgress(int progress, long progressTime) {
                    }
                });
    }

    // ================= 试听 =================

    private void toggleListen() {
        // Playback is refused while transcoding, saving or recording, so the output file cannot
        // change under the player.
        if (processingAudio || submitting) {
            showToast("正在处理，请稍候");
            return;
        }
        if (state != STATE_IDLE) {
            showToast("请停止录音后再试听");
            return;
        }
        // Requires a finished, non-empty take on disk.
        if (outputFile == null || !outputFile.exists() || outputFile.length() == 0) {
            showToast("请录音后试听");
            return;
        }
        // A second tap while playing stops playback instead of restarting it.
        if (listening) {
            stopPlayer();
            return;
        }
        stopPlayer();
        // The label switches before the asynchronous prepare so the button reflects the pending
        // playback at once.
        listening = true;
        renderState();
        player = new MediaPlayer();
        try {
            player.setDataSource(outputFile.getAbsolutePath());
            // MediaPlayer prepareAsync 是异步：onPrepared 触发后 start
            player.setOnPreparedListener(MediaPlayer::start);
            // Natural completion releases the player and restores the label through stopPlayer.
            player.setOnCompletionListener(mediaPlayer -> stopPlayer());
            player.setOnErrorListener((mediaPlayer, what, extra) -> {
                stopPlayer();
                showToast("播放失败");
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            });
            player.prepareAsync();
        } catch (Exception e) {
            stopPlayer();
            showToast("播放失败");
        }
    }

    /**
     * Can be called repeatedly: it resets the flag, stops and releases the player if one exists,
     * and nulls the field.
     */
    private void stopPlayer() {
        listening = false;
        if (player != null) {
            try {
                player.stop();
            } catch (Exception ignore) {
            }
            player.release();
            player = null;
        }
        // Skips rendering when the views are not bound yet.
        if (tvListen != null) {
            renderState();
        }
    }

    // ================= 提交流程 =================

    /**
     * 提交（按顺序）：
     *   1. uploadRecordAudioMp3 上传录音文件，返回文件名
     *   2. addUploadRecordAudioMp3 创建作品记录（带背景音乐字段），返回 textId
     *   3. 选过背景音乐走 uploadRecordAudioToOssMixAudio，否则走 uploadRecordAudioToOss
     *   4. findReadTextById 每 3 秒轮询直到 audioUrl 非空，或超过 MAX_POLL_TIMES 次提示超时
     */
    private void submit() {
        // The submitting flag makes repeated taps on save do nothing until the chain succeeds or
        // fails.
        if (submitting) return;
        if (processingAudio) {
            showToast("正在生成 mp3，请稍候");
            return;
        }
        if (state != STATE_IDLE) {
            showToast("请先停止录音");
            return;
        }
        // The title is trimmed, so a title of only spaces counts as empty.
        final String title = etTitle.getText().toString().trim();
        if (TextUtils.isEmpty(title)) {
            showToast("标题不能为空");
            return;
        }
        if (outputFile == null || !outputFile.exists() || outputFile.length() == 0) {
            showToast("请录音后再保存");
            return;
        }
        // Without a login the user is sent to the login screen and nothing is uploaded; the take
        // stays on disk for a later attempt.
        if (!Conf.login) {
            showToast("请先登录");
            startActivity(new Intent(this, Login2Activity.class));
            return;
        }

        // Playback stops before upload, and submitting is set before the first request so every
        // other control is blocked for the whole chain.
        stopPlayer();
        submitting = true;
        renderState();
        showLoading("正在上传录音...");

        ApiServerClient.getInstance(this).uploadRecordAudioMp3(outputFile, new ResultObserver<>(new ResultListener<String>() {
            @Override
            public void complete(String filename) {
                // An empty file name is treated as a failure and ends the chain through
                // onUploadFailed.
                if (TextUtils.isEmpty(filename)) {
                    onUploadFailed("上传失败：未返回文件名");
                    return;
                }
                createRecord(title, filename);
            }

            @Override
            public void onError(Throwable e) {
                onUploadFailed(errorMessage(e, "上传失败"));
            }
        }));
    }

    private void createRecord(String title, String filename) {
        // With no music selected, every music field is sent as an empty string or 0, never null.
        final BgmMusic music = getSelectedBgm();
        final String bgmUrl = music == null ? "" : safe(music.getAudioUrl());
        final String bgmName = music == null ? "" : safe(music.getName());
        final String bgmAuthor = music == null ? "" : safe(music.getVoicer());
        final int bgmTime = music == null || music.getDuration() == null ? 0 : music.getDuration().intValue();
        // The current user's nickname, or an empty string when no user object is set, is sent as
        // the copy field.
        final String copy = Conf.user != null ? safe(Conf.user.getNick()) : "";
        // For example, a take stopped before the first tick has 0 seconds and is sent as 1.
        final int duration = Math.max(seconds, 1);

        showLoading("正在提交作品...");
        ApiServerClient.getInstance(this).addUploadRecordAudioMp3(
                title, copy, duration, bgmUrl, bgmName, bgmAuthor, bgmTime,
                new ResultObserver<>(new ResultListener<Long>() {
                    @Override
                    public void complete(Long id) {
                        // A null, zero or negative id counts as a failed record creation.
                        if (id == null || id <= 0) {
                            onUploadFailed("提交作品失败");
                            return;
                        }
                        // The selection is read again here and decides between the mixed and the
                        // plain synthesis request.
                        BgmMusic selected = getSelectedBgm();
                        if (selected != null) {
                            startMix(id, filename, selected);
                        } else {
                            startPlain(id, filename);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        onUploadFailed(errorMessage(e, "提交作品失败"));
                    }
                }));
    }

    /**
     * 无背景音乐：调用 uploadRecordAudioToOss，成功后开始轮询合成结果。
     */
    private void startPlain(final long id, final String filename) {
        showLoading("正在合成音频...");
        ApiServerClient.getInstance(this).uploadRecordAudioToOss(id, Math.max(seconds, 1), filename, new ResultObserver<>(new ResultListener<ResponseBody>() {
            @Override
            public void complete(ResponseBody body) {
                // Any successful response starts polling; the body itself is not inspected.
                beginPolling(id);
            }

            @Override
            public void onError(Throwable e) {
                onUploadFailed(errorMessage(e, "合成失败"));
            }
        }));
    }

    /**
     * 带背景音乐：调用 uploadRecordAudioToOssMixAudio（speed 1），成功后开始轮询合成结果。
     */
    private void startMix(final long id, final String filename, final BgmMusic bgm) {
        showLoading("正在合成音频...");
        // A missing duration is sent as "0"; the speed argument is fixed at 1 and the flag after
        // it is false.
        String bgmTag = safe(bgm.getTag());
        String bgmTime = String.valueOf(bgm.getDuration() == null ? 0 : bgm.getDuration().intValue());
        ApiServerClient.getInstance(this).uploadRecordAudioToOssMixAudio(
                id, filename, Math.max(seconds, 1), safe(bgm.getAudioUrl()), bgmTag, bgmTime,
                1, false,
                new ResultObserver<>(new ResultListener<ResponseBody>() {
                    @Override
                    public void complete(ResponseBody body) {
                        beginPolling(id);
                    }

                    @Override
                    public void onError(Throwable e) {
                        onUploadFailed(errorMessage(e, "合成失败"));
                    }
                }));
    }

    private void beginPolling(long id) {
        // The chain's responses can arrive after the activity is gone, and then polling is not
        // started.
        if (isDestroyed()) return;
        hideLoading();
        pollingTextId = id;
        pollTimes = 0;
        // The dialog is hidden and progress is shown in the status text while polling.
        tvRecordState.setText("正在合成音频，请稍候...");
        // Clearing first keeps a single poll chain, with the first check 3 seconds from now.
        ui.removeCallbacks(pollTask);
        ui.postDelayed(pollTask, 3000);
    }

    private void checkProgress(final long id) {
        // The id is narrowed to int for this request.
        ApiServerClient.getInstance(this).findReadTextById((int) id, new ResultObserver<>(new ResultListener<VoiceText>() {
            @Override
            public void complete(VoiceText text) {
                // A response for an id that is no longer polled, after success, failure or
                // destroy, is ignored.
                if (pollingTextId != id) return;
                if (text != null && !TextUtils.isEmpty(text.getAudioUrl())) {
                    onSynthesized(text.getAudioUrl());
                    return;
                }
                pollTimes++;
                // The 120th unsuccessful check ends polling with a timeout; before that, each
                // check schedules the next one 3 seconds later.
                if (pollTimes >= MAX_POLL_TIMES) {
                    onUploadFailed("处理超时，请稍后到首页列表查看");
                } else {
                    ui.postDelayed(pollTask, 3000);
                }
            }

            @Override
            public void onError(Throwable e) {
                // Request errors count toward the same limit as empty results, so temporary
                // network failures keep polling.
                if (pollingTextId != id) return;
                pollTimes++;
                if (pollTimes >= MAX_POLL_TIMES) {
                    onUploadFailed("处理超时，请稍后到首页列表查看");
                } else {
                    ui.postDelayed(pollTask, 3000);
                }
            }
        }));
    }

    /**
     * Stops polling and clears submitting before opening PlayActivity with the audio URL and the
     * trimmed title.
     */
    private void onSynthesized(String url) {
        ui.removeCallbacks(pollTask);
        pollingTextId = -1;
        submitting = false;
        renderState();
        showToast("提交朗读成功");
        // Broadcasts the refresh action string so any registered listener can reload its list.
        sendBroadcast(new Intent("ACTION_REFRESH"));
        Intent intent = new Intent(this, PlayActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("content", etTitle.getText().toString().trim());
        intent.putExtra("fayinren", "真人录音");
        startActivity(intent);
    }

    /**
     * The one exit for every failure in the chain: it hides the dialog, cancels polling, unblocks
     * the controls and shows the message or a default.
     */
    private void onUploadFailed(String msg) {
        hideLoading();
        ui.removeCallbacks(pollTask);
        pollingTextId = -1;
        submitting = false;
        renderState();
        showToast(TextUtils.isEmpty(msg) ? "操作失败" : msg);
    }

    // ================= 背景音乐 =================

    private void refreshBgmLabel() {
        BgmMusic music = getSelectedBgm();
        if (music == null || TextUtils.isEmpty(music.getName())) {
            tvBgmName.setText("背景音乐");
        } else {
            tvBgmName.setText(music.getName());
        }
    }

    /**
     * A music entry without an audio URL is treated the same as no selection.
     */
    private BgmMusic getSelectedBgm() {
        BgmMusic music = BaseVoiceInfo.bgmMusic;
        if (music != null && !TextUtils.isEmpty(music.getAudioUrl())) {
            return music;
        }
        return null;
    }

    // ================= 声纹授权 =================

    /** 检查真人录音声纹授权是否已同意（SP 标记） */
    private boolean isVoiceprintAgreed() {
        // Returns false when prefs is not loaded or the flag has never been stored.
        return prefs != null && prefs.getBoolean(SP_VOICEPRINT, false);
    }

    /** 弹出声纹授权弹窗 */
    private void showVoiceprintDialog() {
        new AlertDialog.Builder(this)
                .setTitle("声纹授权")
                .setMessage("为向您提供“语音转文字”“真人录音”等功能，我们会在您主动点击录音/开始识别时，通过设备麦克风收集您的语音信息（声纹），仅用于实现上述功能，不会用于其他目的。完整说明请阅读《声纹授权协议》。")
                .setNeutralButton("查看协议", (d, w) -> startActivity(new Intent(this, VoiceprintAuthActivity.class)))
                .setPositiveButton("同意并开始", (d, w) -> {
                    // The consent is saved before the start continues, so the dialog is not shown
                    // again for this flag.
                    if (prefs != null) prefs.edit().putBoolean(SP_VOICEPRINT, true).apply();
                    if (pendingAuthStart) { pendingAuthStart = false; continueStart(); }
                })
                .setNegativeButton("暂不同意", (d, w) -> { pendingAuthStart = false; showToast("未授权将无法录音，可稍后重新授权"); })
                .show();
    }

    private void showAgreement() {
        startActivity(new Intent(this, VoiceprintAuthActivity.class));
    }

    // ================= UI 状态渲染 =================

    private void renderState() {
        // Returns until the views are bound.
        if (tvRecordState == null) return;
        // The busy state only dims the controls; they stay clickable, and each handler checks the
        // flags itself.
        boolean busy = submitting || processingAudio;
        if (processingAudio) {
            tvRecordState.setText("正在生成 mp3...");
        } else if (submitting) {
            tvRecordState.setText("正在上传合成...");
        } else {
            switch (state) {
                case STATE_RECORDING:
                    tvRecordState.setText("录音中...");
                    break;
                case STATE_PAUSED:
                    tvRecordState.setText("已暂停");
                    break;
                default:
                    // When idle the status tells apart a finished take, where outputFile is set,
                    // from no take at all.
                    tvRecordState.setText(outputFile != null ? "录音完成，可试听或保存" : "未开始录音");
            }
        }
        // The start button's icon and label follow the recording state even while busy.
        switch (state) {
            case STATE_RECORDING:
                ivStart.setImageResource(R.drawable.ic_record_pause);
                tvStartLabel.setText("暂停");
                break;
            case STATE_PAUSED:
                ivStart.setImageResource(R.drawable.ic_play_circle_blue);
                tvStartLabel.setText("继续");
                break;
            default:
                ivStart.setImageResource(R.drawable.ic_play_circle_blue);
                tvStartLabel.setText("开始");
                break;
        }
        float alpha = busy ? 0.6f : 1f;
        tvSave.setAlpha(alpha);
        tvListen.setAlpha(alpha);
        find(R.id.ll_start).setAlpha(alpha);
        find(R.id.ll_stop).setAlpha(alpha);
        find(R.id.ll_bgm).setAlpha(alpha);
        tvListen.setText(listening ? "点击停止" : "试听录音");
    }

    /**
     * 更新已录时间显示。
     */
    private void updateTimeText() {
        tvTime.setText(formatSeconds(seconds));
    }

    /** 格式化秒为可读时间：< 60 → 00:SS；>= 60 但 < 3600 → MM:SS；>= 3600 → H:MM:SS */
    private String formatSeconds(int total) {
        int s = total;
        int h = 0;
        int m = 0;
        if (s >= 60) {
            m = s / 60;
            s = s % 60;
            if (m >= 60) {
                h = m / 60;
                m = m % 60;
            }
        }
        String ss = s < 10 ? "0" + s : String.valueOf(s);
        String mm = m < 10 ? "0" + m : String.valueOf(m);
        String result;
        if (m > 0) {
            result = mm + ":" + ss;
        } else {
            result = "00:" + ss;
        }
        if (h > 0) {
            result = h + ":" + result;
        }
        return result;
    }

    // ================= 工具 =================

    private void clearRecording() {
        // Deletes the previous take's output and any PCM from disk, not just the references, and
        // resets the timer display.
        deleteQuietly(outputFile);
        outputFile = null;
        deleteQuietly(pcmFile);
        pcmFile = null;
        seconds = 0;
        updateTimeText();
    }

    /**
     * Waits at most one second; the reference is dropped even if the thread is still alive after
     * that.
     */
    private void joinRecordThread() {
        if (recordThread != null) {
            try {
                recordThread.join(1000);
            } catch (InterruptedException ignore) {
            }
            recordThread = null;
        }
    }

    /**
     * Release errors are swallowed and the field is nulled either way, so later calls do nothing.
     */
    private void releaseAudioRecord() {
        if (audioRecord != null) {
            try {
                audioRecord.release();
            } catch (Exception ignore) {
            }
            audioRecord = null;
        }
    }

    /**
     * Called only after the thread has been joined, so no write is in progress when the stream
     * closes.
     */
    private void closePcmOut() {
        if (pcmOut != null) {
            try {
                pcmOut.close();
            } catch (IOException ignore) {
            }
            pcmOut = null;
        }
    }

    /**
     * 将原始 PCM 数据写入 WAV 容器：WAV header 44 字节 + PCM data。
     * @param pcm  PCM 源文件
     * @param wav  WAV 目标文件
     * @throws IOException 读写失败时抛出
     */
    private void writeWav(File pcm, File wav) throws IOException {
        // The length is read up front because the header, which carries the data size, is written
        // before any PCM bytes are copied.
        long pcmLen = pcm.length();
        BufferedOutputStream out = null;
        BufferedInputStream in = null;
        try {
            out = new BufferedOutputStream(new FileOutputStream(wav));
            // The header matches the recording format: 16000 Hz, 1 channel, 16 bits.
            out.write(wavHeader(pcmLen, SAMPLE_RATE, 1, 16));
            in = new BufferedInputStream(new FileInputStream(pcm));
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            out.flush();
        } finally {
            if (in != null) try { in.close(); } catch (IOException ignore) { }
            if (out != null) try { out.close(); } catch (IOException ignore) { }
        }
    }

    /** 生成 44 字节标准 WAV header */
    private static byte[] wavHeader(long pcmLen, int sampleRate, int channels, int bitsPerSample) {
        // All multi-byte fields are little-endian. For 16000 Hz mono 16-bit, byteRate = 16000 * 1
        // * 16 / 8 = 32000, and BlockAlign = 2.
        long dataLen = pcmLen;
        long byteRate = (long) sampleRate * channels * bitsPerSample / 8;
        byte[] h = new byte[44];
        // "RIFF"
        h[0] = 'R';
        h[1] = 'I';
        h[2] = 'F';
        h[3] = 'F';
        // ChunkSize = 36 + dataLen
        int cs = (int) (36 + dataLen);
        h[4] = (byte) (cs & 0xff);
        h[5] = (byte) (cs >> 8 & 0xff);
        h[6] = (byte) (cs >> 16 & 0xff);
        h[7] = (byte) (cs >> 24 & 0xff);
        // "WAVE"
        h[8] = 'W';
        h[9] = 'A';
        h[10] = 'V';
        h[11] = 'E';
        // "fmt "
        h[12] = 'f';
        h[13] = 'm';
        h[14] = 't';
        h[15] = ' ';
        // Subchunk1Size = 16 (PCM)
        h[16] = 16;
        h[17] = 0;
        h[18] = 0;
        h[19] = 0;
        // AudioFormat = 1 (PCM)
        h[20] = 1;
        h[21] = 0;
        // NumChannels
        h[22] = (byte) channels;
        h[23] = 0;
        // SampleRate
        h[24] = (byte) (sampleRate & 0xff);
        h[25] = (byte) (sampleRate >> 8 & 0xff);
        h[26] = (byte) (sampleRate >> 16 & 0xff);
        h[27] = (byte) (sampleRate >> 24 & 0xff);
        // ByteRate
        h[28] = (byte) (byteRate & 0xff);
        h[29] = (byte) (byteRate >> 8 & 0xff);
        h[30] = (byte) (byteRate >> 16 & 0xff);
        h[31] = (byte) (byteRate >> 24 & 0xff);
        // BlockAlign
        h[32] = (byte) (channels * bitsPerSample / 8);
        h[33] = 0;
        // BitsPerSample
        h[34] = (byte) bitsPerSample;
        h[35] = 0;
        // "data"
        h[36] = 'd';
        h[37] = 'a';
        h[38] = 't';
        h[39] = 'a';
        // Subchunk2Size
        h[40] = (byte) (dataLen & 0xff);
        h[41] = (byte) (dataLen >> 8 & 0xff);
        h[42] = (byte) (dataLen >> 16 & 0xff);
        h[43] = (byte) (dataLen >> 24 & 0xff);
        return h;
    }

    /**
     * Does nothing for null or missing files, and the delete result is ignored.
     */
    private static void deleteQuietly(File file) {
        if (file != null && file.exists()) file.delete();
    }

    /**
     * Prefers the exception's localized message and otherwise uses the step-specific fallback.
     */
    private String errorMessage(Throwable e, String fallback) {
        if (e == null || TextUtils.isEmpty(e.getLocalizedMessage())) return fallback;
        return e.getLocalizedMessage();
    }

    private void showLoading(String msg) {
        // Skipped once the activity is finishing, because the dialog would need a live window.
        if (isFinishing() || isDestroyed()) return;
        if (loadingDialog == null) {
            loadingDialog = new SmartDialog(this, R.style.loadingDialog, R.layout.layout_loading);
            loadingDialog.setCanceledOnTouchOutside(false);
        }
        // The dialog is reused, so only its text changes when one step follows another.
        TextView tv = loadingDialog.findViewById(R.id.tv_progress);
        if (tv != null) tv.setText(msg);
        if (!loadingDialog.isShowing()) loadingDialog.show();
    }

    private void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    // ================= EasyPermissions =================

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards results to EasyPermissions, which then calls the grant, denial and
        // @AfterPermissionGranted callbacks.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Any denial drops the pending start, so a later grant does not begin recording
        // unexpectedly.
        waitingPermission = false;
        pendingStart = false;
        // When the user chose never to be asked again, only the system settings can grant the
        // permission, so that dialog is offered instead of a toast.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this)
                    .setTitle("需要麦克风权限")
                    .setRationale("真人录音需要使用麦克风，请在设置中允许使用麦克风后重试。")
                    .setPositiveButton("去设置")
                    .setNegativeButton("取消")
                    .build()
                    .show(RECORD_AUDIO_PERM, permissionPolicies, this);
        } else {
            showToast("未开启麦克风权限，无法录音");
        }
    }

    @Override
    public void onRationaleAccepted(int requestCode) {
    }

    @Override
    public void onRationaleDenied(int requestCode) {
        // Declining the rationale cancels the pending start in the same way as a denial.
        waitingPermission = false;
        pendingStart = false;
    }

    @Override
    public void policyCancelClick(int position) {
        // Cancelling from the policy UI cancels the pending start in the same way as a denial.
        waitingPermission = false;
        pendingStart = false;
    }

    // ================= 生命周期 =================

    @Override
    protected void onDestroy() {
        // Removing all callbacks stops the ticker and the poll task; resetting pollingTextId makes
        // responses still in flight hit the stale-id guard.
        ui.removeCallbacksAndMessages(null);
        pollingTextId = -1;
        // Same shutdown order as stopRecording: signal the thread, stop the recorder, join, then
        // release and close.
        sessionActive = false;
        paused = true;
        try {
            if (audioRecord != null) {
                audioRecord.stop();
            }
        } catch (Exception ignore) {
        }
        joinRecordThread();
        releaseAudioRecord();
        closePcmOut();
        // Only the unfinished PCM is deleted; a finished WAV or mp3 output stays on disk.
        deleteQuietly(pcmFile);
        pcmFile = null;
        // Released without stop, since the activity is going away.
        if (player != null) {
            try {
                player.release();
            } catch (Exception ignore) {
            }
            player = null;
        }
        hideLoading();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroy();
    }

    /**
     * Maps null to an empty string so request fields are never null.
     */
    private static String safe(String value) {
        return value == null ? "" : value;
    }
}
