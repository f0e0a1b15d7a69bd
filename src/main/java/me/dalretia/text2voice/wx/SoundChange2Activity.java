/*
 * Decodes one voice file to 16 kHz mono PCM, keeping the result once decoding succeeds. Each
 * listen, save or send then reruns ffmpeg with a filter built from the four bars, writing
 * changedPcm at the chosen sample rate. change() is the first step of every action and hands
 * control to a Runnable: listen chains play(), while save and send chain toMp3 and then their own
 * step. Presets only move the bars, so the filter always reads the bars. Playback uses a reader
 * thread filling a queue and a writer thread feeding an AudioTrack, coordinated by the volatile
 * playing and readDone flags.
 */
package me.dalretia.text2voice.wx;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.belvovia.soundtouch.ReadingFileThread;
import com.reinhard.wcvcodec.WcvCodec;

import io.microshow.rxffmpeg.RxFFmpegInvoke;
import io.microshow.rxffmpeg.RxFFmpegSubscriber;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import me.dalretia.text2voice.R;
import me.dalretia.text2voice.base.BaseActivity;
import me.dalretia.text2voice.base.Conf;
import me.dalretia.text2voice.entity.WxFile;
import me.dalretia.text2voice.utils.Utils;
import me.dalretia.text2voice.utils.WxFloatUtils;
import me.dalretia.text2voice.view.SmartDialog;

/**
 * 变声 of one voice file (extra "wxfile"): eight presets or the pitch, rate, tempo and sample-rate
 * bars. The changed voice is written as PCM (wx_soundchange.pcm), heard through ReadingFileThread
 * and an AudioTrack, saved as wx_soundchange.mp3, or forwarded through the floating window.
 */
