/*
 * An Android screen that joins several audio files through a server call. The user picks audio
 * documents, and each accepted one is copied into the app cache and added to the ordered `entries`
 * list. The user can then reorder or remove files and choose pauses, either one pause for every
 * gap or one value per gap in `gapPauses`. Every change to the selection goes through
 * `syncGapPauses`, `resetResult`, `rebuildFileList` and `updateSelectionState`, so the lists, the
 * rows and the summary stay in step. `startConcat` uploads the cached files with the pause
 * parameters, then shows the returned link, which can be played in a `MediaPlayer` or copied.
 * Cached copies are deleted when an entry is removed and in `onDestroy`.
 */
package me.dalretia.text2voice.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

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
import me.dalretia.text2voice.entity.FfmpegResult;

public class AudioConcatActivity extends BaseActivity {

    /**
     * Request code that `onActivityResult` matches, so results from other launches are ignored.
     */
    private static final int REQ_PICK_AUDIO = 3003;
    /**
     * Checked in `pickAudio` before the picker opens, and again for each URI, because one
     * multi-select batch can go past the limit.
     */
    private static final int MAX_FILES = 20;
    /**
     * 160 MiB, or 167,772,160 bytes, compared with the running sum of copied file lengths plus the
     * sizes already selected.
     */
    private static final long MAX_TOTAL_SIZE = 160L * 1024 * 1024;
    /**
     * Pause lengths in seconds, used both by the uniform chips and by the per-gap chips. Selection
     * is tested with `==`, so a stored pause only shows as selected when it is one of these exact
     * floats.
     */
    private static final float[] PAUSE_PRESETS = new float[]{0f, 0.5f, 1f, 1.5f, 2f, 3f, 5f};
    /**
     * Compared with the lowercased suffix, including the dot, that `extensionOf` returns.
     */
    private static final String[] ALLOWED_EXTENSIONS = new String[]{
            ".mp3", ".wav", ".flac", ".ogg", ".m4a", ".aac"
    };

