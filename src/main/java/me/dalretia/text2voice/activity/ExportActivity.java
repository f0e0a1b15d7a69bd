/*
 * Shows a list of export options for one text-to-speech work and carries out whichever one the
 * user taps. The work's id, title, text, audio URL and local file path come from intent extras. A
 * tap on any row other than copy-link first passes a storage-permission check, then reaches a
 * per-option method. Each such method either copies a local file or asks ApiServerClient for a
 * server-made file, and DownloadTask streams that file to disk before registering it with the
 * gallery or sharing it through the WeChat SDK. All flows share one loading dialog and the cached
 * audioUrl, and onDestroy cancels any SRT progress polling.
 */
package me.dalretia.text2voice.activity;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXFileObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import me.dalretia.text2voice.R;
import me.dalretia.text2voice.api.ApiServerClient;
import me.dalretia.text2voice.api.ResultListener;
import me.dalretia.text2voice.api.ResultObserver;
import me.dalretia.text2voice.base.BaseActivity;
import me.dalretia.text2voice.base.Conf;
import me.dalretia.text2voice.entity.VoiceText;
import me.dalretia.text2voice.uc.Login2Activity;
import me.dalretia.text2voice.utils.Utils;
import me.dalretia.text2voice.view.SmartDialog;

import okhttp3.ResponseBody;

public class ExportActivity extends BaseActivity {

    /**
     * Intent extra keys a caller uses to pass the work to this screen; readExtras turns a missing
     * extra into an empty string.
     */
    public static final String EXTRA_TEXT_ID    = "text_id";
    public static final String EXTRA_TITLE      = "title";
    public static final String EXTRA_CONTENT    = "content";
    public static final String EXTRA_AUDIO_URL  = "audio_url";
    public static final String EXTRA_LOCAL_PATH = "local_path";

    /**
     * Post-download routing codes for DownloadTask.onPostExecute. They are separate from the 0–5
     * indexes that performAction maps option keys to.
     */
    private static final int ACTION_VIDEO  = 1;
    private static final int ACTION_IMAGE  = 2;
    private static final int ACTION_MP3    = 3;
    private static final int ACTION_FILE_WX = 4;
    /**
     * Request code that onRequestPermissionsResult matches, so results for other requests are
     * ignored.
     */
    private static final int REQ_STORAGE   = 126;
    /**
     * Upper bound on subtitle progress checks; with the 3000 ms delay between checks, polling
     * gives up after about three minutes plus request time.
     */
    private static final int SRT_MAX_POLL  = 60;