public class SoundChange2Activity extends BaseActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.tv_listen)
    TextView tv_listen;
    @BindView(R.id.ll1)
    LinearLayoutCompat ll1;
    @BindView(R.id.cb1)
    CheckBox cb1;
    @BindView(R.id.ll2)
    LinearLayoutCompat ll2;
    @BindView(R.id.cb2)
    CheckBox cb2;
    @BindView(R.id.ll3)
    LinearLayoutCompat ll3;
    @BindView(R.id.cb3)
    CheckBox cb3;
    @BindView(R.id.ll4)
    LinearLayoutCompat ll4;
    @BindView(R.id.cb4)
    CheckBox cb4;
    @BindView(R.id.ll5)
    LinearLayoutCompat ll5;
    @BindView(R.id.cb5)
    CheckBox cb5;
    @BindView(R.id.ll6)
    LinearLayoutCompat ll6;
    @BindView(R.id.cb6)
    CheckBox cb6;
    @BindView(R.id.ll7)
    LinearLayoutCompat ll7;
    @BindView(R.id.cb7)
    CheckBox cb7;
    @BindView(R.id.ll8)
    LinearLayoutCompat ll8;
    @BindView(R.id.cb8)
    CheckBox cb8;
    @BindView(R.id.seekBar)
    SeekBar seekBar;
    @BindView(R.id.seekBar_pitch)
    SeekBar seekBar_pitch;
    @BindView(R.id.seekBar_rate)
    SeekBar seekBar_rate;
    @BindView(R.id.seekBar_tempo)
    SeekBar seekBar_tempo;
    @BindView(R.id.tv_current_sample)
    TextView tv_current_sample;
    @BindView(R.id.tv_current_pitch)
    TextView tv_current_pitch;
    @BindView(R.id.tv_current_rate)
    TextView tv_current_rate;
    @BindView(R.id.tv_current_tempo)
    TextView tv_current_tempo;
    @BindView(R.id.tv_mp3)
    TextView tv_mp3;
    @BindView(R.id.tv_send)
    TextView tv_send;

    /** Output sample rates of the sample bar. */
    private static final int[] SAMPLES = {8000, 11025, 16000, 22050, 32000, 44100, 48000};
    /** Presets 1-8: pitch in semitones, rate %, tempo %. */
    private static final int[][] PRESETS = {{0, 100, 100}, {8, 100, 100}, {-5, 100, 100}, {4, 100, 100},
            {4, 115, 100}, {10, 100, 120}, {0, 100, 70}, {0, 100, 150}};

    /**
     * sourcePcm holds the decoded original and is reused while sourceReady is true. changedPcm is
     * rewritten by every change() and read by play and toMp3, and changedMp3 is rewritten by every
     * save or send.
     */
    private final String sourcePcm = Conf.baseFileShareUrl + "wx_soundchange_src.pcm";
    private final String changedPcm = Conf.baseFileShareUrl + "wx_soundchange.pcm";
    private final String changedMp3 = Conf.baseFileShareUrl + "wx_soundchange.mp3";

    private WxFile wxFile;
    private CheckBox[] checkBoxes;
    /**
     * Set on the worker thread after decoding; it stays false after a failed decode, so the next
     * action tries again.
     */
    private boolean sourceReady;
    private SmartDialog loadingDialog;
    /**
     * Only the latest ffmpeg run's subscriber is held, and onDestroy disposes that one.
     */
    private RxFFmpegSubscriber subscriber;

    /**
     * Fresh for each play; the reader thread fills it and playThread drains it.
     */
    private BlockingQueue<short[]> queue;
    private AudioTrack audioTrack;
    private Thread playThread;
    /**
     * Cleared by stopPlaying to end playThread, and by playThread itself when it finishes.
     */
    private volatile boolean playing;
    /**
     * Set on the main thread by handler when the reader reports end of file or a failure.
     * playThread stops only once this is set and the queue is empty.
     */
    private volatile boolean readDone;

    /** ReadingFileThread's messages: 2 end of file, 8 no file, 4 read error. */
    private final Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 2:
                    readDone = true;
                    break;
                case 8:
                    readDone = true;
                    showToast("文件不存在");
                    break;
                case 4:
                    readDone = true;
                    showToast("读取失败");
                    break;
                default:
                    break;
            }
            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On API 23 and up, the light-status-bar flag gives dark status icons over the white bar.
        Utils.setStatusBar(this, R.color.white);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        setContentView(R.layout.activity_sound_change2);
        ButterKnife.bind(this);
        // May be null; the title then shows no name and change() refuses to run.
        wxFile = getIntent().getParcelableExtra("wxfile");

        toolbar.setTitle("变声：" + (wxFile != null ? wxFile.getTitle() : ""));
        toolbar.setContentInsetStartWithNavigation(0);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Index i in checkBoxes, rows and rowIds refers to the same preset, PRESETS[i].
        checkBoxes = new CheckBox[]{cb1, cb2, cb3, cb4, cb5, cb6, cb7, cb8};
        LinearLayoutCompat[] rows = {ll1, ll2, ll3, ll4, ll5, ll6, ll7, ll8};
        for (int i = 0; i < rows.length; i++) {
            rows[i].setOnClickListener(this);
            checkBoxes[i].setOnClickListener(this);
        }
        seekBar.setOnSeekBarChangeListener(this);
        seekBar_pitch.setOnSeekBarChangeListener(this);
        seekBar_rate.setOnSeekBarChangeListener(this);
        seekBar_tempo.setOnSeekBarChangeListener(this);
        // Progress 2 selects 16000 Hz. The text is also set below, because setProgress does not
        // call the listener when the progress is already 2.
        seekBar.setProgress(2);
        // Runs with the listeners attached but fromUser false, so the bars' callbacks leave this
        // preset's box checked.
        choosePreset(0);
        tv_current_sample.setText(SAMPLES[seekBar.getProgress()] + "Hz");
        tv_listen.setOnClickListener(this);
        tv_mp3.setOnClickListener(this);
        tv_send.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_listen) {
            // The listen button toggles: while playing, a tap only stops playback.
            if (playing) {
                stopPlaying();
                return;
            }
            change(new Runnable() {
                @Override
                public void run() {
                    play();
                }
            });
        } else if (id == R.id.tv_mp3) {
            change(new Runnable() {
                @Override
                public void run() {
                    toMp3(new Runnable() {
                        @Override
                        public void run() {
                            Utils.insertAudio(SoundChange2Activity.this, changedMp3, true);
                            showToast("已保存：" + changedMp3);
                        }
                    });
                }
            });
        } else if (id == R.id.tv_send) {
            change(new Runnable() {
                @Override
                public void run() {
                    toMp3(new Runnable() {
                        @Override
                        public void run() {
                            WxFile changed = new WxFile();
                            changed.setPath(changedMp3);
                            changed.setTitle("变声后的语音");
                            changed.setName("变声后的语音");
                            // Conf.wxFileList is replaced by a list holding only the changed file
                            // before the floating window is removed and shown again.
                            Conf.wxFileList.clear();
                            Conf.wxFileList.add(changed);
                            WxFloatUtils.removeFloatView(SoundChange2Activity.this);
                            WxFloatUtils.showFloatWindow(SoundChange2Activity.this);
                        }
                    });
                }
            });
        } else {
            int[] rowIds = {R.id.ll1, R.id.ll2, R.id.ll3, R.id.ll4, R.id.ll5, R.id.ll6, R.id.ll7, R.id.ll8};
            for (int i = 0; i < rowIds.length; i++) {
                // A click on a row or on its checkbox selects that preset. A checkbox toggles
                // itself before this runs and choosePreset sets it checked again, so tapping a
                // checked box does not uncheck it.
                if (id == rowIds[i] || v == checkBoxes[i]) {
                    choosePreset(i);
                }
            }
        }
    }

    private void choosePreset(int index) {
        for (int i = 0; i < checkBoxes.length; i++) {
            checkBoxes[i].setChecked(i == index);
        }
        // Bar progress is offset from the value: pitch progress is semitones + 12 (12 means
        // unchanged), and rate and tempo progress are percent - 50 (50 means 100%). PRESETS[4],
        // {4, 115, 100}, gives 16, 65 and 50.
        seekBar_pitch.setProgress(PRESETS[index][0] + 12);
        seekBar_rate.setProgress(PRESETS[index][1] - 50);
        seekBar_tempo.setProgress(PRESETS[index][2] - 50);
        showValues();
    }

    private void showValues() {
        int pitch = seekBar_pitch.getProgress() - 12;
        tv_current_pitch.setText(pitch > 0 ? "+" + pitch : String.valueOf(pitch));
        tv_current_rate.setText((seekBar_rate.getProgress() + 50) + "%");
        tv_current_tempo.setText((seekBar_tempo.getProgress() + 50) + "%");
    }

    @Override
    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        // The sample bar changes only the output rate, not the filter, and leaves the preset check
        // marks as they are.
        if (bar == seekBar) {
            tv_current_sample.setText(SAMPLES[progress] + "Hz");
            return;
        }
        showValues();
        // A hand-set value is no longer a preset.
        if (fromUser) {
            for (CheckBox cb : checkBoxes) {
                cb.setChecked(false);
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar bar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar bar) {
    }

    /**
     * The ffmpeg filter for the bars: the pitch and rate change the sample rate, atempo then
     * restores the length the pitch alone would have changed and applies the tempo.
     */
    private String filter() {
        // Example for PRESETS[1] (+8 semitones, 100%, 100%): pitch = 2^(8/12) ≈ 1.5874, asetrate =
        // round(16000 × 1.5874) = 25398 and t = 1 / 1.5874 ≈ 0.62996. The filter is then
        // asetrate=25398,aresample=16000,atempo=0.62996.
        double pitch = Math.pow(2, (seekBar_pitch.getProgress() - 12) / 12.0);
        double rate = (seekBar_rate.getProgress() + 50) / 100.0;
        double tempo = (seekBar_tempo.getProgress() + 50) / 100.0;
        // change() reads the input as 16000 Hz, so both numbers here have to match it.
        StringBuilder sb = new StringBuilder("asetrate=" + Math.round(16000 * pitch * rate) + ",aresample=16000");
        // atempo takes 0.5 to 2.0, so larger steps are chained.
        double t = tempo / pitch;
        // Example: t = 3 appends atempo=2.0 and leaves 1.5, giving ",atempo=2.0,atempo=1.50000".
        while (t > 2.0) {
            sb.append(",atempo=2.0");
            t /= 2.0;
        }
        while (t < 0.5) {
            sb.append(",atempo=0.5");
            t /= 0.5;
        }
        // Locale.US keeps the decimal separator a dot whatever the device locale, as ffmpeg's
        // option parser reads it.
        sb.append(String.format(Locale.US, ",atempo=%.5f", t));
        return sb.toString();
    }

    /** Writes the changed voice to changedPcm, then runs next on the main thread. */
    private void change(final Runnable next) {
        if (wxFile == null || TextUtils.isEmpty(wxFile.getPath())) {
            showToast("文件不存在");
            return;
        }
        // Playback stops first so changedPcm is not being read while ffmpeg rewrites it.
        stopPlaying();
        showLoading("处理中...");
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The copy and the decode run off the main thread; once sourceReady is true, later
                // actions go straight to ffmpeg.
                if (!sourceReady) {
                    Utils.createDir(Conf.baseFileShareUrl);
                    String src = wxFile.getPath();
                    // When a copy dir is set, the file is first copied under the share folder by
                    // its name, and that copy is decoded instead of the path.
                    if (!TextUtils.isEmpty(wxFile.getCopyDir())) {
                        src = Conf.baseFileShareUrl + wxFile.getName();
                        Utils.copyToSdcard(SoundChange2Activity.this, wxFile.getCopyDir(), wxFile.getName(), src);
                    }
                    // The old PCM is deleted so a failed decode does not leave the previous source
                    // behind; the decode counts as a success only when it returns 0.
                    new File(sourcePcm).delete();
                    sourceReady = WcvCodec.decode(src, sourcePcm, Conf.baseFileShareUrl + "wx_temp.mp3") == 0;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!sourceReady) {
                            dismissLoading();
                            showToast("转码失败");
                            return;
                        }
                        int sample = SAMPLES[seekBar.getProgress()];
                        // Raw PCM has no header, so format, rate and channel count are given for
                        // both input and output; -y lets ffmpeg overwrite changedPcm.
                        runFfmpeg(new String[]{"ffmpeg", "-y", "-f", "s16le", "-ar", "16000", "-ac", "1", "-i", sourcePcm, "-af", filter(),
                                "-f", "s16le", "-ar", String.valueOf(sample), "-ac", "1", changedPcm}, next);
                    }
                });
            }
        }).start();
    }

    private void toMp3(Runnable next) {
        showLoading("生成MP3...");
        int sample = SAMPLES[seekBar.getProgress()];
        // Reads changedPcm at the bar's current rate, the same rate change() wrote it with; -q:a 4
        // is the LAME encoder's variable-bitrate quality setting.
        runFfmpeg(new String[]{"ffmpeg", "-y", "-f", "s16le", "-ar", String.valueOf(sample), "-ac", "1", "-i", changedPcm,
                "-codec:a", "libmp3lame", "-q:a", "4", changedMp3}, next);
    }

    private void runFfmpeg(String[] cmd, final Runnable next) {
        // onFinish dismisses the loading dialog and runs next, which is how change() chains into
        // play or toMp3; onError and onCancel end the chain.
        subscriber = new RxFFmpegSubscriber() {
            @Override
            public void onFinish() {
                dismissLoading();
                next.run();
            }

            @Override
            public void onProgress(int progress, long progressTime) {
            }

            @Override
            public void onCancel() {
                dismissLoading();
            }

            @Override
            public void onError(String message) {
                dismissLoading();
                showToast("变声失败");
            }
        };
        RxFFmpegInvoke.getInstance().runCommandRxJava(cmd).subscribe(subscriber);
    }

    /** Plays changedPcm: ReadingFileThread queues its pieces, this thread writes them out. */
    private void play() {
        final int sample = SAMPLES[seekBar.getProgress()];
        int minBuffer = AudioTrack.getMinBufferSize(sample, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // The buffer is at least 4096 bytes even when the reported minimum is smaller; a
        // stream-mode track takes writes as the pieces arrive.
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sample, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(minBuffer, 4096), AudioTrack.MODE_STREAM);
        queue = new LinkedBlockingQueue<>();
        readDone = false;
        playing = true;
        tv_listen.setText("停止");
        new ReadingFileThread(handler, queue, changedPcm).start();
        // The local copies let playThread keep its own track and queue even if a later play()
        // replaces the fields.
        final AudioTrack track = audioTrack;
        final BlockingQueue<short[]> pieces = queue;
        track.play();
        playThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (playing) {
                        // The 100 ms timeout lets the loop notice playing turning false and, once
                        // the queue is empty, readDone.
                        short[] piece = pieces.poll(100, TimeUnit.MILLISECONDS);
                        if (piece != null) {
                            track.write(piece, 0, piece.length);
                        } else if (readDone) {
                            break;
                        }
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                // playThread stops and releases the track itself, so audioTrack is not usable
                // after this.
                track.stop();
                track.release();
                playing = false;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (tv_listen != null) {
                            tv_listen.setText("试听");
                        }
                    }
                });
            }
        });
        playThread.start();
    }

    /**
     * Waits at most a second for playThread to finish its last write and release the track; after
     * that the reference is dropped either way.
     */
    private void stopPlaying() {
        playing = false;
        if (playThread != null) {
            try {
                playThread.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            playThread = null;
        }
    }

    private void showLoading(String text) {
        if (loadingDialog == null) {
            // Created once and reused for every step.
            loadingDialog = new SmartDialog(this, R.style.loadingDialog, R.layout.layout_loading);
            loadingDialog.setCanceledOnTouchOutside(false);
        }
        loadingDialog.show();
        ((TextView) loadingDialog.findViewById(R.id.tv_progress)).setText(text);
    }

    private void dismissLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        // Ends playback and the latest ffmpeg subscription before the activity is torn down.
        stopPlaying();
        if (subscriber != null) {
            subscriber.dispose();
        }
        super.onDestroy();
    }
}
