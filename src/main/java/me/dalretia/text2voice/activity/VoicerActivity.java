/*
 * Lets the user pick a synthesis voice on a two-pane screen: a fixed category list on the left
 * and, on the right, either the voicers loaded for that category or the user's own cloned voices
 * behind a create card. Switching category clears all per-category lists, stops any preview and
 * bumps a sequence number, so late replies for an older category are dropped. Voicers can be
 * filtered by keyword, starred or unstarred, previewed from their sample URL, and picked. Cloned
 * voices can be previewed by synthesizing a fixed phrase, deleted, or picked. Either pick sets the
 * global BaseVoiceInfo fields, saves them to the "voicer" preferences, sends a local
 * "ACTION_VOICER" broadcast and closes the screen.
 */
package me.dalretia.text2voice.activity;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import me.dalretia.text2voice.R;
import me.dalretia.text2voice.api.ApiServerClient;
import me.dalretia.text2voice.api.ResultListener;
import me.dalretia.text2voice.api.ResultObserver;
import me.dalretia.text2voice.base.BaseAppActivity;
import me.dalretia.text2voice.base.Conf;
import me.dalretia.text2voice.entity.PreviewResult;
import me.dalretia.text2voice.entity.VoiceClonePage;
import me.dalretia.text2voice.entity.VoiceCloneVoice;
import me.dalretia.text2voice.entity.Voicer;
import me.dalretia.text2voice.uc.Login2Activity;
import me.dalretia.text2voice.utils.AudioPreviewPlayer;
import me.dalretia.text2voice.utils.BaseVoiceInfo;
import me.dalretia.text2voice.view.CircleImageView;
import me.dalretia.text2voice.view.SmartDialog;
import me.dalretia.voiceread.utils.Utils;

/**
 * 选择配音秀配音人：左侧分类（收藏/克隆/推荐 + 固定 type 分类），右侧卡片列表。
 * <p>
 * 分类键为 {@code clone} 时，右侧为当前用户的克隆音色列表，
 * 点选即作为合成音色写入 {@link BaseVoiceInfo#voicer}。
 */
public class VoicerActivity extends BaseAppActivity {

    /**
     * 指定初始分类的 intent extra（值为分类下标）。
     */
    public static final String EXTRA_CATEGORY = "extra_category";

    /**
     * 普通 type 分类在 {@link #categoryTypes} 中的起始下标（前两项为收藏与克隆）。
     */
    private static final int CATEGORY_OFFSET = 2;