    /**
     * Join order is list order; moving and removing rows edit this list directly.
     */
    private final List<AudioEntry> entries = new ArrayList<>();
    /**
     * Holds `entries.size() - 1` values (or none), and index i is the pause after entry i. Only
     * used when `customMode` is true.
     */
    private final List<Float> gapPauses = new ArrayList<>();
    private LinearLayout llFileList;
    private LinearLayout llUniformChips;
    private LinearLayout llPauseSection;
    private HorizontalScrollView hsUniform;
    private LinearLayout llResult;
    private TextView tvPickEmpty;
    private TextView tvSummary;
    private TextView tvAddMore;
    private TextView tvModeUniform;
    private TextView tvModeCustom;
    private TextView tvCustomHint;
    private TextView tvResultName;
    private TextView tvResultUrl;
    private TextView tvPlayResult;
    /**
     * Player for previewing the result; null when nothing is playing or preparing.
     */
    private MediaPlayer player;
    /**
     * False means `uniformPause` applies to every gap; true means `gapPauses` supplies one value
     * per gap.
     */
    private boolean customMode = false;
    private float uniformPause = 0f;
    /**
     * Null when there is no current result; `togglePlay` and `copyLink` check for this before
     * acting.
     */
    private String resultUrl;
    private String resultFileName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_concat);
        ((Toolbar) find(R.id.toolbar)).setNavigationOnClickListener(v -> finish());

        llFileList = find(R.id.ll_file_list);
        tvPickEmpty = find(R.id.tv_pick_empty);
        tvSummary = find(R.id.tv_summary);
        tvAddMore = find(R.id.tv_add_more);
        llPauseSection = find(R.id.ll_pause_section);
        tvModeUniform = find(R.id.tv_mode_uniform);
        tvModeCustom = find(R.id.tv_mode_custom);
        hsUniform = find(R.id.hs_uniform);
        llUniformChips = find(R.id.ll_uniform_chips);
        tvCustomHint = find(R.id.tv_custom_hint);
        llResult = find(R.id.ll_result);
        tvResultName = find(R.id.tv_result_name);
        tvResultUrl = find(R.id.tv_result_url);
        tvPlayResult = find(R.id.tv_play_result);

        tvPickEmpty.setOnClickListener(v -> pickAudio());
        tvAddMore.setOnClickListener(v -> pickAudio());
        tvModeUniform.setOnClickListener(v -> switchPauseMode(false));
        tvModeCustom.setOnClickListener(v -> switchPauseMode(true));
        find(R.id.tv_play_result).setOnClickListener(v -> togglePlay());
        find(R.id.tv_copy_result).setOnClickListener(v -> copyResult());
        find(R.id.tv_concat).setOnClickListener(v -> startConcat());

        // Paints the initial state: uniform mode, the "no pause" chip selected, and only the
        // empty-pick prompt shown.
        updateModeUi();
        buildUniformChips();
        updateSelectionState();
    }

    private void pickAudio() {
        // Refuses to open the picker once 20 files are already selected.
        if (entries.size() >= MAX_FILES) {
            showToast("最多选择 20 个文件");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.setType("audio/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Lets the picker return several documents, which arrive as ClipData in
        // `onActivityResult`.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        try {
            startActivityForResult(intent, REQ_PICK_AUDIO);
        } catch (Exception e) {
            showToast("未找到音频选择器");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQ_PICK_AUDIO || resultCode != RESULT_OK || data == null) {
            return;
        }
        List<Uri> uris = new ArrayList<>();
        // A multi-select result comes as ClipData; a single pick may come only through `getData`,
        // so both paths are read.
        ClipData clipData = data.getClipData();
        if (clipData != null) {
            for (int i = 0; i < clipData.getItemCount(); i++) {
                Uri uri = clipData.getItemAt(i).getUri();
                if (uri != null) {
                    uris.add(uri);
                }
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        handlePickedUris(uris);
    }

    private void handlePickedUris(List<Uri> uris) {
        if (uris.isEmpty()) {
            return;
        }
        int added = 0;
        // Starts from the sizes of files already chosen, so the 160 MB limit covers the whole
        // selection and not just this batch.
        long currentTotal = totalSelectedSize();
        for (Uri uri : uris) {
            if (entries.size() >= MAX_FILES) {
                showToast("最多选择 20 个文件");
                break;
            }
            String displayName = queryDisplayName(this, uri);
            String extension = extensionOf(displayName);
            // An unsupported type skips only that URI, and the rest of the batch still goes on.
            if (!isAllowedExtension(extension)) {
                showToast("包含不支持的音频格式");
                continue;
            }
            // The provider's size is used only for the duplicate check and as a fallback; the
            // limit uses the real copied length, since the provider may report no size.
            long size = querySize(uri);
            if (isDuplicate(displayName, size)) {
                continue;
            }
            // The name joins the current time and the next position number, so files copied in one
            // batch get different names.
            File tempFile = new File(getCacheDir(), "concat_" + System.currentTimeMillis() + "_" + (entries.size() + 1) + extension);
            if (!copyUriToFile(this, uri, tempFile)) {
                tempFile.delete();
                showToast("音频文件读取失败");
                continue;
            }
            long fileSize = tempFile.length();
            currentTotal += fileSize;
            // Example: 150 MB already selected plus a 12 MB copy gives 162 MB, which is over 160.
            // That copy is deleted and the loop stops, but files added earlier in the batch stay.
            if (currentTotal > MAX_TOTAL_SIZE) {
                tempFile.delete();
                showToast("文件总大小超过 160MB 上限");
                break;
            }
            AudioEntry entry = new AudioEntry();
            entry.file = tempFile;
            entry.displayName = displayName;
            // An empty copy falls back to the provider size, and an unknown provider size (-1)
            // becomes 0, which displays as unknown size.
            entry.size = fileSize > 0 ? fileSize : Math.max(size, 0);
            entries.add(entry);
            added++;
        }
        // Views and the old result are touched only if something was added, so a batch that is
        // wholly rejected leaves the current result shown.
        if (added > 0) {
            syncGapPauses();
            resetResult();
            rebuildFileList();
            updateSelectionState();
        }
    }

    private void switchPauseMode(boolean custom) {
        // Picking the already active mode does nothing, which avoids a needless row rebuild.
        if (customMode == custom) {
            return;
        }
        customMode = custom;
        updateModeUi();
        // Rows are rebuilt because the per-gap chip blocks appear only in custom mode.
        rebuildFileList();
    }

    private void updateModeUi() {
        tvModeUniform.setBackgroundResource(customMode ? R.drawable.bg_tool_chip : R.drawable.bg_tool_chip_active);
        tvModeUniform.setTextColor(getResources().getColor(customMode ? R.color.tool_item_text : R.color.tool_blue));
        tvModeCustom.setBackgroundResource(customMode ? R.drawable.bg_tool_chip_active : R.drawable.bg_tool_chip);
        tvModeCustom.setTextColor(getResources().getColor(customMode ? R.color.tool_blue : R.color.tool_item_text));
        hsUniform.setVisibility(customMode ? View.GONE : View.VISIBLE);
        tvCustomHint.setVisibility(customMode ? View.VISIBLE : View.GONE);
    }

    /**
     * Rebuilds every chip on each tap, so exactly the chip equal to `uniformPause` is drawn as
     * active.
     */
    private void buildUniformChips() {
        llUniformChips.removeAllViews();
        for (float preset : PAUSE_PRESETS) {
            String text = preset == 0 ? "无停顿" : formatSeconds(preset) + " 秒";
            llUniformChips.addView(createChip(text, uniformPause == preset, () -> {
                uniformPause = preset;
                buildUniformChips();
            }));
        }
    }

    /**
     * Inflates all rows again on every change; each row's listeners capture its position at build
     * time, so stale rows must not survive a change.
     */
    private void rebuildFileList() {
        llFileList.removeAllViews();
        for (int i = 0; i < entries.size(); i++) {
            AudioEntry entry = entries.get(i);
            View itemView = getLayoutInflater().inflate(R.layout.item_audio_concat_file, llFileList, false);
            TextView tvOrder = itemView.findViewById(R.id.tv_order);
            tvOrder.setText(String.valueOf(i + 1));
            ((TextView) itemView.findViewById(R.id.tv_name)).setText(entry.displayName);
            ((TextView) itemView.findViewById(R.id.tv_size)).setText(formatFileSize(entry.size));

            TextView tvUp = itemView.findViewById(R.id.tv_up);
            TextView tvDown = itemView.findViewById(R.id.tv_down);
            TextView tvDelete = itemView.findViewById(R.id.tv_delete);
            // The first up arrow and the last down arrow are only dimmed; `moveEntry` rejects
            // those moves by its bounds check.
            tvUp.setAlpha(i == 0 ? 0.35f : 1f);
            tvDown.setAlpha(i == entries.size() - 1 ? 0.35f : 1f);
            int position = i;
            tvUp.setOnClickListener(v -> moveEntry(position, -1));
            tvDown.setOnClickListener(v -> moveEntry(position, 1));
            tvDelete.setOnClickListener(v -> removeEntry(position));

            // Per-gap pause chips are shown below every entry except the last one
            View pauseBlock = itemView.findViewById(R.id.ll_pause_block);
            if (customMode && i < entries.size() - 1) {
                pauseBlock.setVisibility(View.VISIBLE);
                TextView tvPauseLabel = itemView.findViewById(R.id.tv_pause_label);
                tvPauseLabel.setText("停顿 " + (i + 1));
                LinearLayout chips = itemView.findViewById(R.id.ll_pause_chips);
                // Relies on `gapPauses` already having been synced to `entries.size() - 1` values,
                // otherwise `get(i)` would be out of range.
                float current = gapPauses.get(i);
                for (float preset : PAUSE_PRESETS) {
                    String text = customPauseLabel(preset);
                    int gapIndex = i;
                    chips.addView(createChip(text, current == preset, () -> {
                        // Checks the index again when tapped, since the list may have shrunk after
                        // this chip was built.
                        if (gapIndex < gapPauses.size()) {
                            gapPauses.set(gapIndex, preset);
                            rebuildFileList();
                        }
                    }));
                }
            }
            llFileList.addView(itemView);
        }
    }

    private void moveEntry(int index, int direction) {
        // Swaps the entry with its neighbour. Example: index 0 with direction -1 gives target -1,
        // so the call returns.
        int target = index + direction;
        if (index < 0 || index >= entries.size() || target < 0 || target >= entries.size()) {
            return;
        }
        // Only files are swapped; `gapPauses` keeps its values by gap position, so a pause stays
        // between the same two slots.
        AudioEntry temp = entries.get(index);
        entries.set(index, entries.get(target));
        entries.set(target, temp);
        resetResult();
        rebuildFileList();
        updateSelectionState();
    }

    private void removeEntry(int index) {
        if (index < 0 || index >= entries.size()) {
            return;
        }
        // The cached copy belongs to this entry, so it is deleted along with it.
        AudioEntry removed = entries.remove(index);
        if (removed.file != null) {
            removed.file.delete();
        }
        syncGapPauses();
        resetResult();
        rebuildFileList();
        updateSelectionState();
    }

    // Keeps one pause value per gap between consecutive entries
    private void syncGapPauses() {
        // Example: going from 4 entries to 3 drops the last gap value, and existing values keep
        // their index. New gaps start with no pause.
        int desired = Math.max(0, entries.size() - 1);
        while (gapPauses.size() > desired) {
            gapPauses.remove(gapPauses.size() - 1);
        }
        while (gapPauses.size() < desired) {
            gapPauses.add(0f);
        }
    }

    private void updateSelectionState() {
        boolean hasFiles = !entries.isEmpty();
        tvPickEmpty.setVisibility(hasFiles ? View.GONE : View.VISIBLE);
        llFileList.setVisibility(hasFiles ? View.VISIBLE : View.GONE);
        tvSummary.setVisibility(hasFiles ? View.VISIBLE : View.GONE);
        tvAddMore.setVisibility(hasFiles ? View.VISIBLE : View.GONE);
        // Pause options only matter when there is at least one gap, so they need two or more
        // files.
        llPauseSection.setVisibility(entries.size() >= 2 ? View.VISIBLE : View.GONE);
        tvSummary.setText("已选 " + entries.size() + " 段，总大小 " + formatFileSize(totalSelectedSize()));
    }

    private void startConcat() {
        // Needs two entries, and then two cached files that still exist, because the cache may
        // have been cleared since picking.
        if (entries.size() < 2) {
            showToast("请至少选择 2 段音频");
            return;
        }
        List<File> files = new ArrayList<>();
        for (AudioEntry entry : entries) {
            if (entry.file != null && entry.file.exists()) {
                files.add(entry.file);
            }
        }
        if (files.size() < 2) {
            showToast("音频文件已失效，请重新选择");
            return;
        }
        // Only the active mode's parameter can be non-null. Both are null when the uniform pause
        // is 0 or every custom gap is 0.
        String pauses = customMode ? buildPausesParam() : null;
        String pase = customMode ? null : buildUniformPause();
        // Clears any earlier result and stops its playback before the new request.
        resetResult();
        ApiServerClient.getInstance(AudioConcatActivity.this).concatAudio(files, pauses, pase, new ResultObserver<>(AudioConcatActivity.this, true, new ResultListener<FfmpegResult>() {
            @Override
            public void complete(FfmpegResult result) {
                // A response with no URL is treated as failure, even if the call itself succeeded.
                if (result == null || TextUtils.isEmpty(result.getUrl())) {
                    showToast("拼接失败，请稍后重试");
                    return;
                }
                resultUrl = result.getUrl();
                resultFileName = result.getFileName();
                tvResultName.setText(TextUtils.isEmpty(resultFileName) ? "拼接结果" : resultFileName);
                tvResultUrl.setText(resultUrl);
                llResult.setVisibility(View.VISIBLE);
                showToast("拼接成功");
            }

            @Override
            public void onError(Throwable e) {
                // Shows the error's own message when it has one, else a generic failure text.
                String message = e == null ? null : e.getLocalizedMessage();
                showToast(TextUtils.isEmpty(message) ? "拼接失败" : message);
            }
        }));
    }

    private String buildUniformPause() {
        // Example: 0 gives null, 1.5 gives "1.5", 2 gives "2".
        return uniformPause > 0 ? formatSeconds(uniformPause) : null;
    }

    // Comma-separated gap pauses, or null when every gap is zero
    private String buildPausesParam() {
        if (gapPauses.isEmpty()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        boolean hasPositivePause = false;
        for (int i = 0; i < gapPauses.size(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            float value = gapPauses.get(i);
            if (value > 0) {
                hasPositivePause = true;
            }
            sb.append(formatSeconds(value));
        }
        // Example: gaps [0, 1.5, 2] give "0,1.5,2" and [0, 0] gives null. Zeros stay in the string
        // so the positions line up with the gaps.
        return hasPositivePause ? sb.toString() : null;
    }

    private void togglePlay() {
        // A tap while playing only stops; a tap while still preparing falls through and starts a
        // fresh player.
        if (player != null && player.isPlaying()) {
            stopPlayer();
            return;
        }
        if (TextUtils.isEmpty(resultUrl)) {
            return;
        }
        // Releases any earlier player before a new one is made, so only one exists at a time.
        stopPlayer();
        // The label changes to stop only once preparation is done and playback begins; completion
        // or an error resets it through `stopPlayer`.
        player = playUrl(this, resultUrl, mp -> {
            mp.start();
            tvPlayResult.setText("停止");
        }, this::stopPlayer);
    }

    /** Prepares source; stop runs on completion or error ("播放失败"). Null when it can't be set. */
    static MediaPlayer playUrl(BaseActivity activity, String source, MediaPlayer.OnPreparedListener onPrepared, Runnable stop) {
        // Static, taking an activity for its toasts, so it can be used outside this class.
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(source);
            player.setOnPreparedListener(onPrepared);
            player.setOnCompletionListener(mp -> stop.run());
            player.setOnErrorListener((mp, what, extra) -> {
                stop.run();
                activity.showToast("播放失败");
                return true;
            });
            // Preparation runs in the background and the given prepared listener decides when
            // playback starts.
            player.prepareAsync();
            return player;
        } catch (Exception e) {
            // If the source cannot be set, the player is released at once and `stop` runs, so the
            // caller's state is reset even though null is returned.
            player.release();
            stop.run();
            activity.showToast("播放失败");
            return null;
        }
    }

    private void stopPlayer() {
        // Also clears the field and restores the label, and it is safe to call when no player
        // exists.
        releasePlayer(player);
        player = null;
        if (tvPlayResult != null) {
            tvPlayResult.setText("试听");
        }
    }

    static void releasePlayer(MediaPlayer player) {
        if (player != null) {
            try {
                // `stop` can throw in states where the player was never prepared; that is ignored
                // so `release` always runs.
                player.stop();
            } catch (Exception ignored) {
            }
            player.release();
        }
    }

    private void copyResult() {
        copyLink(this, resultUrl);
    }

    static void copyLink(BaseActivity activity, String resultUrl) {
        if (TextUtils.isEmpty(resultUrl)) {
            activity.showToast("暂无可复制的链接");
            return;
        }
        // The clip label is fixed; only the URL text is copied.
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("audio", resultUrl));
        activity.showToast("链接已复制");
    }

    private void resetResult() {
        // Stops preview playback, because the old result is about to be hidden.
        stopPlayer();
        resultUrl = null;
        resultFileName = null;
        llResult.setVisibility(View.GONE);
        tvResultName.setText("");
        tvResultUrl.setText("");
    }

    /**
     * Chips are built in code with dp-scaled height, margin and padding, so they match across
     * screen densities.
     */
    private TextView createChip(String text, boolean selected, Runnable onClick) {
        TextView chip = new TextView(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                dp(30)
        );
        params.setMarginEnd(dp(8));
        chip.setLayoutParams(params);
        chip.setPadding(dp(12), 0, dp(12), 0);
        chip.setGravity(android.view.Gravity.CENTER);
        chip.setText(text);
        chip.setTextSize(12);
        chip.setBackgroundResource(selected ? R.drawable.bg_tool_chip_active : R.drawable.bg_tool_chip);
        chip.setTextColor(getResources().getColor(selected ? R.color.tool_blue : R.color.tool_item_text));
        chip.setOnClickListener(v -> onClick.run());
        return chip;
    }

    private String customPauseLabel(float value) {
        // Short label for per-gap chips: 0 shows as the "none" text, and any other value shows
        // with an "s" suffix, such as "1.5s".
        return value == 0 ? "无" : formatSeconds(value) + "s";
    }

    private String formatSeconds(float value) {
        // Whole values drop the fraction: 1.0 becomes "1", while 0.5 stays "0.5". The pause
        // parameters sent to the server use this form.
        if (value == Math.floor(value)) {
            return String.valueOf((int) value);
        }
        return String.valueOf(value);
    }

    /**
     * Example: 1536 bytes gives "1.5 KB", and 0 or -1 gives the unknown-size text.
     */
    private String formatFileSize(long bytes) {
        if (bytes <= 0) {
            return "未知大小";
        }
        if (bytes < 1024) {
            return bytes + " B";
        }
        if (bytes < 1024 * 1024) {
            return String.format(Locale.US, "%.1f KB", bytes / 1024f);
        }
        return String.format(Locale.US, "%.1f MB", bytes / (1024f * 1024f));
    }

    /**
     * Sums stored sizes, where unknown sizes count as 0.
     */
    private long totalSelectedSize() {
        long total = 0;
        for (AudioEntry entry : entries) {
            total += entry.size;
        }
        return total;
    }

    /**
     * Exact, case-sensitive match; callers pass `extensionOf` output, which is already lowercased.
     */
    static boolean isAllowedExtension(String extension) {
        for (String allowed : ALLOWED_EXTENSIONS) {
            if (allowed.equals(extension)) {
                return true;
            }
        }
        return false;
    }

    // An unknown size matches by display name alone
    private boolean isDuplicate(String displayName, long size) {
        // Same display name plus the same size counts as a duplicate. When the new file's size is
        // unknown, a matching name alone is enough.
        for (AudioEntry entry : entries) {
            if (TextUtils.equals(entry.displayName, displayName)) {
                if (size <= 0 || entry.size == size) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Example: "Song.MP3" gives ".mp3" and "a.b.wav" gives ".wav". A name with no dot gives "",
     * which no allowed extension matches.
     */
    static String extensionOf(String displayName) {
        if (TextUtils.isEmpty(displayName)) {
            return "";
        }
        int dot = displayName.lastIndexOf('.');
        return dot >= 0 ? displayName.substring(dot).toLowerCase(Locale.ROOT) : "";
    }

    /**
     * Falls back from the provider's display name to the URI's last path segment, then to "audio",
     * so the result is never null or empty.
     */
    static String queryDisplayName(Context context, Uri uri) {
        Cursor cursor = null;
        String displayName = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (nameIndex >= 0) {
                    displayName = cursor.getString(nameIndex);
                }
            }
        } catch (Exception ignored) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (TextUtils.isEmpty(displayName)) {
            displayName = uri.getLastPathSegment();
        }
        return TextUtils.isEmpty(displayName) ? "audio" : displayName;
    }

    /**
     * Returns -1 when the provider gives no row, no size column, a null size or an error.
     */
    private long querySize(Uri uri) {
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(uri, new String[]{OpenableColumns.SIZE}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) {
                    return cursor.getLong(sizeIndex);
                }
            }
        } catch (Exception ignored) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return -1;
    }

    /**
     * Copies in 8 KB chunks. It returns false for a null stream or any exception, which may leave
     * a partial file that the caller deletes.
     */
    static boolean copyUriToFile(Context context, Uri uri, File target) {
        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        try {
            inputStream = context.getContentResolver().openInputStream(uri);
            if (inputStream == null) {
                return false;
            }
            outputStream = new FileOutputStream(target);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, len);
            }
            outputStream.flush();
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            // Each stream is closed in its own try, so a failing close on input still lets the
            // output close.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception ignored) {
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    private int dp(int value) {
        // Example: at density 2.75, `dp(30)` is 82.5, which rounds to 83 pixels.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the preview player so it does not keep playing after the screen is gone.
        stopPlayer();
        // Cached copies are not kept once the activity is gone.
        for (AudioEntry entry : entries) {
            if (entry.file != null) {
                entry.file.delete();
            }
        }
    }

    /**
     * One picked file as held for joining.
     */
    private static class AudioEntry {
        /**
         * Cache copy owned by this entry and deleted on removal or destroy.
         */
        File file;
        String displayName;
        /**
         * Bytes: the copied length, else the provider's size, else 0.
         */
        long size;
    }
}
