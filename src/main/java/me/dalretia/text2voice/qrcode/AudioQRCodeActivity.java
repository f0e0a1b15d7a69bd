/*
 * Records microphone audio into a WAV file, plays it back in a dialog, and uploads it to get a
 * link for a QR code. Each tap on the record label goes through getAudioPermission, which either
 * starts a background thread that streams 16 kHz stereo 16-bit samples into voice.pcm, or stops
 * that thread, joins it and converts the PCM into a timestamped WAV at path. The label text itself
 * holds the recording state: the start label means idle, and any other text means a take is
 * running. Playback builds a new MediaPlayer on each tap, and its prepared, error and completion
 * callbacks start and stop a one-second timer that moves the seek bar. Upload sends the WAV and
 * opens the returned URL.
 */
package me.dalretia.text2voice.qrcode;

import android.Manifest;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.db.policylib.PermissionPolicy;
import com.db.policylib.Policy;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import me.dalretia.text2voice.R;
import me.dalretia.text2voice.api.ApiServerClient;
import me.dalretia.text2voice.api.ResultListener;
import me.dalretia.text2voice.api.ResultObserver;
import me.dalretia.text2voice.base.BaseActivity;
import me.dalretia.text2voice.base.Conf;
import me.dalretia.text2voice.db.DBManager;
import me.dalretia.text2voice.entity.UploadOssResult;
import me.dalretia.text2voice.utils.PcmToWavUtil;
import me.dalretia.text2voice.utils.Tools;
import me.dalretia.text2voice.utils.Utils;
import me.dalretia.text2voice.view.SmartDialog;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/*录音二维码页面：录音、播放录音*/
public class AudioQRCodeActivity extends BaseActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener, EasyPermissions.PermissionCallbacks, EasyPermissions.RationaleCallbacks, Policy.PolicyClick {
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.iv_image)
    ImageView iv_image;
    @BindView(R.id.tv_time)
    TextView tv_time;
    @BindView(R.id.tv_record)
    TextView tv_record;
    @BindView(R.id.tv_ok)
    TextView tv_ok;
    @BindView(R.id.iv_del)
    ImageView iv_del;


    /**
     * Raw PCM scratch file that every take overwrites; each take gets its own WAV name in path.
     */
    private File file;
    /**
     * Created anew in each recording thread and stopped from the UI thread when the take ends.
     */
    private AudioRecord audioRecord;//捕获录音
    private short[] buffer;
    /**
     * Minimum size from AudioRecord.getMinBufferSize for the capture format, used both as the
     * AudioRecord buffer size and as the length of the short array read per call.
     */
    private int bufferSize;
    /**
     * Volatile because the UI thread clears it while the recording thread polls it in its read
     * loop; without that the loop might not see the stop.
     */
    private volatile boolean recording = false;//是否录音
    /**
     * Takes started within the same second format to the same name and so share one WAV path.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss");
    /**
     * Empty means no finished take: play and upload both check for length zero, and delete resets
     * it to empty.
     */
    private String path = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_qrcode);
        ButterKnife.bind(this);
        toolbar.setTitle("录音二维码");
        toolbar.setContentInsetStartWithNavigation(0);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // All four views share onClick, which dispatches by view id.
        tv_ok.setOnClickListener(this);
        tv_record.setOnClickListener(this);
        iv_image.setOnClickListener(this);
        iv_del.setOnClickListener(this);


        // Fixed PCM location under Conf.VOICE_PATH; the conversion later reads it through the same
        // string.
        file = new File(Conf.VOICE_PATH + "voice.pcm");
        // 16000 Hz, stereo and 16-bit must match the AudioRecord built in the recording thread, or
        // the size would be computed for a different format.
        bufferSize = AudioRecord.getMinBufferSize(16000, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);

        // Playback dialog is built once here and reused; onClick rebuilds it only if this field is
        // null.
        smartDialog = new SmartDialog(this, R.style.StyleDialog, R.layout.layout_play);
        smartDialog.setCanceledOnTouchOutside(false);
        smartDialogUpload = new SmartDialog(this, R.style.loadingDialog, R.layout.layout_loading);
        smartDialogUpload.setCanceledOnTouchOutside(false);
        dbManager = new DBManager(this);

        // Single policy entry describing the record-audio permission, passed to the permission
        // request and to the settings dialog.
        list = new ArrayList<>();
        PermissionPolicy policy = new PermissionPolicy();
        policy.setPermission(Manifest.permission.RECORD_AUDIO);
        policy.setTitle("录音权限");
        policy.setDes("用于录制音频。");
        policy.setIcon(R.mipmap.icon_record_audio);
        policy.setRequest(true);
        list.add(policy);
    }

    public static final int RECORD_AUDIO_PERM = 124;
    private String name = "";

    /**
     * Called on each tap of the record label and run again by EasyPermissions once the permission
     * is granted; without the permission it only asks for it.
     */
    @AfterPermissionGranted(RECORD_AUDIO_PERM)
    public void getAudioPermission() {
        if (EasyPermissions.hasPermissions(AudioQRCodeActivity.this, perms)) {
            // Start branch: names the WAV after the current time, then the thread opens voice.pcm,
            // starts capture and copies samples until recording turns false.
            if (tv_record.getText().toString().equals("开始录音")) {
                name = sdf.format(new Date());
                path = Conf.VOICE_PATH + name + ".wav";
                thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            handler.sendEmptyMessage(1);
                            startTimer();
                            FileOutputStream fos = new FileOutputStream(file);
                            BufferedOutputStream bos = new BufferedOutputStream(fos);
                            DataOutputStream dos = new DataOutputStream(bos);
                            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 16000, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
                            buffer = new short[bufferSize];
                            audioRecord.startRecording();
                            recording = true;
                            while (recording) {
                                // read returns the number of shorts filled, or a negative error
                                // code, in which case the inner loop writes nothing.
                                int bufferReadResult = audioRecord.read(buffer, 0, bufferSize);
                                for (int i = 0; i < bufferReadResult; i++) {
                                    // DataOutputStream writes big-endian, so reversing each short
                                    // first puts its low byte first on disk, the little-endian
                                    // order WAV PCM data uses.
                                    dos.writeShort(Short.reverseBytes(buffer[i]));
                                }
                            }
                            // Closing flushes the buffered stream, so voice.pcm holds every sample
                            // before the UI thread converts it after the join.
                            dos.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                });
                thread.start();
                tv_record.setText("停止");
            } else {
                audioRecord.stop();
                recording = false;
                joinRecording();
                stopTimer();
                // Runs only after joinRecording, so the PCM file is closed and complete when it is
                // read.
                PcmToWavUtil.convertAudioFiles(Conf.VOICE_PATH + "voice.pcm", path, 2, 16000, 16, 16);//转化成wav文件
                tv_record.setText("开始录音");
                iv_del.setVisibility(View.VISIBLE);
            }
        } else {
            // Asks for RECORD_AUDIO; the annotated method runs again on grant, and a permanent
            // denial is handled in onPermissionsDenied.
            EasyPermissions.requestPermissions(AudioQRCodeActivity.this, "文字", RECORD_AUDIO_PERM, list, perms);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reached on return from the app settings screen opened with RECORD_AUDIO_PERM; it repeats
        // the same start/stop toggle as getAudioPermission, and asks again if the permission is
        // still missing.
        if (requestCode == RECORD_AUDIO_PERM) {
            if (EasyPermissions.hasPermissions(AudioQRCodeActivity.this, perms)) {
                if (tv_record.getText().toString().equals("开始录音")) {
                    name = sdf.format(new Date());
                    path = Conf.VOICE_PATH + name + ".wav";
                    thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                handler.sendEmptyMessage(1);
                                startTimer();
                                FileOutputStream fos = new FileOutputStream(file);
                                BufferedOutputStream bos = new BufferedOutputStream(fos);
                                DataOutputStream dos = new DataOutputStream(bos);
                                audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 16000, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
                                buffer = new short[bufferSize];
                                audioRecord.startRecording();
                                recording = true;
                                while (recording) {
                                    int bufferReadResult = audioRecord.read(buffer, 0, bufferSize);
                                    for (int i = 0; i < bufferReadResult; i++) {
                                        dos.writeShort(Short.reverseBytes(buffer[i]));
                                    }
                                }
                                dos.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    thread.start();
                    tv_record.setText("停止");
                } else {
                    audioRecord.stop();
                    recording = false;
                    joinRecording();
                    stopTimer();
                    PcmToWavUtil.convertAudioFiles(Conf.VOICE_PATH + "voice.pcm", path, 2, 16000, 16, 16);//转化成wav文件
                    tv_record.setText("开始录音");
                    iv_del.setVisibility(View.VISIBLE);
                }
            } else {
                getAudioPermission();
            }
        }
    }

    /**
     * Shows the loading dialog and uploads the WAV with the string "qrcode". On success it passes
     * the returned URL to ImageQRCodeActivity.showLink as "audio", and either outcome dismisses
     * the dialog.
     */
    private void uploadAudio(String path) {
        smartDialogUpload.show();
        ApiServerClient.getInstance(this).uploadOss(new File(path), "qrcode", new ResultObserver<>(new ResultListener<UploadOssResult>() {
            @Override
            public void complete(UploadOssResult result) {
                smartDialogUpload.dismiss();
                ImageQRCodeActivity.showLink(AudioQRCodeActivity.this, "audio", result.getUrl());
            }

            @Override
            public void onError(Throwable e) {
                smartDialogUpload.dismiss();
                showToast("上传失败");
            }
        }));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_record:
                getAudioPermission();
                break;
            case R.id.iv_del:
                // Forgets the finished take so that play and upload report nothing recorded; the
                // WAV on disk is not touched here.
                path = "";
                iv_del.setVisibility(View.INVISIBLE);
                break;

            case R.id.iv_image:
                //播放
                if (path.length() == 0) {
                    showToast("还未录音");
                    return;
                }
                // Playback is refused while a take is running, which shows as the label not
                // reading the start text.
                if (!tv_record.getText().toString().equals("开始录音")) {
                    return;
                }
                if (smartDialog != null) {
                    smartDialog.show();
                } else {
                    smartDialog = new SmartDialog(AudioQRCodeActivity.this, R.style.StyleDialog, R.layout.layout_play);
                    smartDialog.setCanceledOnTouchOutside(false);
                    smartDialog.show();
                }
                WindowManager.LayoutParams params = smartDialog.getWindow().getAttributes();
                // Dialog spans three quarters of the screen width; for example, 1080 px gives 810
                // px.
                params.width = (Tools.getWidth(AudioQRCodeActivity.this) * 3) / 4;
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                smartDialog.getWindow().setAttributes(params);

                // Views are looked up on every play because they live in the dialog layout, not in
                // the activity.
                tv_start = smartDialog.findViewById(R.id.tv_start);
                tv_end = smartDialog.findViewById(R.id.tv_end);
                seek = smartDialog.findViewById(R.id.seek);
                seek.setOnSeekBarChangeListener(AudioQRCodeActivity.this);

                // A new player on each tap; it starts in onPrepared once prepareAsync finishes,
                // and onCompletion or onError releases it through stop.
                mediaPlayer = new MediaPlayer();
                try {
                    mediaPlayer.setDataSource(path);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                mediaPlayer.setOnInfoListener(AudioQRCodeActivity.this);
                mediaPlayer.setOnPreparedListener(AudioQRCodeActivity.this);
                mediaPlayer.setOnErrorListener(AudioQRCodeActivity.this);
                mediaPlayer.setOnCompletionListener(AudioQRCodeActivity.this);
                mediaPlayer.setScreenOnWhilePlaying(true);
                mediaPlayer.setLooping(false);
                mediaPlayer.prepareAsync();//准备

                break;

            case R.id.tv_ok:
                //上传

                if (path.length() == 0) {
                    showToast("还未录音");
                    return;
                }
                // Only a finished take, with a non-empty path, reaches the upload.
                uploadAudio(path);
                break;
        }
    }

    private Thread thread;
    private DBManager dbManager;

    /**
     * what value of the per-second message that advances the recording clock.
     */
    private final int STATUS_TIMER = 0;

    private Timer timer;
    private TimerTask timerTask;

    private long time = 0;  //录音时间

    /**
     * Fires at once and then every 1000 ms on a timer thread; the handler turns each tick into one
     * more second, so ticks at 0, 1 and 2 s show 1, 2 and 3 seconds.
     */
    private void startTimer() {//开启定时器
        timerTask = new TimerTask() {
            @Override
            public void run() {
                Message msg = new Message();
                msg.what = STATUS_TIMER;
                handler.sendMessage(msg);
            }
        };
        timer = new Timer();
        timer.schedule(timerTask, 0, 1000);
    }

    private void stopTimer() {//关闭定时器
        // Resets the counter to 0 so the next take counts from zero; the last shown time stays on
        // screen.
        if (timer != null) {
            time = 0;
            timerTask.cancel();
            timer.cancel();
        }
    }

    /**
     * Waits for the recording thread to write and close voice.pcm, so the WAV is built from the
     * whole take.
     */
    private void joinRecording() {
        try {
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the recording loop and releases the player and its timer.
        recording = false;
        // stop does nothing when no player exists.
        stop();
        stopTimer();
        if (dbManager != null) {
            dbManager.closeDB();
        }
    }

    /**
     * Runs on the main thread so timer ticks posted from another thread can update tv_time; only
     * STATUS_TIMER messages change anything.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case STATUS_TIMER:
                    time++;
                    // time counts seconds, converted to milliseconds for Tools.generateTime; for
                    // example, 65 becomes 65000.
                    tv_time.setText(Tools.generateTime(time * 1000));
                    break;
            }
        }
    };


    private TextView tv_start, tv_end;
    private AppCompatSeekBar seek;
    private MediaPlayer mediaPlayer;
    private SmartDialog smartDialog;
    private SmartDialog smartDialogUpload;
    private Timer timerDialog;
    private TimerTask timerTaskDialog;

    private String url;
    /**
     * Track length in milliseconds from getDuration, also used as the seek bar maximum.
     */
    private long duration = 0;


    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Seek bar units are milliseconds, so the progress goes straight to seekTo, and start
        // resumes play after the drag.
        mediaPlayer.seekTo(seekBar.getProgress());
        mediaPlayer.start();
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // false means the info event is not consumed here.
        return false;
    }

    private void initInfo() {//初始化音乐信息
        duration = mediaPlayer.getDuration();
        tv_start.setText(Utils.generateTime(mediaPlayer.getCurrentPosition()));
        tv_end.setText(Utils.generateTime(duration));
        // Seek bar range equals the duration, so progress and player position share milliseconds.
        seek.setMax((int) duration);
    }


    /**
     * Posts message 0 every second to handlerDialog, which copies the player position to tv_start
     * and the seek bar.
     */
    private void initTimer() {
        timerTaskDialog = null;
        timerDialog = null;
        timerTaskDialog = new TimerTask() {
            @Override
            public void run() {
                if (mediaPlayer != null) {
                    handlerDialog.obtainMessage(0).sendToTarget();
                }
            }
        };
        timerDialog = new Timer();
        timerDialog.schedule(timerTaskDialog, 0, 1000);
    }

    private void cancelTimer() {//关闭定时器
        // Drops queued ticks so that updateTimer cannot run after the player is released and set
        // to null.
        handlerDialog.removeCallbacksAndMessages(null);
        // timerDialog and timerTaskDialog are created and cleared together, so checking the task
        // covers both.
        if (timerTaskDialog != null) {
            timerDialog.cancel();
            timerTaskDialog.cancel();
            timerDialog.purge();
        }
        timerTaskDialog = null;
        timerDialog = null;
    }

    /**
     * Main-thread side of the playback progress timer; message 0 is the only one it acts on.
     */
    Handler handlerDialog = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                updateTimer();
            }
        }
    };

    private void updateTimer() {
        tv_start.setText(Utils.generateTime(mediaPlayer.getCurrentPosition()));
        seek.setProgress(mediaPlayer.getCurrentPosition());
    }

    /**
     * Stops and releases the player, then ends the progress timer; a second call does nothing
     * because the field is then null.
     */
    public void stop() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            cancelTimer();
        }
    }


    @Override
    public void onPrepared(MediaPlayer mp) {
        // Playback starts only here, after asynchronous preparation, because initInfo and the
        // timer need a prepared player for duration and position.
        mediaPlayer.start();//播放
        initTimer();//定时器
        initInfo();//初始化音乐信息
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        showToast("播放错误：" + what);
        if (smartDialog != null) {
            smartDialog.dismiss();
            stop();
        }
        // Returning false means the error is not consumed here; the dialog and player are already
        // closed above.
        return false;
    }


    @Override
    public void onCompletion(MediaPlayer mp) {
        if (smartDialog != null) {
            smartDialog.dismiss();
            stop();
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {

    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        // Only a permanent denial opens the settings dialog, whose result comes back to
        // onActivityResult with RECORD_AUDIO_PERM.
        if (EasyPermissions.somePermissionPermanentlyDenied(AudioQRCodeActivity.this, perms)) {
            new AppSettingsDialog.Builder(this)
                    .build()
                    .show(RECORD_AUDIO_PERM, list, this);
        }
    }

    @Override
    public void onRationaleAccepted(int requestCode) {

    }

    @Override
    public void onRationaleDenied(int requestCode) {

    }


    /**
     * Permission descriptions built in onCreate.
     */
    private ArrayList<PermissionPolicy> list;
    /**
     * Only permission this screen checks and requests.
     */
    private String[] perms = new String[]{Manifest.permission.RECORD_AUDIO};


    @Override
    public void policyCancelClick(int position) {

    }
}
