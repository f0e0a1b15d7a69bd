/*
 * Gathers text, voicer, music and speed/pitch/volume, then either speaks the text for a try or
 * writes it to an MP3 and saves it as a work. The chosen voicer and settings live in the static
 * BaseVoiceInfo fields and the "voicer" preferences, so other screens share them; a local
 * broadcast refreshes the strip and music label when they change. tryListen and generate each
 * build a new OnlineTts through newTts, and the generating flag tells the shared OnlineTts
 * callbacks which of the two is running. Saving runs in a fixed chain: the final
 * onSynthesizeFinish calls upload, which creates the record and passes its id to uploadAudio.
 * uploadAudio then starts queryAudio, whose polling ends in done(). Any failing step ends the
 * chain through fail(), which clears generating and closes the loading dialog.
 */
package me.dalretia.text2voice.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import me.dalretia.text2voice.R;
import me.dalretia.text2voice.adapter.TopVoicerAdapter;
import me.dalretia.text2voice.api.ApiServerClient;
import me.dalretia.text2voice.api.ResultListener;
import me.dalretia.text2voice.api.ResultObserver;
import me.dalretia.text2voice.base.BaseActivity;
import me.dalretia.text2voice.base.Conf;
import me.dalretia.text2voice.db.DBManager;
import me.dalretia.text2voice.entity.VoiceText;
import me.dalretia.text2voice.entity.Voicer;
import me.dalretia.text2voice.fragment.HomeFragment;
import me.dalretia.text2voice.uc.Login2Activity;
import me.dalretia.text2voice.utils.BaseVoiceInfo;
import me.dalretia.text2voice.utils.OnlineTts;
import me.dalretia.text2voice.utils.RecentVoicerStore;
import me.dalretia.text2voice.utils.TextMarkUtils;
import me.dalretia.text2voice.view.SmartDialog;
import me.dalretia.voiceread.utils.Utils;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The text-to-speech editor: text (typed, pasted or from a template's "mubanContent"), a voicer,
 * background music and speed/pitch/volume. "试听" speaks the text; "生成" writes it to an MP3,
 * stores it on the server with the music mixed under it and in the local voices table, and opens the export page.
 */
public class Edit2Activity extends BaseActivity implements View.OnClickListener, OnlineTts.Listener {
    /**
     * onActivityResult does not compare these codes: any OK result that carries "content" replaces
     * the text.
     */
    public static final int REQ_PINYIN = 1;
    public static final int REQ_SENSITIVE = 2;
    public static final int REQ_AI_WRITE = 3;
    /** Characters per synthesis: HelpActivity's FAQ gives 50 without VIP, 3000 with it. */
    public static final int MAX_FREE = 50;
    public static final int MAX_VIP = 3000;

    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.ll_voicer_bar)
    LinearLayout llVoicerBar;
    @BindView(R.id.rv_voicers)
    RecyclerView rvVoicers;
    @BindView(R.id.ll_more_voicer)
    LinearLayout llMoreVoicer;
    @BindView(R.id.ll_input_card)
    LinearLayout llInputCard;
    @BindView(R.id.et_content)
    EditText etContent;
    @BindView(R.id.iv_fullscreen)
    ImageView ivFullscreen;
    @BindView(R.id.tv_paste)
    TextView tvPaste;
    @BindView(R.id.tv_sensitive)
    TextView tvSensitive;
    @BindView(R.id.tv_count)
    TextView tvCount;
    @BindView(R.id.iv_clear)
    ImageView ivClear;
    @BindView(R.id.ll_action_bar)
    LinearLayout llActionBar;
    @BindView(R.id.tv_adjust)
    LinearLayout tvAdjust;
    @BindView(R.id.tv_bgm)
    LinearLayout tvBgm;
    @BindView(R.id.tv_bgm_name)
    TextView tvBgmName;
    @BindView(R.id.tv_pause)
    LinearLayout tvPause;
    @BindView(R.id.tv_pinyin)
    LinearLayout tvPinyin;
    @BindView(R.id.tv_ai_write_bottom)
    LinearLayout tvAiWriteBottom;
    @BindView(R.id.ll_bottom_buttons)
    LinearLayout llBottomButtons;
    @BindView(R.id.tv_try)
    TextView tvTry;
    @BindView(R.id.tv_generate)
    TextView tvGenerate;

    private TopVoicerAdapter voicerAdapter;
    private RecentVoicerStore recentStore;
    private SharedPreferences sp;
    /**
     * Only one engine exists at a time, because newTts releases the old one before building the
     * next.
     */
    private OnlineTts tts;
    /** True while the text is being written to a file, false while it is only spoken. */
    private boolean generating;
    /**
     * Set from the engine when the saved file is finished, and read by uploadAudio.
     */
    private String outputPath;
    private SmartDialog smartDialog;
    private MediaPlayer samplePlayer;
    private boolean fullscreen;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Counts queryAudio asks. It is reset after a successful upload, so each generate gets the
     * full count.
     */
    private int pollCount;
    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver voicerReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit2);
        ButterKnife.bind(this);
        // The "voicer" file holds the voicer choice and the adjust values, written by chooseVoicer
        // and the adjust dialog.
        sp = getSharedPreferences("voicer", MODE_PRIVATE);
        recentStore = new RecentVoicerStore(this);
        initView();
        // VoicerActivity and BgmTabFragment announce a new choice with a local ACTION_VOICER.
        voicerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Both are refreshed because the same action reports a voicer pick and a music
                // pick.
                showVoicers();
                showBgm();
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(voicerReceiver, new IntentFilter("ACTION_VOICER"));
    }

    private void initView() {
        toolbar.setTitle("文字转语音");
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());
        voicerAdapter = new TopVoicerAdapter();
        voicerAdapter.setOnVoicerClickListener(this::chooseVoicer);
        rvVoicers.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        rvVoicers.setAdapter(voicerAdapter);
        // One listener serves all these views, and onClick tells them apart by id.
        for (View v : new View[]{llMoreVoicer, ivFullscreen, tvPaste, tvSensitive, ivClear, tvAdjust, tvBgm,
                tvPause, tvPinyin, tvAiWriteBottom, tvTry, tvGenerate}) {
            v.setOnClickListener(this);
        }
        etContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every change, including setText from a template, a result or the
                // clear button.
                updateCount();
            }
        });
        // Optional template text. The cursor is placed at its end.
        String muban = getIntent().getStringExtra("mubanContent");
        if (!TextUtils.isEmpty(muban)) {
            etContent.setText(muban);
            etContent.setSelection(muban.length());
        }
        // Called once directly, because with no template no text change fires.
        updateCount();
        showVoicers();
        showBgm();
        loadRecommendVoicers();
    }

    private int maxLength() {
        // Read on every call, so a change in VIP state shows at the next count update or length
        // check.
        return Utils.isVIP2() ? MAX_VIP : MAX_FREE;
    }

    private void updateCount() {
        // The count is the raw length with spaces and line breaks, while readyText checks the
        // trimmed length. Text of 50 characters plus two trailing spaces shows 52/50 and is still
        // accepted for a non-VIP user.
        tvCount.setText(etContent.getText().length() + "/" + maxLength());
    }

    /** The current voicer first, then the recently used ones. */
    private void showVoicers() {
        List<Voicer> list = new ArrayList<>();
        if (BaseVoiceInfo.voicer != null) {
            list.add(BaseVoiceInfo.voicer);
        }
        // Up to 8 recent voicers follow, and the current one is skipped so it appears only once.
        for (Voicer v : recentStore.top(8)) {
            if (BaseVoiceInfo.voicer == null || !TextUtils.equals(v.getVoicer(), BaseVoiceInfo.voicer.getVoicer())) {
                list.add(v);
            }
        }
        // The selection key is the current voicer's getVoicer, or BaseVoiceInfo.fayinren when no
        // voicer object is set.
        voicerAdapter.setData(list, BaseVoiceInfo.voicer == null ? BaseVoiceInfo.fayinren : BaseVoiceInfo.voicer.getVoicer());
    }

    private void loadRecommendVoicers() {
        ApiServerClient.getInstance(this).getRecommendVoicer(new ResultObserver<>(new ResultListener<List<Voicer>>() {
            @Override
            public void complete(List<Voicer> voicers) {
                // Skipped once the screen is closing, so the adapter is not updated after leaving.
                if (voicers == null || isFinishing()) {
                    return;
                }
                // Recommended voicers fill the strip after the recent ones, without duplicates.
                List<Voicer> recent = recentStore.load();
                // A recommended voicer is added only if no loaded entry has the same getVoicer and
                // fewer than 8 entries are held. With 6 recent entries and 5 new recommendations,
                // only the first 2 are added.
                for (Voicer v : voicers) {
                    boolean known = false;
                    for (Voicer r : recent) {
                        known |= TextUtils.equals(r.getVoicer(), v.getVoicer());
                    }
                    if (!known && recent.size() < 8) {
                        recent.add(v);
                    }
                }
                // Built the same way as showVoicers, with the current voicer first and not
                // repeated.
                List<Voicer> list = new ArrayList<>();
                if (BaseVoiceInfo.voicer != null) {
                    list.add(BaseVoiceInfo.voicer);
                }
                for (Voicer v : recent) {
                    if (BaseVoiceInfo.voicer == null || !TextUtils.equals(v.getVoicer(), BaseVoiceInfo.voicer.getVoicer())) {
                        list.add(v);
                    }
                }
                voicerAdapter.setData(list, BaseVoiceInfo.voicer == null ? BaseVoiceInfo.fayinren : BaseVoiceInfo.voicer.getVoicer());
            }

            // Failures are ignored, and the strip keeps what showVoicers put there.
            @Override
            public void onError(Throwable e) {
            }
        }));
    }

    private void showBgm() {
        // No music counts when the object is null or its URL is empty.
        boolean none = BaseVoiceInfo.bgmMusic == null || TextUtils.isEmpty(BaseVoiceInfo.bgmMusic.getAudioUrl());
        tvBgmName.setText(none ? "无背景音乐" : BaseVoiceInfo.bgmMusic.getName());
    }

    /** A VIP voicer is refused without VIP, as in VoicerActivity; the pick also plays its sample. */
    private boolean checkVip(Voicer voicer) {
        // A null voicer passes this check. Generation can then go ahead with only
        // BaseVoiceInfo.fayinren, and upload sends id 0 with that name.
        if (voicer != null && voicer.isVip() && !Utils.isVIP2()) {
            showToast("VIP发音人，请开通VIP后使用");
            return false;
        }
        return true;
    }

    private void chooseVoicer(Voicer voicer) {
        if (!checkVip(voicer)) {
            return;
        }
        // The pick goes into the shared static fields for other screens. It is also written to
        // preferences under several keys as the voicer and its JSON, so it can be restored later.
        BaseVoiceInfo.voicer = voicer;
        BaseVoiceInfo.fayinren = voicer.getVoicer();
        BaseVoiceInfo.type = voicer.getType() == null ? "" : voicer.getType();
        String json = new Gson().toJson(voicer);
        sp.edit().putString("speaker", BaseVoiceInfo.fayinren).putString("type", voicer.getType())
                .putString("voicers2", json).putString("savedVoicer", json).apply();
        // Saving to the recent store makes the pick show in the strip at the next refresh.
        recentStore.save(voicer);
        voicerAdapter.setSelected(voicer.getVoicer());
        playSample(voicer);
    }

    private void playSample(Voicer voicer) {
        // Any sample still playing is released first, so only one plays at a time.
        stopSample();
        if (TextUtils.isEmpty(voicer.getAudioUrl())) {
            return;
        }
        try {
            samplePlayer = new MediaPlayer();
            samplePlayer.setDataSource(voicer.getAudioUrl());
            // The sample starts when prepared and is released on completion, which also clears the
            // playing mark.
            samplePlayer.setOnPreparedListener(MediaPlayer::start);
            samplePlayer.setOnCompletionListener(mp -> stopSample());
            samplePlayer.prepareAsync();
            voicerAdapter.setPlaying(voicer.getVoicer());
        } catch (Exception e) {
            // A bad URL or a failed setup releases the player and clears the playing mark.
            stopSample();
        }
    }

    private void stopSample() {
        if (samplePlayer != null) {
            samplePlayer.release();
            samplePlayer = null;
        }
        if (voicerAdapter != null) {
            // An empty id clears the playing mark in the strip.
            voicerAdapter.setPlaying("");
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.ll_more_voicer) {
            startActivity(new Intent(this, VoicerActivity.class));
        } else if (id == R.id.iv_fullscreen) {
            // Full screen hides the voicer strip and the tools so the text gets the whole window.
            fullscreen = !fullscreen;
            llVoicerBar.setVisibility(fullscreen ? View.GONE : View.VISIBLE);
            llActionBar.setVisibility(fullscreen ? View.GONE : View.VISIBLE);
        } else if (id == R.id.tv_paste) {
            ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = cm == null ? null : cm.getPrimaryClip();
            // A missing clipboard service, an empty clip and a first item without text all give
            // the same message.
            if (clip == null || clip.getItemCount() == 0 || TextUtils.isEmpty(clip.getItemAt(0).getText())) {
                showToast("剪贴板没有文字");
                return;
            }
            // The text is inserted at the start of the current selection.
            etContent.getText().insert(etContent.getSelectionStart(), clip.getItemAt(0).getText());
        } else if (id == R.id.iv_clear) {
            etContent.setText("");
        } else if (id == R.id.tv_sensitive) {
            // The screen opens only when the trimmed text is not empty, but it receives the
            // untrimmed text.
            if (checkText() != null) {
                startActivityForResult(new Intent(this, SensitiveCheckActivity.class)
                        .putExtra(SensitiveCheckActivity.EXTRA_TEXT, etContent.getText().toString()), REQ_SENSITIVE);
            }
        } else if (id == R.id.tv_pinyin) {
            if (checkText() != null) {
                startActivityForResult(new Intent(this, PinyinCorrectActivity.class)
                        .putExtra(PinyinCorrectActivity.EXTRA_TEXT, etContent.getText().toString()), REQ_PINYIN);
            }
        } else if (id == R.id.tv_ai_write_bottom) {
            startActivityForResult(new Intent(this, AiWriteActivity.class), REQ_AI_WRITE);
        } else if (id == R.id.tv_pause) {
            showPauseDialog();
        } else if (id == R.id.tv_adjust) {
            showAdjustDialog();
        } else if (id == R.id.tv_bgm) {
            startActivity(new Intent(this, BgmActivity.class));
        } else if (id == R.id.tv_try) {
            tryListen();
        } else if (id == R.id.tv_generate) {
            generate();
        }
    }

    /** The trimmed text, or null (with its message) when it is empty. */
    private String checkText() {
        String text = etContent.getText().toString().trim();
        if (text.isEmpty()) {
            showToast("请输入要转换的文字");
            return null;
        }
        return text;
    }

    private void showPauseDialog() {
        final String[] items = {"0.5秒", "1秒", "2秒", "3秒"};
        // The two arrays run in parallel: picking "2秒" passes 2.0 to TextMarkUtils.pauseMark.
        final double[] seconds = {0.5, 1, 2, 3};
        // Math.max turns a selection start of -1, when there is no cursor, into an insert at the
        // start.
        new AlertDialog.Builder(this).setTitle("插入停顿").setItems(items, (d, which) ->
                etContent.getText().insert(Math.max(0, etContent.getSelectionStart()), TextMarkUtils.pauseMark(seconds[which])))
                .show();
    }

    private void showAdjustDialog() {
        View view = getLayoutInflater().inflate(R.layout.dialog_adjust, null);
        final SeekBar sbSpeed = view.findViewById(R.id.sb_speed);
        final SeekBar sbPitch = view.findViewById(R.id.sb_pitch);
        final SeekBar sbVolume = view.findViewById(R.id.sb_volume);
        // The stored strings are parsed, and any value that cannot be read starts the bar at 50.
        sbSpeed.setProgress(parse(BaseVoiceInfo.yusu));
        sbPitch.setProgress(parse(BaseVoiceInfo.yindiao));
        sbVolume.setProgress(parse(BaseVoiceInfo.yinliang));
        new AlertDialog.Builder(this).setTitle("语速 / 音调 / 音量").setView(view)
                .setPositiveButton("确定", (d, w) -> {
                    BaseVoiceInfo.yusu = String.valueOf(sbSpeed.getProgress());
                    BaseVoiceInfo.yindiao = String.valueOf(sbPitch.getProgress());
                    BaseVoiceInfo.yinliang = String.valueOf(sbVolume.getProgress());
                    sp.edit().putString("yusu", BaseVoiceInfo.yusu).putString("yindiao", BaseVoiceInfo.yindiao)
                            .putString("yinliang", BaseVoiceInfo.yinliang).apply();
                })
                .setNegativeButton("取消", null).show();
    }

    private static int parse(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            // Integer.parseInt throws NumberFormatException for null as well as for non-numbers,
            // so both give 50.
            return 50;
        }
    }

    /** Checks text, voicer and length; null when something is refused. */
    private String readyText() {
        // Checks run in order: empty text, then a VIP voicer, then length. The first refusal shows
        // its own toast.
        String text = checkText();
        if (text == null || !checkVip(BaseVoiceInfo.voicer)) {
            return null;
        }
        // The length is checked after trimming: without VIP, 50 characters pass and 51 are
        // refused.
        if (text.length() > maxLength()) {
            showToast(Utils.isVIP2() ? "单次最多合成" + MAX_VIP + "字" : "非VIP用户单次最多合成" + MAX_FREE + "字，开通VIP可合成" + MAX_VIP + "字");
            return null;
        }
        return text;
    }

    private OnlineTts newTts() {
        if (tts != null) {
            tts.release();
        }
        // Built from the current shared voicer and the parsed pitch, speed and volume, in that
        // order, with 50 used for any value that cannot be read.
        tts = new OnlineTts(this, this, BaseVoiceInfo.voicer, parse(BaseVoiceInfo.yindiao),
                parse(BaseVoiceInfo.yusu), parse(BaseVoiceInfo.yinliang));
        return tts;
    }

    private void tryListen() {
        // A second tap while a try is speaking stops it. During generation this branch is skipped,
        // so a try clears generating and replaces the generating engine.
        if (tts != null && !generating && tts.isSpeaking()) {
            tts.stop();
            tvTry.setText("试听");
            return;
        }
        String text = readyText();
        if (text == null) {
            return;
        }
        generating = false;
        tvTry.setText("停止");
        newTts().speak(text, false, true);
    }

    private void generate() {
        String text = readyText();
        if (text == null) {
            return;
        }
        // Only generating needs a login; a try does not.
        if (!Conf.login || Conf.user == null) {
            showToast("请登录");
            startActivity(new Intent(this, Login2Activity.class));
            return;
        }
        generating = true;
        showLoading("正在合成中...");
        // The file name carries the current time in milliseconds.
        new File(Conf.VOICE_PATH).mkdirs();
        newTts().speak(text, true, false, Conf.VOICE_PATH + "tts_" + System.currentTimeMillis() + ".mp3");
    }

    private void showLoading(String msg) {
        // The dialog is built once and reused, and each call only updates its message, as the
        // percentage updates do.
        if (smartDialog == null) {
            smartDialog = new SmartDialog(this, R.style.loadingDialog, R.layout.layout_loading);
            smartDialog.setCanceledOnTouchOutside(false);
        }
        smartDialog.show();
        TextView tv = smartDialog.findViewById(R.id.tv_progress);
        if (tv != null) {
            tv.setText(msg);
        }
    }

    private void hideLoading() {
        if (smartDialog != null && smartDialog.isShowing()) {
            smartDialog.dismiss();
        }
    }

    /**
     * Ends the generate path at any step. The written MP3 stays on disk.
     */
    private void fail(String msg) {
        generating = false;
        hideLoading();
        showToast(msg);
    }

    /** Creates the text record on the server, then uploads the MP3 with the chosen music. */
    private void upload(final String text) {
        showLoading("正在保存...");
        final Voicer voicer = BaseVoiceInfo.voicer;
        // Missing music sends an empty string, both in the record and with the upload.
        final String bgmUrl = BaseVoiceInfo.bgmMusic == null || BaseVoiceInfo.bgmMusic.getAudioUrl() == null
                ? "" : BaseVoiceInfo.bgmMusic.getAudioUrl();
        // The title is the first 10 characters: a 25-character text gives its first 10.
        String title = text.length() > 10 ? text.substring(0, 10) : text;
        // The record gets the speed and volume values. With no voicer object it gets id 0 and the
        // fayinren name.
        ApiServerClient.getInstance(this).addReadText(Conf.user.getUserId(), title, text,
                voicer == null ? 0 : voicer.getId(), parse(BaseVoiceInfo.yusu), parse(BaseVoiceInfo.yinliang), bgmUrl,
                false, "", voicer == null ? BaseVoiceInfo.fayinren : voicer.getName(), "", "", "",
                new ResultObserver<>(new ResultListener<ResponseBody>() {
                    @Override
                    public void complete(ResponseBody body) throws IOException, JSONException {
                        JSONObject object = new JSONObject(body.string());
                        if (object.optInt("code") != 0) {
                            fail("保存失败：" + object.optString("msg"));
                            return;
                        }
                        // "data" is read as the new record id, and optInt gives 0 when it is
                        // missing.
                        uploadAudio(object.optInt("data"), bgmUrl);
                    }

                    @Override
                    public void onError(Throwable e) {
                        fail("保存失败：" + e.getLocalizedMessage());
                    }
                }));
    }

    private void uploadAudio(final int id, String bgmUrl) {
        // Reads the file whose path onSynthesizeFinish stored.
        File file = new File(outputPath);
        RequestBody body = RequestBody.create(MediaType.parse("audio/mp3"), file);
        MultipartBody.Part part = MultipartBody.Part.createFormData("file", file.getName(), body);
        ApiServerClient.getInstance(this).upLoadAudioMp3(Conf.user.getUserId(), id, bgmUrl, true, part,
                new ResultObserver<>(new ResultListener<ResponseBody>() {
                    @Override
                    public void complete(ResponseBody responseBody) throws IOException, JSONException {
                        JSONObject object = new JSONObject(responseBody.string());
                        if (object.optInt("code") != 0) {
                            fail("上传失败：" + object.optString("msg"));
                            return;
                        }
                        pollCount = 0;
                        // The first ask is sent at once, without a delay.
                        queryAudio(id);
                    }

                    @Override
                    public void onError(Throwable e) {
                        fail("上传失败：" + e.getLocalizedMessage());
                    }
                }));
    }

    /** The server may mix the music after answering: asks every 2 s, at most 30 times. */
    private void queryAudio(final int id) {
        ApiServerClient.getInstance(this).findReadTextById(id, new ResultObserver<>(new ResultListener<VoiceText>() {
            @Override
            public void complete(VoiceText voiceText) {
                if (voiceText != null && !TextUtils.isEmpty(voiceText.getAudioUrl())) {
                    done(voiceText);
                } else if (++pollCount < 30) {
                    handler.postDelayed(() -> queryAudio(id), 2000);
                } else {
                    fail("合成超时，请稍后在列表中查看");
                }
            }

            @Override
            public void onError(Throwable e) {
                // A request error ends the polling at once, without a retry.
                fail("查询失败：" + e.getLocalizedMessage());
            }
        }));
    }

    private void done(VoiceText voiceText) {
        generating = false;
        hideLoading();
        showToast("生成成功");
        // 搜索 looks in the local voices table, so the work gets its row there as HeChengActivity adds one.
        DBManager dbManager = new DBManager(this);
        dbManager.add(HomeFragment.toText2Voice(voiceText));
        dbManager.closeDB();
        // HomeFragment reloads its list on ACTION_REFRESH.
        sendBroadcast(new Intent("ACTION_REFRESH"));
        Intent intent = new Intent(this, ExportActivity.class);
        // The id is passed as a string.
        intent.putExtra("text_id", String.valueOf(voiceText.getId()));
        intent.putExtra("title", voiceText.getTitle());
        intent.putExtra("content", voiceText.getContent());
        intent.putExtra("audio_url", voiceText.getAudioUrl());
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Pinyin, sensitive-word and AI writing screens all answer with "content".
        if (resultCode == RESULT_OK && data != null && data.getStringExtra("content") != null) {
            // Pinyin, sensitive-word and AI writing screens all answer with "content".
            String content = data.getStringExtra("content");
            etContent.setText(content);
            etContent.setSelection(content.length());
        }
    }

    @Override
    public void onSynthesizeStart(String utteranceId) {
    }

    @Override
    public void onSynthesizeDataArrived(String utteranceId, byte[] audio, int textLength) {
        // Percentages show only while generating, taken from tts.getProgress on a scale of 100.
        if (generating) {
            showLoading("正在合成中..." + tts.getProgress(utteranceId, 100) + "%");
        }
    }

    @Override
    public void onSynthesizeFinish(String utteranceId) {
        // With save on, the last chunk's finish means the file is complete.
        if (generating && String.valueOf(tts.getUID()).equals(utteranceId)) {
            outputPath = tts.getOutputPath();
            // The editor is read again at this point and trimmed, so the saved text and its title
            // come from the current contents.
            upload(etContent.getText().toString().trim());
        } else if (!generating && String.valueOf(tts.getUID()).equals(utteranceId)) {
            // The try has ended, so the button returns to its idle label.
            tvTry.setText("试听");
        }
    }

    @Override
    public void onSpeechStart(String utteranceId) {
    }

    @Override
    public void onSpeechProgressChanged(String utteranceId, int progress) {
    }

    @Override
    public void onSpeechFinish(String utteranceId) {
    }

    @Override
    public void onError(String utteranceId, String message) {
        // The label is reset in both cases. While generating, fail also clears the flag and closes
        // the dialog.
        tvTry.setText("试听");
        if (generating) {
            fail(message);
        } else {
            showToast(message);
        }
    }

    @Override
    protected void onDestroy() {
        // Drops any queued queryAudio so no poll runs after destroy.
        handler.removeCallbacksAndMessages(null);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(voicerReceiver);
        if (tts != null) {
            tts.release();
        }
        stopSample();
        hideLoading();
        super.onDestroy();
    }
}
