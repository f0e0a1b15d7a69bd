/*
 * Turns a picked audio file, a picked video file, an image or a pasted share link into text shown
 * in a result panel; picked content is first copied into the app cache. Audio is uploaded, video
 * has its audio track extracted and links are resolved to a hosted video; each of these yields a
 * URL that submitTask sends for transcription. pollTask then queries the result every five seconds
 * until it gets text, an error or a fifteen-minute timeout. Images skip that chain and go through
 * a single OCR call. The busy flag blocks picking, editing, clearing and submitting while a job
 * runs, and showResult or showError end the run. The seq counter lets each async callback drop
 * itself once stopPolling has run, whether from cancel, a new poll chain or destroy.
 */
package me.dalretia.text2voice.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.db.policylib.PermissionPolicy;
import com.db.policylib.Policy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import me.dalretia.text2voice.R;
import me.dalretia.text2voice.api.ApiServerClient;
import me.dalretia.text2voice.api.ResultListener;
import me.dalretia.text2voice.api.ResultObserver;
import me.dalretia.text2voice.base.BaseActivity;
import me.dalretia.text2voice.entity.AliTransResult;
import me.dalretia.text2voice.entity.AliTransTask;
import me.dalretia.text2voice.entity.DataObject;
import me.dalretia.text2voice.entity.FfmpegResult;
import me.dalretia.text2voice.entity.UploadOssResult;
import me.dalretia.text2voice.entity.VideoWaterResult;
import me.dalretia.text2voice.utils.OcrUtil;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * 视音频/图片文字提取：音频（≤400M）、视频（≤160M，仅识别音频轨）、分享链接（≤100M）、图片（≤10M）。
 * 音频、视频、链接经同一条「提交识别 → 轮询 → 结果」流水线；图片直接走 OCR 识别。
 */
