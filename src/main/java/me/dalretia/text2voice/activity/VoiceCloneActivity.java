/*
 * Collects a voice sample and submits it to create a cloned voice. The sample is either recorded
 * from the microphone as 48 kHz mono 16-bit PCM and wrapped in a WAV header, or picked from
 * storage and copied into the cache directory. The record button, mode tabs, file picker, preview
 * player and agreement checkbox all act on shared fields. sampleFile, sampleSeconds and sampleName
 * hold the current sample, while the recording, listening and creating flags keep actions from
 * overlapping. A background thread appends audio to pcmBuffer until stopRecording clears the flag
 * and joins it. startClone checks login, VIP status, inputs, sample and agreement, then chains
 * uploadOss into createVoice.
 */
package me.dalretia.text2voice.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.db.policylib.PermissionPolicy;
import com.db.policylib.Policy;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import me.dalretia.text2voice.R;
import me.dalretia.text2voice.api.ApiServerClient;
import me.dalretia.text2voice.api.ResultListener;
import me.dalretia.text2voice.api.ResultObserver;
import me.dalretia.text2voice.base.BaseAppActivity;
import me.dalretia.text2voice.base.Conf;
import me.dalretia.text2voice.entity.UploadOssResult;
import me.dalretia.text2voice.entity.VoiceCloneVoice;
import me.dalretia.text2voice.uc.Login2Activity;
import me.dalretia.text2voice.utils.Utils;
import me.dalretia.text2voice.view.SmartDialog;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Implements the EasyPermissions and policy callbacks so that every outcome of a microphone
 * permission request can either start recording or clear pendingStartRecord.
 */
public class VoiceCloneActivity extends BaseAppActivity implements EasyPermissions.PermissionCallbacks, EasyPermissions.RationaleCallbacks, Policy.PolicyClick {

    /**
     * The same rate configures AudioRecord, is written into the WAV header and is required by
     * validateWavFormat, so changing it affects all three.
     */
    private static final int SAMPLE_RATE = 48000;//上传wav 必须标准格式 48kHZ
    /**
     * Shortest accepted sample in seconds, applied both to rounded recording durations and to
     * picked files whose duration could be read.
     */
    private static final int MIN_SECONDS = 10;
    /**
     * Longest accepted sample in seconds; the ticker stops recording once it is reached, and
     * picked files above it are rejected.
     */
    private static final int MAX_SECONDS = 60;
    /**
     * 10 MiB, that is 10,485,760 bytes, compared against the size reported by the content
     * provider; an unknown size comes back as 0 and passes.
     */
    private static final long MAX_FILE_SIZE = 10 * 1024 * 1024;
    private static final int RECORD_AUDIO_PERM = 124;