    /**
     * Fields annotated with BindView are filled by ButterKnife.bind in onCreate and stay null
     * until then, so nothing may touch them earlier.
     */
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.et_search)
    EditText etSearch;
    @BindView(R.id.rv_category)
    RecyclerView rvCategory;
    @BindView(R.id.rv_voicer_list)
    RecyclerView rvVoicerList;
    @BindView(R.id.tv_empty)
    TextView tvEmpty;

    /**
     * 左侧分类名
     */
    private final String[] categories = new String[]{"我的收藏", "我的声音", "推荐", "女青年", "男青年",
            "方言发音人", "童声老年人", "卡通人物", "外语发音人", "通用自然", "有声书", "角色扮演", "客服场景", "其他"};
    /**
     * 对应 type 字段值（收藏单独处理；克隆用独立的 {@code clone} 分类键）
     */
    private final String[] categoryTypes = new String[]{"collect", "clone", "rec", "nvqing", "nanqing",
            "fangyan", "tongsheng", "katong", "waiyu", "tongyong", "yousheng", "juese", "kefu", "other"};

    /**
     * Index into both categories and categoryTypes, which line up position by position. Index 0
     * switches the right list to the collection, 1 to clone mode and 2 or more to a type fetch.
     * Both adapters read this field directly.
     */
    private int selectedCategory = 2;
    /**
     * 每次切换分类递增，用于识别已过期的分类请求结果
     */
    private int categoryRequestSeq;
    /**
     * 当前分类下的全部发音人（未过滤）
     */
    private final List<Voicer> allVoicers = new ArrayList<>();
    /**
     * 当前展示的发音人（经搜索过滤）
     */
    private final List<Voicer> shownVoicers = new ArrayList<>();
    /**
     * 已被当前用户收藏的发音人 id（用于收藏图标高亮）
     */
    private final Set<Integer> collectedIds = new HashSet<>();
    /**
     * Already trimmed by the search watcher. Empty means applyFilter keeps every loaded voicer.
     */
    private String searchKeyword = "";

    /**
     * Opened in initView as the private file "voicer". Both select methods write the same keys to
     * it, so the most recent pick overwrites the previous one.
     */
    private SharedPreferences sp;
    /**
     * Created on first use by showLoading and reused afterwards. It is shared by category loads,
     * clone previews and deletes, so any dismissLoading hides it for all of them.
     */
    private SmartDialog smartDialog;
    private CategoryAdapter categoryAdapter;
    /**
     * Its item count and view types depend on selectedCategory and the three lists. Each change to
     * those must be followed by notifyDataSetChanged.
     */
    VoicerAdapter voicerAdapter;

    /**
     * 当前分类下的克隆音色（仅 clone 分类可见）
     */
    final List<VoiceCloneVoice> cloneVoices = new ArrayList<>();
    /**
     * 当前试听的音色 voiceId（试听中/播放中用于切换按钮与动画）
     */
    String previewingVoiceId = "";
    /**
     * 克隆音色试听播放器
     */
    private AudioPreviewPlayer previewPlayer;
    /**
     * 发音人试听音频播放器
     */
    private MediaPlayer samplePlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView must run before ButterKnife.bind, and bind before initView, because
        // initView uses the bound views.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voicer);
        ButterKnife.bind(this);
        initView();
    }

    private void initView() {
        // Must be opened before either select method runs, because both write through sp.
        sp = getSharedPreferences("voicer", MODE_PRIVATE);

        // toolbar 效果
        toolbar.setContentInsetStartWithNavigation(0);
        setSupportActionBar(toolbar);
        // The navigation arrow closes the picker without changing the current voicer.
        toolbar.setNavigationOnClickListener(v -> finish());

        // 搜索：按关键字过滤当前分类
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Stores the trimmed text, so "  abc " filters by "abc" and whitespace-only input
                // clears the filter. Each keystroke re-filters the already loaded list; no request
                // is sent.
                searchKeyword = s == null ? "" : s.toString().trim();
                applyFilter();
            }
        });

        // 左侧分类
        rvCategory.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        categoryAdapter = new CategoryAdapter();
        rvCategory.setAdapter(categoryAdapter);

        // 右侧列表
        rvVoicerList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // The adapter must exist before loadCategory, which notifies it through applyFilter.
        voicerAdapter = new VoicerAdapter();
        rvVoicerList.setAdapter(voicerAdapter);

        // 初始选中分类：优先 intent 指定，其次当前已选音色所属分类，默认「推荐」
        int extra = getIntent().getIntExtra(EXTRA_CATEGORY, -1);
        // The extra defaults to -1, and any value outside 0..13 is ignored. For example, 5 opens
        // "方言发音人" directly, while 20 falls back to initialCategory.
        if (extra >= 0 && extra < categories.length) {
            selectedCategory = extra;
        } else {
            selectedCategory = initialCategory();
        }
        categoryAdapter.setSelected(selectedCategory);
        // Starts the first fetch. Category 0 or 1 without login redirects to the login screen and
        // falls back to category 2.
        loadCategory(selectedCategory);
    }

    /**
     * 根据当前已选音色推断应高亮的分类
     */
    private int initialCategory() {
        // No current voicer means the recommended category, index 2.
        if (BaseVoiceInfo.voicer == null) {
            return 2;
        }
        // 已选克隆音色 -> 落到独立的 clone 分类
        if ("clone".equals(BaseVoiceInfo.voicer.getCompany())) {
            // A picked clone is recognised only by company "clone", which selectCloneVoice sets.
            return 1;
        }
        String t = BaseVoiceInfo.voicer.getType();
        if (TextUtils.isEmpty(t)) {
            return 2;
        }
        // The type may hold several comma-separated values. The first token that matches any
        // category wins, so "nvqing, rec" splits into "nvqing" and " rec" and returns 3. Scanning
        // starts at CATEGORY_OFFSET, so "collect" and "clone" are never matched here.
        for (String tp : t.split(",")) {
            for (int i = CATEGORY_OFFSET; i < categoryTypes.length; i++) {
                if (tp.trim().equals(categoryTypes[i])) {
                    return i;
                }
            }
        }
        // Reached when no token matches a known type.
        return 2;
    }

    private void loadCategory(int catIndex) {
        // Sets the category first so that applyFilter, updateEmptyView and the adapter's view type
        // all see the new mode.
        selectedCategory = catIndex;
        // Each switch gets a new number. Callbacks compare their captured seq with the current one
        // and ignore results for a category the user has already left.
        final int seq = ++categoryRequestSeq;
        categoryAdapter.setSelected(catIndex);
        allVoicers.clear();
        collectedIds.clear();
        cloneVoices.clear();
        // Any running preview is stopped so that no play icon or animation carries over to the
        // next list.
        stopPreview();
        // Runs on the emptied list so the old cards vanish and the empty view is set at once,
        // before the request returns.
        applyFilter();

        // 克隆分类：改为拉取当前用户的克隆音色列表
        if (catIndex == 1) {
            // Clone mode uses cloneVoices instead of allVoicers and does not use the search
            // filter.
            loadCloneVoices();
            return;
        }

        if (catIndex == 0) { // 我的收藏
            // Not logged in: opens the login screen and reloads the recommended category. The
            // recursion stops there because index 2 takes the type branch.
            if (!Conf.login) {
                showToast("请先登录");
                startActivity(new Intent(this, Login2Activity.class));
                selectedCategory = 2;
                categoryAdapter.setSelected(2);
                loadCategory(selectedCategory);
                return;
            }
            showLoading();
            ApiServerClient.getInstance(this)
                    .findCollectVoicerList(new ResultObserver<>(new ResultListener<List<Voicer>>() {
                        @Override
                        public void complete(List<Voicer> data) {
                            // A stale reply is dropped. Its loading dialog is left to the newer
                            // request, which dismisses it when it completes.
                            if (seq != categoryRequestSeq) {
                                return;
                            }
                            dismissLoading();
                            // Every voicer in the collection is starred by definition, so
                            // collectedIds is filled from the same list without a second query.
                            if (data != null) {
                                for (Voicer v : data) {
                                    collectedIds.add(v.getId());
                                }
                                allVoicers.addAll(data);
                            }
                            applyFilter();
                        }

                        @Override
                        public void onError(Throwable e) {
                            dismissLoading();
                            // On failure the list stays empty and applyFilter shows the "暂无收藏发音人"
                            // empty text.
                            showToast("加载失败，请稍后重试");
                            applyFilter();
                        }
                    }));
            return;
        }

        // 普通分类：根据 type 拉取
        String type = categoryTypes[catIndex];
        showLoading();
        ApiServerClient.getInstance(this)
                .getVoicerList(type, new ResultObserver<>(new ResultListener<List<Voicer>>() {
                    @Override
                    public void complete(List<Voicer> data) {
                        if (seq != categoryRequestSeq) {
                            return;
                        }
                        dismissLoading();
                        if (data != null) {
                            allVoicers.addAll(data);
                        }
                        applyFilter();
                        // The stars are filled in by a second request, after the cards are already
                        // on screen.
                        queryCollectedIds();
                    }

                    @Override
                    public void onError(Throwable e) {
                        dismissLoading();
                        applyFilter();
                    }
                }));
    }

    /**
     * 查询当前列表中哪些发音人已被收藏（仅登录用户）
     */
    private void queryCollectedIds() {
        // Guests never see stars, and an empty list needs no query.
        if (!Conf.login || allVoicers.isEmpty()) {
            return;
        }
        // Sends the id of every loaded voicer, not only the filtered ones, so stars stay right
        // while the keyword changes.
        List<Integer> ids = new ArrayList<>();
        for (Voicer v : allVoicers) {
            ids.add(v.getId());
        }
        // Reads the current seq without incrementing it, so this request belongs to the category
        // that started it.
        final int seq = categoryRequestSeq;
        ApiServerClient.getInstance(this)
                .findCollectedVoicerIds(ids, new ResultObserver<>(new ResultListener<List<Integer>>() {
                    @Override
                    public void complete(List<Integer> data) {
                        if (seq != categoryRequestSeq) {
                            return;
                        }
                        // Replaces rather than merges: the server's answer is the full starred set
                        // for this list.
                        collectedIds.clear();
                        if (data != null) {
                            collectedIds.addAll(data);
                        }
                        voicerAdapter.notifyDataSetChanged();
                    }

                    // Failure leaves every star unlit. The list itself is still usable.
                    @Override
                    public void onError(Throwable e) {
                    }
                }));
    }

    /**
     * 加载克隆音色分类的数据：当前用户自己的克隆音色列表。
     * 仅登录用户可用。
     */
    private void loadCloneVoices() {
        // Same login fallback as the collection category: open the login screen and reload
        // category 2.
        if (!Conf.login) {
            showToast("请先登录");
            startActivity(new Intent(this, Login2Activity.class));
            selectedCategory = 2;
            categoryAdapter.setSelected(2);
            loadCategory(selectedCategory);
            return;
        }
        showLoading();
        ApiServerClient.getInstance(this)
                .listVoice(0, 50, new ResultObserver<>(new ResultListener<VoiceClonePage>() {
                    @Override
                    public void complete(VoiceClonePage data) {
                        dismissLoading();
                        // Cleared again here because onResume calls this method without going
                        // through loadCategory's reset.
                        cloneVoices.clear();
                        if (data != null && data.getVoices() != null) {
                            cloneVoices.addAll(data.getVoices());
                        }
                        voicerAdapter.notifyDataSetChanged();
                        // Clone mode shows its empty text only when no clone voices came back. The
                        // create card itself is still counted.
                        updateEmptyView();
                    }

                    @Override
                    public void onError(Throwable e) {
                        dismissLoading();
                        voicerAdapter.notifyDataSetChanged();
                        updateEmptyView();
                    }
                }));
    }

    /**
     * 试听某个克隆音色：用固定试听文案合成后播放。再点同一个=停止；点另一个=切换。
     */
    private void previewCloneVoice(VoiceCloneVoice v) {
        // Without a voice id there is nothing to synthesize, and an empty id would match the empty
        // previewingVoiceId.
        if (v == null || TextUtils.isEmpty(v.getVoiceId())) {
            return;
        }
        if (previewPlayer == null) {
            // Created on first preview. onDestroy releases it and sets it to null, which the reply
            // check below relies on.
            previewPlayer = new AudioPreviewPlayer(this);
        }
        // 再点同一个：停止试听
        if (v.getVoiceId().equals(previewingVoiceId)) {
            stopPreview();
            return;
        }
        // Stops any other preview, whether a sample or a clone, before switching. This also resets
        // previewingVoiceId.
        stopPreview();
        previewingVoiceId = v.getVoiceId();
        // Marks the new voice at once, so its button reads "停止" while synthesis is still pending.
        voicerAdapter.notifyDataSetChanged();
        // 合成请求期间展示 loading
        showLoading();
        ApiServerClient.getInstance(this)
                .cloneTts("你好，这是我的专属音色，很高兴为你服务。", v.getVoiceId(), "mp3",
                        new ResultObserver<>(new ResultListener<PreviewResult>() {
                            @Override
                            public void complete(PreviewResult data) {
                                // Drops the reply if the screen was destroyed (player set to null)
                                // or the user stopped or switched preview meanwhile. A later call
                                // to stopPreview hides the loading dialog in that case.
                                if (previewPlayer == null || !v.getVoiceId().equals(previewingVoiceId)) {
                                    return;
                                }
                                dismissLoading();
                                // Plays only when Base64 audio came back. A missing or empty
                                // payload falls through to the failure toast.
                                if (data != null && !TextUtils.isEmpty(data.getAudioBase64())) {
                                    previewPlayer.playBase64(data.getAudioBase64(), "mp3",
                                            new AudioPreviewPlayer.OnStateListener() {
                                                @Override
                                                public void onComplete() {
                                                    // Natural end of playback resets the button and
                                                    // previewingVoiceId.
                                                    stopPreview();
                                                }

                                                @Override
                                                public void onError(String message) {
                                                    stopPreview();
                                                    VoicerActivity.this.showToast(message);
                                                }

                                                @Override
                                                public void onStart() {
                                                }
                                            });
                                    return;
                                }
                                stopPreview();
                                showToast("试听失败，请稍后重试");
                            }

                            @Override
                            public void onError(Throwable e) {
                                dismissLoading();
                                stopPreview();
                                showToast("试听失败，请稍后重试");
                            }
                        }));
    }

    /**
     * 试听某个配音秀发音人：播放该发音人自带的试听音频。
     * 再点同一个=停止；点另一个=切换。
     */
    private void previewVoicer(Voicer voicer) {
        if (voicer == null || TextUtils.isEmpty(voicer.getVoicer())) {
            return;
        }
        // A voicer's preview key is its voicer string. It shares previewingVoiceId with clone
        // previews, so only one preview of either kind runs at a time.
        String key = voicer.getVoicer();
        if (key.equals(previewingVoiceId)) { // 再点停止
            stopPreview();
            return;
        }
        // Checked after the stop toggle, so a voicer without audio can still be stopped; with no
        // URL nothing starts.
        if (TextUtils.isEmpty(voicer.getAudioUrl())) { // 无试听音频：提示后返回
            showToast("该发音人暂无试听音频");
            return;
        }
        stopPreview(); // 停止旧试听
        previewingVoiceId = key;
        voicerAdapter.notifyDataSetChanged();
        // 异步准备试听音频，准备好后播放、播完回到未播态；失败时收起并提示
        try {
            // A new MediaPlayer for each preview. stopPreview releases the previous one, so at
            // most one exists at a time.
            samplePlayer = new MediaPlayer();
            samplePlayer.setDataSource(voicer.getAudioUrl());
            // prepareAsync finishes later. If the user switched or stopped meanwhile, the key no
            // longer matches and playback is skipped.
            samplePlayer.setOnPreparedListener(mp -> {
                if (key.equals(previewingVoiceId)) {
                    mp.start(); // 仅当仍是当前试听项时才播放
                }
            });
            samplePlayer.setOnCompletionListener(mp -> stopPreview());
            samplePlayer.setOnErrorListener((mp, what, extra) -> {
                stopPreview();
                showToast("试听失败，请稍后重试");
                return true; // 已处理，不再回调 OnCompletion
            });
            // Returns at once; the listeners above take over once preparation ends.
            samplePlayer.prepareAsync();
        } catch (Exception e) {
            // setDataSource or prepareAsync can throw, for example on a malformed URL or an
            // illegal player state. The same reset-and-toast path as the error listener handles
            // it.
            stopPreview();
            showToast("试听失败，请稍后重试");
        }
    }

    /**
     * 停止试听并复位状态：收起 loading、停止播放、清除试听项。
     */
    final void stopPreview() {
        // Callable at any time and safe to repeat. Every completion, error, switch, category
        // change and delete path comes through here.
        dismissLoading();
        if (samplePlayer != null) {
            // stop and reset throw in some player states, such as while still preparing. Each one
            // is caught on its own so release always runs.
            try { samplePlayer.stop(); } catch (Exception ignored) { }
            try { samplePlayer.reset(); } catch (Exception ignored) { }
            samplePlayer.release();
            samplePlayer = null;
        }
        if (previewPlayer != null) { previewPlayer.stop(); }
        // Redraws only when something was marked as previewing, which avoids needless full
        // rebinds.
        if (!TextUtils.isEmpty(previewingVoiceId)) {
            previewingVoiceId = "";
            // Guards the case where this runs before initView has created the adapter.
            if (voicerAdapter != null)
                voicerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 删除某个克隆音色（仅克隆分类操作项可见）
     */
    private void deleteCloneVoice(VoiceCloneVoice v) {
        // A voice without an id cannot be deleted, so no dialog is shown.
        if (v == null || TextUtils.isEmpty(v.getVoiceId())) {
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("删除音色")
                .setMessage("确定删除音色「" + v.getName() + "」吗？删除后不可恢复。")
                .setNegativeButton("取消", null)
                .setPositiveButton("删除", (d, w) -> {
                    // The request is sent only after the user confirms. The cancel button just
                    // closes the dialog.
                    showLoading();
                    ApiServerClient.getInstance(this).deleteVoice(v.getVoiceId(),
                            new ResultObserver<>(new ResultListener<Integer>() {
                                @Override
                                public void complete(Integer data) {
                                    dismissLoading();
                                    // Removes the same object that was bound to the card, so the
                                    // list equals what the adapter shows.
                                    cloneVoices.remove(v);
                                    // 删除的是正在试听的音色 → 清理播放与状态
                                    if (v.getVoiceId().equals(previewingVoiceId)) {
                                        stopPreview();
                                    }
                                    voicerAdapter.notifyDataSetChanged();
                                    updateEmptyView();
                                    showToast("已删除");
                                }

                                @Override
                                public void onError(Throwable e) {
                                    dismissLoading();
                                    showToast("删除失败，请稍后重试");
                                }
                            }));
                })
                .show();
    }

    /**
     * 选中某个克隆音色：把 voiceId 当作发音人使用。<br/>
     * 构造一个 Voicer（voicer=voiceId、company=clone），写入 {@link BaseVoiceInfo#voicer}
     * 并持久化、通知朗读页当前发音人，然后关闭选择器。
     */
    private void selectCloneVoice(VoiceCloneVoice v) {
        if (v == null) {
            return;
        }
        // Builds a synthetic Voicer whose voicer field holds the clone voice id. Its numeric id is
        // never set.
        Voicer cv = new Voicer();
        cv.setVoicer(v.getVoiceId());
        cv.setName(v.getName());
        cv.setInfo(TextUtils.isEmpty(v.getDescription()) ? "我的克隆音色" : v.getDescription());
        cv.setPhoto(v.getAvatarUrl());
        // Company "clone" is the marker that initialCategory and bindCloneVoice use to recognise a
        // picked clone. Type "clone" is stored as the global type.
        cv.setCompany("clone");
        cv.setType("clone");

        BaseVoiceInfo.voicer = cv;
        BaseVoiceInfo.fayinren = cv.getVoicer();
        BaseVoiceInfo.type = "clone";

        Gson gson = new Gson();
        SharedPreferences.Editor edit = sp.edit();
        // Uses the same keys as selectVoicer, so whichever pick happened last is the one restored.
        edit.putString("speaker", BaseVoiceInfo.fayinren);
        edit.putString("type", BaseVoiceInfo.type);
        edit.putString("voicers2", gson.toJson(cv));
        // 同步写 savedVoicer
        edit.putString("savedVoicer", gson.toJson(cv));
        edit.apply();

        // 通知朗读页展示当前配音秀发音人
        try {
            Intent intent = new Intent();
            intent.setAction("ACTION_VOICER");
            intent.putExtra("key", cv.getName() + "-" + cv.getInfo());
            // Passes 0 in place of a voicer id, because the synthetic Voicer has none set.
            intent.putExtra("value", 0);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        } catch (Exception ignored) {
        }
        // Closes the picker straight after the broadcast. The broadcast is sent on the main thread
        // through LocalBroadcastManager.
        finish();
    }

    /**
     * 按搜索关键字过滤发音人
     */
    private void applyFilter() {
        // Rebuilds shownVoicers from allVoicers every time. For example, keyword "男" keeps voicers
        // whose name or info contains "男". Matching is case-sensitive and skips null entries;
        // cloneVoices is never filtered.
        shownVoicers.clear();
        for (Voicer v : allVoicers) {
            if (v == null) {
                continue;
            }
            if (!TextUtils.isEmpty(searchKeyword)) {
                String name = v.getName() == null ? "" : v.getName();
                String info = v.getInfo() == null ? "" : v.getInfo();
                if (!name.contains(searchKeyword) && !info.contains(searchKeyword)) {
                    continue;
                }
            }
            shownVoicers.add(v);
        }
        // Notifies even in clone mode. That is harmless there because the adapter then counts
        // cloneVoices.
        voicerAdapter.notifyDataSetChanged();
        updateEmptyView();
    }

    private int dp(int dp) {
        // Adds 0.5 before the cast so the result rounds half up; 3 dp at density 1.5 gives 4.5 +
        // 0.5 = 5 px.
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * 空态：两种分类共用同一个 TextView，按分类切换文案并调整顶部间距。<br/>
     * 克隆分类顶部有「新建卡片」，故 padding-top 更大。
     */
    final void updateEmptyView() {
        if (selectedCategory == 1) { // 克隆分类：预留更大的顶距，避开「新建卡片」
            tvEmpty.setPadding(0, dp(160), 0, 0);
            if (cloneVoices.isEmpty()) {
                tvEmpty.setText("还没有克隆音色，点击上方创建");
                tvEmpty.setVisibility(View.VISIBLE);
            } else {
                tvEmpty.setVisibility(View.GONE);
            }
        } else {
            // Other categories have no create card, so the empty text sits higher.
            tvEmpty.setPadding(0, dp(80), 0, 0);
            if (shownVoicers.isEmpty()) {
                // The collection gets its own empty text; every type category shares "暂无发音人".
                tvEmpty.setText(selectedCategory == 0 ? "暂无收藏发音人" : "暂无发音人");
                tvEmpty.setVisibility(View.VISIBLE);
            } else {
                tvEmpty.setVisibility(View.GONE);
            }
        }
    }

    private void showLoading() {
        // Built once with the loadingDialog style and layout_loading. Tapping outside does not
        // close it.
        if (smartDialog == null) {
            smartDialog = new SmartDialog(this, R.style.loadingDialog, R.layout.layout_loading);
            smartDialog.setCanceledOnTouchOutside(false);
        }
        // Skips showing while finishing, and avoids showing twice when calls overlap.
        if (!this.isFinishing() && !smartDialog.isShowing()) {
            smartDialog.show();
        }
    }

    final void dismissLoading() {
        // Safe to call at any time, before the dialog exists or when it is already hidden.
        if (smartDialog != null && smartDialog.isShowing()) {
            smartDialog.dismiss();
        }
    }

    /**
     * 切换收藏状态
     */
    private void toggleCollect(Voicer voicer) {
        if (voicer == null) {
            return;
        }
        // Starring needs an account: guests go to the login screen and nothing is sent.
        if (!Conf.login) {
            showToast("请先登录");
            startActivity(new Intent(this, Login2Activity.class));
            return;
        }
        // Captured at tap time. The callback applies the opposite state, and the choice of
        // endpoint below depends on it.
        boolean isCollected = collectedIds.contains(voicer.getId());
        ResultObserver<Integer> observer = new ResultObserver<>(new ResultListener<Integer>() {
            @Override
            public void complete(Integer data) {
                if (isCollected) {
                    collectedIds.remove(voicer.getId());
                    // Inside the collection an unstarred voicer leaves allVoicers, and
                    // re-filtering removes its card too.
                    if (selectedCategory == 0) { // 收藏列表中取消收藏
                        allVoicers.remove(voicer);
                        applyFilter();
                    } else {
                        voicerAdapter.notifyDataSetChanged();
                    }
                    showToast("已取消收藏");
                } else {
                    collectedIds.add(voicer.getId());
                    voicerAdapter.notifyDataSetChanged();
                    showToast("已收藏");
                }
            }

            @Override
            public void onError(Throwable e) {
                showToast("操作失败，请稍后重试");
            }
        });
        // The same observer serves both endpoints; isCollected decides which one is called.
        if (isCollected) {
            ApiServerClient.getInstance(this).cancelCollectVoicer(voicer.getId(), observer);
        } else {
            ApiServerClient.getInstance(this).collectVoicer(voicer.getId(), observer);
        }
    }

    /**
     * 选中发音人并保存
     */
    private void selectVoicer(Voicer voicer) {
        if (voicer == null) {
            return;
        }
        // VIP voicers need a login and a true result from Utils.isVIP2(). Otherwise nothing is
        // saved and the picker stays open.
        if (voicer.isVip()) {
            if (!Conf.login) {
                startActivity(new Intent(this, Login2Activity.class));
                return;
            }
            if (!Utils.isVIP2()) {
                showToast("VIP发音人，请开通VIP后使用");
                return;
            }
        }
        BaseVoiceInfo.voicer = voicer;
        BaseVoiceInfo.fayinren = voicer.getVoicer();
        // The global type never holds null; a missing type becomes an empty string.
        BaseVoiceInfo.type = voicer.getType() == null ? "" : voicer.getType();

        // 保存到 sp
        Gson gson = new Gson();
        SharedPreferences.Editor edit = sp.edit();
        edit.putString("speaker", BaseVoiceInfo.fayinren);
        edit.putString("type", voicer.getType());
        // The whole voicer is stored as Gson JSON under both "voicers2" and "savedVoicer".
        edit.putString("voicers2", gson.toJson(voicer));
        // 同步写 savedVoicer
        edit.putString("savedVoicer", gson.toJson(voicer));
        edit.apply();

        // 通知朗读页展示当前发音人
        try {
            Intent intent = new Intent();
            intent.setAction("ACTION_VOICER");
            intent.putExtra("key", voicer.getName() + "-" + voicer.getInfo());
            // Unlike a clone pick, this broadcast carries the voicer's numeric id.
            intent.putExtra("value", voicer.getId());
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        } catch (Exception ignored) {
        }
        finish();
    }

    /**
     * 从克隆音色创建页返回后刷新克隆音色列表。
     */
    private boolean pendingRefreshOnResume = false;

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is cleared on the first resume after the create screen closes. Clone voices are
        // reloaded only if the clone category is still selected.
        if (pendingRefreshOnResume) {
            pendingRefreshOnResume = false;
            if (selectedCategory == 1) {
                loadCloneVoices();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Setting previewPlayer to null here makes any synthesis reply that arrives later return
        // early at its first check.
        super.onDestroy();
        // 释放试听播放器
        if (samplePlayer != null) {
            try { samplePlayer.stop(); } catch (Exception ignored) { }
            samplePlayer.release();
            samplePlayer = null;
        }
        if (previewPlayer != null) {
            previewPlayer.release();
            previewPlayer = null;
        }
        dismissLoading();
    }

    /**
     * 左侧分类
     */
    class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.VH> {
        /**
         * Overwritten by initView through setSelected before any item is shown.
         */
        private int selected = 0;

        public void setSelected(int selected) {
            // Only the old and new rows are rebound, which turns the previous highlight off and
            // the new one on.
            int old = this.selected;
            this.selected = selected;
            notifyItemChanged(old);
            notifyItemChanged(this.selected);
        }

        @NonNull
        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_voicer_category, parent, false);
            return new VH(view);
        }

        @Override
        public void onBindViewHolder(@NonNull VH holder, int position) {
            // Each bind sets background, colour and weight in both branches, so a recycled row
            // never keeps a stale highlight.
            boolean isSelected = (position == selected);
            holder.tvCategory.setText(categories[position]);
            // 选中白底、未选 #F7F8FA
            holder.llCategory.setBackgroundColor(isSelected ? 0xFFFFFFFF : 0xFFF7F8FA);
            holder.tvCategory.setTextColor(isSelected ? 0xFF1D82D0 : 0xFF333333);
            // Fake bold sets the paint flag directly. invalidate then redraws the text with the
            // new weight.
            holder.tvCategory.getPaint().setFakeBoldText(isSelected);
            holder.tvCategory.invalidate();
        }

        @Override
        public int getItemCount() {
            return categories.length;
        }

        class VH extends RecyclerView.ViewHolder {
            LinearLayout llCategory;
            TextView tvCategory;

            VH(@NonNull View itemView) {
                super(itemView);
                llCategory = itemView.findViewById(R.id.ll_category);
                tvCategory = itemView.findViewById(R.id.tv_category);
                itemView.setOnClickListener(v -> {
                    // getAdapterPosition returns -1 while the list is changing, and that tap is
                    // ignored. Tapping the category already selected does not reload it.
                    int pos = getAdapterPosition();
                    if (pos >= 0 && pos != selected) {
                        loadCategory(pos);
                    }
                });
            }
        }
    }

    /**
     * 右侧发音人卡片
     */
    class VoicerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * View types depend only on the mode: clone mode has a create card plus clone cards, every
         * other category uses voicer cards.
         */
        private static final int TYPE_CREATE = 0;   // 克隆分类：新建卡片
        private static final int TYPE_CLONE = 1;    // 克隆分类：克隆音色卡片
        private static final int TYPE_VOICER = 2;   // 普通分类：发音人卡片

        @Override
        public int getItemViewType(int position) {
            if (selectedCategory == 1) {
                // In clone mode position 0 is the create card, and position p shows
                // cloneVoices.get(p - 1).
                return position == 0 ? TYPE_CREATE : TYPE_CLONE;
            }
            return TYPE_VOICER;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            if (viewType == TYPE_CREATE) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_clone_create, parent, false);
                return new CreateVH(view);
            }
            if (viewType == TYPE_CLONE) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_clone_voice, parent, false);
                return new CloneVH(view);
            }
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_voicer_card, parent, false);
            return new VH(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof CreateVH) { // 新建克隆音色
                // The flag is set before launching, so onResume reloads the clone list when the
                // user comes back.
                holder.itemView.setOnClickListener(v -> {
                    pendingRefreshOnResume = true;
                    startActivity(new Intent(VoicerActivity.this, VoiceCloneActivity.class));
                });
            } else if (holder instanceof CloneVH) { // 克隆音色项（position-1 为列表下标）
                // Subtracts one to skip the create card; position 3 binds cloneVoices index 2.
                bindCloneVoice((CloneVH) holder, position - 1);
            } else {
                bindVoicer((VH) holder, position);
            }
        }

        /**
         * 绑定配音秀发音人卡片。<br/>
         * 每次绑定都按当前试听项启停动画，避免复用时残留。
         */
        private void bindVoicer(VH vh, int position) {
            // Position maps straight into the filtered list, not into allVoicers.
            Voicer voicer = shownVoicers.get(position);
            if (voicer == null) return;
            vh.tvName.setText(voicer.getName() == null ? "" : voicer.getName());
            vh.tvInfo.setText(voicer.getInfo() == null ? "" : voicer.getInfo());
            vh.tvVipBadge.setVisibility(voicer.isVip() ? View.VISIBLE : View.GONE);

            Glide.with(VoicerActivity.this)
                    .load(voicer.getPhoto())
                    .error(R.drawable.icon_launcher)
                    .placeholder(R.drawable.icon_launcher)
                    .into(vh.ivPhoto);

            // Stars come from collectedIds, which loadCategory or queryCollectedIds fill; guests
            // always see empty stars.
            boolean isCollected = collectedIds.contains(voicer.getId());
            vh.ivCollect.setImageResource(isCollected ? R.drawable.ic_star_on : R.drawable.ic_star_off);

            // A card is highlighted when its voicer string equals the current global voicer's
            // voicer string.
            boolean isSelected = BaseVoiceInfo.voicer != null && voicer.getVoicer() != null
                    && voicer.getVoicer().equals(BaseVoiceInfo.voicer.getVoicer());
            vh.itemView.setSelected(isSelected);

            // 试听态：切换播放/暂停图标，显示声波并启动动画；非试听态还原
            boolean playing = voicer.getVoicer() != null && voicer.getVoicer().equals(previewingVoiceId);
            vh.ivPlay.setImageResource(playing ? R.drawable.ic_voicer_pause : R.drawable.ic_voicer_play);
            vh.llSound.setVisibility(playing ? View.VISIBLE : View.GONE);
            if (playing) {
                vh.startAnim();
            } else {
                vh.stopAnim();
            }

            // 分隔线只保留在卡片之间：最后一个卡片下方不显示
            vh.divider.setVisibility(position == shownVoicers.size() - 1 ? View.GONE : View.VISIBLE);

            vh.ivCollect.setOnClickListener(v -> toggleCollect(voicer));
            vh.ivPlay.setOnClickListener(v -> previewVoicer(voicer));
            // The listeners capture this exact voicer, so a tap acts on the item that was bound.
            vh.itemView.setOnClickListener(v -> selectVoicer(voicer));
        }

        private void bindCloneVoice(CloneVH vh, int index) {
            // Returns for indexes outside the list, leaving the holder as it was.
            if (index < 0 || index >= cloneVoices.size()) {
                return;
            }
            VoiceCloneVoice v = cloneVoices.get(index);
            vh.tvName.setText(TextUtils.isEmpty(v.getName()) ? "未命名音色" : v.getName());
            vh.tvInfo.setText(TextUtils.isEmpty(v.getDescription()) ? "我的克隆音色" : v.getDescription());
            Glide.with(VoicerActivity.this)
                    .load(v.getAvatarUrl())
                    .error(R.drawable.icon_launcher)
                    .placeholder(R.drawable.icon_launcher)
                    .into(vh.ivPhoto);

            // 当前已选中的克隆音色打 ✓ 并高亮（BaseVoiceInfo.voicer.company==clone 才当作克隆音色）
            boolean isCurrent = BaseVoiceInfo.voicer != null
                    && "clone".equals(BaseVoiceInfo.voicer.getCompany())
                    && v.getVoiceId() != null
                    && v.getVoiceId().equals(BaseVoiceInfo.voicer.getVoicer());
            vh.ivCheck.setVisibility(isCurrent ? View.VISIBLE : View.GONE);
            vh.itemView.setSelected(isCurrent);

            // 试听按钮：试听中显示"停止"
            boolean playing = v.getVoiceId() != null && v.getVoiceId().equals(previewingVoiceId);
            vh.tvPreview.setText(playing ? "停止" : "试听");
            vh.tvPreview.setOnClickListener(v2 -> previewCloneVoice(v));
            vh.tvDelete.setOnClickListener(v2 -> deleteCloneVoice(v));

            // Tapping anywhere else on the card picks this clone voice and closes the screen.
            vh.itemView.setOnClickListener(v2 -> selectCloneVoice(v));
        }

        /**
         * 回收时停止声波动画（见 {@link VH#stopAnim()}）
         */
        @Override
        public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
            super.onViewRecycled(holder);
            // Only voicer cards run animators. Stopping them when the holder is recycled keeps
            // them from running off-screen.
            if (holder instanceof VH) {
                ((VH) holder).stopAnim();
            }
        }

        /**
         * 克隆分类首位多一个新建卡片
         */
        @Override
        public int getItemCount() {
            // Clone mode counts one extra item for the create card, so 3 clone voices make 4
            // items.
            return selectedCategory == 1 ? cloneVoices.size() + 1 : shownVoicers.size();
        }

        /**
         * 克隆音色卡片
         */
        class CloneVH extends RecyclerView.ViewHolder {
            /**
             * Views of a clone voice card, looked up once when the holder is created.
             */
            CircleImageView ivPhoto;
            TextView tvName, tvInfo;
            ImageView ivCheck;
            TextView tvPreview, tvDelete;

            CloneVH(@NonNull View itemView) {
                super(itemView);
                ivPhoto = itemView.findViewById(R.id.iv_photo);
                tvName = itemView.findViewById(R.id.tv_name);
                tvInfo = itemView.findViewById(R.id.tv_info);
                ivCheck = itemView.findViewById(R.id.iv_check);
                tvPreview = itemView.findViewById(R.id.tv_preview);
                tvDelete = itemView.findViewById(R.id.tv_delete);
            }
        }

        /**
         * 克隆分类首位的「新建克隆音色」卡片
         */
        class CreateVH extends RecyclerView.ViewHolder {
            CreateVH(@NonNull View itemView) {
                // Holds no views of its own; onBindViewHolder attaches its click listener.
                super(itemView);
            }
        }

        class VH extends RecyclerView.ViewHolder {
            /**
             * Views of a voicer card, looked up once when the holder is created.
             */
            CircleImageView ivPhoto;
            TextView tvName, tvInfo, tvVipBadge;
            ImageView ivCollect;
            ImageView ivPlay; // 试听按钮：点击试听、再点停止
            View divider;
            View llSound;     // 试听声波区域，非试听时隐藏
            View bar1;        // 声波三根竖线
            View bar2;
            View bar3;

            /**
             * 三根 bar 各自时长不同的缩放动画（见 {@link #startAnim}）。
             */
            private ValueAnimator[] animators;

            VH(@NonNull View v) {
                super(v);
                ivPhoto = v.findViewById(R.id.iv_photo);
                tvName = v.findViewById(R.id.tv_name);
                tvInfo = v.findViewById(R.id.tv_info);
                tvVipBadge = v.findViewById(R.id.tv_vip_badge);
                ivCollect = v.findViewById(R.id.iv_collect);
                ivPlay = v.findViewById(R.id.iv_play);
                llSound = v.findViewById(R.id.ll_sound);
                bar1 = v.findViewById(R.id.bar_1);
                bar2 = v.findViewById(R.id.bar_2);
                bar3 = v.findViewById(R.id.bar_3);
                divider = v.findViewById(R.id.divider);
            }

            /**
             * 启动三根 bar 的 {@link ValueAnimator}（ofFloat→setScaleY，往返无限循环）；已在运行时不重复启动
             */
            void startAnim() {
                // A card that is rebound while already playing keeps its running animators instead
                // of starting duplicates.
                if (animators != null) { // 已在动，直接 return
                    return;
                }
                // Durations of 300, 450 and 360 ms keep the three bars out of step, so they do not
                // pulse together.
                animators = new ValueAnimator[] {
                        buildAnimator(bar1, 300), buildAnimator(bar2, 450), buildAnimator(bar3, 360)
                };
                for (ValueAnimator a : animators) {
                    a.start();
                }
            }

            /**
             * 停止并释放三根 bar 的 {@link ValueAnimator}：cancel + 置 null + scaleY 复位。
             */
            void stopAnim() {
                if (animators == null) return;
                // cancel leaves each bar at its last scale, so all three scales are then set back
                // to 1 by hand.
                for (ValueAnimator a : animators) a.cancel();
                animators = null;
                bar1.setScaleY(1f);
                bar2.setScaleY(1f);
                bar3.setScaleY(1f);
            }

            private ValueAnimator buildAnimator(View bar, long duration) {
                // Each frame sets the bar's vertical scale between 0.4 and 1. REVERSE with
                // INFINITE repeats swings it back and forth until cancel is called.
                ValueAnimator a = ValueAnimator.ofFloat(0.4f, 1f);
                a.setDuration(duration);
                a.setRepeatMode(ValueAnimator.REVERSE);
                a.setRepeatCount(ValueAnimator.INFINITE);
                a.addUpdateListener(va -> bar.setScaleY((float) va.getAnimatedValue()));
                return a;
            }
        }
    }
}