public class TextExtractActivity extends BaseActivity
        implements EasyPermissions.PermissionCallbacks, EasyPermissions.RationaleCallbacks, Policy.PolicyClick {

    // ===== 处理模式 =====
    private static final String MODE_LINK = "link";
    /**
     * Mode strings are compared with equals against the mode field; link is the default mode set
     * on that field.
     */
    private static final String MODE_AUDIO = "audio";
    private static final String MODE_VIDEO = "video";
    private static final String MODE_IMAGE = "image";

    // ===== 大小上限 =====
    private static final long AUDIO_MAX_SIZE = 400L * 1024 * 1024;
    /**
     * Byte limits are checked after a file is copied into the cache; e.g. the audio limit is 400 ×
     * 1024 × 1024 = 419,430,400 bytes, which formatSize shows as "400MB". The short-video limit is
     * compared with the size the link-resolving call reports, not with a local file.
     */
    private static final long VIDEO_MAX_SIZE = 160L * 1024 * 1024;
    private static final long SHORT_VIDEO_MAX_SIZE = 100L * 1024 * 1024;
    private static final long IMAGE_MAX_SIZE = 10L * 1024 * 1024;

    /**
     * Lower-case extensions accepted by isAllowedExtension; extensionOf lower-cases names, so
     * "Song.MP3" passes as "mp3". The video list is only consulted when an extension could be
     * detected.
     */
    private static final String[] AUDIO_EXTENSIONS = {"mp3", "wav", "flac", "ogg", "m4a", "aac"};
    private static final String[] VIDEO_EXTENSIONS = {"mp4", "mov", "m4v", "avi", "mkv", "flv", "webm"};

    // ===== requestCode =====
    private static final int REQ_PICK_AUDIO = 2101;
    /**
     * These codes route onActivityResult; REQ_GALLERY and REQ_CAMERA also serve as EasyPermissions
     * request codes, so a grant re-runs the method annotated with the same code.
     */
    private static final int REQ_PICK_VIDEO = 2102;
    private static final int REQ_GALLERY = 2103;
    private static final int REQ_CAMERA = 2104;

    /**
     * Delay before each result query; pollTask adds POLL_INTERVAL / 1000 = 5 seconds to its
     * elapsed count per round and gives up once that count reaches MAX_WAIT_SECONDS (900).
     */
    private static final long POLL_INTERVAL = 5000L;
    private static final int MAX_WAIT_SECONDS = 15 * 60;
    /**
     * Result codes that keep the poll chain going; any other non-zero code ends it with the
     * server's message.
     */
    private static final int CODE_RUNNING = 21050001;
    private static final int CODE_QUEUEING = 21050002;

    /**
     * Main-thread handler that holds the delayed poll runnables; stopPolling removes all of its
     * callbacks at once.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Generation counter for the submit steps and the poll chain, changed only by stopPolling.
     */
    int seq;
    /**
     * Current tab; changed by switchMode, which refuses while busy, and set directly by
     * handleAudio, handleVideo and handleImage after a successful pick.
     */
    private String mode = MODE_LINK;
    /**
     * True from onSubmit until showResult, showError or cancelExtract; the pick, remove, paste,
     * clear and submit actions return early while it is set.
     */
    private boolean busy;

    /**
     * Cache copies made by copyToCache and owned by this activity; picking a replacement or
     * removing one deletes the old file.
     */
    private File audioFile;
    private File videoFile;
    private File imageFile;
    /**
     * Absolute path of the file the camera app is asked to write. It is saved in
     * onSaveInstanceState because the camera result carries no data and the activity may be
     * recreated while the camera is open.
     */
    private String currentPhotoPath;

    // tab
    private TextView tvTabLink, tvTabAudio, tvTabVideo, tvTabImage;
    private View vTabLink, vTabAudio, vTabVideo, vTabImage;

    private TextView tvError;

    // sections
    private LinearLayout sectionLink, sectionAudio, sectionVideo, sectionImage;

    // link
    private EditText etLink;

    // audio
    private LinearLayout boxAudioPick, cardAudio;
    private TextView tvAudioName, tvAudioSize;

    // video
    private LinearLayout boxVideoPick, cardVideo;
    private TextView tvVideoName, tvVideoSize;

    // image
    private LinearLayout boxImagePick, cardImage;
    private ImageView ivImagePreview;
    private TextView tvImageSize;

    // stage / result
    private LinearLayout llStage, llResultActions;
    private TextView tvStageDot, tvStageText;
    private TextView tvResult, tvResultEmpty;

    // footer
    private TextView tvCancel, tvSubmit;

    /**
     * Restores the pending photo path before the layout is built, then wires views and listeners.
     * The tip texts are filled from the size constants so they match the checks, and the default
     * link tab is shown.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            currentPhotoPath = savedInstanceState.getString("currentPhotoPath", "");
        }
        setContentView(R.layout.activity_text_extract);

        Toolbar toolbar = find(R.id.toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());

        bindViews();
        bindListeners();
        ((TextView) find(R.id.tv_link_tip)).setText("视频 ≤" + formatSize(SHORT_VIDEO_MAX_SIZE));
        ((TextView) find(R.id.tv_audio_tip)).setText("支持 MP3/WAV/FLAC/OGG/M4A/AAC，≤" + formatSize(AUDIO_MAX_SIZE));
        ((TextView) find(R.id.tv_video_tip)).setText("支持 MP4/MOV 等常见格式，≤" + formatSize(VIDEO_MAX_SIZE) + "；仅识别视频中的音频");
        ((TextView) find(R.id.tv_image_tip)).setText("支持 JPG/PNG 等常见图片，≤" + formatSize(IMAGE_MAX_SIZE));
        // Needed once at start, so that only the section of the initial mode is visible and only
        // its tab is styled as selected.
        updateModeViews();
    }

    /**
     * Looks up every view the activity uses; it must run before bindListeners and updateModeViews,
     * which read these fields.
     */
    private void bindViews() {
        tvTabLink = find(R.id.tv_tab_link);
        tvTabAudio = find(R.id.tv_tab_audio);
        tvTabVideo = find(R.id.tv_tab_video);
        tvTabImage = find(R.id.tv_tab_image);
        vTabLink = find(R.id.v_tab_link);
        vTabAudio = find(R.id.v_tab_audio);
        vTabVideo = find(R.id.v_tab_video);
        vTabImage = find(R.id.v_tab_image);

        tvError = find(R.id.tv_error);

        sectionLink = find(R.id.section_link);
        sectionAudio = find(R.id.section_audio);
        sectionVideo = find(R.id.section_video);
        sectionImage = find(R.id.section_image);

        etLink = find(R.id.et_link);

        boxAudioPick = find(R.id.box_audio_pick);
        cardAudio = find(R.id.card_audio);
        tvAudioName = find(R.id.tv_audio_name);
        tvAudioSize = find(R.id.tv_audio_size);

        boxVideoPick = find(R.id.box_video_pick);
        cardVideo = find(R.id.card_video);
        tvVideoName = find(R.id.tv_video_name);
        tvVideoSize = find(R.id.tv_video_size);

        boxImagePick = find(R.id.box_image_pick);
        cardImage = find(R.id.card_image);
        ivImagePreview = find(R.id.iv_image_preview);
        tvImageSize = find(R.id.tv_image_size);

        llStage = find(R.id.ll_stage);
        tvStageDot = find(R.id.tv_stage_dot);
        tvStageText = find(R.id.tv_stage_text);
        llResultActions = find(R.id.ll_result_actions);
        tvResult = find(R.id.tv_result);
        tvResultEmpty = find(R.id.tv_result_empty);

        tvCancel = find(R.id.tv_cancel);
        tvSubmit = find(R.id.tv_submit);
    }

    /**
     * Connects the tabs, pickers, result actions and footer buttons. The inline clear actions
     * repeat the busy guard, so the link and the result cannot be wiped during a run; copying
     * stays available.
     */
    private void bindListeners() {
        find(R.id.ll_tab_link).setOnClickListener(v -> switchMode(MODE_LINK));
        find(R.id.ll_tab_audio).setOnClickListener(v -> switchMode(MODE_AUDIO));
        find(R.id.ll_tab_video).setOnClickListener(v -> switchMode(MODE_VIDEO));
        find(R.id.ll_tab_image).setOnClickListener(v -> switchMode(MODE_IMAGE));

        find(R.id.tv_paste_link).setOnClickListener(v -> pasteLink());
        find(R.id.tv_clear_link).setOnClickListener(v -> { if (!busy) etLink.setText(""); });

        boxAudioPick.setOnClickListener(v -> pickAudio());
        find(R.id.tv_audio_change).setOnClickListener(v -> pickAudio());
        find(R.id.tv_audio_remove).setOnClickListener(v -> clearAudio());

        boxVideoPick.setOnClickListener(v -> pickVideo());
        find(R.id.tv_video_change).setOnClickListener(v -> pickVideo());
        find(R.id.tv_video_remove).setOnClickListener(v -> clearVideo());

        boxImagePick.setOnClickListener(v -> showImageSourceDialog());
        find(R.id.tv_image_change).setOnClickListener(v -> showImageSourceDialog());
        find(R.id.tv_image_remove).setOnClickListener(v -> clearImage());

        find(R.id.tv_copy).setOnClickListener(v -> copyResult());
        find(R.id.tv_clear_result).setOnClickListener(v -> { if (!busy) { hideError(); setResult(""); } });

        tvCancel.setOnClickListener(v -> cancelExtract());
        tvSubmit.setOnClickListener(v -> onSubmit());
    }

    // ===== tab =====

    private void switchMode(String newMode) {
        // Re-selecting the current tab does nothing, so its result and stage stay on screen.
        if (TextUtils.equals(mode, newMode)) {
            return;
        }
        // Switching is refused while a job runs; the user has to cancel first.
        if (busy) {
            showToast("提取进行中，请先取消");
            return;
        }
        // A real switch clears the previous mode's error, stage and result, but keeps picked files
        // and the typed link.
        mode = newMode;
        hideError();
        clearStage();
        setResult("");
        updateModeViews();
    }

    /**
     * Tab styling and section visibility come only from mode, so this can be called after any path
     * that sets mode.
     */
    private void updateModeViews() {
        applyTabStyle(tvTabLink, vTabLink, MODE_LINK.equals(mode));
        applyTabStyle(tvTabAudio, vTabAudio, MODE_AUDIO.equals(mode));
        applyTabStyle(tvTabVideo, vTabVideo, MODE_VIDEO.equals(mode));
        applyTabStyle(tvTabImage, vTabImage, MODE_IMAGE.equals(mode));

        sectionLink.setVisibility(MODE_LINK.equals(mode) ? View.VISIBLE : View.GONE);
        sectionAudio.setVisibility(MODE_AUDIO.equals(mode) ? View.VISIBLE : View.GONE);
        sectionVideo.setVisibility(MODE_VIDEO.equals(mode) ? View.VISIBLE : View.GONE);
        sectionImage.setVisibility(MODE_IMAGE.equals(mode) ? View.VISIBLE : View.GONE);
    }

    /**
     * A selected tab gets the accent colour, bold text and a visible underline. Unselected
     * underlines use INVISIBLE rather than GONE, so they keep their space.
     */
    private void applyTabStyle(TextView tab, View underline, boolean selected) {
        tab.setTextColor(getResources().getColor(selected ? R.color.tool_blue : R.color.tool_item_text));
        tab.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
        underline.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
    }

    // ===== 链接 =====

    private void pasteLink() {
        if (busy) {
            return;
        }
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard must report a primary clip and return a non-null one. An empty clip, null
        // coerced text or whitespace-only text all end in the same empty-clipboard toast.
        if (clipboard == null || !clipboard.hasPrimaryClip() || clipboard.getPrimaryClip() == null) {
            showToast("剪贴板为空");
            return;
        }
        ClipData clip = clipboard.getPrimaryClip();
        if (clip.getItemCount() == 0) {
            showToast("剪贴板为空");
            return;
        }
        // Only the first item is used. coerceToText turns non-text items such as URIs into text,
        // and the value is trimmed before it replaces the field.
        CharSequence text = clip.getItemAt(0).coerceToText(this);
        String value = text == null ? "" : text.toString().trim();
        if (TextUtils.isEmpty(value)) {
            showToast("剪贴板为空");
            return;
        }
        etLink.setText(value);
    }

    // ===== 音频 =====

    private void pickAudio() {
        if (busy) {
            return;
        }
        // ACTION_GET_CONTENT with an audio MIME filter and CATEGORY_OPENABLE asks for a URI that
        // openInputStream can read; the result arrives in onActivityResult under REQ_PICK_AUDIO.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("audio/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // startActivityForResult throws when no app can handle the intent; that case becomes a
        // toast instead of a crash.
        try {
            startActivityForResult(intent, REQ_PICK_AUDIO);
        } catch (Exception e) {
            showToast("未找到音频选择器");
        }
    }

    /**
     * Validates, copies and shows a picked audio file. The extension comes from the display name,
     * else from the MIME type, and audio with no detectable extension is rejected; video and
     * images fall back to a default instead.
     */
    private void handleAudio(Uri uri) {
        String name = queryDisplayName(uri);
        String extension = detectExtension(name, getContentResolver().getType(uri));
        if (!isAllowedExtension(extension, AUDIO_EXTENSIONS)) {
            showToast("音频格式不支持，请选择 MP3/WAV/FLAC/OGG/M4A/AAC");
            return;
        }
        // The size limit is checked on the copied file, so an oversized pick is copied in full
        // first and then deleted.
        File target = copyToCache(uri, "extract_audio_", extension);
        if (target == null) {
            showToast("读取文件失败");
            return;
        }
        if (target.length() > AUDIO_MAX_SIZE) {
            target.delete();
            showToast("音频不能超过 " + formatSize(AUDIO_MAX_SIZE));
            return;
        }

        // The previous copy is deleted and replaced only after every check has passed, so a failed
        // pick leaves the earlier selection intact.
        deleteQuietly(audioFile);
        audioFile = target;
        // Sets mode directly rather than through switchMode, so the picked file's tab becomes
        // current without clearing the shown result.
        mode = MODE_AUDIO;
        updateModeViews();
        hideError();
        tvAudioName.setText(TextUtils.isEmpty(name) ? target.getName() : name);
        tvAudioSize.setText(formatSize(target.length()));
        boxAudioPick.setVisibility(View.GONE);
        cardAudio.setVisibility(View.VISIBLE);
    }

    /**
     * Deletes the cache copy and puts the section back to its empty pick box.
     */
    private void clearAudio() {
        if (busy) {
            return;
        }
        deleteQuietly(audioFile);
        audioFile = null;
        boxAudioPick.setVisibility(View.VISIBLE);
        cardAudio.setVisibility(View.GONE);
    }

    // ===== 视频 =====

    private void pickVideo() {
        if (busy) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("video/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            startActivityForResult(intent, REQ_PICK_VIDEO);
        } catch (Exception e) {
            showToast("未找到视频选择器");
        }
    }

    /**
     * Same flow as handleAudio, with a different rule for extensions and size.
     */
    private void handleVideo(Uri uri) {
        String rawName = queryDisplayName(uri);
        String extension = detectExtension(rawName, getContentResolver().getType(uri));
        // Only a detected extension outside VIDEO_EXTENSIONS is refused; an undetectable one
        // passes and the copy is named with mp4. E.g. a nameless URI of type video/3gpp gives "",
        // passes, and becomes extract_video_<time>.mp4, while "clip.wmv" gives "wmv" and is
        // refused.
        if (!TextUtils.isEmpty(extension) && !isAllowedExtension(extension, VIDEO_EXTENSIONS)) {
            showToast("视频格式不支持，请选择 MP4/MOV 等常见格式");
            return;
        }
        File target = copyToCache(uri, "extract_video_", TextUtils.isEmpty(extension) ? "mp4" : extension);
        if (target == null) {
            showToast("读取文件失败");
            return;
        }
        if (target.length() > VIDEO_MAX_SIZE) {
            target.delete();
            showToast("视频不能超过 " + formatSize(VIDEO_MAX_SIZE));
            return;
        }

        // Replacement happens last, as in handleAudio.
        deleteQuietly(videoFile);
        videoFile = target;
        mode = MODE_VIDEO;
        updateModeViews();
        hideError();
        String name = TextUtils.isEmpty(rawName) ? target.getName() : rawName;
        tvVideoName.setText(name);
        tvVideoSize.setText(formatSize(target.length()));
        boxVideoPick.setVisibility(View.GONE);
        cardVideo.setVisibility(View.VISIBLE);
    }

    private void clearVideo() {
        if (busy) {
            return;
        }
        deleteQuietly(videoFile);
        videoFile = null;
        boxVideoPick.setVisibility(View.VISIBLE);
        cardVideo.setVisibility(View.GONE);
    }

    // ===== 图片 =====

    private void showImageSourceDialog() {
        if (busy) {
            return;
        }
        // Index 0 opens the camera and any other index opens the gallery, matching the order of
        // this array.
        String[] items = {"拍照", "从相册选择"};
        new AlertDialog.Builder(this)
                .setItems(items, (dialog, which) -> {
                    if (which == 0) {
                        openCamera();
                    } else {
                        openGallery();
                    }
                })
                .show();
    }

    /**
     * EasyPermissions calls this again after the REQ_GALLERY request is granted, so the picker
     * opens without a second tap.
     */
    @AfterPermissionGranted(REQ_GALLERY)
    private void openGallery() {
        // Storage read permission is required before ACTION_PICK. Without it, a policy entry
        // describing the purpose is built and passed to the request call together with the
        // permission.
        String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE};
        if (EasyPermissions.hasPermissions(this, permissions)) {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");
            try {
                startActivityForResult(intent, REQ_GALLERY);
            } catch (Exception e) {
                showToast("未找到图片选择器");
            }
        } else {
            ArrayList<PermissionPolicy> policies = new ArrayList<>();
            PermissionPolicy policy = new PermissionPolicy();
            policy.setPermission(permissions[0]);
            policy.setTitle("相册权限");
            policy.setDes("用于从相册选择图片进行文字识别。");
            policy.setRequest(true);
            policies.add(policy);
            EasyPermissions.requestPermissions(this, "需要相册权限", REQ_GALLERY, policies, permissions);
        }
    }

    /**
     * Runs again through the annotation once the camera permission is granted.
     */
    @AfterPermissionGranted(REQ_CAMERA)
    private void openCamera() {
        if (!EasyPermissions.hasPermissions(this, Manifest.permission.CAMERA)) {
            ArrayList<PermissionPolicy> policies = new ArrayList<>();
            PermissionPolicy policy = new PermissionPolicy();
            policy.setPermission(Manifest.permission.CAMERA);
            policy.setTitle("相机权限");
            policy.setDes("用于拍照进行文字识别。");
            policy.setRequest(true);
            policies.add(policy);
            EasyPermissions.requestPermissions(this, "需要相机权限", REQ_CAMERA, policies, Manifest.permission.CAMERA);
            return;
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // resolveActivity returns null when no app handles image capture; this is checked before
        // any output file is set up.
        if (intent.resolveActivity(getPackageManager()) == null) {
            showToast("无法启动相机");
            return;
        }
        try {
            // The photo goes to the external cache under a timestamped name. The path is stored
            // before launching so onActivityResult can find the file, and FileProvider gives the
            // camera app write access through a content URI whose authority is the package name
            // plus ".fileProvider".
            File storageDir = getExternalCacheDir();
            File photoFile = new File(storageDir, "extract_" + System.currentTimeMillis() + ".jpg");
            currentPhotoPath = photoFile.getAbsolutePath();
            Uri photoUri = FileProvider.getUriForFile(this, getPackageName() + ".fileProvider", photoFile);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(intent, REQ_CAMERA);
        } catch (Exception e) {
            showToast("无法创建拍照文件");
        }
    }

    /**
     * Accepts gallery content URIs as well as the camera's file URI. A missing MIME type is
     * tolerated but a known non-image type is refused, and an undetected extension defaults to
     * jpg.
     */
    private void handleImage(Uri uri) {
        String type = getContentResolver().getType(uri);
        if (!TextUtils.isEmpty(type) && !type.startsWith("image/")) {
            showToast("请选择图片文件");
            return;
        }
        String extension = detectExtension(queryDisplayName(uri), type);
        File target = copyToCache(uri, "extract_image_", TextUtils.isEmpty(extension) ? "jpg" : extension);
        if (target == null) {
            showToast("无法读取图片");
            return;
        }
        if (target.length() > IMAGE_MAX_SIZE) {
            target.delete();
            showToast("图片不能超过 " + formatSize(IMAGE_MAX_SIZE));
            return;
        }

        deleteQuietly(imageFile);
        imageFile = target;
        mode = MODE_IMAGE;
        updateModeViews();
        hideError();
        // Glide loads the cache copy for the preview, so the preview does not depend on the source
        // URI staying readable.
        Glide.with(this).load(target).into(ivImagePreview);
        tvImageSize.setText(formatSize(target.length()));
        boxImagePick.setVisibility(View.GONE);
        cardImage.setVisibility(View.VISIBLE);
    }

    private void clearImage() {
        if (busy) {
            return;
        }
        deleteQuietly(imageFile);
        imageFile = null;
        boxImagePick.setVisibility(View.VISIBLE);
        cardImage.setVisibility(View.GONE);
        // The preview drawable is cleared too, so the removed image does not show again when the
        // card reappears.
        ivImagePreview.setImageDrawable(null);
    }

    /**
     * Cancelled or failed results are ignored. Picker results need a data URI, while the camera
     * result is read from currentPhotoPath because the output went to the file given in
     * EXTRA_OUTPUT.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (requestCode == REQ_PICK_AUDIO && data != null && data.getData() != null) {
            handleAudio(data.getData());
        } else if (requestCode == REQ_PICK_VIDEO && data != null && data.getData() != null) {
            handleVideo(data.getData());
        } else if (requestCode == REQ_GALLERY && data != null && data.getData() != null) {
            handleImage(data.getData());
        } else if (requestCode == REQ_CAMERA && !TextUtils.isEmpty(currentPhotoPath)) {
            handleImage(Uri.fromFile(new File(currentPhotoPath)));
        }
    }

    // ===== 提交 =====

    private void onSubmit() {
        if (busy) {
            return;
        }
        // Each mode needs its own input: an existing cache file for audio, video and image (both
        // null and exists are checked), or non-blank text for link.
        if (MODE_AUDIO.equals(mode) && (audioFile == null || !audioFile.exists())) {
            showToast("请先选择音频文件");
            return;
        }
        if (MODE_VIDEO.equals(mode) && (videoFile == null || !videoFile.exists())) {
            showToast("请先选择视频文件");
            return;
        }
        if (MODE_IMAGE.equals(mode) && (imageFile == null || !imageFile.exists())) {
            showToast("请先选择图片");
            return;
        }
        if (MODE_LINK.equals(mode) && TextUtils.isEmpty(etLink.getText().toString().trim())) {
            showToast("请粘贴分享链接或文案");
            return;
        }

        // Order matters: setResult("") runs while busy is still false and shows the idle
        // placeholder. setBusy(true) then replaces it with the in-progress text and shows Cancel.
        hideError();
        setResult("");
        setBusy(true);
        setStage(MODE_IMAGE.equals(mode) ? "图片识别中..." : "准备中...");

        // Audio, video and link each reach submitTask with a URL; image ends in recognizeImage's
        // single call.
        if (MODE_AUDIO.equals(mode)) {
            submitAudio();
        } else if (MODE_VIDEO.equals(mode)) {
            submitVideo();
        } else if (MODE_IMAGE.equals(mode)) {
            recognizeImage();
        } else {
            submitLink();
        }
    }

    /** 音频：上传 OSS → 提交识别。 */
    private void submitAudio() {
        setStage("音频上传中...");
        // The generation is captured before the request. Every callback compares it with seq and
        // drops itself if cancel or destroy has bumped seq since; the later pipeline steps use the
        // same check.
        final int taskSeq = seq;
        // Uploads the cache copy with the "voiceList" argument; a null reply or an empty URL
        // counts as failure.
        ApiServerClient.getInstance(this).uploadOss(audioFile, "voiceList",
                new ResultObserver<>(new ResultListener<UploadOssResult>() {
                    @Override
                    public void complete(UploadOssResult result) {
                        if (taskSeq != seq) {
                            return;
                        }
                        if (result == null || TextUtils.isEmpty(result.getUrl())) {
                            showError("上传失败，请稍后重试");
                            return;
                        }
                        submitTask(result.getUrl());
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (taskSeq != seq) {
                            return;
                        }
                        showError(messageOf(e, "上传失败，请稍后重试"));
                    }
                }));
    }

    /** 视频：抽取音频 → 提交识别。 */
    private void submitVideo() {
        setStage("提取音频中...");
        final int taskSeq = seq;
        // The extract call is asked for mp3 and must return a URL, which is then submitted the
        // same way as an uploaded audio file.
        ApiServerClient.getInstance(this).extractAudio(videoFile, "mp3",
                new ResultObserver<>(new ResultListener<FfmpegResult>() {
                    @Override
                    public void complete(FfmpegResult result) {
                        if (taskSeq != seq) {
                            return;
                        }
                        if (result == null || TextUtils.isEmpty(result.getUrl())) {
                            showError("视频音频提取失败");
                            return;
                        }
                        setStage("提交识别任务...");
                        submitTask(result.getUrl());
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (taskSeq != seq) {
                            return;
                        }
                        String error = messageOf(e, "视频音频提取失败");
                        // Errors that mention a missing stream or audio track are rewritten into a
                        // message asking for a video with sound; other errors pass through
                        // messageOf unchanged.
                        if (error.contains("does not contain any stream") || error.contains("没有音频轨")) {
                            error = "该视频不包含音频轨，请更换视频";
                        }
                        showError(error);
                    }
                }));
    }

    /** 链接：解析分享链接拿视频地址 → 提交识别。 */
    private void submitLink() {
        String link = etLink.getText().toString().trim();
        // Input over 2000 characters is refused before any request is made, and ends the run
        // through showError.
        if (link.length() > 2000) {
            showError("分享文案过长，请只保留链接部分");
            return;
        }
        setStage("解析短视频中...");
        final int taskSeq = seq;
        ApiServerClient.getInstance(this).getVideoWaterDownloadUrl(link,
                new ResultObserver<>(new ResultListener<VideoWaterResult>() {
                    @Override
                    public void complete(VideoWaterResult result) {
                        if (taskSeq != seq) {
                            return;
                        }
                        if (result == null || TextUtils.isEmpty(result.getOssUrl())) {
                            showError("未能获取视频地址，请确认链接有效");
                            return;
                        }
                        // The check uses the file size the service reports for the resolved video,
                        // because nothing is downloaded here; e.g. a reported 120 × 1024 × 1024
                        // bytes exceeds the 100MB limit and stops the run.
                        if (result.getFileSize() > SHORT_VIDEO_MAX_SIZE) {
                            showError("视频超过 " + formatSize(SHORT_VIDEO_MAX_SIZE) + "，暂不支持");
                            return;
                        }
                        setStage("提交识别任务...");
                        submitTask(result.getOssUrl());
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (taskSeq != seq) {
                            return;
                        }
                        showError(messageOf(e, "短视频解析失败，请稍后重试"));
                    }
                }));
    }

    /** 图片：直接调 OCR 接口识别整张图。 */
    private void recognizeImage() {
        final int taskSeq = seq;
        // The image is sent as a multipart part named "file", with a generic binary type and the
        // cache file's name; "Advanced" and false are passed to the OCR call as given.
        RequestBody fileBody = RequestBody.create(MediaType.parse("application/octet-stream"), imageFile);
        MultipartBody.Part filePart = MultipartBody.Part.createFormData("file", imageFile.getName(), fileBody);
        ApiServerClient.getInstance(this).ocrRecognizeAllText(filePart, "Advanced", false,
                new ResultObserver<>(new ResultListener<OcrUtil.OcrResult>() {
            @Override
            public void complete(OcrUtil.OcrResult result) {
                if (taskSeq != seq) {
                    return;
                }
                // An empty plainText is reported as no text found rather than shown as an empty
                // result.
                if (result == null || TextUtils.isEmpty(result.plainText)) {
                    showError("未识别到文字，请更换清晰的图片");
                    return;
                }
                showResult(result.plainText);
                showToast("提取完成");
            }

            @Override
            public void onError(Throwable e) {
                if (taskSeq != seq) {
                    return;
                }
                showError(messageOf(e, "图片识别失败"));
            }
        }));
    }

    /**
     * Shared final step for audio, video and link: it submits the file URL for transcription and,
     * once it has a task id, hands off to startPolling. The stage text set here repeats what the
     * video and link paths already set, so the audio path shows it as well.
     */
    private void submitTask(String fileUrl) {
        final int taskSeq = seq;
        setStage("提交识别任务...");
        ApiServerClient.getInstance(this).submitAliFileTransTask(fileUrl,
                new ResultObserver<>(new ResultListener<AliTransTask>() {
                    @Override
                    public void complete(AliTransTask task) {
                        if (taskSeq != seq) {
                            return;
                        }
                        if (task == null || TextUtils.isEmpty(task.getTaskId())) {
                            showError("提交识别任务失败");
                            return;
                        }
                        startPolling(task.getTaskId());
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (taskSeq != seq) {
                            return;
                        }
                        showError(messageOf(e, "提交识别任务失败"));
                    }
                }));
    }

    /**
     * stopPolling bumps seq and clears pending runnables first, so any older poll chain dies and
     * the new chain runs under the fresh generation.
     */
    private void startPolling(String taskId) {
        stopPolling();
        pollTask(taskId, seq, 0);
    }

    /** 轮询识别结果；21050001/21050002 表示任务仍在处理，继续等待。 */
    final void pollTask(String taskId, int taskSeq, int elapsedSeconds) {
        // Each round checks the generation and activity state, updates the stage, waits
        // POLL_INTERVAL, queries once, and then either finishes or recurses with elapsed + 5.
        // Trace: rounds run at elapsed 0, 5, …, 895. If the 180th query still reports running,
        // nextElapsed becomes 900 and the chain ends with a timeout.
        if (taskSeq != seq || isFinishing() || isDestroyed()) {
            return;
        }
        if (elapsedSeconds <= 0) {
            setStage("排队中...");
        } else {
            setStage("识别中（已等待 " + elapsedSeconds + " 秒）...");
        }
        // The generation is checked again when the delayed runnable fires and again in the
        // callbacks, because cancel or destroy can happen during either wait.
        handler.postDelayed(() -> {
            if (taskSeq != seq || isFinishing() || isDestroyed()) {
                return;
            }
            ApiServerClient.getInstance(this).getAliFileTransResultRaw(taskId,
                    new ResultObserver<>(new ResultListener<DataObject<AliTransResult>>() {
                        @Override
                        public void complete(DataObject<AliTransResult> body) {
                            if (taskSeq != seq || isFinishing() || isDestroyed()) {
                                return;
                            }
                            // A null body maps to -1, which falls through to the generic failure
                            // message.
                            int code = body == null ? -1 : body.getCode();
                            // Code 0 is the only success. Its text may still be empty, which is
                            // reported as nothing recognised.
                            if (code == 0) {
                                String text = body.getData() == null ? "" : body.getData().getText();
                                if (TextUtils.isEmpty(text)) {
                                    showError("未识别到文字，请更换清晰的音视频");
                                } else {
                                    showResult(text);
                                    showToast("提取完成");
                                }
                                return;
                            }
                            if (code == CODE_RUNNING || code == CODE_QUEUEING) {
                                // Elapsed time is counted in poll intervals rather than measured,
                                // so network time is not included.
                                int nextElapsed = elapsedSeconds + (int) (POLL_INTERVAL / 1000);
                                if (nextElapsed >= MAX_WAIT_SECONDS) {
                                    showError("识别超时，请稍后重试");
                                } else {
                                    pollTask(taskId, taskSeq, nextElapsed);
                                }
                                return;
                            }
                            // Any other code ends the run, using the server's msg when it has one.
                            String message = body != null && !TextUtils.isEmpty(body.getMsg()) ? body.getMsg() : "识别失败，请稍后重试";
                            showError(message);
                        }

                        @Override
                        public void onError(Throwable e) {
                            if (taskSeq != seq || isFinishing() || isDestroyed()) {
                                return;
                            }
                            showError(messageOf(e, "查询识别结果失败"));
                        }
                    }));
        }, POLL_INTERVAL);
    }

    /**
     * Invalidates every in-flight callback by changing seq, and removes all pending messages on
     * the handler, which in this class carries only poll runnables.
     */
    private void stopPolling() {
        seq++;
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Acts only while busy. Requests already sent are not aborted; their replies are ignored
     * because of the seq bump.
     */
    private void cancelExtract() {
        if (!busy) {
            return;
        }
        stopPolling();
        setBusy(false);
        clearStage();
        showToast("已取消提取");
    }

    // ===== 结果与状态 =====

    private void copyResult() {
        // Copies the displayed result; nothing happens when the result is empty or no clipboard
        // service is available.
        String text = tvResult.getText().toString();
        if (TextUtils.isEmpty(text)) {
            return;
        }
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null) {
            return;
        }
        clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
        showToast("已复制");
    }

    /**
     * Toggles the result text, its action row and the empty placeholder together. The placeholder
     * text is reset only when idle, so during a run it keeps the in-progress text set by setBusy.
     */
    private void setResult(String text) {
        boolean hasText = !TextUtils.isEmpty(text);
        tvResult.setText(text);
        tvResult.setVisibility(hasText ? View.VISIBLE : View.GONE);
        tvResultEmpty.setVisibility(hasText ? View.GONE : View.VISIBLE);
        llResultActions.setVisibility(hasText ? View.VISIBLE : View.GONE);
        if (!hasText && !busy) {
            tvResultEmpty.setText("提取后的文字会显示在这里");
        }
    }

    /**
     * Success end of a run: it leaves the busy state, hides stage and error, and then shows the
     * text. The audio, video and link paths and the OCR path all call it.
     */
    final void showResult(String text) {
        setBusy(false);
        clearStage();
        hideError();
        setResult(text);
    }

    /**
     * Besides setting the flag, this updates the submit label and opacity, shows Cancel only while
     * busy, and sets the placeholder text. The submit button stays clickable; onSubmit checks busy
     * itself.
     */
    private void setBusy(boolean value) {
        busy = value;
        tvSubmit.setText(value ? "提取中..." : "开始提取");
        tvSubmit.setAlpha(value ? 0.6f : 1f);
        tvCancel.setVisibility(value ? View.VISIBLE : View.GONE);
        tvResultEmpty.setText(value ? "正在提取，请稍候..." : "提取后的文字会显示在这里");
    }

    /**
     * Shows the stage row with its dot in the accent colour; each pipeline step overwrites the
     * text.
     */
    private void setStage(String text) {
        llStage.setVisibility(View.VISIBLE);
        tvStageDot.setTextColor(getResources().getColor(R.color.tool_blue));
        tvStageText.setText(text);
    }

    private void clearStage() {
        llStage.setVisibility(View.GONE);
        tvStageText.setText("");
    }

    /**
     * Failure end of a run: it leaves the busy state and clears the stage, but keeps whatever
     * result is already shown.
     */
    final void showError(String message) {
        setBusy(false);
        clearStage();
        tvError.setText(message);
        tvError.setVisibility(View.VISIBLE);
    }

    private void hideError() {
        tvError.setVisibility(View.GONE);
    }

    // ===== 文件工具 =====

    private String queryDisplayName(Uri uri) {
        // Reads DISPLAY_NAME from the first row. Any exception, a null cursor, an empty result or
        // a missing column leaves "", and callers then fall back to the MIME type or a default.
        String result = "";
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (index >= 0) {
                    result = cursor.getString(index);
                }
            }
        } catch (Exception e) {
        } finally {
            // The cursor is closed on every path.
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /** 把 content:// 流拷进私有缓存目录，返回最终文件；失败返回 null。 */
    private File copyToCache(Uri uri, String prefix, String extension) {
        // The timestamp in the name keeps successive picks from overwriting each other; the file
        // lives in the internal cache directory.
        File file = new File(getCacheDir(), prefix + System.currentTimeMillis() + "." + extension);
        InputStream in = null;
        FileOutputStream out = null;
        try {
            in = getContentResolver().openInputStream(uri);
            // When openInputStream returns null, the method returns null before any file is
            // created.
            if (in == null) {
                return null;
            }
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int len;
            // Copies in 8 KB chunks until read returns -1.
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            out.flush();
            return file;
        } catch (Exception e) {
            // On any failure the partial file is deleted, so no half-written copy stays in the
            // cache.
            try {
                file.delete();
            } catch (Throwable throwable) {
            }
            return null;
        } finally {
            // Close errors are ignored; the return value has already been chosen by this point.
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * The file name wins over the MIME type; e.g. "talk.M4A" with type audio/mpeg gives "m4a",
     * while a nameless URI of type audio/x-wav gives "wav".
     */
    private String detectExtension(String displayName, String mimeType) {
        String extension = extensionOf(displayName);
        if (!TextUtils.isEmpty(extension)) {
            return extension;
        }
        return extensionOfMime(mimeType);
    }

    private String extensionOf(String name) {
        if (TextUtils.isEmpty(name)) {
            return "";
        }
        // The last dot is used, and a trailing dot counts as no extension: "a.b.mp3" gives "mp3"
        // and "track." gives "".
        int index = name.lastIndexOf('.');
        if (index < 0 || index == name.length() - 1) {
            return "";
        }
        return name.substring(index + 1).toLowerCase(Locale.US);
    }

    private String extensionOfMime(String mimeType) {
        if (TextUtils.isEmpty(mimeType)) {
            return "";
        }
        // The MIME type is lower-cased before matching, and several aliases map to one extension.
        // Anything unlisted gives "", which handleAudio rejects and handleVideo and handleImage
        // replace with their defaults.
        switch (mimeType.toLowerCase(Locale.US)) {
            case "audio/mpeg":
            case "audio/mp3":
                return "mp3";
            case "audio/wav":
            case "audio/x-wav":
                return "wav";
            case "audio/flac":
            case "audio/x-flac":
                return "flac";
            case "audio/ogg":
                return "ogg";
            case "audio/mp4":
            case "audio/m4a":
            case "audio/x-m4a":
                return "m4a";
            case "audio/aac":
                return "aac";
            case "video/mp4":
                return "mp4";
            case "video/quicktime":
                return "mov";
            case "video/x-m4v":
                return "m4v";
            case "video/x-msvideo":
                return "avi";
            case "video/x-matroska":
                return "mkv";
            case "video/x-flv":
                return "flv";
            case "video/webm":
                return "webm";
            case "image/jpeg":
                return "jpg";
            case "image/png":
                return "png";
            case "image/webp":
                return "webp";
            case "image/bmp":
                return "bmp";
            case "image/gif":
                return "gif";
            case "image/heic":
                return "heic";
            default:
                return "";
        }
    }

    /**
     * Exact, case-sensitive match against the list. An empty extension is never allowed, which is
     * why handleVideo checks for emptiness before calling this.
     */
    private boolean isAllowedExtension(String extension, String[] allowed) {
        if (TextUtils.isEmpty(extension)) {
            return false;
        }
        for (String item : allowed) {
            if (item.equals(extension)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Null-safe delete whose result is ignored; used when a cache copy is replaced or removed.
     */
    private void deleteQuietly(File file) {
        if (file != null && file.exists()) {
            file.delete();
        }
    }

    /**
     * Uses the throwable's localized message, and falls back to the given text when the throwable
     * is null or its message is empty.
     */
    final String messageOf(Throwable e, String fallback) {
        String message = e == null ? "" : e.getLocalizedMessage();
        return TextUtils.isEmpty(message) ? fallback : message;
    }

    /**
     * Picks the largest unit with a value of at least 1 and rounds to a whole number: 1536 bytes
     * gives "2KB", 160 × 1024 × 1024 gives "160MB", and 500 gives "500B".
     */
    private String formatSize(long bytes) {
        if (bytes >= 1024 * 1024) {
            return String.format(Locale.US, "%.0fMB", bytes / 1024.0 / 1024.0);
        } else if (bytes >= 1024) {
            return String.format(Locale.US, "%.0fKB", bytes / 1024.0);
        }
        return bytes + "B";
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions passes the result to the callbacks below, and on a grant it re-invokes
        // the method annotated with the matching request code.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Nothing is needed here, since the annotated method reopens the picker or camera.
     */
    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        // Shown when either the gallery request or the camera request is denied.
        showToast("权限被拒绝，无法获取图片");
    }

    @Override
    public void onRationaleAccepted(int requestCode) {
    }

    @Override
    public void onRationaleDenied(int requestCode) {
    }

    @Override
    public void policyCancelClick(int requestCode) {
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Persisted so that a camera result can still find its file after the activity is
        // recreated.
        outState.putString("currentPhotoPath", currentPhotoPath);
    }

    @Override
    protected void onDestroy() {
        // Bumps seq and clears pending polls, so no delayed runnable or late reply reaches the
        // destroyed views.
        stopPolling();
        super.onDestroy();
    }
}
