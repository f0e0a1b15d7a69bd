/*
 * Lets the user pick a video or image with the system picker and copies it into the app cache. It
 * then writes a second copy with random bytes appended so its MD5 differs, and shows the old and
 * new MD5 values. The copy can be shared or saved into the public gallery. Copying, hashing and
 * saving run on plain background threads, and their results come back through runOnUiThread, where
 * every shared field (sourceFile, resultFile, the MD5 strings, modifying, pendingSave) is
 * assigned. The flag modifying keeps a pick and a modify from overlapping. The expected order is
 * pick, then modify, then send or save, and a save may first go through a storage-permission round
 * trip.
 */
package me.dalretia.text2voice.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.Random;

import me.dalretia.text2voice.R;
import me.dalretia.text2voice.base.BaseActivity;
import me.dalretia.text2voice.base.BaseApplication;

/**
 * Holds one cached source file and at most one generated result at a time; each new pick or modify
 * deletes the previous file before storing the new one.
 */
public class Md5ModifyActivity extends BaseActivity {
    /**
     * Request codes that tell the picker result apart from the storage-permission callback.
     */
    private static final int REQ_PICK = 1001;
    private static final int REQ_STORAGE = 1002;
    /**
     * 100 MiB, or 104,857,600 bytes. Larger sources skip both MD5 passes but still get a modified
     * copy.
     */
    private static final long MAX_MD5_SIZE = 100L * 1024 * 1024;
    /**
     * Number of random bytes appended, so every result is exactly 16 bytes longer than its source.
     */
    private static final int RANDOM_APPEND_LEN = 16;
    /**
     * Type tags. TYPE_FILE marks anything unrecognised, and handlePick rejects it, so after a
     * successful pick sourceType is always video or image.
     */
    private static final String TYPE_VIDEO = "video";
    private static final String TYPE_IMAGE = "image";
    private static final String TYPE_FILE = "file";
    /**
     * Extension fallbacks, used only when the MIME type starts with neither video/ nor image/.
     * They are compared against the lowercased extension from extOf.
     */
    private static final String[] VIDEO_EXTENSIONS = {"mp4", "mov", "avi", "mkv", "flv", "wmv", "3gp", "webm", "m4v", "mpeg", "mpg"};
    private static final String[] IMAGE_EXTENSIONS = {"jpg", "jpeg", "png", "gif", "bmp", "webp", "heic", "tiff", "tif"};

    private LinearLayout llPickEmpty;
    private LinearLayout llPickFile;
    private ImageView ivPreview;
    private TextView tvPreviewName;
    private TextView tvFileMeta;
    private TextView tvFileSize;
    private LinearLayout llResult;
    private TextView tvOldMd5;
    private TextView tvNewMd5;
    private TextView tvSend;
    private TextView tvSave;
    private TextView tvModify;
    private ProgressDialog progressDialog;

    /**
     * Cache copy made by handlePick; it is replaced on each successful pick and deleted in
     * onDestroy.
     */
    private File sourceFile;
    private String sourceName = "";
    private String sourceType = TYPE_FILE;
    private String sourceMime = "";
    private File resultFile;
    /**
     * Reset to TYPE_FILE by deleteResultFile whenever no result exists.
     */
    private String resultType = TYPE_FILE;
    /**
     * True while a pick copy or a modify is running; pickFile and startModify return early while
     * it is set.
     */
    private boolean modifying;
    /**
     * Remembers a save request across the permission dialog so onRequestPermissionsResult can
     * resume it.
     */
    private boolean pendingSave;
    /**
     * Either a 32-character hex digest or a placeholder ("-" or 未计算) that copyMd5 ignores.
     */
    private String oldMd5 = "";
    private String newMd5 = "";

