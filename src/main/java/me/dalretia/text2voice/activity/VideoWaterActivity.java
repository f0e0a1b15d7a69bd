/*
 * Turns pasted share text into a video link through the server, then can copy that link or
 * download the file. parse takes the first http(s) link in the text and chooses the server call. A
 * bare video-file link goes to getVideoWaterDownloadUrl, and any other text is sent whole to
 * parseVideoWater. A successful reply stores the returned link in videoUrl, which both copy and
 * save read. save downloads on a background thread, and the saving flag guards it.
 */
package me.dalretia.text2voice.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.dalretia.text2voice.R;
import me.dalretia.text2voice.api.ApiServerClient;
import me.dalretia.text2voice.api.ResultListener;
import me.dalretia.text2voice.api.ResultObserver;
import me.dalretia.text2voice.base.BaseActivity;
import me.dalretia.text2voice.entity.VideoWaterResult;
import me.dalretia.text2voice.utils.Utils;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 视频去水印：粘贴短视频的分享文案或链接，服务端解析出无水印视频，可复制链接或保存到本地。
 * 文案交给 parseVideoWater；已是视频直链（.mp4 等）时交给 getVideoWaterDownloadUrl。
 */
public class VideoWaterActivity extends BaseActivity {

    /**
     * A link ends at whitespace, quotes, angle brackets, or a full-width comma or full stop, so
     * surrounding Chinese share text does not run into it.
     */
    private static final Pattern URL = Pattern.compile("https?://[^\\s\"'<>，。]+");
    /**
     * Must match the whole link: a video extension, optionally followed by a query string. Case is
     * ignored, so a path ending in .MP4?t=1 also matches.
     */
    private static final Pattern DIRECT_VIDEO = Pattern.compile("(?i)https?://\\S+\\.(mp4|mov|m4v|webm|flv)(\\?\\S*)?");

    private EditText etContent;
    private LinearLayout llResult;
    private TextView tvResultUrl;
    private TextView tvResultSize;
    private TextView tvSave;
    /**
     * Link from the last successful parse. It is null while a parse is pending or after one fails,
     * and then copy and save do nothing.
     */
    private String videoUrl;
    /**
     * True from the save tap until the download thread reports back on the UI thread; it blocks a
     * second download meanwhile.
     */
    private boolean saving;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_water);
        ((Toolbar) find(R.id.toolbar)).setNavigationOnClickListener(v -> finish());
        etContent = find(R.id.et_content);
        llResult = find(R.id.ll_result);
        tvResultUrl = find(R.id.tv_result_url);
        tvResultSize = find(R.id.tv_result_size);
        tvSave = find(R.id.tv_save);
        find(R.id.tv_paste).setOnClickListener(v -> paste());
        find(R.id.tv_clear).setOnClickListener(v -> etContent.setText(""));
        find(R.id.tv_parse).setOnClickListener(v -> parse());
        find(R.id.tv_copy).setOnClickListener(v -> copy());
        tvSave.setOnClickListener(v -> save());
    }

    private void paste() {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = clipboard == null ? null : clipboard.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0 || TextUtils.isEmpty(clip.getItemAt(0).getText())) {
            showToast("剪贴板为空");
            return;
        }
        etContent.setText(clip.getItemAt(0).getText());
    }

    private void parse() {
        String content = etContent.getText().toString().trim();
        Matcher m = URL.matcher(content);
        // Only the presence of a link is checked here; text with no link never reaches the server.
        if (!m.find()) {
            showToast("请粘贴包含视频链接的分享内容");
            return;
        }
        // The old result is dropped before the request, so copy and save cannot act on it if this
        // parse fails.
        videoUrl = null;
        llResult.setVisibility(View.GONE);
        ResultObserver<VideoWaterResult> observer = new ResultObserver<>(this, true, new ResultListener<VideoWaterResult>() {
            @Override
            public void complete(VideoWaterResult result) {
                if (result == null || TextUtils.isEmpty(result.getOssUrl())) {
                    showToast("解析失败，请检查链接");
                    return;
                }
                videoUrl = result.getOssUrl();
                tvResultUrl.setText(videoUrl);
                tvResultSize.setText("大小：" + formatSize(result.getFileSize()));
                llResult.setVisibility(View.VISIBLE);
                showToast("解析成功");
            }

            @Override
            public void onError(Throwable e) {
                // Shows the error's own message when it has one, and otherwise a generic failure
                // text.
                String msg = e == null ? null : e.getLocalizedMessage();
                showToast(TextUtils.isEmpty(msg) ? "解析失败" : msg);
            }
        });
        // Uses only the first link found. A direct file link is sent alone; otherwise the full
        // text goes to the server.
        if (DIRECT_VIDEO.matcher(m.group()).matches()) {
            ApiServerClient.getInstance(this).getVideoWaterDownloadUrl(m.group(), observer);
        } else {
            ApiServerClient.getInstance(this).parseVideoWater(content, observer);
        }
    }

    private void copy() {
        if (TextUtils.isEmpty(videoUrl)) return;
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("video", videoUrl));
        showToast("链接已复制");
    }

    /** Downloads the video into Movies/去水印 of the app's storage and tells the media store. */
    private void save() {
        if (TextUtils.isEmpty(videoUrl) || saving) return;
        saving = true;
        tvSave.setText("保存中...");
        // Copied so that a later parse changing videoUrl cannot alter this download.
        final String url = videoUrl;
        new Thread(() -> {
            File dir = new File(getExternalFilesDir(Environment.DIRECTORY_MOVIES), "去水印");
            File out = new File(dir, "video_" + System.currentTimeMillis() + ".mp4");
            String error = null;
            try {
                if (!dir.exists() && !dir.mkdirs()) throw new Exception("无法创建目录");
                try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
                    if (!response.isSuccessful() || response.body() == null) throw new Exception("下载失败");
                    try (InputStream in = response.body().byteStream(); FileOutputStream fos = new FileOutputStream(out)) {
                        // Streams in 64 KB chunks, so the whole video is never held in memory.
                        byte[] buffer = new byte[65536];
                        int n;
                        while ((n = in.read(buffer)) != -1) fos.write(buffer, 0, n);
                    }
                }
            } catch (Exception e) {
                // Removes a partly written file, so a failed download leaves no file behind.
                out.delete();
                error = TextUtils.isEmpty(e.getMessage()) ? "下载失败" : e.getMessage();
            }
            final String finalError = error;
            runOnUiThread(() -> {
                // The flag is reset even when the screen is finishing, so it never stays stuck.
                saving = false;
                tvSave.setText("保存到本地");
                if (isFinishing()) return;
                if (finalError != null) {
                    showToast(finalError);
                } else {
                    Utils.insertVideo(this, out.getAbsolutePath());
                    showToast("已保存到 " + out.getAbsolutePath());
                }
            });
        }).start();
    }

    /**
     * Sizes of 0 or less read as unknown. For example, 512000 bytes gives 500.0 KB and 1572864
     * gives 1.5 MB; Locale.US keeps the decimal separator a dot.
     */
    private static String formatSize(long bytes) {
        if (bytes <= 0) return "未知";
        if (bytes < 1024 * 1024) return String.format(Locale.US, "%.1f KB", bytes / 1024f);
        return String.format(Locale.US, "%.1f MB", bytes / (1024f * 1024f));
    }
}
