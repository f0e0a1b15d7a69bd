/*
 * Lets a signed-in user pick a main audio track and a background track, copies each into the app
 * cache after checking its extension and size, and sends both to the server mix call with volume,
 * loop, delay, tail and output-format settings. A successful call fills resultUrl and
 * resultFileName, which gate streaming playback, saving into the shared Music folder and copying
 * the link. Any change to either input goes through resetResult, so a shown result always matches
 * the current pair of files. Playback state is spread over resultPlayer, resultPrepared, playing
 * and the main-thread handler that runs playTicker.
 */
package me.dalretia.text2voice.activity;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import me.dalretia.text2voice.R;
import me.dalretia.text2voice.api.ApiServerClient;
import me.dalretia.text2voice.api.ResultListener;
import me.dalretia.text2voice.api.ResultObserver;
import me.dalretia.text2voice.base.BaseActivity;
import me.dalretia.text2voice.base.Conf;
import me.dalretia.text2voice.entity.FfmpegResult;
import me.dalretia.text2voice.uc.Login2Activity;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class AudioMixBgActivity extends BaseActivity {

    /**
     * Entries keep the leading dot and are lower case, matching what extensionOf returns, so
     * ".MP3" input is compared as ".mp3".
     */
    private static final String[] ALLOWED_EXTENSIONS = {".mp3", ".wav", ".flac", ".ogg", ".m4a", ".aac"};
    /**
     * Read in parallel with FORMAT_VALUES by index; the first label pairs with the empty value,
     * which is what selectedFormat starts as.
     */
    private static final String[] FORMAT_LABELS = {"原格式", "MP3", "WAV", "FLAC", "OGG", "M4A"};
    private static final String[] FORMAT_VALUES = {"", "mp3", "wav", "flac", "ogg", "m4a"};
    /**
     * 160 MiB, that is 167,772,160 bytes; checked against both the provider-declared size and the
     * copied size.
     */
    private static final long MAX_FILE_SIZE = 160L * 1024 * 1024;
    /**
     * Request codes must stay distinct because onActivityResult routes purely on them; REQ_STORAGE
     * is used for the permission request instead.
     */
    private static final int REQ_PICK_MAIN = 4004;
    private static final int REQ_PICK_BG = 4005;
    private static final int REQ_PICK_BGM_LIB = 4006;
    private static final int REQ_STORAGE = 4007;
    /**
     * Result code the library screen returns when a track was chosen; it is not RESULT_OK, so the
     * library branch checks for this value rather than the usual one.
     */
    private static final int MUSIC_TAB_RESULT_CODE = 2;

    /**
     * One chosen input: file is always a private copy in the cache directory, displayName is the
     * name shown to the user, and size is in bytes for display.
     */
    private static class AudioEntry {
        File file;
        String displayName;
        long size;
    }

    private SeekBar sbMainVolume;
    private SeekBar sbBgVolume;
    private TextView tvMainVolume;
    private TextView tvBgVolume;
    private SwitchCompat swLoopBg;
    private EditText etMainDelay;
    private EditText etBgTail;
    private LinearLayout llMainFile;
    private LinearLayout llBgFile;
    private TextView tvPickMain;
    private TextView tvPickBg;
    private TextView tvMainName;
    private TextView tvMainSize;
    private TextView tvBgName;
    private TextView tvBgSize;
    private LinearLayout llFormatChips;
    private LinearLayout llResult;
    private TextView tvResultName;
    private TextView tvResultSub;
    private ImageView ivPlay;
    private SeekBar seekPlay;
    private TextView tvPlayCurrent;
    private TextView tvPlayDuration;
    private TextView tvSaveResult;
    private TextView tvCopyResult;
    private FrameLayout flLoading;
    private TextView tvLoading;

    /**
     * Null means nothing picked; startMix also requires the cached file to still exist.
     */
    private AudioEntry mainEntry;
    private AudioEntry bgEntry;
    /**
     * Empty string means no target format is requested, and buildSaveFileName then falls back to
     * "mp3" when the server name has no extension.
     */
    private String selectedFormat = "";
    /**
     * A non-empty value means a mix result is available; play, save and copy all return early
     * while it is empty.
     */
    private String resultUrl;
    private String resultFileName;

    private MediaPlayer resultPlayer;
    /**
     * True only after onPrepared fired for the current resultPlayer; seeking, pausing and reuse
     * all require it.
     */
    private boolean resultPrepared;
    /**
     * True while audio is actually running; playTicker stops rescheduling itself as soon as this
     * turns false.
     */
    private boolean playing;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Used only for downloading the mixed file on save; the long read timeout allows for large
     * outputs on slow links.
     */
    private final OkHttpClient downloadClient = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(180, TimeUnit.SECONDS)
            .build();
    /**
     * Remembers that a save was requested before the storage permission dialog, so
     * onRequestPermissionsResult knows to continue it.
     */
    private boolean pendingSave;

    // Refreshes the playback progress every 200 ms while the result is playing.
    private final Runnable playTicker = new Runnable() {
        @Override
        public void run() {
            // Returning without reposting is what ends the loop; pause, completion and reset all
            // clear one of these flags.
            if (!playing || resultPlayer == null || !resultPrepared) {
                return;
            }
            try {
                int position = resultPlayer.getCurrentPosition();
                int duration = resultPlayer.getDuration();
                if (duration > 0) {
                    // The multiply is done in long: at 3,600,000 ms position times 100 would
                    // exceed int range. Example: position 90,000 ms of 180,000 ms gives progress
                    // 50.
                    seekPlay.setProgress((int) ((long) position * 100 / duration));
                    tvPlayCurrent.setText(formatPlayTime(position / 1000f));
                    tvPlayDuration.setText(formatPlayTime(duration / 1000f));
                }
            } catch (Exception ignored) {
            }
            // Reposted even after a caught exception, so one failed read does not stop later
            // updates.
            handler.postDelayed(this, 200);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_mix_bg);

        Toolbar toolbar = find(R.id.toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());

        sbMainVolume = find(R.id.sb_main_volume);
        sbBgVolume = find(R.id.sb_bg_volume);
        tvMainVolume = find(R.id.tv_main_volume);
        tvBgVolume = find(R.id.tv_bg_volume);
        swLoopBg = find(R.id.sw_loop_bg);
        etMainDelay = find(R.id.et_main_delay);
        etBgTail = find(R.id.et_bg_tail);
        llMainFile = find(R.id.ll_main_file);
        llBgFile = find(R.id.ll_bg_file);
        tvPickMain = find(R.id.tv_pick_main);
        tvPickBg = find(R.id.tv_pick_bg);
        tvMainName = find(R.id.tv_main_name);
        tvMainSize = find(R.id.tv_main_size);
        tvBgName = find(R.id.tv_bg_name);
        tvBgSize = find(R.id.tv_bg_size);
        llFormatChips = find(R.id.ll_format_chips);
        llResult = find(R.id.ll_result);
        tvResultName = find(R.id.tv_result_name);
        tvResultSub = find(R.id.tv_result_sub);
        ivPlay = find(R.id.iv_play);
        seekPlay = find(R.id.seek_play);
        tvPlayCurrent = find(R.id.tv_play_current);
        tvPlayDuration = find(R.id.tv_play_duration);
        tvSaveResult = find(R.id.tv_save_result);
        tvCopyResult = find(R.id.tv_copy_result);
        flLoading = find(R.id.fl_loading);
        tvLoading = find(R.id.tv_loading);

        tvPickMain.setOnClickListener(v -> pickMainAudio());
        find(R.id.tv_main_replace).setOnClickListener(v -> pickMainAudio());
        // Deleting an input invalidates any shown result, so the result is cleared before the file
        // rows are redrawn.
        find(R.id.tv_main_delete).setOnClickListener(v -> {
            mainEntry = null;
            resetResult();
            updateFileUi();
        });

        tvPickBg.setOnClickListener(v -> chooseBgSource());
        find(R.id.tv_bg_replace).setOnClickListener(v -> chooseBgSource());
        find(R.id.tv_bg_delete).setOnClickListener(v -> {
            bgEntry = null;
            resetResult();
            updateFileUi();
        });

        ivPlay.setOnClickListener(v -> togglePlayback());
        tvSaveResult.setOnClickListener(v -> saveResult());
        tvCopyResult.setOnClickListener(v -> copyResult());
        find(R.id.tv_mix).setOnClickListener(v -> startMix());

        // Seek bar progress is a percentage of unity gain; 150 shows as "1.5x" and is sent as 1.5
        // by startMix.
        sbMainVolume.setOnSeekBarChangeListener(new SimpleSeekBarListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                tvMainVolume.setText(formatVolume(progress / 100.0));
            }
        });
        sbBgVolume.setOnSeekBarChangeListener(new SimpleSeekBarListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                tvBgVolume.setText(formatVolume(progress / 100.0));
            }
        });
        seekPlay.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek; setProgress calls from playTicker arrive with fromUser
                // false and are ignored here.
                if (fromUser && resultPlayer != null && resultPrepared) {
                    try {
                        int duration = resultPlayer.getDuration();
                        if (duration <= 0) {
                            return;
                        }
                        // Example: duration 180,000 ms and progress 25 gives target 45,000 ms,
                        // shown as "00:45".
                        int target = (int) (duration * progress / 100f);
                        resultPlayer.seekTo(target);
                        tvPlayCurrent.setText(formatPlayTime(target / 1000f));
                    } catch (Exception ignored) {
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Chips and file rows are drawn once here from the initial empty state; later changes
        // redraw them explicitly.
        buildFormatChips();
        updateFileUi();
    }

    /**
     * Rebuilds every chip on each selection instead of toggling backgrounds, so exactly one chip
     * shows active: the one whose value equals selectedFormat.
     */
    private void buildFormatChips() {
        llFormatChips.removeAllViews();
        for (int i = 0; i < FORMAT_LABELS.length; i++) {
            String value = FORMAT_VALUES[i];
            boolean selected = TextUtils.equals(selectedFormat, value);
            // Each lambda captures its own value, so clicking sets selectedFormat to that chip's
            // format and redraws the row.
            llFormatChips.addView(createChip(FORMAT_LABELS[i], selected, () -> {
                selectedFormat = value;
                buildFormatChips();
            }));
        }
    }

    private TextView createChip(String label, boolean selected, Runnable onClick) {
        TextView chip = new TextView(this);
        // The width wraps the label; the height is a fixed 32 dp.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(32));
        params.setMarginEnd(dp(8));
        chip.setLayoutParams(params);
        chip.setPadding(dp(14), 0, dp(14), 0);
        chip.setGravity(Gravity.CENTER);
        chip.setText(label);
        chip.setTextSize(12f);
        chip.setBackgroundResource(selected ? R.drawable.bg_tool_chip_active : R.drawable.bg_tool_chip);
        chip.setTextColor(getResources().getColor(selected ? R.color.tool_blue : R.color.tool_item_text));
        chip.setOnClickListener(v -> onClick.run());
        return chip;
    }

    private void pickMainAudio() {
        startAudioPicker(REQ_PICK_MAIN);
    }

    /**
     * Offers two sources: the first item opens the system document picker, any other item opens
     * MusicTabActivity, whose answer arrives under REQ_PICK_BGM_LIB.
     */
    private void chooseBgSource() {
        new AlertDialog.Builder(this)
                .setTitle("选择背景音乐")
                .setItems(new String[]{"从手机文件选择", "背景音乐库选择"}, (dialog, which) -> {
                    if (which == 0) {
                        startAudioPicker(REQ_PICK_BG);
                    } else {
                        startActivityForResult(new Intent(this, MusicTabActivity.class), REQ_PICK_BGM_LIB);
                    }
                })
                .show();
    }

    /**
     * Uses ACTION_OPEN_DOCUMENT with an audio MIME filter; the result Uri is copied to the cache
     * at once, so no persistent permission on it is taken.
     */
    private void startAudioPicker(int requestCode) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.setType("audio/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            // Starting the picker can throw when no activity handles the intent, which is reported
            // with a toast instead of crashing.
            startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            showToast("未找到音频选择器");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The library screen is handled first because it uses its own result code and returns a
        // path extra rather than a Uri.
        if (requestCode == REQ_PICK_BGM_LIB) {
            if (resultCode == MUSIC_TAB_RESULT_CODE && data != null) {
                handleBgmLibraryResult(data.getStringExtra("url"));
            }
            return;
        }
        if (requestCode != REQ_PICK_MAIN && requestCode != REQ_PICK_BG) {
            return;
        }
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        // The type string only labels the cache file name, giving names like mix_main_<millis>.mp3
        // or mix_bg_<millis>.wav.
        Uri uri = data.getData();
        showLoading("读取中...");
        new Thread(() -> {
            AudioEntry entry = buildEntryFromUri(uri, requestCode == REQ_PICK_MAIN ? "main" : "bg");
            runOnUiThread(() -> {
                hideLoading();
                if (entry == null || isFinishing()) {
                    return;
                }
                if (requestCode == REQ_PICK_MAIN) {
                    mainEntry = entry;
                } else {
                    bgEntry = entry;
                }
                // A new input makes any previous result stale, so it is cleared before the UI is redrawn.
                resetResult();
                updateFileUi();
            });
        }).start();
    }

    /**
     * Treats the "url" extra as a local file path and applies the same extension and size rules as
     * picked files before copying it into the cache, so the mix never reads the library's own file
     * directly.
     */
    private void handleBgmLibraryResult(String localPath) {
        if (TextUtils.isEmpty(localPath)) {
            showToast("未获取到背景音乐");
            return;
        }
        File bgmFile = new File(localPath);
        if (!bgmFile.exists()) {
            showToast("背景音乐文件不存在");
            return;
        }
        String extension = extensionOf(bgmFile.getName());
        if (!isAllowedExtension(extension)) {
            showToast("背景音乐格式不支持");
            return;
        }
        if (bgmFile.length() > MAX_FILE_SIZE) {
            showToast("文件大小超过 160MB 上限");
            return;
        }
        // The copy is named with a timestamp and the original extension, e.g.
        // mix_bg_1700000000000.mp3, so repeated picks do not overwrite each other.
        File copiedFile = new File(getCacheDir(), "mix_bg_" + System.currentTimeMillis() + extension);
        showLoading("读取中...");
        new Thread(() -> {
            boolean copied = copyFile(bgmFile, copiedFile);
            runOnUiThread(() -> {
                hideLoading();
                if (isFinishing()) {
                    return;
                }
                if (!copied) {
                    showToast("背景音乐读取失败");
                    return;
                }
                AudioEntry entry = new AudioEntry();
                entry.file = copiedFile;
                // The name shown comes from the source file while size is taken from the copy.
                entry.displayName = bgmFile.getName();
                entry.size = copiedFile.length();
                bgEntry = entry;
                resetResult();
                updateFileUi();
            });
        }).start();
    }

    /**
     * Validates in order: extension from the display name, provider-declared size, then the size
     * of the actual copy, since the declared size may be unknown (-1) or absent. A temporary copy
     * that fails a later check is deleted before returning null.
     */
    private AudioEntry buildEntryFromUri(Uri uri, String type) {
        String displayName = queryDisplayName(uri);
        String extension = extensionOf(displayName);
        if (!isAllowedExtension(extension)) {
            runOnUiThread(() -> showToast("文件格式不支持"));
            return null;
        }
        long declaredSize = querySize(uri);
        // A declared size of -1 means unknown and passes here; the real check happens after
        // copying.
        if (declaredSize > MAX_FILE_SIZE) {
            runOnUiThread(() -> showToast("文件大小超过 160MB 上限"));
            return null;
        }
        File dest = new File(getCacheDir(), "mix_" + type + "_" + System.currentTimeMillis() + extension);
        if (!copyUriToFile(uri, dest)) {
            dest.delete();
            runOnUiThread(() -> showToast("音频文件读取失败"));
            return null;
        }
        long actualSize = dest.length();
        if (actualSize > MAX_FILE_SIZE) {
            dest.delete();
            runOnUiThread(() -> showToast("文件大小超过 160MB 上限"));
            return null;
        }
        AudioEntry entry = new AudioEntry();
        entry.file = dest;
        entry.displayName = displayName;
        // Prefers the copied length; if that is 0 the declared size is used, with -1 clamped to 0
        // so formatFileSize shows the unknown label.
        entry.size = actualSize > 0 ? actualSize : Math.max(declaredSize, 0);
        return entry;
    }

    /**
     * Each slot shows either its pick button or its file row, never both.
     */
    private void updateFileUi() {
        boolean hasMain = mainEntry != null;
        tvPickMain.setVisibility(hasMain ? View.GONE : View.VISIBLE);
        llMainFile.setVisibility(hasMain ? View.VISIBLE : View.GONE);
        if (hasMain) {
            tvMainName.setText(mainEntry.displayName);
            tvMainSize.setText(formatFileSize(mainEntry.size));
        }

        boolean hasBg = bgEntry != null;
        tvPickBg.setVisibility(hasBg ? View.GONE : View.VISIBLE);
        llBgFile.setVisibility(hasBg ? View.VISIBLE : View.GONE);
        if (hasBg) {
            tvBgName.setText(bgEntry.displayName);
            tvBgSize.setText(formatFileSize(bgEntry.size));
        }
    }

    private void startMix() {
        // Unauthenticated users are sent to the login screen and the mix is not started.
        if (!Conf.login) {
            showToast("请先登录");
            startActivity(new Intent(this, Login2Activity.class));
            return;
        }
        // The file existence checks matter because the copies live in the cache directory and can
        // disappear between picking and mixing.
        if (mainEntry == null || !mainEntry.file.exists()) {
            showToast("请选择主音频");
            return;
        }
        if (bgEntry == null || !bgEntry.file.exists()) {
            showToast("请选择背景音乐");
            return;
        }
        // A null result means parseSeconds already showed a toast, so the method just stops.
        Double mainDelay = parseSeconds(etMainDelay);
        if (mainDelay == null) {
            return;
        }
        Double bgTail = parseSeconds(etBgTail);
        if (bgTail == null) {
            return;
        }
        // Both values are seconds and must lie in 0 to 20 inclusive; negatives were already
        // rejected by parseSeconds.
        if (mainDelay > 20) {
            showToast("主音频延迟不能大于 20 秒");
            return;
        }
        if (bgTail > 20) {
            showToast("背景音乐续播不能大于 20 秒");
            return;
        }
        double mainVolume = sbMainVolume.getProgress() / 100.0;
        double bgVolume = sbBgVolume.getProgress() / 100.0;
        boolean loopBg = swLoopBg.isChecked();
        // Clears any old result and stops playback before the request, so a failed mix never
        // leaves the previous result visible.
        resetResult();
        showLoading("合成中...");
        // The callback runs the UI updates directly; a reply without a URL counts as failure even
        // when the call itself succeeded.
        ApiServerClient.getInstance(this).mixAudio(mainEntry.file, bgEntry.file, mainVolume, bgVolume, loopBg,
                mainDelay, bgTail, selectedFormat, new ResultObserver<>(this, false, new ResultListener<FfmpegResult>() {
                    @Override
                    public void complete(FfmpegResult data) {
                        hideLoading();
                        if (data == null || TextUtils.isEmpty(data.getUrl())) {
                            showToast("合成失败，请稍后重试");
                            return;
                        }
                        resultUrl = data.getUrl();
                        resultFileName = data.getFileName();
                        // Releases any player still attached to the previous URL before the new
                        // result is shown.
                        resetPlaybackUi();
                        tvResultName.setText(TextUtils.isEmpty(resultFileName) ? "混音结果" : resultFileName);
                        tvResultSub.setText("链接保留约 7 天");
                        llResult.setVisibility(View.VISIBLE);
                        showToast("合成成功");
                    }

                    @Override
                    public void onError(Throwable ex) {
                        hideLoading();
                        // Falls back to a generic message when the exception is null or carries no
                        // text.
                        String message = ex == null ? null : ex.getLocalizedMessage();
                        showToast(TextUtils.isEmpty(message) ? "合成失败" : message);
                    }
                }));
    }

    /**
     * Returns seconds from the field: blank means 0, a valid non-negative number is returned as
     * is, and null signals invalid input after a toast has been shown. Example: "2.5" gives 2.5,
     * "-1" and "abc" give null.
     */
    private Double parseSeconds(EditText editText) {
        String text = editText.getText().toString().trim();
        if (TextUtils.isEmpty(text)) {
            return 0d;
        }
        try {
            double value = Double.parseDouble(text);
            if (value < 0) {
                showToast("时长不能为负数");
                return null;
            }
            return value;
        } catch (NumberFormatException ex) {
            showToast("请输入有效的数字");
            return null;
        }
    }

    /**
     * Does nothing until a mix result exists; otherwise toggles between pausePlayback and
     * playResult based on playing.
     */
    private void togglePlayback() {
        if (TextUtils.isEmpty(resultUrl)) {
            return;
        }
        if (playing) {
            pausePlayback();
        } else {
            playResult();
        }
    }

    private void playResult() {
        // A prepared player is resumed in place, continuing from where pausePlayback left it.
        if (resultPlayer != null && resultPrepared) {
            try {
                resultPlayer.start();
                playing = true;
                updatePlayIcon();
                handler.removeCallbacks(playTicker);
                handler.post(playTicker);
            } catch (Exception ex) {
                showToast("播放失败");
                resetPlaybackUi();
            }
            return;
        }
        // Any player that exists but is still preparing is released here, so a second tap during
        // buffering restarts preparation from scratch.
        resetPlaybackUi();
        MediaPlayer player = new MediaPlayer();
        resultPlayer = player;
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // Playback starts only once preparation finishes, because prepareAsync returns before the
        // stream is ready; this is also where resultPrepared becomes true.
        player.setOnPreparedListener(mp -> {
            resultPrepared = true;
            int duration = mp.getDuration();
            tvPlayDuration.setText(formatPlayTime(duration / 1000f));
            seekPlay.setProgress(0);
            tvPlayCurrent.setText("00:00");
            try {
                mp.start();
                playing = true;
                updatePlayIcon();
                handler.removeCallbacks(playTicker);
                handler.post(playTicker);
            } catch (Exception ex) {
                showToast("播放失败");
                resetPlaybackUi();
            }
        });
        // Natural end releases the player, so the next tap streams the URL again from the start.
        player.setOnCompletionListener(mp -> resetPlaybackUi());
        player.setOnErrorListener((mp, what, extra) -> {
            showToast("播放失败");
            resetPlaybackUi();
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            return true;
        });
        try {
            player.setDataSource(resultUrl);
            // Streams directly from the result URL; nothing is downloaded for preview.
            player.prepareAsync();
        } catch (Exception ex) {
            showToast("播放失败");
            resetPlaybackUi();
        }
    }

    /**
     * Stops the ticker first and keeps the player and resultPrepared, so a later playResult
     * resumes instead of re-preparing.
     */
    private void pausePlayback() {
        handler.removeCallbacks(playTicker);
        playing = false;
        if (resultPlayer != null && resultPrepared) {
            try {
                resultPlayer.pause();
            } catch (Exception ignored) {
            }
        }
        updatePlayIcon();
    }

    /**
     * Fully tears down playback: the field is cleared before stop and release, and all three flags
     * return to their idle values.
     */
    private void resetPlaybackUi() {
        handler.removeCallbacks(playTicker);
        playing = false;
        resultPrepared = false;
        if (resultPlayer != null) {
            MediaPlayer player = resultPlayer;
            resultPlayer = null;
            try {
                player.stop();
            } catch (Exception ignored) {
            }
            player.release();
        }
        updatePlayIcon();
        // The view check covers calls made before onCreate has bound the views.
        if (seekPlay != null) {
            seekPlay.setProgress(0);
            tvPlayCurrent.setText("00:00");
            tvPlayDuration.setText("00:00");
        }
    }

    private void updatePlayIcon() {
        if (ivPlay == null) {
            return;
        }
        ivPlay.setImageResource(playing ? R.drawable.ic_tool_pause_white : R.drawable.ic_tool_play_white);
        ivPlay.setContentDescription(playing ? "暂停" : "播放");
    }

    /**
     * On devices that still need the storage permission the save is deferred: pendingSave is set
     * and the dialog result decides whether doSaveResult runs.
     */
    private void saveResult() {
        if (TextUtils.isEmpty(resultUrl)) {
            showToast("暂无可保存的音频");
            return;
        }
        if (!hasStoragePermission()) {
            pendingSave = true;
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQ_STORAGE);
            return;
        }
        doSaveResult();
    }

    private void doSaveResult() {
        // URL and file name are captured on the UI thread, so a resetResult during the download
        // does not change what is saved.
        String url = resultUrl;
        String fileName = buildSaveFileName();
        String mimeType = resolveMimeType(fileName);
        showLoading("保存中...");
        // Downloading and writing run on a plain background thread because execute blocks; the
        // result is posted back with runOnUiThread.
        new Thread(() -> {
            boolean success = false;
            Response response = null;
            try {
                Request request = new Request.Builder().url(url).build();
                response = downloadClient.newCall(request).execute();
                if (response.isSuccessful() && response.body() != null) {
                    success = saveToMusic(response.body().byteStream(), fileName, mimeType);
                }
            } catch (Exception ignored) {
            } finally {
                if (response != null) {
                    // Closing the response in finally releases the connection whether the body was
                    // read, failed or was never present.
                    response.close();
                }
            }
            boolean saved = success;
            runOnUiThread(() -> {
                hideLoading();
                // The overlay is hidden first, but the toast is skipped when the activity is
                // already finishing.
                if (isFinishing()) {
                    return;
                }
                showToast(saved ? "已保存到 音乐/加背景音乐" : "保存失败，请稍后重试");
            });
        }).start();
    }

    /**
     * Builds the saved name from the server file name or a default, replaces / \ ? % * : | " < >
     * with underscores, and appends an extension only when none follows the last dot. Example:
     * "mix:1" with no format chosen becomes "mix_1.mp3"; "out.wav" stays "out.wav".
     */
    private String buildSaveFileName() {
        String base = TextUtils.isEmpty(resultFileName) ? "混音结果" : resultFileName;
        base = base.replaceAll("[/\\\\?%*:|\"<>]", "_");
        String extension = "";
        int dot = base.lastIndexOf('.');
        if (dot >= 0 && dot < base.length() - 1) {
            extension = base.substring(dot + 1).toLowerCase(Locale.ROOT);
        }
        if (TextUtils.isEmpty(extension)) {
            extension = TextUtils.isEmpty(selectedFormat) ? "mp3" : selectedFormat;
            base = base + "." + extension;
        }
        return base;
    }

    /**
     * Maps the text after the last dot to a MIME type; no dot, or any unlisted extension, gives
     * audio/mpeg. Example: "a.m4a" gives audio/mp4.
     */
    private String resolveMimeType(String fileName) {
        String extension = "mp3";
        int dot = fileName.lastIndexOf('.');
        if (dot >= 0) {
            extension = fileName.substring(dot + 1).toLowerCase(Locale.ROOT);
        }
        switch (extension) {
            case "wav":
                return "audio/wav";
            case "flac":
                return "audio/flac";
            case "ogg":
                return "audio/ogg";
            case "m4a":
                return "audio/mp4";
            case "aac":
                return "audio/aac";
            default:
                return "audio/mpeg";
        }
    }

    /**
     * Writes the stream into Music/ under a fixed subfolder. Below API 29 it writes a plain file
     * and asks the media scanner to index it; from API 29 it inserts a MediaStore row marked
     * pending, fills it, then clears the pending flag so other apps see only complete files. The
     * input stream is closed in every path.
     */
    private boolean saveToMusic(InputStream input, String fileName, String mimeType) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                File musicDir = new File(
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                        "加背景音乐");
                if (!musicDir.exists() && !musicDir.mkdirs()) {
                    return false;
                }
                File outputFile = new File(musicDir, fileName);
                OutputStream output = new FileOutputStream(outputFile);
                copyStream(input, output);
                MediaScannerConnection.scanFile(this, new String[]{outputFile.getAbsolutePath()},
                        new String[]{mimeType}, null);
                return true;
            }
            ContentResolver resolver = getContentResolver();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH,
                    Environment.DIRECTORY_MUSIC + "/加背景音乐");
            // While IS_PENDING is 1 the entry is hidden from other apps until the update below
            // sets it to 0.
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            Uri collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            Uri itemUri = resolver.insert(collection, values);
            if (itemUri == null) {
                return false;
            }
            try {
                OutputStream output = resolver.openOutputStream(itemUri);
                if (output == null) {
                    // A row with no writable stream is removed so no empty entry is left in the
                    // collection.
                    resolver.delete(itemUri, null, null);
                    return false;
                }
                copyStream(input, output);
                ContentValues updateValues = new ContentValues();
                updateValues.put(MediaStore.MediaColumns.IS_PENDING, 0);
                resolver.update(itemUri, updateValues, null, null);
                return true;
            } catch (Exception ex) {
                // A failed copy deletes the half-written row instead of leaving a partial file
                // visible.
                resolver.delete(itemUri, null, null);
                return false;
            }
        } catch (Exception ex) {
            return false;
        } finally {
            try {
                input.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Copies in 8 KiB chunks and always closes the output, even on failure; the input is left for
     * the caller to close.
     */
    private void copyStream(InputStream input, OutputStream output) throws Exception {
        try {
            byte[] buffer = new byte[8 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            output.flush();
        } finally {
            try {
                output.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * From API 29 MediaStore inserts need no storage permission, and below API 23 permissions are
     * granted at install time, so only API 23 to 28 actually checks WRITE_EXTERNAL_STORAGE.
     */
    private boolean hasStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return true;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQ_STORAGE) {
            return;
        }
        // An empty grant array counts as denied; pendingSave is consumed here so a later unrelated
        // grant cannot trigger a save.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        boolean pending = pendingSave;
        pendingSave = false;
        if (granted && pending) {
            doSaveResult();
        } else {
            showToast("保存需要存储权限");
        }
    }

    private void copyResult() {
        if (TextUtils.isEmpty(resultUrl)) {
            showToast("暂无可复制的链接");
            return;
        }
        // Copies only the result URL as plain text; nothing is downloaded.
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (clipboard == null) {
            return;
        }
        clipboard.setPrimaryClip(ClipData.newPlainText("audio", resultUrl));
        showToast("链接已复制");
    }

    /**
     * Called whenever inputs change or a new mix starts; clearing resultUrl disables play, save
     * and copy until a new result arrives.
     */
    private void resetResult() {
        resetPlaybackUi();
        resultUrl = null;
        resultFileName = null;
        if (llResult != null) {
            llResult.setVisibility(View.GONE);
            tvResultName.setText("");
        }
    }

    private String formatVolume(double volume) {
        // Locale.US keeps a dot as the decimal separator; 0.8 becomes "0.8x".
        return String.format(Locale.US, "%.1fx", volume);
    }

    /**
     * Sizes of 0 or below, including the -1 unknown value, show the unknown label. Example: 1536
     * gives "1.5 KB", 5,242,880 gives "5.0 MB".
     */
    private String formatFileSize(long size) {
        if (size <= 0) {
            return "未知大小";
        }
        if (size < 1024) {
            return size + " B";
        }
        if (size < 1024 * 1024) {
            return String.format(Locale.US, "%.1f KB", size / 1024f);
        }
        return String.format(Locale.US, "%.1f MB", size / (1024f * 1024f));
    }

    /**
     * Exact match against the list, so the argument must already be lower case and include the
     * dot, as extensionOf returns it.
     */
    private boolean isAllowedExtension(String extension) {
        for (String allowed : ALLOWED_EXTENSIONS) {
            if (allowed.equals(extension)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the lower-cased text from the last dot onward including the dot, or empty when there
     * is no dot. Example: "Song.MP3" gives ".mp3", "a." gives "." which the allow list rejects.
     */
    private String extensionOf(String name) {
        if (TextUtils.isEmpty(name)) {
            return "";
        }
        int dot = name.lastIndexOf('.');
        if (dot >= 0) {
            return name.substring(dot).toLowerCase(Locale.ROOT);
        }
        return "";
    }

    /**
     * Prefers the provider's DISPLAY_NAME, then the Uri's last path segment, then "audio"; that
     * final fallback has no extension, so such picks are rejected by the format check.
     */
    private String queryDisplayName(Uri uri) {
        String name = null;
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (index >= 0) {
                    name = cursor.getString(index);
                }
            }
        } catch (Exception ignored) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (TextUtils.isEmpty(name)) {
            name = uri.getLastPathSegment();
        }
        return TextUtils.isEmpty(name) ? "audio" : name;
    }

    /**
     * Returns the provider-declared size, or -1 when the column is missing, null or the query
     * fails; callers treat -1 as unknown.
     */
    private long querySize(Uri uri) {
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(uri, new String[]{OpenableColumns.SIZE}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(OpenableColumns.SIZE);
                if (index >= 0 && !cursor.isNull(index)) {
                    return cursor.getLong(index);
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
     * Streams the content Uri into the given file in 8 KiB chunks; returns false on any failure
     * and leaves deleting a partial file to the caller.
     */
    private boolean copyUriToFile(Uri uri, File outFile) {
        InputStream input = null;
        FileOutputStream output = null;
        try {
            input = getContentResolver().openInputStream(uri);
            if (input == null) {
                return false;
            }
            output = new FileOutputStream(outFile);
            byte[] buffer = new byte[8 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            output.flush();
            return true;
        } catch (Exception ex) {
            return false;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (Exception ignored) {
                }
            }
            if (output != null) {
                try {
                    output.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Same chunked copy as copyUriToFile but from a plain file path, used for library tracks; both
     * streams are closed whatever happens.
     */
    private boolean copyFile(File source, File dest) {
        FileInputStream input = null;
        FileOutputStream output = null;
        try {
            input = new FileInputStream(source);
            output = new FileOutputStream(dest);
            byte[] buffer = new byte[8 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            output.flush();
            return true;
        } catch (Exception ex) {
            return false;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (Exception ignored) {
                }
            }
            if (output != null) {
                try {
                    output.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Floors to whole seconds and formats as mm:ss without rolling into hours. Example: 75.9 gives
     * "01:15", 3725 gives "62:05"; negatives clamp to "00:00".
     */
    private String formatPlayTime(float seconds) {
        int total = Math.max(0, (int) Math.floor(seconds));
        int minutes = total / 60;
        int remaining = total % 60;
        return (minutes < 10 ? "0" : "") + minutes + ":" + (remaining < 10 ? "0" : "") + remaining;
    }

    private void showLoading(String message) {
        // Skipped while finishing, so a late mix or save callback does not show the overlay on a
        // closing screen.
        if (flLoading == null || isFinishing()) {
            return;
        }
        tvLoading.setText(message);
        flLoading.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        if (flLoading != null) {
            flLoading.setVisibility(View.GONE);
        }
    }

    /**
     * Converts dp to pixels with rounding; 32 dp at density 2.75 gives 88 px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes every pending ticker post before releasing the player, so no callback touches a
        // released MediaPlayer.
        handler.removeCallbacksAndMessages(null);
        resetPlaybackUi();
        hideLoading();
    }

    /**
     * Empty touch callbacks so the volume listeners only need to override onProgressChanged.
     */
    private abstract static class SimpleSeekBarListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }
}