    /**
     * refreshPickViews must follow initViews because it touches the view fields. With no source
     * yet, it shows the empty pick area and disables the modify button.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_md5_modify);
        initViews();
        refreshPickViews();
    }

    /**
     * The click lambdas read oldMd5 and newMd5 when clicked, not when registered, so they always
     * copy the current values.
     */
    private void initViews() {
        Toolbar toolbar = find(R.id.toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());

        llPickEmpty = find(R.id.ll_pick_empty);
        llPickFile = find(R.id.ll_pick_file);
        ivPreview = find(R.id.iv_preview);
        tvPreviewName = find(R.id.tv_preview_name);
        tvFileMeta = find(R.id.tv_file_meta);
        tvFileSize = find(R.id.tv_file_size);

        llResult = find(R.id.ll_result);
        tvOldMd5 = find(R.id.tv_old_md5);
        tvNewMd5 = find(R.id.tv_new_md5);
        tvSend = find(R.id.tv_send);
        tvSave = find(R.id.tv_save);
        tvModify = find(R.id.tv_modify);

        llPickEmpty.setOnClickListener(v -> pickFile());
        find(R.id.tv_repick).setOnClickListener(v -> pickFile());
        tvModify.setOnClickListener(v -> startModify());
        find(R.id.row_old_md5).setOnClickListener(v -> copyMd5(oldMd5));
        find(R.id.row_new_md5).setOnClickListener(v -> copyMd5(newMd5));
        tvOldMd5.setOnClickListener(v -> copyMd5(oldMd5));
        tvNewMd5.setOnClickListener(v -> copyMd5(newMd5));
        tvSend.setOnClickListener(v -> sendResult());
        tvSave.setOnClickListener(v -> saveResult());
    }

