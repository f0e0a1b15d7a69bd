package me.dalretia.text2voice.activity;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.util.Locale;

import me.dalretia.text2voice.R;
import me.dalretia.text2voice.api.ApiServerClient;
import me.dalretia.text2voice.api.ResultListener;
import me.dalretia.text2voice.api.ResultObserver;
import me.dalretia.text2voice.base.BaseActivity;
import me.dalretia.text2voice.entity.FfmpegResult;
import me.dalretia.text2voice.view.TrimRangeView;

/**
 * 音频剪切：选择一段音频，拖动两端滑块选出区间（可试听），由服务端裁剪出该区间。
 */
public class AudioTrimActivity extends BaseActivity {

    private static final int REQ_PICK_AUDIO = 3004;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private TrimRangeView rangeView;
    private LinearLayout llEditor;
    private LinearLayout llResult;
    private TextView tvPickEmpty;
    private TextView tvFileName;
    private TextView tvStart;
    private TextView tvEnd;
    private TextView tvLength;
    private TextView tvPreview;
    private TextView tvResultName;
    private TextView tvResultUrl;
    private TextView tvPlayResult;

    private File sourceFile;
    private String sourceName;
    /** Length of the picked audio in milliseconds. */
    private long durationMs;
    private MediaPlayer player;
    /** True while the player plays the selected range of the source, false for the result. */
    private boolean previewing;
    private String resultUrl;

    private final Runnable previewTicker = new Runnable() {
        @Override
        public void run() {
            if (player == null || !previewing) return;
            int pos = player.getCurrentPosition();
            rangeView.setPlayPercent(pos * 100f / durationMs);
            // The preview ends at the end handle.
            if (pos >= endMs()) {
                stopPlayer();
                return;
            }
            handler.postDelayed(this, 100);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_trim);
        ((Toolbar) find(R.id.toolbar)).setNavigationOnClickListener(v -> finish());

        rangeView = find(R.id.trim_range);
        llEditor = find(R.id.ll_editor);
        llResult = find(R.id.ll_result);
        tvPickEmpty = find(R.id.tv_pick_empty);
        tvFileName = find(R.id.tv_file_name);
        tvStart = find(R.id.tv_start);
        tvEnd = find(R.id.tv_end);
        tvLength = find(R.id.tv_length);
        tvPreview = find(R.id.tv_preview);
        tvResultName = find(R.id.tv_result_name);
        tvResultUrl = find(R.id.tv_result_url);
        tvPlayResult = find(R.id.tv_play_result);

        tvPickEmpty.setOnClickListener(v -> pickAudio());
        find(R.id.tv_repick).setOnClickListener(v -> pickAudio());
        tvPreview.setOnClickListener(v -> togglePreview());
        find(R.id.tv_trim).setOnClickListener(v -> startTrim());
        tvPlayResult.setOnClickListener(v -> togglePlayResult());
        find(R.id.tv_copy_result).setOnClickListener(v -> AudioConcatActivity.copyLink(this, resultUrl));
        rangeView.setOnRangeChangedListener((start, end) -> {
            // A moved handle ends the preview, which played the old range.
            if (previewing) stopPlayer();
            updateRangeText();
        });
        updateViews();
    }