    private LinearLayout llItems;
    private SmartDialog loadingDialog;
    /**
     * Bound to the main looper, so the SRT polling runnable runs on the UI thread and can touch
     * the dialog and toasts directly.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private String textId = "";
    private String title = "";
    private String content = "";
    private String audioUrl = "";
    private String localPath = "";

    /**
     * Counts polls for the current subtitle job; exportSrt resets it to 0 before each new poll
     * chain.
     */
    private int srtPollCount = 0;
    /**
     * Non-null while a poll chain is live; retrySrt re-posts this same instance, and clearing it
     * stops any later retry from scheduling.
     */
    private Runnable srtPollRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Extras are read before buildItems so every option handler sees the passed-in values.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_export);
        readExtras();
        initToolbar();
        llItems = findViewById(R.id.ll_export_items);
        // One loading dialog shared by every export flow. The tv_progress text inside it is
        // rewritten for each step and for download percentages.
        loadingDialog = new SmartDialog(this, R.style.loadingDialog, R.layout.layout_loading);
        loadingDialog.setCanceledOnTouchOutside(false);
        buildItems();
    }

    private void readExtras() {
        Intent intent = getIntent();
        if (intent == null) return;
        // Every field ends up non-null, so the later TextUtils.isEmpty checks cover both absent
        // and empty extras.
        textId = safe(intent.getStringExtra(EXTRA_TEXT_ID));
        title = safe(intent.getStringExtra(EXTRA_TITLE));
        content = safe(intent.getStringExtra(EXTRA_CONTENT));
        audioUrl = safe(intent.getStringExtra(EXTRA_AUDIO_URL));
        localPath = safe(intent.getStringExtra(EXTRA_LOCAL_PATH));
    }

    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * The order of the list is the order of the rows on screen; each option's key is what
     * onOptionClick and performAction dispatch on.
     */
    private void buildItems() {
        List<ExportOption> list = new ArrayList<>();
        list.add(new ExportOption("video", R.drawable.ic_export_video, 0xFFB18CF0, "MP4", "下载视频到相册",
                "将语音合成为视频保存到手机相册，可直接发送给好友，也可以通过剪映等视频编辑APP导入配音。",
                "下载", R.drawable.ic_export_download, false));
        list.add(new ExportOption("mp3", R.drawable.ic_export_wechat, 0xFF37C05C, "MP3", "导出MP3文件至微信",
                "导出MP3音频文件至微信，可发送到文件传输助手或好友", "导出", R.drawable.ic_export_share, true));
        list.add(new ExportOption("download", R.drawable.ic_export_download, 0xFF4F9BF5, "MP3", "下载MP3到手机",
                "下载到本地后在文件预览页保存，可发送到电脑或转发给好友", "下载", R.drawable.ic_export_download, false));
        list.add(new ExportOption("srt", R.drawable.ic_export_srt, 0xFF8A7CF0, "SRT", "导出字幕SRT文件至微信",
                "字幕文件，可发送到文件传输助手或好友", "导出", R.drawable.ic_export_share, false));
        list.add(new ExportOption("image", R.drawable.ic_export_image, 0xFFF2A06B, "PNG", "保存文字为图片",
                "把作品文字生成图片存入相册，方便分享到朋友圈", "保存", R.drawable.ic_export_download, false));
        list.add(new ExportOption("link", R.drawable.ic_export_link, 0xFF5AA9F8, "MP3", "复制下载链接",
                "复制音频下载链接，可粘贴到浏览器播放或保存", "复制", R.drawable.ic_export_share, false));

        for (final ExportOption opt : list) {
            View item = getLayoutInflater().inflate(R.layout.item_export_option, llItems, false);
            FrameLayout flIcon = item.findViewById(R.id.fl_icon);
            // mutate() gives this row its own copy of the background, so setting one row's color
            // does not recolor the other rows that share the same drawable resource.
            GradientDrawable bg = (GradientDrawable) flIcon.getBackground().mutate();
            bg.setColor(opt.color);
            flIcon.setBackground(bg);
            ((ImageView) item.findViewById(R.id.iv_icon)).setImageResource(opt.iconRes);
            ((ImageView) item.findViewById(R.id.iv_action)).setImageResource(opt.actionIconRes);
            ((TextView) item.findViewById(R.id.tv_tag)).setText(opt.tag);
            ((TextView) item.findViewById(R.id.tv_title)).setText(opt.title);
            ((TextView) item.findViewById(R.id.tv_desc)).setText(opt.desc);
            ((TextView) item.findViewById(R.id.tv_action)).setText(opt.action);
            // Only options built with recommend true, here the MP3-to-WeChat row, show the badge.
            item.findViewById(R.id.tv_badge).setVisibility(opt.recommend ? View.VISIBLE : View.GONE);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onOptionClick(opt.key);
                }
            });
            llItems.addView(item);
        }
    }

    /**
     * Remembers which option asked for storage permission, so the action can resume once the
     * permission dialog returns.
     */
    private String pendingKey = null;

    private void onOptionClick(String key) {
        // 复制链接不需要存储权限
        if ("link".equals(key)) {
            performAction(key);
            return;
        }
        // Every other option writes a file, so without the grant it stops here and retries from
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            pendingKey = key;
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQ_STORAGE);
            return;
        }
        performAction(key);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQ_STORAGE) return;
        // An empty grantResults array, as when the request is interrupted, counts as denied.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        String key = pendingKey;
        // Cleared before dispatch so a later, unrelated result cannot replay the same action.
        pendingKey = null;
        if (granted && key != null) {
            performAction(key);
        } else if (!granted) {
            showToast("需要存储权限才能导出文件");
        }
    }

    /**
     * Maps the option key to an index and then to a handler. An unknown key stays at -1 and falls
     * to default, doing nothing.
     */
    private void performAction(String key) {
        int action = -1;
        switch (key) {
            case "video": action = 0; break;
            case "mp3": action = 1; break;
            case "download": action = 2; break;
            case "srt": action = 3; break;
            case "image": action = 4; break;
            case "link": action = 5; break;
        }
        switch (action) {
            case 0:
                exportVideo();
                break;
            case 1:
                exportMp3ToWeChat();
                break;
            case 2:
                downloadMp3ToPhone();
                break;
            case 3:
                exportSrt();
                break;
            case 4:
                exportImage();
                break;
            case 5:
                copyLink();
                break;
            default:
                break;
        }
    }

    // ============ 视频 ============
    private void exportVideo() {
        // Video is rendered on the server, so the work must have a positive cloud id and the user
        // must be logged in.
        int id = getTextIdInt();
        if (!ensureCloudWork(id)) return;
        showLoading("生成中...");
        ApiServerClient.getInstance(this).audioToVideo(id, new ResultObserver<>(new ResultListener<ResponseBody>() {
            @Override
            public void complete(ResponseBody entity) {
                hideLoading();
                try {
                    org.json.JSONObject json = new org.json.JSONObject(entity.string());
                    // The server signals success with code 0; otherwise its own msg is shown, or a
                    // generic failure text if none is given.
                    if (json.optInt("code") != 0) {
                        showToast(json.optString("msg", "生成失败"));
                        return;
                    }
                    org.json.JSONObject data = json.optJSONObject("data");
                    // Accepts two response shapes: data as an object with videoUrl, or data as the
                    // URL string itself. optJSONObject returns null for the string form, which
                    // sends the lookup to the fallback.
                    String videoUrl = data == null ? "" : data.optString("videoUrl");
                    if (TextUtils.isEmpty(videoUrl)) videoUrl = json.optString("data");
                    if (TextUtils.isEmpty(videoUrl)) {
                        showToast("生成失败");
                        return;
                    }
                    // The URL is only fetched here; saving to DCIM and registering with the
                    // gallery happen in DownloadTask with ACTION_VIDEO.
                    downloadToDcim(videoUrl, "mp4", ACTION_VIDEO);
                } catch (Exception e) {
                    showToast("生成失败");
                }
            }

            @Override
            public void onError(Throwable e) {
                hideLoading();
                showToast("生成失败");
            }
        }));
    }

    // ============ MP3 → 微信 ============
    private void exportMp3ToWeChat() {
        ensureAudio(new AudioCallback() {
            @Override
            public void onReady(String path, boolean isRemote) {
                // Picks the extension by whether ".wav" appears anywhere in the path, so a remote
                // URL with query parameters is still matched.
                String ext = path.toLowerCase().contains(".wav") ? ".wav" : ".mp3";
                if (!isRemote) {
                    // A local file is shared directly; a remote one is first downloaded into
                    // Conf.VOICE_PATH under a millisecond-timestamp name, and DownloadTask then
                    // shares it with the friendly display name.
                    shareFileToWx(path, buildShareName(ext));
                } else {
                    String dest = Conf.VOICE_PATH + System.currentTimeMillis() + ext;
                    new DownloadTask(dest, ACTION_FILE_WX, buildShareName(ext)).execute(path);
                }
            }
        });
    }

    // ============ 下载 MP3 到手机 ============
    private void downloadMp3ToPhone() {
        // Checks an existing local file before calling ensureAudio, which would otherwise prefer
        // the remote URL. A file already on the device is copied instead of downloaded again.
        if (!TextUtils.isEmpty(localPath) && new File(localPath).exists()) {
            saveLocalAudioToPhone(localPath);
            return;
        }
        ensureAudio(new AudioCallback() {
            @Override
            public void onReady(String path, boolean isRemote) {
                if (!isRemote) {
                    saveLocalAudioToPhone(path);
                } else {
                    String ext = path.endsWith(".wav") ? ".wav" : ".mp3";
                    // Name is the short title plus a millisecond timestamp, e.g.
                    // "MySong-<millis>.mp3", so repeated saves do not overwrite each other.
                    String dest = Conf.baseFileShareUrl + buildShortName() + "-" + System.currentTimeMillis() + ext;
                    new DownloadTask(dest, ACTION_MP3, null).execute(path);
                }
            }
        });
    }

    /**
     * Copies an audio file already on the device to the shared save location, registers it as
     * audio media and shows where it went.
     */
    private void saveLocalAudioToPhone(String path) {
        // Anything not ending in .mp3 is treated as .wav; the same test decides the mp3 flag
        // passed to Utils.insertAudio.
        String ext = path.endsWith(".mp3") ? ".mp3" : ".wav";
        String dest = Conf.baseFileShareUrl + buildShortName() + "-" + System.currentTimeMillis() + ext;
        if (!ensureParentDir(dest)) {
            showToast("保存失败");
            return;
        }
        if (Utils.copyFile(path, dest)) {
            showToast("保存到手机成功");
            Utils.insertAudio(this, dest, ext.contains("mp3"));
            showPath(dest);
        } else {
            showToast("保存失败");
        }
    }

    // ============ SRT ============
    private void exportSrt() {
        // Subtitle export follows one of two paths. The server either returns srtUrl at once, or
        // returns a jobId whose progress is polled every 3 s until it succeeds, fails or reaches
        // SRT_MAX_POLL.
        final int id = getTextIdInt();
        if (!ensureCloudWork(id)) return;
        showLoading("字幕生成中...");
        ApiServerClient.getInstance(this).exportSubtitle(id, "voice",
                new ResultObserver<>(new ResultListener<ResponseBody>() {
            @Override
            public void complete(ResponseBody entity) {
                // The loading dialog is not hidden on entry because the polling branch keeps it up
                // while waiting; each ending branch hides it itself.
                try {
                    org.json.JSONObject json = new org.json.JSONObject(entity.string());
                    if (json.optInt("code") != 0) {
                        hideLoading();
                        showToast(json.optString("msg", "字幕导出失败"));
                        return;
                    }
                    org.json.JSONObject data = json.optJSONObject("data");
                    String srtUrl = data == null ? "" : data.optString("srtUrl");
                    String jobId = data == null ? "" : data.optString("jobId");
                    // As with video, data may be a plain string, and then that string is taken as
                    // the job id.
                    if (TextUtils.isEmpty(jobId)) jobId = json.optString("data");
                    if (!TextUtils.isEmpty(srtUrl)) {
                        hideLoading();
                        downloadSrt(srtUrl);
                    } else if (!TextUtils.isEmpty(jobId)) {
                        srtPollCount = 0;
                        pollSrt(jobId);
                    } else {
                        hideLoading();
                        showToast("字幕导出失败");
                    }
                } catch (Exception e) {
                    hideLoading();
                    showToast("字幕导出失败");
                }
            }

            @Override
            public void onError(Throwable e) {
                hideLoading();
                // Shows the error's own message when there is one, otherwise the generic failure
                // text.
                showToast(e.getMessage() == null ? "字幕导出失败" : e.getMessage());
            }
        }));
    }

    /**
     * Builds one runnable that makes a single progress request and, unless the job is finished,
     * re-posts itself through retrySrt. Any earlier chain is cleared first so only one poll is
     * ever pending.
     */
    private void pollSrt(final String jobId) {
        clearSrtPolling();
        srtPollRunnable = new Runnable() {
            @Override
            public void run() {
                // Post-increment means runs with counts 0 to 59 each send a request, and the run
                // that finds 60 gives up. That is at most 60 requests.
                if (srtPollCount++ >= SRT_MAX_POLL) {
                    hideLoading();
                    showToast("字幕生成超时");
                    return;
                }
                ApiServerClient.getInstance(ExportActivity.this)
                        .getSubtitleProgress(jobId, new ResultObserver<>(new ResultListener<ResponseBody>() {
                    @Override
                    public void complete(ResponseBody entity) {
                        try {
                            org.json.JSONObject json = new org.json.JSONObject(entity.string());
                            org.json.JSONObject data = json.optJSONObject("data");
                            // A non-zero code or missing data is treated as not ready yet and
                            // retried, not as a failure. Only an explicit "failed" status ends the
                            // chain early.
                            if (json.optInt("code") != 0 || data == null) {
                                retrySrt(jobId);
                                return;
                            }
                            String status = data.optString("status");
                            String srtUrl = data.optString("srtUrl");
                            // Success needs both the status and a non-empty srtUrl; a "success"
                            // without a URL keeps polling.
                            if ("success".equals(status) && !TextUtils.isEmpty(srtUrl)) {
                                hideLoading();
                                downloadSrt(srtUrl);
                            } else if ("failed".equals(status)) {
                                hideLoading();
                                showToast(data.optString("message", "字幕生成失败"));
                            } else {
                                retrySrt(jobId);
                            }
                        } catch (Exception e) {
                            retrySrt(jobId);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        retrySrt(jobId);
                    }
                }));
            }
        };
        // The first check is delayed 3000 ms as well, giving the job time to start.
        handler.postDelayed(srtPollRunnable, 3000);
    }

    /**
     * Schedules the next poll only while the chain is live. After clearSrtPolling, for example
     * from onDestroy, a late response finds null and stops.
     */
    private void retrySrt(String jobId) {
        if (srtPollRunnable != null) handler.postDelayed(srtPollRunnable, 3000);
    }

    private void downloadSrt(String url) {
        // Saved under a timestamp name, then shared with a title-based name ending in ".srt".
        String dest = Conf.VOICE_PATH + System.currentTimeMillis() + ".srt";
        new DownloadTask(dest, ACTION_FILE_WX, buildShareName(".srt")).execute(url);
    }

    private void clearSrtPolling() {
        if (srtPollRunnable != null) {
            handler.removeCallbacks(srtPollRunnable);
            srtPollRunnable = null;
        }
    }

    // ============ 图片 ============
    private void exportImage() {
        // Image generation needs a cloud id and login, and it also needs non-empty text because
        // the text itself is rendered.
        final int id = getTextIdInt();
        if (!ensureCloudWork(id)) return;
        if (TextUtils.isEmpty(content)) {
            showToast("作品内容为空");
            return;
        }
        showLoading("生成中...");
        // The numeric, color and font arguments are fixed rendering settings passed through
        // unchanged to the server.
        ApiServerClient.getInstance(this).textToImage(String.valueOf(id), Conf.user.getUserId(),
                content, 1000, "#fffcf6", "黑体", "#645647", 30, 20, false,
                new ResultObserver<>(new ResultListener<ResponseBody>() {
                    @Override
                    public void complete(ResponseBody entity) {
                        hideLoading();
                        try {
                            org.json.JSONObject json = new org.json.JSONObject(entity.string());
                            if (json.optInt("code") != 0) {
                                showToast(json.optString("msg", "生成图片失败"));
                                return;
                            }
                            org.json.JSONObject data = json.optJSONObject("data");
                            // Unlike the video flow, the string fallback is used only when data is
                            // not an object. An object without url yields an empty string and the
                            // failure toast.
                            String imgUrl = data == null ? json.optString("data") : data.optString("url");
                            if (TextUtils.isEmpty(imgUrl)) {
                                showToast("生成图片失败");
                                return;
                            }
                            downloadToDcim(imgUrl, "png", ACTION_IMAGE);
                        } catch (Exception e) {
                            showToast("生成图片失败");
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        hideLoading();
                        showToast("生成图片失败");
                    }
                }));
    }

    // ============ 复制链接 ============
    private void copyLink() {
        // An already known URL is copied at once. Otherwise it is fetched by id, and the result is
        // cached in audioUrl so later taps, and ensureAudio, skip the network.
        if (!TextUtils.isEmpty(audioUrl)) {
            copyToClipboard(audioUrl);
            return;
        }
        int id = getTextIdInt();
        if (id <= 0) {
            showToast("音频链接不存在");
            return;
        }
        if (!ensureLogin()) return;
        showLoading("加载中...");
        ApiServerClient.getInstance(this).findReadTextById(id,
                new ResultObserver<>(new ResultListener<VoiceText>() {
            @Override
            public void complete(VoiceText v) {
                hideLoading();
                if (v != null && !TextUtils.isEmpty(v.getAudioUrl())) {
                    audioUrl = v.getAudioUrl();
                    copyToClipboard(audioUrl);
                } else {
                    showToast("音频链接不存在");
                }
            }

            @Override
            public void onError(Throwable e) {
                hideLoading();
                showToast("获取作品失败");
            }
        }));
    }

    /**
     * Puts the text on the clipboard as a plain-text clip labeled "text" and confirms with a
     * toast.
     */
    private void copyToClipboard(String content) {
        ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText("text", content));
        showToast("复制成功");
    }

    // ============ 工具 ============
    private interface AudioCallback {
        void onReady(String path, boolean isRemote);
    }

    /**
     * Resolves an audio source in order: cached or passed-in URL, then existing local file, then a
     * server lookup by id. On any failure it shows a toast and never calls back, so callers need
     * no error branch.
     */
    private void ensureAudio(final AudioCallback cb) {
        if (!TextUtils.isEmpty(audioUrl)) {
            cb.onReady(audioUrl, true);
            return;
        }
        if (!TextUtils.isEmpty(localPath) && new File(localPath).exists()) {
            cb.onReady(localPath, false);
            return;
        }
        int id = getTextIdInt();
        if (id <= 0) {
            showToast("音频地址不存在");
            return;
        }
        // Login is checked only for the server lookup; the first two sources work without it.
        if (!ensureLogin()) return;
        showLoading("加载中...");
        ApiServerClient.getInstance(this).findReadTextById(id,
                new ResultObserver<>(new ResultListener<VoiceText>() {
            @Override
            public void complete(VoiceText v) {
                hideLoading();
                if (v != null && !TextUtils.isEmpty(v.getAudioUrl())) {
                    audioUrl = v.getAudioUrl();
                    cb.onReady(audioUrl, true);
                } else {
                    showToast("音频地址不存在");
                }
            }

            @Override
            public void onError(Throwable e) {
                hideLoading();
                showToast("获取作品失败");
            }
        }));
    }

    /**
     * Returns true only for a work with a positive server id and a logged-in user. Id 0 means the
     * extra was absent or not a number, and that path asks the user to share once first.
     */
    private boolean ensureCloudWork(int id) {
        if (id <= 0) {
            showToast("作品还未同步到云端，请先分享一次后再导出");
            return false;
        }
        return ensureLogin();
    }

    private boolean ensureLogin() {
        // On failure it also opens the login screen, so callers just return.
        if (!Conf.login || Conf.user == null) {
            showToast("请先登录");
            startActivity(new Intent(this, Login2Activity.class));
            return false;
        }
        return true;
    }

    /**
     * Parses the id extra, ignoring surrounding spaces: " 42 " gives 42. Empty text, non-numeric
     * text or a value beyond int range, e.g. "99999999999", all give 0, which callers treat as no
     * cloud id.
     */
    private int getTextIdInt() {
        if (TextUtils.isEmpty(textId)) return 0;
        try {
            return Integer.parseInt(textId.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Saves into the top-level DCIM folder on external storage as "<millis>.<ext>", e.g.
     * "<millis>.png"; the action code decides how DownloadTask registers the result.
     */
    private void downloadToDcim(String url, String ext, int action) {
        File dir = new File(Environment.getExternalStorageDirectory().getPath() + "/"
                + Environment.DIRECTORY_DCIM + "/");
        if (!dir.exists()) dir.mkdirs();
        String dest = dir.getPath() + "/" + System.currentTimeMillis() + "." + ext;
        new DownloadTask(dest, action, null).execute(url);
    }

    /**
     * Downloads one URL to destPath off the main thread, then performs the step chosen by action
     * on the main thread. displayName is used only for the ACTION_FILE_WX share title.
     */
    class DownloadTask extends AsyncTask<String, Integer, String> {

        private final String destPath;
        private final int action;
        private final String displayName;

        DownloadTask(String destPath, int action, String displayName) {
            this.destPath = destPath;
            this.action = action;
            this.displayName = displayName;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before the download starts, so the shared loading dialog is
            // visible throughout.
            showLoading("下载中...");
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            if (loadingDialog != null && loadingDialog.isShowing()) {
                TextView tv = loadingDialog.findViewById(R.id.tv_progress);
                // values[0] is the percentage from doInBackground, e.g. "下载中：50%".
                if (tv != null) tv.setText("下载中：" + values[0] + "%");
            }
        }

        @Override
        protected String doInBackground(String... params) {
            InputStream is = null;
            OutputStream os = null;
            try {
                ensureParentDir(destPath);
                URL url = new URL(params[0]);
                URLConnection connection = url.openConnection();
                connection.connect();
                // getContentLength is -1 when the server sends no length, and then no progress is
                // published.
                int contentLength = connection.getContentLength();
                is = connection.getInputStream();
                File file = new File(destPath);
                // Deletes any file already at destPath so it is not mixed with old content; the
                // timestamp names make clashes unlikely anyway.
                if (file.exists()) file.delete();
                os = new FileOutputStream(destPath);
                byte[] data = new byte[1024];
                int downSize = 0;
                int i;
                while ((i = is.read(data)) != -1) {
                    os.write(data, 0, i);
                    downSize += i;
                    if (contentLength > 0) {
                        // Multiplying by 100L in long keeps the math from overflowing on large
                        // files. For example, 512000 of 1024000 bytes gives 51200000 / 1024000 =
                        // 50.
                        publishProgress((int) (downSize * 100L / contentLength));
                    }
                }
                os.flush();
                return destPath;
            } catch (Exception e) {
                return null;
            } finally {
                // Both streams are closed whether the copy succeeded or threw; an error while
                // closing is ignored, and the return value already decided stands.
                try {
                    if (is != null) is.close();
                    if (os != null) os.close();
                } catch (Exception ignored) {
                }
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The dialog is hidden before the result is handled, so a share or dialog that follows
            // is not covered by it.
            hideLoading();
            if (result == null) {
                showToast("下载失败");
                return;
            }
            switch (action) {
                case ACTION_VIDEO:
                    // Video and image downloads are registered through Utils so they show up in
                    // the gallery.
                    Utils.insertVideo(ExportActivity.this, result);
                    showToast("视频已保存到相册");
                    break;
                case ACTION_IMAGE:
                    Utils.insertImage(ExportActivity.this, result);
                    showToast("图片已保存到相册");
                    break;
                case ACTION_MP3:
                    showToast("保存到手机成功");
                    Utils.insertAudio(ExportActivity.this, result, true);
                    // A screen already gone can't show the dialog; the file is saved either way.
                    if (!isDestroyed()) showPath(result);
                    break;
                case ACTION_FILE_WX:
                    // ACTION_FILE_WX is used both for MP3 shares and for SRT files, so displayName
                    // decides the title shown in the chat.
                    shareFileToWx(result, displayName);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Returns true if the parent folder exists, was created, or the path has no parent. Only
     * saveLocalAudioToPhone acts on a false result.
     */
    private boolean ensureParentDir(String path) {
        File parent = new File(path).getParentFile();
        return parent == null || parent.exists() || parent.mkdirs();
    }

    /**
     * Updates the text even when the dialog is already showing, so one dialog moves from "loading"
     * to "downloading" with no flicker.
     */
    private void showLoading(String msg) {
        if (loadingDialog == null) return;
        TextView tv = loadingDialog.findViewById(R.id.tv_progress);
        if (tv != null) tv.setText(msg);
        if (!loadingDialog.isShowing()) loadingDialog.show();
    }

    private void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) loadingDialog.dismiss();
    }

    /**
     * Turns null into an empty string so the fields never hold null.
     */
    private String safe(String s) {
        return s == null ? "" : s;
    }

    /**
     * Reuses a generic dialog layout to show the saved path. It cannot be cancelled by back or
     * outside taps, so the tv_update button is the only way to close it.
     */
    private void showPath(String path) {
        SmartDialog dialog = new SmartDialog(this, R.style.POLICY_DIALOG, R.layout.dialog_duoyinzi);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        TextView tv_update = dialog.findViewById(R.id.tv_update);
        TextView tv_title = dialog.findViewById(R.id.tv_title);
        TextView tv_text = dialog.findViewById(R.id.tv_text);
        TextView tv_path = dialog.findViewById(R.id.tv_path);
        // The layout's own path view is hidden; the path goes into tv_text instead.
        tv_path.setVisibility(View.GONE);
        tv_title.setText("下载成功");
        tv_text.setText("文件保存在：" + path);
        tv_update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Shares a local file into a WeChat chat session. A missing file or an OS below Android N
     * stops with a toast, because the share needs a FileProvider content URI.
     */
    private void shareFileToWx(String filePath, String shareName) {
        File f = new File(filePath);
        if (!f.exists()) {
            showToast("文件不存在");
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            showToast("系统版本过低，无法分享文件");
            return;
        }
        try {
            // The file must lie under a folder configured for this provider authority, or
            // getUriForFile throws and the catch below shows the failure toast.
            Uri fileUri = FileProvider.getUriForFile(this, "me.dalretia.text2voice.fileProvider", f);
            // Grants the WeChat package read access to the content URI, so it can open the file
            // without storage permission.
            grantUriPermission("com.tencent.mm", fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            IWXAPI api = WXAPIFactory.createWXAPI(this, getString(R.string.APP_ID));
            WXFileObject fileObject = new WXFileObject();
            fileObject.filePath = fileUri.toString();
            final WXMediaMessage msg = new WXMediaMessage();
            msg.mediaObject = fileObject;
            msg.title = TextUtils.isEmpty(shareName) ? f.getName() : shareName;
            final SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = Utils.buildTransaction("file");
            req.message = msg;
            req.scene = SendMessageToWX.Req.WXSceneSession;
            req.userOpenId = getString(R.string.APP_ID);
            // sendReq returns false when WeChat cannot take the request, which is reported as
            // needing to install or update it.
            if (!api.sendReq(req)) showToast("请先安装或更新微信");
        } catch (Exception e) {
            showToast("分享失败");
        }
    }

    /**
     * Short name for saved files: title, or text if there is no title, sanitized and cut to 8
     * chars. "My: Song/Draft" becomes "My_ Song". If nothing remains it falls back to a default
     * name.
     */
    private String buildShortName() {
        String name = !TextUtils.isEmpty(title) ? title : content;
        name = sanitize(name);
        if (name.length() > 8) name = name.substring(0, 8);
        if (TextUtils.isEmpty(name)) name = "语音作品";
        return name;
    }

    /**
     * Share title: the same source, cut to 20 chars after the fallback, with ext appended, e.g.
     * "My_ Song_Draft.mp3".
     */
    private String buildShareName(String ext) {
        String name = !TextUtils.isEmpty(title) ? title : content;
        name = sanitize(name);
        if (TextUtils.isEmpty(name)) name = "语音作品";
        if (name.length() > 20) name = name.substring(0, 20);
        return name + ext;
    }

    /**
     * Replaces characters that are not allowed in file names, namely \ / : * ? " < > |, with
     * underscores and trims the ends. "a/b:c" becomes "a_b_c".
     */
    private String sanitize(String name) {
        if (name == null) return "";
        return name.replaceAll("[\\\\/:*?\"<>|]", "_").trim();
    }

    @Override
    protected void onDestroy() {
        // Stops any pending SRT poll so its runnable does not fire on a finished screen, and
        // dismisses the dialog so its window is not left attached after the activity goes away.
        clearSrtPolling();
        hideLoading();
        super.onDestroy();
    }

    /**
     * Display data for one export row; key is what a click passes to onOptionClick, and recommend
     * turns on the badge.
     */
    private static class ExportOption {
        final String key;
        final int iconRes;
        final int color;
        final String tag;
        final String title;
        final String desc;
        final String action;
        final int actionIconRes;
        final boolean recommend;

        ExportOption(String key, int iconRes, int color, String tag, String title,
                     String desc, String action, int actionIconRes, boolean recommend) {
            this.key = key;
            this.iconRes = iconRes;
            this.color = color;
            this.tag = tag;
            this.title = title;
            this.desc = desc;
            this.action = action;
            this.actionIconRes = actionIconRes;
            this.recommend = recommend;
        }
    }
}