    private void pickFile() {
        if (modifying) return;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"video/*", "image/*"});
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            startActivityForResult(intent, REQ_PICK);
        } catch (Exception e) {
            showToast("未找到文件选择器");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores other request codes, a cancelled picker and results without a URI.
        if (requestCode != REQ_PICK || resultCode != RESULT_OK || data == null || data.getData() == null) return;
        handlePick(data.getData());
    }

    /**
     * Type is decided before any copying, so a rejected file costs no I/O and leaves the current
     * selection as it was.
     */
    private void handlePick(Uri uri) {
        String displayName = queryDisplayName(uri);
        String mimeType = getContentResolver().getType(uri);
        String type = detectFileType(displayName, mimeType);
        if (TYPE_FILE.equals(type)) {
            showToast("请选择视频或图片文件");
            return;
        }

        // Example: a display name of "clip.MOV" gives ".mov"; a name with no extension falls back
        // to the MIME type or the type default.
        String extension = resolveExtension(displayName, mimeType, type);
        File target = new File(getCacheDir(), "md5_input_" + System.currentTimeMillis() + extension);
        // Set on the UI thread before the copy starts, so no second pick or modify can run against
        // a half-written file.
        modifying = true;
        updateModifyButton();
        showProgress("正在读取文件...");
        new Thread(() -> {
            boolean copied = false;
            InputStream inputStream = null;
            FileOutputStream outputStream = null;
            try {
                inputStream = getContentResolver().openInputStream(uri);
                if (inputStream != null) {
                    outputStream = new FileOutputStream(target);
                    byte[] buffer = new byte[8192];
                    int len;
                    while ((len = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, len);
                    }
                    outputStream.flush();
                    copied = true;
                }
            } catch (Exception e) {
                // A failed copy removes the partial file. If openInputStream returns null, copied
                // stays false and the picked file is dropped in the same way.
                if (target.exists()) {
                    target.delete();
                }
            } finally {
                closeQuietly(inputStream);
                closeQuietly(outputStream);
            }

            final boolean success = copied;
            runOnUiThread(() -> {
                // target is not yet held in sourceFile, so onDestroy would not remove it; it is
                // deleted here instead.
                if (isFinishing()) {
                    target.delete();
                    return;
                }
                hideProgress();
                modifying = false;
                if (!success) {
                    showToast("读取文件失败");
                    updateModifyButton();
                    return;
                }

                // The previous source and result are deleted only after the new copy succeeds, so
                // a failed pick keeps the earlier selection usable.
                if (sourceFile != null && sourceFile.exists()) {
                    sourceFile.delete();
                }
                deleteResultFile();

                sourceFile = target;
                // Falls back to the cache name, md5_input_ followed by the millisecond timestamp
                // and the extension, when the provider gave no display name.
                sourceName = TextUtils.isEmpty(displayName) ? target.getName() : displayName;
                sourceType = type;
                sourceMime = mimeType == null ? "" : mimeType;
                oldMd5 = "";
                newMd5 = "";
                llResult.setVisibility(View.GONE);
                tvOldMd5.setText("-");
                tvNewMd5.setText("-");

                refreshPickViews();
                // A plain type label is shown at once; updateFileMetaAsync replaces it later with
                // dimensions and duration.
                tvFileMeta.setText(TYPE_VIDEO.equals(type) ? "视频" : "图片");
                showPreview();
                updateFileMetaAsync();
            });
        }).start();
    }

    /**
     * The name text is shown only when there is nothing to preview or Glide fails to load
     * sourceFile. Returning false from both callbacks lets Glide go on with its own handling of
     * the target.
     */
    private void showPreview() {
        tvPreviewName.setText(sourceName);
        if (TYPE_FILE.equals(sourceType)) {
            ivPreview.setImageDrawable(null);
            tvPreviewName.setVisibility(View.VISIBLE);
            return;
        }
        tvPreviewName.setVisibility(View.GONE);
        Glide.with(this)
                .load(sourceFile)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        tvPreviewName.setVisibility(View.VISIBLE);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        tvPreviewName.setVisibility(View.GONE);
                        return false;
                    }
                })
                .into(ivPreview);
    }

    /**
     * file and type are captured on the UI thread. The identity check at the end drops the result
     * if another pick has replaced sourceFile meanwhile. Example: a 1920×1080 video lasting 95,400
     * ms becomes 视频 · 1920×1080 · 01:35.
     */
    private void updateFileMetaAsync() {
        final File file = sourceFile;
        final String type = sourceType;
        if (file == null) return;
        new Thread(() -> {
            String meta = TYPE_VIDEO.equals(type) ? "视频" : TYPE_IMAGE.equals(type) ? "图片" : "文件";
            if (TYPE_VIDEO.equals(type)) {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                // Any failure, including a non-numeric duration in parseLong, is swallowed and
                // leaves whatever label was built so far.
                try {
                    retriever.setDataSource(file.getAbsolutePath());
                    String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                    String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                    String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    if (!TextUtils.isEmpty(width) && !TextUtils.isEmpty(height)) {
                        meta = meta + " · " + width + "×" + height;
                    }
                    if (!TextUtils.isEmpty(duration)) {
                        meta = meta + " · " + formatDuration(Long.parseLong(duration));
                    }
                } catch (Exception ignored) {
                } finally {
                    try {
                        retriever.release();
                    } catch (Exception ignored) {
                    }
                }
            } else if (TYPE_IMAGE.equals(type)) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Decoding bounds only reads the size without allocating pixels. When the file
                // can't be decoded, outWidth and outHeight are not positive and no size is
                // appended.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                if (options.outWidth > 0 && options.outHeight > 0) {
                    meta = meta + " · " + options.outWidth + "×" + options.outHeight;
                }
            }
            String metaText = meta;
            runOnUiThread(() -> {
                if (sourceFile == file) {
                    tvFileMeta.setText(metaText);
                }
            });
        }).start();
    }

    /**
     * Shows either the empty pick area or the file card, depending on whether the cached source
     * still exists on disk.
     */
    private void refreshPickViews() {
        boolean hasFile = sourceFile != null && sourceFile.exists();
        llPickEmpty.setVisibility(hasFile ? View.GONE : View.VISIBLE);
        llPickFile.setVisibility(hasFile ? View.VISIBLE : View.GONE);
        if (hasFile) {
            tvFileSize.setText(formatSize(sourceFile.length()));
        }
        updateModifyButton();
    }

    /**
     * The button is enabled only when there is a source and no job is running. Its label switches
     * to 再次修改 once a result exists.
     */
    private void updateModifyButton() {
        boolean enabled = sourceFile != null && !modifying;
        tvModify.setEnabled(enabled);
        tvModify.setAlpha(enabled ? 1f : 0.65f);
        if (modifying) {
            tvModify.setText("处理中...");
        } else {
            tvModify.setText(resultFile != null ? "再次修改" : "开始修改");
        }
    }

    /**
     * fileSize is read on the UI thread, and skipMd5 is decided once for both passes. Example: a
     * 150 MiB file leaves both values as 未计算, but the modified copy is still built. The worker
     * reads the source fields directly; that holds because a pick cannot start while modifying is
     * true.
     */
    private void startModify() {
        if (modifying) return;
        if (sourceFile == null || !sourceFile.exists()) {
            showToast("请先选择视频/图片");
            return;
        }
        modifying = true;
        updateModifyButton();
        showProgress("正在处理...");

        final long fileSize = sourceFile.length();
        final boolean skipMd5 = fileSize > MAX_MD5_SIZE;

        new Thread(() -> {
            String md5Old = "未计算";
            File newFile = null;
            String md5New = "未计算";
            String errorMsg = null;
            try {
                if (!skipMd5) {
                    md5Old = calculateMd5(sourceFile, fileSize, "正在计算原MD5");
                }
                newFile = buildModifiedFile();
                if (!skipMd5) {
                    md5New = calculateMd5(newFile, newFile.length(), "正在计算新MD5");
                }
            } catch (Exception e) {
                // buildModifiedFile throws with its own message. Other failures, such as a missing
                // source in calculateMd5, show their exception text, or 修改失败 when there is none.
                errorMsg = e.getMessage() == null || e.getMessage().isEmpty() ? "修改失败" : e.getMessage();
                if (newFile != null && newFile.exists()) {
                    newFile.delete();
                }
                newFile = null;
            }

            final File finalNewFile = newFile;
            final String finalError = errorMsg;
            final String finalOldMd5 = md5Old;
            final String finalNewMd5 = md5New;
            runOnUiThread(() -> {
                if (isFinishing()) return;
                hideProgress();
                modifying = false;
                if (finalError != null) {
                    showToast(finalError);
                    updateModifyButton();
                    return;
                }
                // The old result is removed before the new one is stored, keeping at most one
                // result file per activity.
                deleteResultFile();
                resultFile = finalNewFile;
                resultType = sourceType;
                oldMd5 = finalOldMd5;
                newMd5 = finalNewMd5;
                llResult.setVisibility(View.VISIBLE);
                tvOldMd5.setText(oldMd5);
                tvNewMd5.setText(newMd5);
                // The save button shows only for media types; share is available for any result.
                tvSave.setVisibility(isMediaType(resultType) ? View.VISIBLE : View.GONE);
                updateModifyButton();
                showToast("修改完成");
            });
        }).start();
    }

    /**
     * Writes to an md5 folder under the app's external files directory, keeping the source
     * extension. It copies the source in 64 KiB chunks, then appends the salt, so a 1,000-byte
     * source gives a 1,016-byte output.
     */
    private File buildModifiedFile() throws IOException {
        String ext = resolveExtension(sourceName, sourceMime, sourceType);
        File dir = new File(BaseApplication.getInstance().getExternalFilesDir(null), "md5");
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("生成新文件失败");
        }
        File output = new File(dir, "md5_" + System.currentTimeMillis() + ext);
        FileInputStream inputStream = null;
        FileOutputStream outputStream = null;
        try {
            inputStream = new FileInputStream(sourceFile);
            outputStream = new FileOutputStream(output);
            byte[] buffer = new byte[65536];
            int len;
            while ((len = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, len);
            }
            // Append random bytes so the copy gets a different MD5
            byte[] salt = new byte[RANDOM_APPEND_LEN];
            new Random().nextBytes(salt);
            outputStream.write(salt);
            outputStream.flush();
        } catch (IOException e) {
            if (output.exists()) {
                output.delete();
            }
            throw new IOException("生成新文件失败");
        } finally {
            closeQuietly(inputStream);
            closeQuietly(outputStream);
        }
        return output;
    }

    /**
     * Progress is posted only at multiples of 5 percent, once each. Example: with totalBytes
     * 1,000,000 and 65,536-byte reads, the percentages run 6, 13, 19 … 98, 100, so only 45, 65, 85
     * and 100 are posted. A zero totalBytes reports 100.
     */
    private String calculateMd5(final File file, final long totalBytes, final String label) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        FileInputStream inputStream = new FileInputStream(file);
        try {
            byte[] buffer = new byte[65536];
            int len;
            long processed = 0;
            int lastPercent = -1;
            while ((len = inputStream.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
                processed += len;
                int percent = totalBytes > 0 ? (int) (processed * 100 / totalBytes) : 100;
                if (percent != lastPercent && percent % 5 == 0) {
                    final int current = percent;
                    runOnUiThread(() -> updateProgress(label + " " + current + "%"));
                    lastPercent = percent;
                }
            }
        } finally {
            closeQuietly(inputStream);
        }
        byte[] bytes = digest.digest();
        // b & 0xff maps each signed byte into 0–255, and %02x pads it to two digits, giving a
        // 32-character lowercase string for the 16-byte digest.
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(String.format(Locale.US, "%02x", b & 0xff));
        }
        return builder.toString();
    }

    private void copyMd5(String value) {
        // Skips the empty value, the "-" shown before any result and the 未计算 placeholder used when
        // hashing was skipped.
        if (TextUtils.isEmpty(value) || "-".equals(value) || "未计算".equals(value)) return;
        ClipboardManager manager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (manager == null) return;
        manager.setPrimaryClip(ClipData.newPlainText("md5", value));
        showToast("已复制");
    }

    private void sendResult() {
        if (resultFile == null || !resultFile.exists()) return;
        try {
            // The authority must match a FileProvider declared for this package, and the file must
            // lie under its configured paths. Otherwise getUriForFile throws, and the catch shows
            // the unsupported toast.
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileProvider", resultFile);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType(resolveMime());
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(intent, "发送文件"));
        } catch (Exception e) {
            showToast("当前环境不支持发送文件");
        }
    }

    /**
     * When permission is missing, the request is remembered in pendingSave and resumed from
     * onRequestPermissionsResult.
     */
    private void saveResult() {
        if (resultFile == null || !resultFile.exists()) return;
        if (!isMediaType(resultType)) {
            showToast("该文件类型不支持保存到相册");
            return;
        }
        if (!hasStoragePermission()) {
            pendingSave = true;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQ_STORAGE);
            return;
        }
        doSaveResult();
    }

    /**
     * The result file, type and MIME are captured on the UI thread so the worker is not affected
     * by a later modify replacing resultFile.
     */
    private void doSaveResult() {
        final File result = resultFile;
        final String type = resultType;
        final String mime = resolveMime();
        showProgress("保存中...");
        new Thread(() -> {
            boolean saved = saveToGallery(result, type, mime);
            runOnUiThread(() -> {
                if (isFinishing()) return;
                hideProgress();
                showToast(saved ? "已保存到手机相册" : "保存失败");
            });
        }).start();
    }

    /**
     * On Android Q and later, the item is inserted with IS_PENDING set to 1, which keeps it hidden
     * until the bytes are written; the flag is then cleared. Any failure deletes the inserted row.
     * Older versions write straight into the public Movies or Pictures folder under MD5修改 and then
     * ask the media scanner to index the file.
     */
    private boolean saveToGallery(File file, String type, String mime) {
        boolean isVideo = TYPE_VIDEO.equals(type);
        String displayName = file.getName();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
                values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, (isVideo ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES) + "/MD5修改");
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                Uri uri = isVideo
                        ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                        : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                Uri item = getContentResolver().insert(uri, values);
                if (item == null) return false;
                OutputStream outputStream = null;
                try {
                    outputStream = getContentResolver().openOutputStream(item);
                    if (outputStream == null) {
                        getContentResolver().delete(item, null, null);
                        return false;
                    }
                    copyFile(file, outputStream);
                    ContentValues update = new ContentValues();
                    update.put(MediaStore.MediaColumns.IS_PENDING, 0);
                    getContentResolver().update(item, update, null, null);
                    return true;
                } catch (Exception e) {
                    getContentResolver().delete(item, null, null);
                    return false;
                } finally {
                    closeQuietly(outputStream);
                }
            }
            File galleryDir = new File(Environment.getExternalStoragePublicDirectory(isVideo ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES), "MD5修改");
            if (!galleryDir.exists() && !galleryDir.mkdirs()) return false;
            File target = new File(galleryDir, displayName);
            FileOutputStream outputStream = new FileOutputStream(target);
            try {
                copyFile(file, outputStream);
            } finally {
                closeQuietly(outputStream);
            }
            MediaScannerConnection.scanFile(this, new String[]{target.getAbsolutePath()}, new String[]{mime}, null);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Flushes but does not close outputStream; the caller owns it and closes it in its own finally
     * block.
     */
    private void copyFile(File file, OutputStream outputStream) throws IOException {
        FileInputStream inputStream = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, len);
            }
            outputStream.flush();
        } finally {
            closeQuietly(inputStream);
        }
    }

    /**
     * Below M the permission is granted at install. From Q on, writing through MediaStore into the
     * app's own inserted item needs no storage permission.
     */
    private boolean hasStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return true;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQ_STORAGE) return;
        // Resumes the save only when the grant arrives while a save is pending. Any other outcome,
        // including a grant with no pending save, clears the flag and shows the settings dialog.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (granted && pendingSave) {
            pendingSave = false;
            doSaveResult();
            return;
        }
        pendingSave = false;
        showStoragePermissionDialog();
    }

    /**
     * The positive button opens this app's system details page, where the user can grant the
     * permission by hand.
     */
    private void showStoragePermissionDialog() {
        new AlertDialog.Builder(this)
                .setTitle("需要相册权限")
                .setMessage("保存文件需要存储权限，请在系统设置中开启后重试。")
                .setNegativeButton("取消", null)
                .setPositiveButton("去设置", (dialog, which) -> startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()))))
                .show();
    }

    /**
     * Also resets resultType, so isMediaType and resolveMime see "no result" until the next
     * modify.
     */
    private void deleteResultFile() {
        if (resultFile != null && resultFile.exists()) {
            resultFile.delete();
        }
        resultFile = null;
        resultType = TYPE_FILE;
    }

    /**
     * A concrete source MIME is used as is. Otherwise the MIME is guessed from the result name, or
     * from the source name when there is no result. Example: an empty MIME and a result named
     * md5_….png of image type gives image/png.
     */
    private String resolveMime() {
        String mime = sourceMime;
        if (TextUtils.isEmpty(mime) || mime.endsWith("/*")) {
            File file = resultFile == null ? sourceFile : resultFile;
            mime = guessMime(resultType, file == null ? "" : extOf(file.getName()));
        }
        return mime;
    }

    /**
     * Any type other than image is treated as video. Unlisted extensions default to image/jpeg or
     * video/mp4.
     */
    private String guessMime(String type, String ext) {
        if (TYPE_IMAGE.equals(type)) {
            if ("png".equals(ext)) return "image/png";
            if ("gif".equals(ext)) return "image/gif";
            if ("webp".equals(ext)) return "image/webp";
            if ("bmp".equals(ext)) return "image/bmp";
            return "image/jpeg";
        }
        if ("mov".equals(ext)) return "video/quicktime";
        if ("mkv".equals(ext)) return "video/x-matroska";
        if ("webm".equals(ext)) return "video/webm";
        if ("3gp".equals(ext)) return "video/3gpp";
        if ("avi".equals(ext)) return "video/x-msvideo";
        return "video/mp4";
    }

    /**
     * The MIME prefix wins over the name. Example: application/octet-stream with the name a.MKV
     * gives extension mkv, which matches the video list.
     */
    private String detectFileType(String displayName, String mimeType) {
        if (!TextUtils.isEmpty(mimeType)) {
            if (mimeType.startsWith("video/")) return TYPE_VIDEO;
            if (mimeType.startsWith("image/")) return TYPE_IMAGE;
        }
        String ext = extOf(displayName);
        for (String item : VIDEO_EXTENSIONS) {
            if (item.equals(ext)) return TYPE_VIDEO;
        }
        for (String item : IMAGE_EXTENSIONS) {
            if (item.equals(ext)) return TYPE_IMAGE;
        }
        return TYPE_FILE;
    }

    /**
     * Example: a name without a dot and a MIME of video/mp4 gives ".mp4" through MimeTypeMap. A
     * null or unknown MIME falls through to the type default.
     */
    private String resolveExtension(String displayName, String mimeType, String type) {
        String ext = extOf(displayName);
        if (!TextUtils.isEmpty(ext)) {
            return "." + ext;
        }
        String fromMime = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        if (!TextUtils.isEmpty(fromMime)) {
            return "." + fromMime;
        }
        return TYPE_VIDEO.equals(type) ? ".mp4" : ".jpg";
    }

    /**
     * Examples: "photo.JPEG" gives "jpeg"; "archive." and "noext" give ""; "file.backup2024" has
     * an extension of 10 characters, more than 6, so it also gives "".
     */
    private String extOf(String name) {
        if (name == null) return "";
        int index = name.lastIndexOf('.');
        if (index <= -1 || index >= name.length() - 1) return "";
        String ext = name.substring(index + 1).toLowerCase(Locale.US);
        return ext.length() > 6 ? "" : ext;
    }

    private boolean isMediaType(String type) {
        return TYPE_VIDEO.equals(type) || TYPE_IMAGE.equals(type);
    }

    /**
     * Returns "" when the query fails or has no display-name column. A null column value can come
     * back as null, which extOf and TextUtils.isEmpty both accept.
     */
    private String queryDisplayName(Uri uri) {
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
        } catch (Exception ignored) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Minutes are not capped at 60. Example: 3,725,000 ms rounds to 3,725 s, shown as 62:05.
     */
    private String formatDuration(long ms) {
        long totalSec = Math.round(ms / 1000.0);
        long m = totalSec / 60;
        long s = totalSec % 60;
        return String.format(Locale.US, "%02d:%02d", m, s);
    }

    /**
     * Examples: 1,572,864 gives 1.50MB, 1,536 gives 1.5KB, and 1,023 gives 1023B.
     */
    private String formatSize(long size) {
        if (size >= 1024 * 1024) {
            return String.format(Locale.US, "%.2fMB", size / 1024.0 / 1024.0);
        } else if (size >= 1024) {
            return String.format(Locale.US, "%.1fKB", size / 1024.0);
        }
        return size + "B";
    }

    /**
     * One dialog is created lazily and reused. It can't be cancelled, so the user can't dismiss it
     * while a worker is still running.
     */
    private void showProgress(String message) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
        }
        progressDialog.setMessage(message);
        if (!progressDialog.isShowing() && !isFinishing()) {
            progressDialog.show();
        }
    }

    /**
     * Does nothing once the dialog is dismissed, so late progress posts from calculateMd5 are
     * harmless.
     */
    private void updateProgress(String message) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.setMessage(message);
        }
    }

    private void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Accepts null and swallows close errors, so a finally block can close both streams even when
     * one was never opened.
     */
    private void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * The dialog is dismissed so its window does not outlive the activity. The cached source is
     * deleted here, while result files stay in the app's external md5 folder.
     */
    @Override
    protected void onDestroy() {
        hideProgress();
        if (sourceFile != null && sourceFile.exists()) {
            sourceFile.delete();
        }
        super.onDestroy();
    }
}