    /**
     * Suffixes matched by isAllowedSampleName against the lower-cased file name.
     */
    private static final String[] SAMPLE_EXTENSIONS = {"", ".wav"};
    //头像资源
    private static final int[] AVATAR_RES = {R.drawable.voice_avatar_1, R.drawable.voice_avatar_2, R.drawable.voice_avatar_3, R.drawable.voice_avatar_4, R.drawable.voice_avatar_5, R.drawable.voice_avatar_6};
    //默认样本文本
    private static final String[] SAMPLE_SCRIPTS = {
            "月亮悄悄给路灯戴上了金帽子，邮筒张开大嘴吞下了最后一张明信片。流浪猫跳上钢琴键，叮咚踩出星星形状的音符。小女孩把彩虹糖埋进花盆，梦里长出一棵会唱生日歌的树。蜗牛背着时钟爬上窗台，分针变成通往云朵的银梯子。",
            "清晨的风从山谷里吹来，带着青草和露水的气息。远处的钟声缓缓响起，像是在提醒我们，新的一天又开始了。愿你带着满心的期待出发，把每一段路都走成喜欢的模样。",
            "生活就像一盒巧克力，你永远不知道下一颗是什么味道。保持好奇，保持热爱，认真走好脚下的每一步，那些看似普通的日子，也会在某一天闪闪发光。"
    };

    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.tv_start)
    TextView tvStart;
    @BindView(R.id.et_name)
    EditText etName;
    @BindView(R.id.et_desc)
    EditText etDesc;
    @BindView(R.id.tv_script)
    TextView tvScript;
    @BindView(R.id.tv_change_script)
    TextView tvChangeScript;

    @BindView(R.id.tv_mode_record)
    TextView tvModeRecord;
    @BindView(R.id.tv_mode_file)
    TextView tvModeFile;
    @BindView(R.id.ll_record_area)
    LinearLayout llRecordArea;
    @BindView(R.id.ll_file_area)
    LinearLayout llFileArea;
    @BindView(R.id.ll_pick_file)
    LinearLayout llPickFile;
    @BindView(R.id.iv_upload_icon)
    ImageView ivUploadIcon;

    @BindView(R.id.fl_record)
    FrameLayout flRecord;
    @BindView(R.id.iv_record_icon)
    ImageView ivRecordIcon;
    @BindView(R.id.v_record_dot)
    View vRecordDot;
    @BindView(R.id.tv_record_status)
    TextView tvRecordStatus;
    @BindView(R.id.tv_record_time)
    TextView tvRecordTime;
    @BindView(R.id.tv_record_hint)
    TextView tvRecordHint;

    @BindView(R.id.ll_sample)
    LinearLayout llSample;
    @BindView(R.id.iv_sample_icon)
    ImageView ivSampleIcon;
    @BindView(R.id.tv_sample_name)
    TextView tvSampleName;
    @BindView(R.id.tv_sample_size)
    TextView tvSampleSize;
    @BindView(R.id.tv_sample_listen)
    TextView tvSampleListen;
    @BindView(R.id.tv_sample_clear)
    TextView tvSampleClear;

    @BindView(R.id.ll_agreement)
    LinearLayout llAgreement;
    @BindView(R.id.fl_agree)
    FrameLayout flAgree;
    @BindView(R.id.iv_agree_check)
    ImageView ivAgreeCheck;
    @BindView(R.id.tv_agree_link)
    TextView tvAgreeLink;

    /**
     * Filled by initAvatars in the same order as AVATAR_RES, so a position here is also the value
     * stored in avatarIndex.
     */
    private final FrameLayout[] avatarFrames = new FrameLayout[6];
    private final View[] avatarRings = new View[6];
    /**
     * Position in AVATAR_RES of the highlighted avatar, written by selectAvatar.
     */
    private int avatarIndex = 0;
    /**
     * Position in SAMPLE_SCRIPTS of the text shown for reading aloud; changeScript advances it
     * cyclically.
     */
    private int scriptIndex = 0;
    /**
     * True while the record tab is active; startClone also uses it to choose which missing-sample
     * message to show.
     */
    private boolean recordMode = true;
    private boolean agreed = false;
    /**
     * Set for the whole upload-and-create round trip so repeated taps on the start button are
     * ignored.
     */
    private boolean creating = false;

    /**
     * Display name of a picked file; recordings get a fixed label instead.
     */
    private String sampleName = "";
    /**
     * Rounded sample length in seconds, or 0 when a picked file's duration could not be read.
     */
    private int sampleSeconds = 0;

    /**
     * Volatile because the recording thread polls it in its loop while the main thread clears it
     * to end the loop.
     */
    private volatile boolean recording = false;
    /**
     * When set before stopRecording runs, the captured audio is dropped instead of being written
     * to a WAV file; stopRecording resets it.
     */
    private boolean discardRecording = false;
    /**
     * Remembers that the user tapped record while the permission was missing, so a later grant
     * starts recording only in that case.
     */
    private boolean pendingStartRecord = false;
    /**
     * Wall-clock start time; both the ticker display and the final duration are measured from it,
     * not from the number of bytes captured.
     */
    private long recordStartTime = 0L;
    private AudioRecord audioRecord;
    private Thread recordThread;
    /**
     * Written only by the recording thread and read on the main thread after that thread has been
     * joined.
     */
    private ByteArrayOutputStream pcmBuffer;
    /**
     * Current sample in the cache directory; null when there is none, and startClone refuses to
     * proceed without it.
     */
    private File sampleFile;

    private MediaPlayer player;
    private File playFile;
    private boolean listening = false;

    private SmartDialog smartDialog;
    private ArrayList<PermissionPolicy> permissionPolicies;
    private final String[] recordPerms = {Manifest.permission.RECORD_AUDIO};


    private static final int REQ_PICK_AUDIO = 2002;
    private static final int REQ_AGREEMENT = 2003;


    /**
     * Bound to the main looper so the ticker can update views directly.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Refreshes the timer about every 200 ms using truncated whole seconds and stops the recording
     * at the limit. For example, at 60,100 ms elapsed the value is 60, so stopRecording is called
     * and no further tick is posted.
     */
    private final Runnable recordTicker = new Runnable() {
        @Override
        public void run() {
            // A tick still queued after recording ended does nothing and does not reschedule
            // itself.
            if (!recording) return;
            long seconds = (System.currentTimeMillis() - recordStartTime) / 1000;
            tvRecordTime.setText(formatSeconds((int) seconds));
            if (seconds >= MAX_SECONDS) {
                stopRecording();
                return;
            }
            handler.postDelayed(this, 200);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice_clone);
        // Binding must happen before initView, because initView reads every @BindView field.
        ButterKnife.bind(this);
        initView();
    }

    private void initView() {
        toolbar.setNavigationOnClickListener((v) -> finish());
        initPermissionPolicies();
        initAvatars();
        initTintIcons();

        tvScript.setText(SAMPLE_SCRIPTS[scriptIndex]);
        tvChangeScript.setOnClickListener((v) -> changeScript());

        tvModeRecord.setOnClickListener((v) -> switchMode(true));
        tvModeFile.setOnClickListener((v) -> switchMode(false));
        // Applies the initial tab styling and visibility, not just the flag.
        switchMode(true);

        // The round button toggles recording: a tap while recording stops and keeps the sample,
        // otherwise it goes through the permission check first.
        flRecord.setOnClickListener((v) -> {
            if (recording) {
                stopRecording();
            } else {
                requestRecordPermission();
            }
        });

        llPickFile.setOnClickListener((v) -> pickAudioFile());

        tvSampleListen.setOnClickListener((v) -> toggleListen());
        tvSampleClear.setOnClickListener((v) -> clearSample());

        // The row and the box both toggle the same flag, so a tap on either behaves the same.
        llAgreement.setOnClickListener((v) -> setAgreed(!agreed));
        flAgree.setOnClickListener((v) -> setAgreed(!agreed));
        tvAgreeLink.setOnClickListener((v) -> openAgreement());

        tvStart.setOnClickListener((v) -> startClone());

    }

    /**
     * Builds the single microphone policy that is passed both to the permission request and to the
     * settings dialog.
     */
    private void initPermissionPolicies() {
        permissionPolicies = new ArrayList<>();
        PermissionPolicy policyRecord = new PermissionPolicy();
        policyRecord.setPermission(Manifest.permission.RECORD_AUDIO);
        policyRecord.setTitle("");
        policyRecord.setDes("录制声音样本需要使用麦克风。");
        policyRecord.setIcon(R.mipmap.icon_record_audio);
        policyRecord.setRequest(true);
        permissionPolicies.add(policyRecord);
    }

    /**
     * Looks up the six frame, image and ring views by matching positions in the three id arrays
     * and loads each avatar with a circular crop.
     */
    private void initAvatars() {
        int[] frameIds = {R.id.fl_avatar_1, R.id.fl_avatar_2, R.id.fl_avatar_3, R.id.fl_avatar_4, R.id.fl_avatar_5, R.id.fl_avatar_6};
        int[] imageIds = {R.id.iv_avatar_1, R.id.iv_avatar_2, R.id.iv_avatar_3, R.id.iv_avatar_4, R.id.iv_avatar_5, R.id.iv_avatar_6};
        int[] ringIds = {R.id.ring_avatar_1, R.id.ring_avatar_2, R.id.ring_avatar_3, R.id.ring_avatar_4, R.id.ring_avatar_5, R.id.ring_avatar_6};

        for (int i = 0; i < 6; i++) {
            avatarFrames[i] = findViewById(frameIds[i]);
            avatarRings[i] = findViewById(ringIds[i]);
            ImageView imageView = findViewById(imageIds[i]);

            Glide.with(this).load(AVATAR_RES[i]).circleCrop().into(imageView);

            // A per-iteration copy is needed because the click lambda can only capture an
            // effectively final variable.
            int index = i;
            avatarFrames[i].setOnClickListener((v) -> selectAvatar(index));
        }
        // Highlights the first avatar at start so exactly one ring is visible.
        selectAvatar(0);
    }

    private void initTintIcons() {
        ivRecordIcon.setImageDrawable(tinted(R.drawable.bd_asr_mic, Color.WHITE));
        ivUploadIcon.setImageDrawable(tinted(R.drawable.icon_upload, 0xFFFF6A5C));
        ivSampleIcon.setImageDrawable(tinted(R.drawable.icon_audio_music, 0xFFFF6A5C));
    }

    /**
     * Returns a tinted copy of a drawable, or null when the resource cannot be loaded.
     */
    private Drawable tinted(int resId, int color) {
        Drawable src = ContextCompat.getDrawable(this, resId);
        if (src == null) {
            return null;
        }
        // mutate() gives this drawable its own state, so the tint does not carry over to other
        // users of the same resource.
        Drawable drawable = src.mutate();
        DrawableCompat.setTint(drawable, color);
        return drawable;
    }

    /**
     * INVISIBLE rather than GONE keeps each ring's layout space, so avatars do not shift when the
     * selection changes.
     */
    private void selectAvatar(int index) {
        avatarIndex = index;
        for (int i = 0; i < 6; i++) {
            avatarRings[i].setVisibility(i == index ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private void changeScript() {
        // Wraps with the modulo: with three scripts, index 2 moves back to 0.
        scriptIndex = (scriptIndex + 1) % SAMPLE_SCRIPTS.length;
        tvScript.setText(SAMPLE_SCRIPTS[scriptIndex]);
    }

    /**
     * Changes tab styling and area visibility. Switching tabs discards an in-progress recording
     * and stops playback, but leaves an existing sample in place.
     */
    private void switchMode(boolean record) {
        recordMode = record;
        if (recording) {
            discardRecording = true;
            stopRecording();
        }
        stopListen();

        tvModeRecord.setBackgroundResource(record ? R.drawable.bg_mode_tab_on : R.drawable.bg_mode_tab_off);
        tvModeRecord.setTextColor(record ? 0xFFFFFFFF : 0xFF666666);
        tvModeRecord.setTypeface(Typeface.create(Typeface.DEFAULT, record ? Typeface.BOLD : Typeface.NORMAL));
        tvModeFile.setBackgroundResource(record ? R.drawable.bg_mode_tab_off : R.drawable.bg_mode_tab_on);
        tvModeFile.setTextColor(record ? 0xFF666666 : 0xFFFFFFFF);
        tvModeFile.setTypeface(Typeface.create(Typeface.DEFAULT, record ? Typeface.NORMAL : Typeface.BOLD));

        llRecordArea.setVisibility(record ? View.VISIBLE : View.GONE);
        llFileArea.setVisibility(record ? View.GONE : View.VISIBLE);
    }

    /**
     * Starts recording at once when the permission is already held; otherwise it marks the start
     * as pending and shows the request with the policy list.
     */
    private void requestRecordPermission() {
        if (EasyPermissions.hasPermissions(this, recordPerms)) {
            startRecording();
            return;
        }
        pendingStartRecord = true;
        EasyPermissions.requestPermissions(this, "录制声音样本需要使用麦克风权限", RECORD_AUDIO_PERM, permissionPolicies, recordPerms);
    }

    /**
     * Runs after EasyPermissions reports a grant, and is also called from onActivityResult. It
     * starts recording only if a start is pending, nothing is recording yet, and the permission is
     * really held.
     */
    @AfterPermissionGranted(RECORD_AUDIO_PERM)
    public void onRecordPermissionGranted() {
        if (!pendingStartRecord || recording) return;
        if (!EasyPermissions.hasPermissions(this, recordPerms)) {
            return;
        }
        pendingStartRecord = false;
        startRecording();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the result so EasyPermissions can call the callbacks below and the
        // @AfterPermissionGranted method.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Intentionally empty; starting after a grant is handled by onRecordPermissionGranted.
     */
    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        // On permanent denial the pending flag stays set, so that returning from system settings
        // through onActivityResult can still start recording.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            pendingStartRecord = true;
            new AppSettingsDialog.Builder(this).setTitle("需要麦克风权限").setRationale("录制声音样本需要使用麦克风，请在设置中允许使用麦克风后重试。").setPositiveButton("").setNegativeButton("").build().show(RECORD_AUDIO_PERM, permissionPolicies, this);
            return;
        }
        pendingStartRecord = false;
        showToast("未开启麦克风权限，无法录制声音样本");
    }

    @Override
    public void onRationaleAccepted(int requestCode) {
    }

    @Override
    public void onRationaleDenied(int requestCode) {
        // A declined rationale ends the attempt, so a later grant will not start recording
        // unexpectedly.
        pendingStartRecord = false;
    }

    @Override
    public void policyCancelClick(int position) {
        // Cancelling the policy dialog likewise drops the pending start.
        pendingStartRecord = false;
    }

    /**
     * Clears any previous sample before opening the microphone, so a failed start leaves no
     * sample. It sets recording before starting the reader thread, because the thread's loop exits
     * as soon as that flag is false.
     */
    private void startRecording() {
        pendingStartRecord = false;
        stopPlayer();
        discardRecording = false;
        sampleFile = null;
        sampleSeconds = 0;
        sampleName = "";
        llSample.setVisibility(View.GONE);
        pcmBuffer = new ByteArrayOutputStream();
        int minBuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        try {
            // The buffer is twice the reported minimum, but at least 4096 bytes; for example, a
            // minimum of 3840 gives 7680.
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(minBuffer * 2, 4096));
        } catch (Exception error) {
            audioRecord = null;
        }
        // If construction failed or the recorder did not initialize, it is released and the method
        // returns before recording is set, so stopRecording stays a no-op.
        if (audioRecord == null || audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            if (audioRecord != null) {
                audioRecord.release();
                audioRecord = null;
            }
            showToast("");
            return;
        }
        recording = true;
        recordStartTime = System.currentTimeMillis();
        audioRecord.startRecording();
        // Reads 4096-byte chunks (2048 samples, about 42.7 ms at 48 kHz mono 16-bit) and appends
        // them until the flag clears; reads returning zero or an error code are skipped.
        recordThread = new Thread(() -> {
            byte[] buffer = new byte[4096];
            while (recording) {
                int len = audioRecord.read(buffer, 0, buffer.length);
                if (len > 0) {
                    pcmBuffer.write(buffer, 0, len);
                }
            }
        });
        recordThread.start();

        flRecord.setBackgroundResource(R.drawable.bg_clone_record_active);
        ivRecordIcon.setVisibility(View.GONE);
        vRecordDot.setVisibility(View.VISIBLE);
        tvRecordStatus.setVisibility(View.VISIBLE);
        tvRecordHint.setText("");
        tvRecordHint.setTextColor(0xFFFF6A5C);
        tvRecordTime.setText("00:00");
        handler.post(recordTicker);
    }

    /**
     * Shuts the recorder down in order: clear the flag, remove the ticker, stop the recorder so a
     * blocked read returns, join the thread for up to 500 ms, then release. After that it either
     * discards the audio or validates its length and writes a WAV file.
     */
    private void stopRecording() {
        if (!recording) return;
        recording = false;
        handler.removeCallbacks(recordTicker);
        long duration = System.currentTimeMillis() - recordStartTime;
        try {
            if (audioRecord != null) {
                audioRecord.stop();
            }
        } catch (Exception ignored) {
        }
        try {
            if (recordThread != null) {
                recordThread.join(500);
            }
        } catch (Exception ignored) {
        }
        if (audioRecord != null) {
            try {
                audioRecord.release();
            } catch (Exception ignored) {
            }
            audioRecord = null;
        }
        recordThread = null;
        resetRecordUi();
        if (discardRecording) {
            discardRecording = false;
            pcmBuffer = null;
            return;
        }
        byte[] data = pcmBuffer == null ? new byte[0] : pcmBuffer.toByteArray();
        pcmBuffer = null;

        // Duration is rounded to the nearest second: 9,600 ms becomes 10 and is accepted, while
        // 9,400 ms becomes 9 and is rejected.
        int seconds = (int) Math.round(duration / 1000.0);
        if (seconds < MIN_SECONDS) {
            tvRecordTime.setText("00:00");
            showToast("录音时长不能少于 10 秒");
            return;
        }
        // The ticker stops only once 60 whole seconds have passed, so rounding can give 61; the
        // value is clamped back to 60.
        if (seconds > MAX_SECONDS) {
            seconds = MAX_SECONDS;
        }
        // The timestamp in the name keeps each take a separate file in the cache directory.
        File wav = new File(getCacheDir(), "clone_sample_" + System.currentTimeMillis() + ".wav");
        if (!writeWav(wav, data)) {
            showToast("");
            return;
        }
        sampleFile = wav;
        sampleSeconds = seconds;
        sampleName = "";
        tvRecordHint.setText("" + seconds + "");
        tvRecordTime.setText(formatSeconds(seconds));
        showSampleRow(sampleName, "" + seconds + "");
    }

    private void resetRecordUi() {
        flRecord.setBackgroundResource(R.drawable.bg_clone_record);
        ivRecordIcon.setVisibility(View.VISIBLE);
        vRecordDot.setVisibility(View.GONE);
        tvRecordStatus.setVisibility(View.GONE);
        tvRecordHint.setText("点击开始录音");
        tvRecordHint.setTextColor(0xFF999999);
        tvRecordTime.setText("00:00");
    }

    /**
     * Writes the 44-byte canonical PCM WAV header, with every field little-endian, followed by the
     * raw samples. It returns false on any I/O error. For example, a 10 s take has 960,000 data
     * bytes, a RIFF size of 960,036 and a 960,044-byte file.
     */
    private boolean writeWav(File file, byte[] pcm) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            int byteRate = SAMPLE_RATE * 2;
            int dataLength = pcm.length;
            out.write(new byte[]{'R', 'I', 'F', 'F'});
            // The RIFF size counts everything after this field: the remaining 36 header bytes plus
            // the data.
            out.write(intToBytes(36 + dataLength));
            out.write(new byte[]{'W', 'A', 'V', 'E'});
            out.write(new byte[]{'f', 'm', 't', ' '});
            out.write(intToBytes(16));
            // First pair is format tag 1 (PCM), second is channel count 1, matching
            // CHANNEL_IN_MONO.
            out.write(new byte[]{1, 0});
            out.write(new byte[]{1, 0});
            out.write(intToBytes(SAMPLE_RATE));
            // Byte rate is 48000 × 2 = 96,000, because each mono 16-bit frame takes 2 bytes, which
            // is also the block align written next.
            out.write(intToBytes(byteRate));
            out.write(new byte[]{2, 0});
            out.write(new byte[]{16, 0});
            out.write(new byte[]{'d', 'a', 't', 'a'});
            out.write(intToBytes(dataLength));
            out.write(pcm);
            out.flush();
            return true;
        } catch (Exception error) {
            return false;
        }
    }

    /**
     * Any recording in progress is discarded first. The openable category is set so that the
     * returned Uri can be read through the content resolver in handlePickedAudio.
     */
    private void pickAudioFile() {
        if (recording) {
            discardRecording = true;
            stopRecording();
        }
        stopListen();
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("audio/*");
        try {
            startActivityForResult(intent, REQ_PICK_AUDIO);
        } catch (Exception error) {
            showToast("无法打开文件选择器");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results from the settings screen are handled like the permission code, and the
        // permission is checked again rather than trusting resultCode.
        if (requestCode == RECORD_AUDIO_PERM || requestCode == 16061) {
            if (EasyPermissions.hasPermissions(this, recordPerms)) {
                onRecordPermissionGranted();
            } else {
                pendingStartRecord = false;
                showToast("未开启麦克风权限，无法录制声音样本");
            }
            return;
        }
        if (requestCode == REQ_AGREEMENT) {
            // The agreement screen can only turn the flag on; a canceled result leaves it
            // unchanged.
            if (resultCode == RESULT_OK) {
                setAgreed(true);
            }
            return;
        }
        if (requestCode != REQ_PICK_AUDIO || resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        handlePickedAudio(data.getData());
    }

    /**
     * Validates a picked Uri by name, reported size, WAV format if the suffix is .wav, and
     * readable duration. It copies the file into the cache before the format and duration checks,
     * and deletes the copy on each later rejection. Only when all checks pass does it replace the
     * current sample and switch to the file tab.
     */
    private void handlePickedAudio(Uri uri) {
        String name = queryName(uri);
        if (TextUtils.isEmpty(name)) {
            // Falls back to the Uri's last path segment when the provider gives no display name.
            name = uri.getLastPathSegment();
        }
        if (!isAllowedSampleName(name)) {
            showToast("");
            return;
        }
        long size = querySize(uri);
        if (size > MAX_FILE_SIZE) {
            showToast("样本文件不能超过 10MB");
            return;
        }
        // The copy keeps the picked file's lower-cased suffix, taken from the last dot, so the
        // .wav comparison below and the media retriever see the original type.
        String lowerName = name.substring(name.lastIndexOf('.')).toLowerCase(Locale.getDefault());
        File dest = new File(getCacheDir(), "clone_input_" + System.currentTimeMillis() + lowerName);
        try (InputStream in = getContentResolver().openInputStream(uri); FileOutputStream out = new FileOutputStream(dest)) {
            if (in == null) {
                showToast("读取文件失败");
                return;
            }
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
        } catch (Exception error) {
            showToast("读取文件失败");
            return;
        }
        // wav文件需要校验格式
        if (".wav".equals(lowerName)) {
            String formatError = validateWavFormat(dest);
            if (formatError != null) {
                dest.delete();
                showToast(formatError);
                return;
            }
        }
        int duration = readDuration(dest);
        if (duration > MAX_SECONDS) {
            dest.delete();
            showToast("样本时长不能超过 60 秒");
            return;
        }
        // A duration of 0 means it could not be read; such files are accepted and labelled with
        // their size instead.
        if (duration > 0 && duration < MIN_SECONDS) {
            dest.delete();
            showToast("样本时长不能少于 10 秒");
            return;
        }
        stopListen();
        stopRecordingIfNeeded();
        sampleFile = dest;
        sampleSeconds = duration > 0 ? duration : 0;
        sampleName = name;
        // switchMode does not touch the sample fields, so calling it after they are set keeps the
        // new sample.
        switchMode(false);
        String sizeLabel = formatFileSize(size);
        showSampleRow(sampleName, duration > 0 ? "" + duration + "" : sizeLabel);
    }

    private void stopRecordingIfNeeded() {
        if (recording) {
            discardRecording = true;
            stopRecording();
        }
    }

    /**
     * Returns the provider's display name, or null when there is no row, no such column, or the
     * query throws; the cursor is closed by try-with-resources.
     */
    private String queryName(Uri uri) {
        try (Cursor cursor = getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (index >= 0) {
                    return cursor.getString(index);
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Returns the provider-reported byte size, or 0 when unknown, which lets the size limit pass.
     */
    private long querySize(Uri uri) {
        try (Cursor cursor = getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(OpenableColumns.SIZE);
                if (index >= 0) {
                    return cursor.getLong(index);
                }
            }
        } catch (Exception ignored) {
        }
        return 0;
    }

    private boolean isAllowedSampleName(String name) {
        // Null or empty names are rejected before the suffix loop.
        if (TextUtils.isEmpty(name)) return false;
        String lower = name.toLowerCase(Locale.getDefault());
        for (String ext : SAMPLE_EXTENSIONS) {
            if (lower.endsWith(ext)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 校验上传音频是否为符合要求的 WAV 文件
     *
     * @return 符合要求返回 null，否则返回提示文案
     */
    private String validateWavFormat(File file) {
        // RIFF 容器 + WAVE 类型；遍历顶层 chunk，找到目标子块解析编码/采样率/声道。
        // PCM 16-bit + 48 kHz + 单声道才返回 null，其它一律失败。
        try (FileInputStream fis = new FileInputStream(file)) {
            // Only the first 64 KiB is examined; a format chunk beyond that is never reached and
            // produces the missing-format message.
            byte[] header = new byte[64 * 1024];
            int n = fis.read(header);
            // 44 bytes is the size of the smallest canonical WAV header.
            if (n < 44) {
                return "文件不是有效的 WAV 音频";
            }
            if (!"RIFF".equals(new String(header, 0, 4, "US-ASCII"))
                    || !"WAVE".equals(new String(header, 8, 4, "US-ASCII"))) {
                return "文件不是有效的 WAV 音频";
            }
            int audioFormat = -1, sampleRate = -1, channels = -1, bitsPerSample = -1;
            int offset = 12;
            // Walks the chunks from offset 12. Each step skips 8 header bytes, the chunk size and
            // one pad byte when the size is odd; for example, a 25-byte chunk at offset 12 moves
            // the walk to 46.
            while (offset + 8 <= n) {
                String chunkId = new String(header, offset, 4, "US-ASCII");
                long chunkSize = readU32(header, offset + 4);
                int dataStart = offset + 8;
                if ("".equals(chunkId)) {
                    if (dataStart + 16 <= n) {
                        // Fields are read at fixed distances from the chunk start: format tag +8,
                        // channels +10, sample rate +12, bits per sample +22.
                        audioFormat = readU16(header, dataStart);
                        channels = readU16(header, offset + 10);
                        sampleRate = readU32(header, offset + 12);
                        bitsPerSample = readU16(header, offset + 22);
                    }
                    break;
                }
                long skip = 8 + chunkSize + chunkSize % 2;
                offset += (int) skip;
            }
            // audioFormat is still -1 when no matching chunk was parsed within the bytes read.
            if (audioFormat < 0) {
                return "WAV 文件缺少格式信息";
            }
            // 编码格式
            if (audioFormat != 1 || bitsPerSample != 16) {
                return "请上传 16bit PCM 编码的 WAV 音频";
            }
            // 采样率
            if (sampleRate != SAMPLE_RATE) {
                return "请上传采样率 48000Hz 的 WAV 音频";
            }
            // 声道
            if (channels != 1) {
                return "请上传单声道的 WAV 音频";
            }
            return null;
        } catch (Exception error) {
            return "音频文件读取失败";
        }
    }


    /**
     * Little-endian 16-bit read: bytes 0x01, 0x00 give 1.
     */
    private int readU16(byte[] data, int offset) {
        return (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8);
    }

    /**
     * Little-endian 32-bit read: bytes 0x80, 0xBB, 0x00, 0x00 give 48000.
     */
    private int readU32(byte[] data, int offset) {
        return (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8) | ((data[offset + 2] & 0xFF) << 16) | ((data[offset + 3] & 0xFF) << 24);
    }

    /**
     * Converts the retriever's millisecond duration to rounded seconds (10,499 ms gives 10). It
     * returns 0 when the file cannot be read or has no duration, and always releases the
     * retriever.
     */
    private int readDuration(File file) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getAbsolutePath());
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (duration != null) {
                return (int) Math.round(Long.parseLong(duration) / 1000.0);
            }
        } catch (Exception ignored) {
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
        return 0;
    }

    private void showSampleRow(String name, String info) {
        llSample.setVisibility(View.VISIBLE);
        tvSampleName.setText(name);
        tvSampleSize.setText(info);
        tvSampleListen.setText("");
    }

    /**
     * Also stops playback and any recording, so nothing can write to or play the sample
     * afterwards.
     */
    private void clearSample() {
        stopListen();
        stopRecordingIfNeeded();
        sampleFile = null;
        sampleSeconds = 0;
        sampleName = "";
        llSample.setVisibility(View.GONE);
        resetRecordUi();
    }

    /**
     * Plays the current sample, or stops it if it is already playing. Any earlier player is
     * released first, and completion resets the listening state through stopListen.
     */
    private void toggleListen() {
        if (sampleFile == null || !sampleFile.exists()) {
            return;
        }
        if (listening) {
            stopListen();
            return;
        }
        stopPlayer();
        try {
            playFile = sampleFile;
            player = new MediaPlayer();
            player.setDataSource(sampleFile.getAbsolutePath());
            // Synchronous prepare is used because the source is a local cache file.
            player.prepare();
            player.start();
            player.setOnCompletionListener((mp) -> stopListen());
            listening = true;
            tvSampleListen.setText("");
        } catch (Exception error) {
            showToast("");
            stopPlayer();
        }
    }

    private void stopListen() {
        stopPlayer();
        if (listening) {
            listening = false;
        }
        tvSampleListen.setText("");
    }

    /**
     * Releases the player even if stop throws, and always clears the playback fields, so it is
     * safe to call when nothing is playing.
     */
    private void stopPlayer() {
        if (player != null) {
            try {
                if (player.isPlaying()) {
                    player.stop();
                }
            } catch (Exception ignored) {
            }
            try {
                player.release();
            } catch (Exception ignored) {
            }
            player = null;
        }
        playFile = null;
        listening = false;
    }

    private void setAgreed(boolean value) {
        agreed = value;
        ivAgreeCheck.setVisibility(agreed ? View.VISIBLE : View.GONE);
        flAgree.setBackgroundResource(agreed ? R.drawable.bg_checkbox_on : R.drawable.bg_checkbox);
    }

    private void openAgreement() {
        Intent intent = new Intent(this, VoiceCloneAgreementActivity.class);
        startActivityForResult(intent, REQ_AGREEMENT);
    }

    /**
     * Checks are done in order: login, VIP, name, description, sample and agreement. Each failure
     * returns before any network call. After that, creating stays set until one of the callbacks
     * clears it.
     */
    private void startClone() {
        if (creating) return;
        if (!Conf.login) {
            showToast("");
            startActivity(new Intent(this, Login2Activity.class));
            return;
        }
        if (!Utils.isVIP()) {
            showVipDialog();
            return;
        }
        String voiceName = etName.getText().toString().trim();
        if (TextUtils.isEmpty(voiceName)) {
            showToast("");
            return;
        }
        String desc = etDesc.getText().toString().trim();
        if (TextUtils.isEmpty(desc)) {
            showToast("");
            return;
        }
        if (sampleFile == null || !sampleFile.exists()) {
            showToast(recordMode ? "请先录制语音样本" : "请先上传语音样本");
            return;
        }
        if (!agreed) {
            showToast("");
            return;
        }
        setCreating(true);
        showLoading("正在复刻音色…");
        ApiServerClient.getInstance(this)
                .uploadOss(sampleFile, "voice/sample", new ResultObserver<>(new ResultListener<UploadOssResult>() {
                    @Override
                    public void complete(UploadOssResult data) {
                        if (data == null || TextUtils.isEmpty(data.getUrl())) {
                            dismissLoading();
                            setCreating(false);
                            showToast("上传失败，请稍后重试");
                            return;
                        }
                        createVoice(data.getUrl(), voiceName, desc);
                    }

                    @Override
                    public void onError(Throwable e) {
                        dismissLoading();
                        setCreating(false);
                        showToast("上传失败，请检查网络后重试");
                    }
                }));
    }

    /**
     * Registers the uploaded sample URL with the name and description. On success a dialog that
     * cannot be cancelled is shown and its button closes this screen. On error the exception
     * message is shown when present.
     */
    private void createVoice(String url, String voiceName, String desc) {
        ApiServerClient.getInstance(this)
                .createVoice(url, voiceName, desc, "", new ResultObserver<>(new ResultListener<VoiceCloneVoice>() {
                    @Override
                    public void complete(VoiceCloneVoice data) {
                        dismissLoading();
                        setCreating(false);
                        new AlertDialog.Builder(VoiceCloneActivity.this).setTitle("").setMessage("音色已添加到「我的声音」，快去使用吧").setPositiveButton("", (dialog, which) -> finish()).setCancelable(false).show();
                    }

                    @Override
                    public void onError(Throwable e) {
                        dismissLoading();
                        setCreating(false);
                        String msg = e == null ? "" : e.getMessage();
                        showToast(TextUtils.isEmpty(msg) ? "" : msg);
                    }
                }));
    }

    /**
     * The positive button opens the VIP purchase screen; the negative button only closes the
     * dialog.
     */
    private void showVipDialog() {
        new AlertDialog.Builder(this).setTitle("").setMessage("创建克隆音色为VIP专享，开通VIP后即可使用").setPositiveButton("", (dialog, which) -> startActivity(new Intent(this, PayVipActivity.class))).setNegativeButton("", null).show();
    }

    /**
     * The button stays clickable while busy; the dimmed alpha is only visual, and startClone's
     * creating check ignores the tap.
     */
    private void setCreating(boolean value) {
        creating = value;
        tvStart.setText(creating ? "" : "");
        tvStart.setAlpha(creating ? 0.6f : 1f);
    }

    /**
     * Creates the loading dialog once and reuses it, updating its text each time, and does not
     * show it while the activity is finishing.
     */
    private void showLoading(String text) {
        if (smartDialog == null) {
            smartDialog = new SmartDialog(this, R.style.loadingDialog, R.layout.layout_loading);
            smartDialog.setCanceledOnTouchOutside(false);
        }
        TextView tvProgress = smartDialog.findViewById(R.id.tv_progress);
        if (tvProgress != null) {
            tvProgress.setText(text);
        }
        if (!isFinishing() && !smartDialog.isShowing()) {
            smartDialog.show();
        }
    }

    private void dismissLoading() {
        if (smartDialog != null && smartDialog.isShowing()) {
            smartDialog.dismiss();
        }
    }

    /**
     * Splits a second count into minutes and seconds, for example 75 into 1 and 15, before
     * formatting.
     */
    private String formatSeconds(int total) {
        int min = total / 60;
        int sec = total % 60;
        return String.format(Locale.getDefault(), "", min, sec);
    }

    /**
     * Non-positive sizes, byte counts, KiB and MiB take separate branches; for example 1536 bytes
     * passes 1.5 to the KiB format.
     */
    private String formatFileSize(long size) {
        if (size <= 0) return "";
        if (size < 1024) return size + "";
        if (size < 1024 * 1024) return String.format(Locale.getDefault(), "", size / 1024f);
        return String.format(Locale.getDefault(), "", size / (1024f * 1024f));
    }

    /**
     * Little-endian order as WAV requires: 48000 becomes 0x80, 0xBB, 0x00, 0x00.
     */
    private byte[] intToBytes(int v) {
        return new byte[]{(byte) (v & 0xFF), (byte) ((v >> 8) & 0xFF), (byte) ((v >> 16) & 0xFF), (byte) ((v >> 24) & 0xFF)};
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Playback stops whenever the screen leaves the foreground; recording is not affected
        // here.
        stopListen();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Shuts down an active recording the same way stopRecording does, but writes no file and
        // updates no views.
        if (recording) {
            recording = false;
            handler.removeCallbacks(recordTicker);
            if (audioRecord != null) {
                try {
                    audioRecord.stop();
                } catch (Exception ignored) {
                }
            }
            try {
                if (recordThread != null) recordThread.join(500);
            } catch (Exception ignored) {
            }
            if (audioRecord != null) {
                try {
                    audioRecord.release();
                } catch (Exception ignored) {
                }
                audioRecord = null;
            }
        }
        stopPlayer();
        dismissLoading();
    }
}