    private void pickAudio() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.setType("audio/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            startActivityForResult(intent, REQ_PICK_AUDIO);
        } catch (Exception e) {
            showToast("未找到音频选择器");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQ_PICK_AUDIO || resultCode != RESULT_OK || data == null || data.getData() == null) return;
        handlePick(data.getData());
    }

    private void handlePick(Uri uri) {
        String name = AudioConcatActivity.queryDisplayName(this, uri);
        String ext = AudioConcatActivity.extensionOf(name);
        if (!AudioConcatActivity.isAllowedExtension(ext)) {
            showToast("不支持的音频格式");
            return;
        }
        long duration = readDuration(uri);
        if (duration <= 0) {
            showToast("无法读取音频时长");
            return;
        }
        File target = new File(getCacheDir(), "trim_" + System.currentTimeMillis() + ext);
        if (!AudioConcatActivity.copyUriToFile(this, uri, target)) {
            target.delete();
            showToast("音频文件读取失败");
            return;
        }
        stopPlayer();
        if (sourceFile != null) sourceFile.delete();
        sourceFile = target;
        sourceName = name;
        durationMs = duration;
        rangeView.setRange(0, 100);
        // Handles stay at least 0.1 s apart.
        rangeView.setMinGapPercent(100f * 100 / durationMs);
        resetResult();
        updateViews();
    }

    private long readDuration(Uri uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(this, uri);
            String d = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return TextUtils.isEmpty(d) ? 0 : Long.parseLong(d);
        } catch (Exception e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    private long startMs() {
        return Math.round(durationMs * rangeView.getStartPercent() / 100.0);
    }

    private long endMs() {
        return Math.round(durationMs * rangeView.getEndPercent() / 100.0);
    }

    private void updateViews() {
        boolean has = sourceFile != null;
        tvPickEmpty.setVisibility(has ? View.GONE : View.VISIBLE);
        llEditor.setVisibility(has ? View.VISIBLE : View.GONE);
        if (has) {
            tvFileName.setText(sourceName + "（" + formatTime(durationMs) + "）");
            updateRangeText();
        }
    }

    private void updateRangeText() {
        tvStart.setText("开始 " + formatTime(startMs()));
        tvEnd.setText("结束 " + formatTime(endMs()));
        tvLength.setText("截取 " + formatTime(endMs() - startMs()));
    }

    private void startTrim() {
        if (sourceFile == null || !sourceFile.exists()) {
            showToast("请先选择音频");
            return;
        }
        if (endMs() - startMs() < 100) {
            showToast("截取区间太短");
            return;
        }
        stopPlayer();
        resetResult();
        int dot = sourceName.lastIndexOf('.');
        String format = dot >= 0 ? sourceName.substring(dot + 1).toLowerCase(Locale.ROOT) : "mp3";
        ApiServerClient.getInstance(this).trimAudio(sourceFile, seconds(startMs()), seconds(endMs()), format,
                new ResultObserver<>(this, true, new ResultListener<FfmpegResult>() {
                    @Override
                    public void complete(FfmpegResult result) {
                        if (result == null || TextUtils.isEmpty(result.getUrl())) {
                            showToast("剪切失败，请稍后重试");
                            return;
                        }
                        resultUrl = result.getUrl();
                        tvResultName.setText(TextUtils.isEmpty(result.getFileName()) ? "剪切结果" : result.getFileName());
                        tvResultUrl.setText(resultUrl);
                        llResult.setVisibility(View.VISIBLE);
                        showToast("剪切成功");
                    }

                    @Override
                    public void onError(Throwable e) {
                        String message = e == null ? null : e.getLocalizedMessage();
                        showToast(TextUtils.isEmpty(message) ? "剪切失败" : message);
                    }
                }));
    }

    /** Milliseconds as seconds with three decimals, as the server reads them: 2500 gives "2.500". */
    private static String seconds(long ms) {
        return String.format(Locale.US, "%d.%03d", ms / 1000, ms % 1000);
    }

    private void togglePreview() {
        if (player != null && previewing) {
            stopPlayer();
            return;
        }
        if (sourceFile == null) return;
        play(sourceFile.getAbsolutePath(), true);
    }

    private void togglePlayResult() {
        if (player != null && !previewing) {
            stopPlayer();
            return;
        }
        if (TextUtils.isEmpty(resultUrl)) return;
        play(resultUrl, false);
    }

    private void play(String source, boolean range) {
        stopPlayer();
        previewing = range;
        player = AudioConcatActivity.playUrl(this, source, mp -> {
            if (range) {
                mp.seekTo((int) startMs());
                handler.post(previewTicker);
            }
            mp.start();
            (range ? tvPreview : tvPlayResult).setText("停止");
        }, this::stopPlayer);
    }

    private void stopPlayer() {
        handler.removeCallbacks(previewTicker);
        AudioConcatActivity.releasePlayer(player);
        player = null;
        previewing = false;
        rangeView.setPlayPercent(-1);
        tvPreview.setText("试听选区");
        tvPlayResult.setText("试听");
    }

    private void resetResult() {
        resultUrl = null;
        llResult.setVisibility(View.GONE);
        tvResultName.setText("");
        tvResultUrl.setText("");
    }

    /** 65300 ms gives "01:05.3". */
    private static String formatTime(long ms) {
        long tenths = Math.max(0, ms) / 100;
        return String.format(Locale.US, "%02d:%02d.%d", tenths / 600, tenths / 10 % 60, tenths % 10);
    }

    @Override
    protected void onDestroy() {
        stopPlayer();
        if (sourceFile != null) sourceFile.delete();
        super.onDestroy();
    }
}
