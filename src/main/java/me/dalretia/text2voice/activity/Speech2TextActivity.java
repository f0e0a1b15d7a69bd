/*
 * Runs a two-mode speech-to-text screen: live microphone recognition through the NUI SDK, and
 * recognition of a picked audio file through an upload, a file-transcription task and polling.
 * Each mode keeps its own text, summary and sub-tab in a ModeState. Live mode runs startRecordFlow
 * (consent, login, mic permission), then beginRecordSession, requestToken, onTokenReady,
 * initEngine on a background HandlerThread and startDialogNow; the SDK then pulls PCM through
 * onNuiNeedAudioData and reports text through onNuiEventCallback. SDK calls run on nuiHandler,
 * while session flags such as busy and recording and all views change on the main thread through
 * ui.post. Counters fileSeq and summarySeq let stale network callbacks discard themselves, and the
 * render methods redraw everything from fields.
 */
package me.dalretia.text2voice.activity;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import com.alibaba.idst.nui.AsrResult;
import com.alibaba.idst.nui.CommonUtils;
import com.alibaba.idst.nui.Constants;
import com.alibaba.idst.nui.INativeNuiCallback;
import com.alibaba.idst.nui.KwsResult;
import com.alibaba.idst.nui.NativeNui;
import com.db.policylib.PermissionPolicy;
import com.db.policylib.Policy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import me.dalretia.text2voice.R;
import me.dalretia.text2voice.api.ApiServerClient;
import me.dalretia.text2voice.api.ResultListener;
import me.dalretia.text2voice.api.ResultObserver;
import me.dalretia.text2voice.base.BaseActivity;
import me.dalretia.text2voice.base.Conf;
import me.dalretia.text2voice.entity.AiWriteResult;
import me.dalretia.text2voice.entity.AliTransResult;
import me.dalretia.text2voice.entity.AliTransTask;
import me.dalretia.text2voice.entity.DataObject;
import me.dalretia.text2voice.entity.UploadOssResult;
import me.dalretia.text2voice.uc.Login2Activity;
import me.dalretia.text2voice.utils.Utils;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * 语音转文字：实时录音识别 与 录音文件识别 两种模式（页面级 Tab 切换），
 * 各自独立保存识别结果与摘要。
 *
 * 实时录音识别：阿里 NUI SDK，由 AudioRecord 采集 PCM 数据供 SDK 读取；
 * 点击「开始识别」先做声纹授权校验，再 requestToken →
 * initialize(buildInitParams) → setParams(buildParams) → startDialog(TYPE_P2T)。
 * 一次只能录制一个会话，识别进行中禁止切换 Tab。
 * 录音文件识别：选本地音频（≤400MB）→ 上传 OSS → 提交阿里文件识别任务 → 轮询结果。
 * 摘要走 ApiServerClient.aiWrite。
 */
public class Speech2TextActivity extends BaseActivity implements View.OnClickListener,
        INativeNuiCallback, EasyPermissions.PermissionCallbacks, EasyPermissions.RationaleCallbacks,
        Policy.PolicyClick {

    /**
     * Sent as app_key by buildInitParams, together with the fetched token and NLS_URL, when the
     * engine is initialized.
     */
    private static final String APP_KEY = "YOUR_NLS_APP_KEY";
    /**
     * WebSocket gateway passed as the url init parameter; the per-session token is sent
     * separately.
     */
    private static final String NLS_URL = "wss://nls-gateway.cn-shanghai.aliyuncs.com/ws/v1";
    /**
     * Used both to size the AudioRecord buffer and to open the recorder, so the PCM the SDK reads
     * in onNuiNeedAudioData has this rate.
     */
    private static final int SAMPLE_RATE = 16000;
    /**
     * 20 ms of 16-bit mono audio: 20 × 2 bytes × 1 channel × 16000 / 1000 = 640 bytes.
     */
    private static final int WAVE_FRAM_SIZE = 20 * 2 * 1 * SAMPLE_RATE / 1000; // 640 字节
    /**
     * 3 × 60 × 60 = 10800 seconds; durationTask stops the session when durationSeconds reaches
     * this value.
     */
    private static final int MAX_TOTAL_SECONDS = 3 * 60 * 60;
    /**
     * 400 × 1024 × 1024 = 419,430,400 bytes, compared against the provider-reported size or, when
     * that is missing, the length of the cached copy.
     */
    private static final long MAX_FILE_SIZE = 400L * 1024 * 1024; // 400MB
    /**
     * Request code matched in onActivityResult so only the audio chooser's result is handled.
     */
    private static final int REQ_PICK_AUDIO = 0x899;
    private static final int RECORD_AUDIO_PERM = 0x7C;
    /**
     * Preferences file holding only the voiceprint consent flag.
     */
    private static final String SP_NAME = "speech2text_setting";
    /**
     * Set to true by the consent dialog's confirm button and read by isVoiceprintAgreed; nothing
     * in this class resets it.
     */
    private static final String SP_KEY_VOICEPRINT = "voiceprint_agreed";

    /**
     * Index into summarySeq and argument to switchMode; MODE_RECORD matches recordMode == true.
     */
    private static final int MODE_RECORD = 0;
    private static final int MODE_FILE = 1;

    /**
     * Values of ModeState.view, selecting which result sub-view renderResult shows.
     */
    private static final int VIEW_TEXT = 0;
    private static final int VIEW_SUMMARY = 1;

    /**
     * Instruction text passed to aiWrite with the recognized text and a 2048 limit.
     */
    private static final String SUMMARY_INSTRUCTIONS = "你是一名专业的内容摘要助手。请对用户提供的语音转写原文进行摘要：提炼核心内容与关键结论，去除口语化表达、语气词和重复内容，语句通顺简洁；内容较多时分点呈现。只输出摘要本身，不要输出任何解释或前缀。";

    /** 文件识别上传支持的音频格式 */
    private static final String[] AUDIO_EXTENSIONS = {"mp3", "wav", "m4a", "aac", "flac", "ogg"};

    // 阿里文件识别任务状态码（code=0 为识别完成）
    private static final int CODE_QUEUEING = 21050002; // 排队中
    /**
     * With CODE_QUEUEING, this is one of the two codes that keep polling; code 0 finishes the task
     * and any other code goes to fileFailed.
     */
    private static final int CODE_RUNNING = 21050001;  // 识别中
    /**
     * Delay before every query, the first one included; the shown wait grows by 5 per round, so it
     * matches real seconds only while this stays 5000 ms.
     */
    private static final long POLL_INTERVAL = 5000L;   // 轮询间隔 5s

    /**
     * Active tab colour; the inactive tabs use COLOR_GRAY.
     */
    private static final int COLOR_BLUE = 0xFF1D82D0;
    private static final int COLOR_GRAY = 0xFF666666;
    /**
     * Foreground span colour applied only to the interim text appended after the final result.
     */
    private static final int COLOR_CHANGING = 0xFF999999;

    /** 页面级模式状态：实时录音 / 录音文件 */
    private static class ModeState {
        /**
         * In record mode this is rebuilt from finalText on each sentence end; in file mode it is
         * replaced as a whole when the task completes.
         */
        String result = "";   // 识别文本（多条句子换行拼接）
        /**
         * Only live recognition fills this; it is cleared on sentence end and by finishSession,
         * abortSession and onEngineFailed.
         */
        String changing = ""; // 正在识别的中间结果（灰色）
        String summary = "";  // 摘要
        /**
         * While true, generateSummary refuses a new request and renderResult shows the loading
         * view and the blinking tab dot.
         */
        boolean summarizing;  // 摘要生成中（转圈+闪烁点）
        /**
         * Reset to VIEW_TEXT by resetState and when a file task completes.
         */
        int view = VIEW_TEXT; // 当前子 Tab：识别文本 / 摘要
    }

    private Toolbar toolbar;

    // —— 页面级模式 Tab —— //
    private TextView tvTabRecord;
    private TextView tvTabFile;
    private View vIndRecord;
    private View vIndFile;

    // —— 实时录音：状态/权限 —— //
    private View llStatusCard;
    private View vStatusDot;
    private TextView tvStatusText;
    private TextView tvAuthTip;
    private TextView tvError;

    // —— 录音文件：文件区 —— //
    private View llFileCard;
    private View llFilePick;
    private TextView tvFilePickText;
    private View llFileInfo;
    private TextView tvFileName;
    private TextView tvFileSize;
    private TextView tvFileRemove;
    private TextView tvFileStatus;
    private View llFileActions;
    private TextView tvFileStart;
    private TextView tvFileCancel;

    // —— 结果区（两种模式共用，切换绑定）—— //
    private View llSubText;
    private View llSubSummary;
    private TextView tvSubText;
    private TextView tvSubSummary;
    private View vIndSubText;
    private View vIndSubSummary;
    private View vSummaryDot;      // 摘要生成中 Tab 右侧闪烁点
    private View llTitleActions;   // 标题栏右侧操作区（复制等）
    private TextView tvCopy;
    private TextView tvClear;
    private View llResultText;
    private TextView tvResultContent;
    private TextView tvResultEmpty;
    private View llResultSummary;
    private TextView tvSummaryLoading;
    private TextView tvSummary;
    private View llSummaryEmpty;
    private TextView tvGenSummary;

    // —— 录音 FAB 区（仅实时录音模式可见）—— //
    private View llFooter;
    private TextView tvAction;

    /** 两种模式各一份隔离状态 */
    private final ModeState recordState = new ModeState();
    /**
     * recordState and fileState are never swapped; currentState picks one by recordMode, so
     * rendering, sub-tab, copy, clear and summary handlers act on the visible mode.
     */
    private final ModeState fileState = new ModeState();
    /** 摘要生成序列号（按模式）；清空/重新生成/新识别结果即失效，避免回调串台 */
    private final int[] summarySeq = {0, 0};
    /** 当前模式：true=实时录音识别，false=录音文件识别；识别进行中禁止切换 */
    private boolean recordMode = true;

    /**
     * Built once by initPermissions and passed to both requestPermissions and
     * AppSettingsDialog.show for the microphone explanation.
     */
    private ArrayList<PermissionPolicy> permissionPolicies;
    /**
     * The single RECORD_AUDIO permission checked before every live session start.
     */
    private String[] recordPerms;
    /**
     * Opened in onCreate; isVoiceprintAgreed and the dialog null-check it before use.
     */
    private SharedPreferences prefs;

    private HandlerThread nuiThread; // SDK 调用所在的后台线程
    /**
     * Handler on nuiThread; initialize, setParams, startDialog, stopDialog, cancelDialog and
     * release are posted here so they run one at a time in posting order.
     */
    private Handler nuiHandler;
    /**
     * Published on the NUI thread inside initEngine under the activity lock, cleared on init
     * failure and by releaseEngine; main-thread code copies it to a local before posting work.
     */
    private NativeNui nui;
    /**
     * Main-thread handler for timeouts, ticks, polling and thread hops; onDestroy removes all of
     * its pending callbacks.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Volatile because the main thread opens and releases it while SDK threads read it in
     * onNuiNeedAudioData and onNuiAudioStateChanged.
     */
    private volatile AudioRecord audioRecord;

    /**
     * Cleared only by finishSession, abortSession and onEngineFailed; startRecordFlow,
     * beginRecordSession and onActionClick refuse to start while it is set.
     */
    private boolean busy;              // 识别会话进行中（准备→识别→停止整段）
    /**
     * Once true the engine is reused by later sessions: onTokenReady skips initEngine and goes
     * straight to startDialogNow.
     */
    private boolean engineReady;       // SDK 已 initialize + setParams
    private boolean enginePreparing;   // SDK 初始化进行中
    private boolean preparing;         // 准备中（Token/引擎/麦克风尚未就绪）
    /**
     * Becomes true only when STATE_OPEN arrives, which is why startTimeoutTask reads busy &&
     * !recording as a session that never started.
     */
    private boolean recording;         // 麦克风已打开（STATE_OPEN）
    /**
     * Written on the NUI thread after a successful startDialog and read on the main thread by
     * stopSession and abortSession.
     */
    private volatile boolean sessionStarted; // startDialog 已返回 0（供 stopDialog 判断）
    private volatile boolean stopRequested;  // 用户已请求停止（等 TRANSCRIBER_COMPLETE）
    /**
     * Set inside synchronized(this) in onDestroy, matching the synchronized check in initEngine;
     * posted callbacks test it before touching views.
     */
    private boolean destroyed;
    /**
     * The latest token; startDialogNow sends it in the startDialog parameters, so a reused engine
     * also gets the fresh token.
     */
    private String aliToken = "";
    /**
     * Incremented once a second by durationTask and shown as mm:ss by renderRecordStatus.
     */
    private int durationSeconds;
    /**
     * Shown by renderError; cleared on mode switch, on clear and at the start of a new session,
     * set by abortSession and onEngineFailed.
     */
    private String errorMessage = "";

    /**
     * Holds the finished sentences joined by newlines; recordState.result is a copy of it taken
     * after each sentence end.
     */
    private final StringBuilder finalText = new StringBuilder();

    // —— 录音文件模式状态 —— //
    private File pickedFile;
    private String pickedName = "";
    /**
     * Provider-reported size, or the copied file's length when the provider gave none.
     */
    private long pickedSize;
    private boolean fileRunning; // 已提交识别/处理中（上传/排队/识别等轮询阶段）
    /**
     * Progress or error text for tvFileStatus; an empty value hides that view.
     */
    private String fileStatus = "";
    /** 文件任务序列号：清除文件/取消/重新选文件/重新识别/离开页面即失效，丢弃旧任务回调（含遗留轮询） */
    private int fileSeq;

    // —— 权限授权流程 —— //
    private boolean waitingPermission; // 已触发权限申请，等待结果回调
    private boolean pendingAuthStart;  // 授权弹窗同意后是否立即继续启动录音

    /**
     * Posted for 15 s when a session begins and again for 10 s once the mic is open; STATE_OPEN
     * removes it, so it fires only if recording never started.
     */
    private final Runnable startTimeoutTask = new Runnable() {
        @Override
        public void run() {
            // A session already recording, or already torn down, is left alone.
            if (busy && !recording) {
                abortSession("启动录音超时");
            }
        }
    };

    /**
     * Posted 5 s after stopDialog; normally EVENT_TRANSCRIBER_COMPLETE reaches finishSession
     * first, and finishSession removes this task.
     */
    private final Runnable stopTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (busy) {
                // 等待 COMPLETE 超时，强制收尾（不再向引擎重复发 stop）
                finishSession();
            }
        }
    };

    /**
     * One-second tick that reposts itself while recording; it ends silently once recording is
     * false, because stopSession and the teardown methods also remove it.
     */
    private final Runnable durationTask = new Runnable() {
        @Override
        public void run() {
            if (!recording) {
                return;
            }
            durationSeconds++;
            // Example: after 10800 ticks durationSeconds equals MAX_TOTAL_SECONDS, so stopSession
            // runs and no further tick is posted.
            if (durationSeconds >= MAX_TOTAL_SECONDS) {
                showToast("已达最长识别时长，自动停止");
                stopSession();
                return;
            }
            renderRecordStatus();
            ui.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_speech2_text);
        // Must be ready before any start click, since isVoiceprintAgreed and the consent dialog
        // read and write it.
        prefs = getSharedPreferences(SP_NAME, MODE_PRIVATE);
        initViews();
        initPermissions();
    }

    /**
     * Binds the views, routes their clicks to onClick and ends with renderAll, so the first frame
     * shows record mode with empty results.
     */
    private void initViews() {
        toolbar = find(R.id.toolbar);
        toolbar.setTitle("语音转文字");
        toolbar.setContentInsetStartWithNavigation(0);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        tvTabRecord = find(R.id.tv_tab_record);
        tvTabFile = find(R.id.tv_tab_file);
        vIndRecord = find(R.id.v_ind_record);
        vIndFile = find(R.id.v_ind_file);

        llStatusCard = find(R.id.ll_status_card);
        vStatusDot = find(R.id.v_status_dot);
        tvStatusText = find(R.id.tv_status_text);
        tvAuthTip = find(R.id.tv_auth_tip);
        tvError = find(R.id.tv_error);

        llFileCard = find(R.id.ll_file_card);
        llFilePick = find(R.id.ll_file_pick);
        tvFilePickText = find(R.id.tv_file_pick_text);
        llFileInfo = find(R.id.ll_file_info);
        tvFileName = find(R.id.tv_file_name);
        tvFileSize = find(R.id.tv_file_size);
        tvFileRemove = find(R.id.tv_file_remove);
        tvFileStatus = find(R.id.tv_file_status);
        llFileActions = find(R.id.ll_file_actions);
        tvFileStart = find(R.id.tv_file_start);
        tvFileCancel = find(R.id.tv_file_cancel);

        llSubText = find(R.id.ll_sub_text);
        llSubSummary = find(R.id.ll_sub_summary);
        tvSubText = find(R.id.tv_sub_text);
        tvSubSummary = find(R.id.tv_sub_summary);
        vIndSubText = find(R.id.v_ind_sub_text);
        vIndSubSummary = find(R.id.v_ind_sub_summary);
        vSummaryDot = find(R.id.v_summary_dot);
        llTitleActions = find(R.id.ll_title_actions);
        tvCopy = find(R.id.tv_copy);
        tvClear = find(R.id.tv_clear);

        llResultText = find(R.id.ll_result_text);
        tvResultContent = find(R.id.tv_result_content);
        tvResultEmpty = find(R.id.tv_result_empty);
        llResultSummary = find(R.id.ll_result_summary);
        tvSummaryLoading = find(R.id.tv_summary_loading);
        tvSummary = find(R.id.tv_summary);
        llSummaryEmpty = find(R.id.ll_summary_empty);
        tvGenSummary = find(R.id.tv_gen_summary);

        llFooter = find(R.id.ll_footer);
        tvAction = find(R.id.tv_action);

        // The tab containers, not the label texts, receive the clicks; onClick dispatches on the
        // view id.
        find(R.id.ll_tab_record).setOnClickListener(this);
        find(R.id.ll_tab_file).setOnClickListener(this);
        llSubText.setOnClickListener(this);
        llSubSummary.setOnClickListener(this);
        tvAuthTip.setOnClickListener(this);
        tvCopy.setOnClickListener(this);
        tvClear.setOnClickListener(this);
        llFilePick.setOnClickListener(this);
        tvFileRemove.setOnClickListener(this);
        tvFileStart.setOnClickListener(this);
        tvFileCancel.setOnClickListener(this);
        tvGenSummary.setOnClickListener(this);
        tvAction.setOnClickListener(this);

        // Runs only after every field above is bound, because renderAll touches all of these
        // views.
        renderAll();
    }

    /**
     * Builds the policy entry the permission library shows alongside the system microphone
     * request.
     */
    private void initPermissions() {
        recordPerms = new String[]{Manifest.permission.RECORD_AUDIO};
        permissionPolicies = new ArrayList<>();
        PermissionPolicy policy = new PermissionPolicy();
        policy.setPermission(Manifest.permission.RECORD_AUDIO);
        policy.setTitle("麦克风权限");
        policy.setDes("实时语音识别需要使用麦克风。");
        policy.setIcon(R.mipmap.icon_record_audio);
        policy.setRequest(true);
        permissionPolicies.add(policy);
    }

    /**
     * Single click dispatcher for the screen; each id maps to one handler, and ids not listed are
     * ignored.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.ll_tab_record) {
            switchMode(MODE_RECORD);
        } else if (id == R.id.ll_tab_file) {
            switchMode(MODE_FILE);
        } else if (id == R.id.ll_sub_text) {
            onSubTabClick(VIEW_TEXT);
        } else if (id == R.id.ll_sub_summary) {
            onSubTabClick(VIEW_SUMMARY);
        } else if (id == R.id.tv_auth_tip) {
            // Opens the consent document screen only; consent itself is recorded by the dialog's
            // confirm button.
            startActivity(new Intent(this, VoiceprintAuthActivity.class));
        } else if (id == R.id.tv_copy) {
            copyCurrent();
        } else if (id == R.id.tv_clear) {
            clearCurrent();
        } else if (id == R.id.ll_file_pick) {
            pickAudioFile();
        } else if (id == R.id.tv_file_remove) {
            clearPickedFile();
        } else if (id == R.id.tv_file_start) {
            submitFileTask();
        } else if (id == R.id.tv_file_cancel) {
            cancelFileTask();
        } else if (id == R.id.tv_gen_summary) {
            generateSummary();
        } else if (id == R.id.tv_action) {
            onActionClick();
        }
    }

    // ==================== 页面级模式切换 ====================

    private void switchMode(int mode) {
        // Clicking the tab that is already active returns early, so it neither clears errorMessage
        // nor re-renders.
        boolean record = mode == MODE_RECORD;
        if (recordMode == record) {
            return;
        }
        // Switching is refused while either pipeline runs, because the result area and footer
        // follow the visible mode while in-flight callbacks keep writing their own state.
        if (busy || recording || fileRunning) {
            showToast("当前识别进行中，请先结束");
            return;
        }
        recordMode = record;
        // renderError shows one shared message, so a live-mode error is dropped when the mode
        // changes.
        errorMessage = "";
        renderAll();
    }

    /**
     * Choosing the summary tab with no summary starts generation, which sets view itself; if
     * generateSummary refuses, with a toast or silently, the tab stays unchanged.
     */
    private void onSubTabClick(int view) {
        ModeState s = currentState();
        if (s.view == view) {
            return;
        }
        // 切到摘要且尚无摘要：直接触发生成
        if (view == VIEW_SUMMARY && TextUtils.isEmpty(s.summary) && !s.summarizing) {
            generateSummary();
            return;
        }
        s.view = view;
        renderResult();
    }

    // ==================== 录音流程 ====================

    private void onActionClick() {
        // The footer button toggles: while recording it stops, and during preparation or shutdown
        // (busy but not recording) clicks are ignored.
        if (recording) {
            stopSession();
            return;
        }
        if (busy) {
            return;
        }
        startRecordFlow();
    }

    /** 点击「开始识别」：声纹授权校验 → 登录态 → 麦克风权限 → 拉起识别 */
    private void startRecordFlow() {
        if (busy || recording) {
            return;
        }
        // Checks run in order: consent, then login, then microphone permission. A failed check
        // sets no session state, and a later consent or permission grant comes back into this
        // method.
        if (!isVoiceprintAgreed()) {
            // Remembers that the dialog was opened by a start click, so confirming it resumes the
            // start.
            pendingAuthStart = true;
            showAuthDialog(true);
            return;
        }
        if (!Conf.login) {
            showToast("请先登录");
            startActivity(new Intent(this, Login2Activity.class));
            return;
        }
        if (!EasyPermissions.hasPermissions(this, recordPerms)) {
            // Marks this request as ours so the @AfterPermissionGranted method knows it may
            // continue.
            waitingPermission = true;
            EasyPermissions.requestPermissions(this,
                    "实时语音识别需要使用麦克风权限", RECORD_AUDIO_PERM, permissionPolicies, recordPerms);
            return;
        }
        beginRecordSession();
    }

    /**
     * EasyPermissions calls this after a RECORD_AUDIO_PERM grant; it re-checks the permission and
     * resumes only when this screen made the request.
     */
    @AfterPermissionGranted(RECORD_AUDIO_PERM)
    public void onRecordPermissionGranted() {
        if (!waitingPermission) return;
        if (!EasyPermissions.hasPermissions(this, recordPerms)) {
            return;
        }
        waitingPermission = false;
        startRecordFlow();
    }

    /** 开始本次录音会话（主线程）：重置状态 → 请求 Token → 拉起识别 */
    private void beginRecordSession() {
        if (busy) {
            return;
        }
        // busy is set before the token request so repeated taps are ignored until one of the
        // teardown paths clears it.
        busy = true;
        recording = false;
        preparing = true;
        stopRequested = false;
        sessionStarted = false;
        errorMessage = "";
        durationSeconds = 0;
        finalText.setLength(0);
        // resetState wipes the text a pending summary was built from, so bumping the counter makes
        // that request's callback return without writing.
        summarySeq[MODE_RECORD]++; // 作废旧摘要回调
        resetState(recordState);
        renderAll();

        ui.removeCallbacks(startTimeoutTask);
        // This first 15 s window covers the token fetch and engine initialization; startDialogNow
        // replaces it with a 10 s window once the mic is open.
        ui.postDelayed(startTimeoutTask, 15000);
        requestToken();
    }

    /** 获取阿里 ASR Token */
    private void requestToken() {
        // No request is sent after destroy, so nothing reaches views that are being torn down.
        if (destroyed) {
            return;
        }
        ApiServerClient.getInstance(this).getAliAsrToken(new ResultObserver<>(new ResultListener<ResponseBody>() {
            @Override
            public void complete(ResponseBody t) throws IOException, JSONException {
                String token = "";
                if (t != null) {
                    // The body is parsed as JSON; only code 0 with a non-empty data string counts
                    // as a token, and anything else fails the session.
                    JSONObject obj = new JSONObject(t.string());
                    if (obj.optInt("code") == 0) {
                        token = obj.optString("data");
                    }
                }
                if (TextUtils.isEmpty(token)) {
                    // onEngineFailed re-posts itself to the main thread if this callback runs
                    // elsewhere.
                    onEngineFailed("获取语音识别凭证失败，请稍后重试");
                    return;
                }
                final String result = token;
                // The engine steps read and write main-thread flags, so the token is handed over
                // through the ui handler.
                ui.post(new Runnable() {
                    @Override
                    public void run() {
                        onTokenReady(result);
                    }
                });
            }

            @Override
            public void onError(Throwable e) {
                onEngineFailed("获取语音识别凭证失败，请检查网络");
            }
        }));
    }

    /** Token 就绪（主线程）：引擎已就绪直接拉起识别，否则懒创建并初始化 */
    private void onTokenReady(String token) {
        // A token that arrives after teardown (busy false) or after destroy is dropped.
        if (destroyed || !busy) {
            return;
        }
        aliToken = token;
        // A ready engine is reused; the new token reaches it through the startDialog parameters
        // built in startDialogNow.
        if (engineReady) {
            startDialogNow();
            return;
        }
        initEngine(token);
    }

    /** 懒创建 NUI 后台线程 */
    private void ensureNuiThread() {
        // Created once and reused across sessions; releaseEngine quits it and nulls both fields,
        // so the next initEngine creates a new one.
        if (nuiThread != null && nuiHandler != null) {
            return;
        }
        nuiThread = new HandlerThread("speech2text-nui");
        nuiThread.start();
        nuiHandler = new Handler(nuiThread.getLooper());
    }

    /** 释放识别引擎并退出 NUI 线程 */
    private void releaseEngine() {
        // Fields are cleared first so later main-thread code sees no engine. Release is queued
        // behind any pending SDK call, and quitSafely still runs messages already queued, so the
        // posted release executes before the thread ends.
        final NativeNui n = nui;
        Handler h = nuiHandler;
        nui = null;
        engineReady = false;
        enginePreparing = false;
        if (n != null) {
            if (h != null) {
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            n.release();
                        } catch (Throwable ignored) {
                        }
                    }
                });
            } else {
                // With no NUI handler the release runs directly on the calling thread.
                try {
                    n.release();
                } catch (Throwable ignored) {
                }
            }
        }
        HandlerThread thread = nuiThread;
        if (thread != null) {
            try {
                thread.quitSafely();
            } catch (Throwable ignored) {
            }
            nuiThread = null;
        }
        nuiHandler = null;
    }

    /** 初始化并配置 SDK（NUI 线程）；成功后在主线程拉起识别 */
    private void initEngine(final String token) {
        // enginePreparing blocks a second concurrent init; each return path of the posted task
        // clears it, and onEngineFailed clears it too.
        if (enginePreparing || destroyed) {
            return;
        }
        enginePreparing = true;
        ensureNuiThread();
        Handler h = nuiHandler;
        // Guards the case where the thread could not be prepared, failing the session instead of
        // posting to nothing.
        if (h == null) {
            enginePreparing = false;
            onEngineFailed("识别引擎初始化失败");
            return;
        }
        h.post(new Runnable() {
            @Override
            public void run() {
                // 在 NUI 后台线程调用 initialize / setParams
                if (destroyed) {
                    enginePreparing = false;
                    return;
                }
                NativeNui n = new NativeNui();
                int code = -1;
                try {
                    // The SDK's asset data must be copied before getModelPath is used; a false
                    // result becomes code -1 through the catch below.
                    if (!CommonUtils.copyAssetsData(Speech2TextActivity.this)) {
                        throw new IllegalStateException("copy assets failed");
                    }
                    String dir = CommonUtils.getModelPath(Speech2TextActivity.this);
                    // The timestamp gives each initialization its own debug directory.
                    String debugDir = Conf.VOICE_PATH + "/debug_" + System.currentTimeMillis();
                    Utils.createDir(debugDir);
                    // Publishing nui under the same lock onDestroy takes to set destroyed means
                    // either releaseEngine can see this engine or the task returns without
                    // publishing it.
                    synchronized (Speech2TextActivity.this) {
                        if (destroyed) {
                            enginePreparing = false;
                            return;
                        }
                        nui = n;
                    }
                    code = n.initialize(Speech2TextActivity.this, buildInitParams(token, dir, debugDir),
                            Constants.LogLevel.LOG_LEVEL_ERROR, false);
                } catch (Throwable t) {
                    code = -1;
                }
                // Any non-zero code, or -1 from a thrown exception, releases the half-built engine
                // and fails the session; for example a thrown exception shows "（-1）" in the
                // message.
                if (code != 0) {
                    try {
                        n.release();
                    } catch (Throwable ignored) {
                    }
                    nui = null;
                    enginePreparing = false;
                    final int fail = code;
                    ui.post(new Runnable() {
                        @Override
                        public void run() {
                            onEngineFailed("识别引擎初始化失败（" + fail + "）");
                        }
                    });
                    return;
                }
                int ret = -1;
                try {
                    // setParams runs only after a successful initialize; its failure is handled
                    // the same way, with its own message.
                    ret = n.setParams(buildParams());
                } catch (Throwable t) {
                    ret = -1;
                }
                if (ret != 0) {
                    try {
                        n.release();
                    } catch (Throwable ignored) {
                    }
                    nui = null;
                    enginePreparing = false;
                    final int fail = ret;
                    ui.post(new Runnable() {
                        @Override
                        public void run() {
                            onEngineFailed("识别参数配置失败（" + fail + "）");
                        }
                    });
                    return;
                }
                // engineReady is set before posting so startDialogNow, running next on the main
                // thread, finds the engine ready.
                engineReady = true;
                enginePreparing = false;
                ui.post(new Runnable() {
                    @Override
                    public void run() {
                        startDialogNow();
                    }
                });
            }
        });
    }

    /**
     * Builds the initialization JSON: app key, token, gateway url, device id, workspace and debug
     * paths, with wav saving turned off.
     */
    private String buildInitParams(String token, String workspacePath, String debugPath) throws JSONException {
        JSONObject object = new JSONObject();
        object.put("app_key", APP_KEY);
        object.put("token", token);
        object.put("url", NLS_URL);
        object.put("device_id", Utils.getDeviceId());
        object.put("save_wav", false);
        object.put("workspace", workspacePath);
        object.put("debug_path", debugPath);
        return object.toString();
    }

    /**
     * nls_config turns on intermediate results, which arrive as EVENT_ASR_PARTIAL_RESULT, and
     * punctuation; service_type is passed through as given.
     */
    private String buildParams() throws JSONException {
        JSONObject nls = new JSONObject();
        nls.put("enable_intermediate_result", true);
        nls.put("enable_punctuation_prediction", true);
        JSONObject out = new JSONObject();
        out.put("nls_config", nls);
        out.put("service_type", 4);
        return out.toString();
    }

    /** 引擎就绪后（主线程）：打开麦克风并 startDialog 拉起识别 */
    private void startDialogNow() {
        // Runs after the token or engine step; a session torn down meanwhile is not restarted.
        if (destroyed || !busy) {
            return;
        }
        final NativeNui n = nui;
        final Handler h = nuiHandler;
        // Missing engine, flag or handler ends the session with a retry message rather than
        // calling the SDK.
        if (!engineReady || n == null || h == null) {
            abortSession("识别引擎未就绪，请稍后重试");
            return;
        }
        // The recorder is opened before startDialog so that STATE_OPEN and the first data request
        // find it ready.
        if (!openAudioRecord()) {
            abortSession("麦克风初始化失败");
            return;
        }
        // preparing ends here, so the status reads the processing text until STATE_OPEN sets
        // recording.
        preparing = false;
        ui.removeCallbacks(startTimeoutTask);
        // Gives the SDK 10 s to report STATE_OPEN before startTimeoutTask aborts the session.
        ui.postDelayed(startTimeoutTask, 10000);
        renderAll();
        // The token is copied before posting so the NUI thread uses this session's value.
        final String token = aliToken;
        h.post(new Runnable() {
            @Override
            public void run() {
                // 在 NUI 线程发起 startDialog
                int code;
                try {
                    JSONObject params = new JSONObject();
                    params.put("token", token);
                    code = n.startDialog(Constants.VadMode.TYPE_P2T, params.toString());
                } catch (Throwable t) {
                    code = -1;
                }
                if (code != 0) {
                    final int fail = code;
                    ui.post(new Runnable() {
                        @Override
                        public void run() {
                            abortSession("启动识别失败（" + fail + "）");
                        }
                    });
                } else {
                    // Only a zero result marks the dialog as started; failures post abortSession
                    // instead.
                    sessionStarted = true;
                }
            }
        });
    }

    /** 停止录音（主线程）：移除超时 → stopDialog，等 COMPLETE 再收尾 */
    private void stopSession() {
        // Nothing to stop unless a session is active.
        if (!busy) {
            return;
        }
        // recording is cleared first so the tick stops and onActionClick ignores further taps
        // while busy stays set.
        recording = false;
        stopRequested = true;
        stopDurationTicker();
        stopDotBlink();
        ui.removeCallbacks(startTimeoutTask);
        final NativeNui n = nui;
        final Handler h = nuiHandler;
        // If startDialog never succeeded or the engine is gone, no COMPLETE event will come, so
        // the session is finished at once.
        if (!sessionStarted || n == null || h == null) {
            // 会话未启动或引擎不可用：直接收尾
            finishSession();
            return;
        }
        h.post(new Runnable() {
            @Override
            public void run() {
                try {
                    n.stopDialog();
                } catch (Throwable ignored) {
                }
            }
        });
        // If EVENT_TRANSCRIBER_COMPLETE does not come within 5 s, stopTimeoutTask finishes the
        // session.
        ui.postDelayed(stopTimeoutTask, 5000);
        renderAll();
    }

    /** 收尾回收（主线程）：关闭麦克风、停掉计时任务、清空会话标志 */
    private void finishSession() {
        // Normal teardown: the recognized text and errorMessage are kept, and the engine is left
        // ready for the next session.
        if (!busy) {
            return;
        }
        busy = false;
        recording = false;
        sessionStarted = false;
        stopRequested = false;
        preparing = false;
        ui.removeCallbacks(startTimeoutTask);
        ui.removeCallbacks(stopTimeoutTask);
        stopDurationTicker();
        stopDotBlink();
        // Drops the gray interim line, which will not be finalized any more.
        recordState.changing = "";
        releaseAudioRecord();
        if (!destroyed) {
            renderAll();
        }
    }

    /** 异常收尾（主线程）：立即收尾，会话进行中则给引擎发 cancelDialog */
    private void abortSession(String message) {
        // Unlike finishSession, this records a message and may cancel the dialog; a session
        // already torn down is ignored.
        if (!busy && !recording) {
            return;
        }
        // Computed before the flags are reset. A session that already sent stopDialog is not
        // cancelled a second time.
        boolean needCancel = sessionStarted && !stopRequested;
        busy = false;
        recording = false;
        sessionStarted = false;
        stopRequested = false;
        preparing = false;
        ui.removeCallbacks(startTimeoutTask);
        ui.removeCallbacks(stopTimeoutTask);
        stopDurationTicker();
        stopDotBlink();
        recordState.changing = "";
        releaseAudioRecord();
        final NativeNui n = nui;
        final Handler h = nuiHandler;
        if (needCancel && n != null && h != null) {
            h.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        n.cancelDialog();
                    } catch (Throwable ignored) {
                    }
                }
            });
        }
        // A null message is stored as empty, which keeps the error view hidden.
        errorMessage = message == null ? "" : message;
        if (!destroyed) {
            renderAll();
        }
    }

    /** 引擎初始化/配置失败收尾（主线程） */
    private void onEngineFailed(String message) {
        // Token callbacks and the NUI thread may call this, so it re-posts itself to the main
        // thread before touching state.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            final String msg = message;
            ui.post(new Runnable() {
                @Override
                public void run() {
                    onEngineFailed(msg);
                }
            });
            return;
        }
        busy = false;
        recording = false;
        sessionStarted = false;
        preparing = false;
        enginePreparing = false; // 允许重新初始化
        ui.removeCallbacks(startTimeoutTask);
        ui.removeCallbacks(stopTimeoutTask);
        stopDurationTicker();
        stopDotBlink();
        recordState.changing = "";
        releaseAudioRecord();
        errorMessage = message;
        if (!destroyed) {
            renderAll();
        }
    }

    // ==================== 麦克风（PCM 数据级接管） ====================

    /** 打开麦克风（16kHz/mono/pcm16），供 onNuiNeedAudioData 读取 */
    private boolean openAudioRecord() {
        // Any previous recorder is released first, so only one exists at a time.
        releaseAudioRecord();
        try {
            int min = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // getMinBufferSize returns a negative error code for unsupported settings, so no
            // recorder is built in that case.
            if (min <= 0) {
                return false;
            }
            AudioRecord ar = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, min * 2);
            // A recorder that failed to initialize, for example without mic access, is released
            // and reported as failure.
            if (ar.getState() != AudioRecord.STATE_INITIALIZED) {
                ar.release();
                return false;
            }
            audioRecord = ar;
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Stops capture but keeps the recorder for a later STATE_OPEN; it is synchronized with
     * onNuiNeedAudioData and releaseAudioRecord on the activity monitor.
     */
    private synchronized void stopAudioRecord() {
        AudioRecord ar = audioRecord;
        if (ar == null) {
            return;
        }
        try {
            if (ar.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                ar.stop();
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * The field is nulled first so readers that copy audioRecord without the lock see no recorder
     * afterwards.
     */
    private synchronized void releaseAudioRecord() {
        AudioRecord ar = audioRecord;
        audioRecord = null;
        if (ar == null) {
            return;
        }
        try {
            if (ar.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                ar.stop();
            }
        } catch (Throwable ignored) {
        }
        try {
            ar.release();
        } catch (Throwable ignored) {
        }
    }

    // ==================== 识别事件回调（SDK 线程） ====================

    @Override
    public void onNuiAudioStateChanged(Constants.AudioState state) {
        // STATE_OPEN signals that the SDK is about to request audio, so capture starts on the
        // SDK's thread before the UI update is posted.
        if (state == Constants.AudioState.STATE_OPEN) {
            // SDK 告知开始需要音频数据：开始读麦
            AudioRecord ar = audioRecord;
            if (ar != null) {
                try {
                    ar.startRecording();
                } catch (Throwable ignored) {
                }
            }
            // Flag and view changes go through the main thread; a session already torn down
            // ignores the event.
            ui.post(new Runnable() {
                @Override
                public void run() {
                    if (destroyed || !busy) {
                        return;
                    }
                    // The session has now started, so the start timeout no longer applies.
                    ui.removeCallbacks(startTimeoutTask);
                    recording = true;
                    startDotBlink();
                    startDurationTicker();
                    renderAll();
                }
            });
        } else if (state == Constants.AudioState.STATE_CLOSE) {
            // The recorder is released here; the next session opens a new one in startDialogNow.
            releaseAudioRecord();
        } else if (state == Constants.AudioState.STATE_PAUSE) {
            stopAudioRecord();
        }
    }

    @Override
    public synchronized int onNuiNeedAudioData(byte[] buffer, int len) {
        // SDK 要音频：同步读麦
        AudioRecord ar = audioRecord;
        if (ar == null || ar.getState() != AudioRecord.STATE_INITIALIZED) {
            return -1;
        }
        try {
            return ar.read(buffer, 0, len);
        } catch (Throwable e) {
            return -1;
        }
    }

    @Override
    public void onNuiAudioRMSChanged(float vol) {
        // 不处理音量变化
    }

    @Override
    public void onNuiEventCallback(Constants.NuiEvent event, int resultCode, int arg2,
                                   KwsResult kwsResult, AsrResult asrResult) {
        // Events arrive on an SDK thread; each branch posts its UI work to the main thread.
        if (event == Constants.NuiEvent.EVENT_ASR_PARTIAL_RESULT) {
            // 中间结果：灰色实时展示
            final String text = parseAsrText(asrResult);
            ui.post(new Runnable() {
                @Override
                public void run() {
                    // Partial results that arrive after teardown are dropped, so an old session's
                    // text cannot reappear.
                    if (!busy || destroyed) {
                        return;
                    }
                    recordState.changing = text;
                    // The state is always updated, but only the visible mode is redrawn.
                    if (recordMode) {
                        renderResult();
                    }
                }
            });
        } else if (event == Constants.NuiEvent.EVENT_SENTENCE_END) {
            // 一句话结束：固定到结果
            final String text = parseAsrText(asrResult);
            ui.post(new Runnable() {
                @Override
                public void run() {
                    if (!busy || destroyed) {
                        return;
                    }
                    appendSentence(text);
                }
            });
        } else if (event == Constants.NuiEvent.EVENT_TRANSCRIBER_COMPLETE) {
            // 转写结束：正常收尾
            ui.post(new Runnable() {
                @Override
                public void run() {
                    // finishSession returns early when the session is already down, for example
                    // after stopTimeoutTask fired.
                    finishSession();
                }
            });
        } else if (event == Constants.NuiEvent.EVENT_ASR_ERROR
                || event == Constants.NuiEvent.EVENT_DIALOG_ERROR) {
            // 识别阶段错误
            ui.post(new Runnable() {
                @Override
                public void run() {
                    // The SDK result code is placed in the message shown under the status card.
                    abortSession("识别失败（" + resultCode + "），请稍后重试");
                }
            });
        } else if (event == Constants.NuiEvent.EVENT_MIC_ERROR) {
            // 录音阶段异常
            ui.post(new Runnable() {
                @Override
                public void run() {
                    abortSession("麦克风异常，请检查录音权限");
                }
            });
        }
    }

    @Override
    public void onNuiVprEventCallback(Constants.NuiVprEvent event) {
        // 不处理声纹事件
    }

    /** 从识别回调 JSON 中提取 payload.result 识别文本（非 JSON 时回退原串） */
    private String parseAsrText(AsrResult asrResult) {
        // Example: {"payload":{"result":"hi"}} gives "hi"; JSON without payload gives ""; plain
        // "hi" is not JSON and comes back unchanged.
        if (asrResult == null || TextUtils.isEmpty(asrResult.asrResult)) {
            return "";
        }
        String raw = asrResult.asrResult;
        try {
            JSONObject obj = new JSONObject(raw);
            JSONObject payload = obj.optJSONObject("payload");
            if (payload != null) {
                return payload.optString("result", "");
            }
        } catch (Throwable ignored) {
        }
        return raw.startsWith("{") ? "" : raw;
    }

    /** 将一句话追加到结果末尾并清空中间结果 */
    private void appendSentence(String text) {
        // Empty sentences are skipped but still clear the interim line. Example: finalText "A"
        // plus "B" becomes "A\nB".
        if (!TextUtils.isEmpty(text)) {
            if (finalText.length() > 0) {
                finalText.append('\n');
            }
            finalText.append(text);
        }
        // result is refreshed as a whole copy of finalText, not appended to on its own.
        recordState.result = finalText.toString();
        recordState.changing = "";
        if (recordMode) {
            renderResult();
        }
    }

    // ==================== 时长计时 ====================

    private void startDurationTicker() {
        // Removing first ensures at most one tick chain is scheduled.
        ui.removeCallbacks(durationTask);
        ui.postDelayed(durationTask, 1000);
    }

    private void stopDurationTicker() {
        ui.removeCallbacks(durationTask);
    }

    // ==================== 录音文件识别 ====================

    private void pickAudioFile() {
        // Picking is blocked while a file task or a live session runs.
        if (fileRunning || busy) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("audio/*");
        // CATEGORY_OPENABLE limits the chooser to content that openInputStream can read, which
        // copyToCache needs.
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            startActivityForResult(Intent.createChooser(intent, "选择音频文件"), REQ_PICK_AUDIO);
        } catch (Exception e) {
            showToast("未找到文件选择器");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled pickers and results without a URI are ignored.
        if (requestCode == REQ_PICK_AUDIO && resultCode == RESULT_OK && data != null && data.getData() != null) {
            handlePickedFile(data.getData());
        }
    }

    /** 解析选中的音频 URI：取名称/大小 → 校验后缀与 ≤400MB → 复制到缓存 → 就绪态 UI */
    private void handlePickedFile(Uri uri) {
        // Reads the display name and size from the provider, checks the extension, then copies on
        // a worker thread and finishes on the main thread.
        String name = null;
        long size = 0;
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int nameIdx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                int sizeIdx = cursor.getColumnIndex(OpenableColumns.SIZE);
                if (nameIdx >= 0) {
                    name = cursor.getString(nameIdx);
                }
                // A missing or null SIZE column leaves size at 0, which later makes the copied
                // file's length be used.
                if (sizeIdx >= 0 && !cursor.isNull(sizeIdx)) {
                    size = cursor.getLong(sizeIdx);
                }
            }
        } catch (Throwable ignored) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Falls back to the URI's last segment, then to "audio", which has no extension and is
        // therefore rejected below.
        if (TextUtils.isEmpty(name)) {
            name = uri.getLastPathSegment();
        }
        if (TextUtils.isEmpty(name)) {
            name = "audio";
        }
        // Example: "Talk.MP3" gives "MP3", which is lowercased and accepted; "notes" gives "" and
        // is rejected.
        String ext = extensionOf(name);
        if (!isAllowedExtension(ext)) {
            showToast("文件格式不支持");
            return;
        }
        final String displayName = name;
        final long reportedSize = size;
        // A newer pick, a clear or destroy makes this copy stale before it finishes.
        final int seq = ++fileSeq; // 新文件作废旧任务遗留回调
        // Copying can take long for large files, so it runs off the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final File dst = copyToCache(uri, ext);
                ui.post(new Runnable() {
                    @Override
                    public void run() {
                        // A stale copy is deleted rather than kept unused in the cache.
                        if (!isFileSeqCurrent(seq)) {
                            if (dst != null) {
                                dst.delete();
                            }
                            return;
                        }
                        if (dst == null) {
                            showToast("读取文件失败");
                            return;
                        }
                        long fileSize = reportedSize;
                        // Example: the provider reported no size, so the copied length decides the
                        // 400 MB check.
                        if (fileSize <= 0) {
                            fileSize = dst.length();
                        }
                        // The size limit can only be checked after copying when the provider gave
                        // no size, so an oversized copy is deleted here.
                        if (fileSize > MAX_FILE_SIZE) {
                            dst.delete();
                            showToast("文件大小超过 400MB 上限");
                            return;
                        }
                        pickedFile = dst;
                        pickedName = displayName;
                        pickedSize = fileSize;
                        // A newly ready file starts idle with no status text.
                        fileRunning = false;
                        fileStatus = "";
                        renderFileSection();
                    }
                });
            }
        }).start();
    }

    /** 移除已选文件（删除缓存拷贝） */
    private void clearPickedFile() {
        // A running task must be cancelled before its file can be removed.
        if (fileRunning) {
            return;
        }
        // Also discards a pending copy started by handlePickedFile.
        fileSeq++; // 作废该文件的进行中任务回调
        deletePickedFile();
        pickedName = "";
        pickedSize = 0;
        fileStatus = "";
        renderFileSection();
    }

    /** 删除缓存音频文件并清掉指针 */
    private void deletePickedFile() {
        // Deletes the cache copy if present and drops the reference in either case.
        File f = pickedFile;
        if (f != null && f.exists()) {
            // noinspection ResultOfMethodCallIgnored
            f.delete();
        }
        pickedFile = null;
    }

    /** 提交文件识别：校验登录 → 上传 OSS → 提交任务 → 轮询结果 */
    private void submitFileTask() {
        // Needs a ready file and no running task.
        if (pickedFile == null || fileRunning) {
            return;
        }
        if (!Conf.login) {
            showToast("请先登录");
            startActivity(new Intent(this, Login2Activity.class));
            return;
        }
        // This sequence number tags every callback of this upload, submit and poll chain.
        final int seq = ++fileSeq;
        fileRunning = true;
        fileStatus = "音频上传中...";
        renderAll();

        // Uploads the cache copy; a non-empty URL leads to submitAliTask, anything else fails the
        // task.
        ApiServerClient.getInstance(this).uploadOss(pickedFile, "voiceList",
                new ResultObserver<>(new ResultListener<UploadOssResult>() {
                    @Override
                    public void complete(UploadOssResult t) throws IOException, JSONException {
                        // Callbacks from a cancelled or replaced task return without touching
                        // state.
                        if (!isFileSeqCurrent(seq)) return;
                        if (t == null || TextUtils.isEmpty(t.getUrl())) {
                            fileFailed(seq, "上传失败，请稍后重试");
                            return;
                        }
                        submitAliTask(t.getUrl(), seq);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // The exception's message is shown when there is one, otherwise a default
                        // text.
                        fileFailed(seq, e != null && !TextUtils.isEmpty(e.getLocalizedMessage())
                                ? e.getLocalizedMessage() : "上传失败，请稍后重试");
                    }
                }));
    }

    /** 上传成功后提交阿里识别任务 */
    private void submitAliTask(String ossUrl, final int seq) {
        // The task may have been cancelled between the upload finishing and this call.
        if (!isFileSeqCurrent(seq)) return;
        fileStatus = "提交识别任务...";
        renderFileSection();
        ApiServerClient.getInstance(this).submitAliFileTransTask(ossUrl,
                new ResultObserver<>(new ResultListener<AliTransTask>() {
                    @Override
                    public void complete(AliTransTask t) throws IOException, JSONException {
                        if (!isFileSeqCurrent(seq)) return;
                        if (t == null || TextUtils.isEmpty(t.getTaskId())) {
                            fileFailed(seq, "提交识别任务失败");
                            return;
                        }
                        // Polling starts with waited 0, which shows the queueing text.
                        pollFileResult(t.getTaskId(), seq, 0);
                    }

                    @Override
                    public void onError(Throwable e) {
                        fileFailed(seq, e != null && !TextUtils.isEmpty(e.getLocalizedMessage())
                                ? e.getLocalizedMessage() : "提交识别任务失败");
                    }
                }));
    }

    /** 轮询识别结果；排队/识别中 5s 后再查，完成后写入结果区 */
    private void pollFileResult(final String taskId, final int seq, final int waited) {
        // Each round shows the status, waits POLL_INTERVAL and queries once. Example: queueing,
        // then running twice, then done shows waits 0, 5 and 10 and completes after about 15 s.
        if (!isFileSeqCurrent(seq)) return;
        fileStatus = waited <= 0 ? "排队中..." : "识别中（已等待 " + waited + " 秒）...";
        renderFileSection();
        ui.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Checked again after the delay, because cancel or clear may have happened while
                // waiting.
                if (!isFileSeqCurrent(seq)) return;
                ApiServerClient.getInstance(Speech2TextActivity.this).getAliFileTransResultRaw(taskId,
                        new ResultObserver<>(new ResultListener<DataObject<AliTransResult>>() {
                            @Override
                            public void complete(DataObject<AliTransResult> t) throws IOException, JSONException {
                                if (!isFileSeqCurrent(seq)) return;
                                // A null response becomes code -1 and falls to fileFailed with the
                                // default text.
                                int code = t == null ? -1 : t.getCode();
                                if (code == 0) {
                                    // 识别完成：写入结果区
                                    String text = t.getData() == null ? "" : t.getData().getText();
                                    fileRunning = false;
                                    fileStatus = "识别完成";
                                    // A summary still pending for the previous text is invalidated
                                    // before the result is replaced.
                                    summarySeq[MODE_FILE]++; // 作废旧摘要回调
                                    fileState.result = text == null ? "" : text;
                                    fileState.changing = "";
                                    fileState.summary = "";
                                    fileState.summarizing = false;
                                    // Returns to the text sub-view so the new result is visible.
                                    fileState.view = VIEW_TEXT;
                                    renderAll();
                                    showToast("识别完成");
                                } else if (code == CODE_QUEUEING || code == CODE_RUNNING) {
                                    // 排队/识别中：5s 后再查
                                    pollFileResult(taskId, seq, waited + 5);
                                } else {
                                    // The server's message is preferred; an empty one gets a
                                    // default text.
                                    String msg = t != null && !TextUtils.isEmpty(t.getMsg())
                                            ? t.getMsg() : "识别失败，请重试";
                                    fileFailed(seq, msg);
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                fileFailed(seq, e != null && !TextUtils.isEmpty(e.getLocalizedMessage())
                                        ? e.getLocalizedMessage() : "查询失败，请重试");
                            }
                        }));
            }
        }, POLL_INTERVAL);
    }

    /** 取消排队/识别中任务：作废回调，恢复就绪态 */
    private void cancelFileTask() {
        // Only invalidates callbacks and resets the UI; no cancel request is sent from here, and
        // the picked file is kept for another try.
        if (!fileRunning) {
            return;
        }
        fileSeq++;
        fileRunning = false;
        fileStatus = "已取消";
        renderAll();
    }

    /** 文件任务失败：呈现具体原因，恢复就绪态 */
    private void fileFailed(int seq, String message) {
        // Stale failures are ignored; the picked file stays so the user can retry.
        if (!isFileSeqCurrent(seq)) return;
        fileRunning = false;
        fileStatus = message;
        renderAll();
    }

    /**
     * A sequence is current only if no newer pick, clear, cancel or submit happened and the
     * activity is alive.
     */
    private boolean isFileSeqCurrent(int seq) {
        return seq == fileSeq && !destroyed;
    }

    private boolean isAllowedExtension(String ext) {
        if (TextUtils.isEmpty(ext)) {
            return false;
        }
        // Lowercasing makes the match case-insensitive.
        String e = ext.toLowerCase(Locale.CHINA);
        for (String allow : AUDIO_EXTENSIONS) {
            if (allow.equals(e)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Example: "a.mp3" gives "mp3"; "a." and "abc" give "", since a trailing dot or no dot yields
     * no extension.
     */
    private String extensionOf(String name) {
        int dot = name.lastIndexOf('.');
        return dot >= 0 && dot < name.length() - 1 ? name.substring(dot + 1) : "";
    }

    /** 将 SAF 返回的 content URI 内容拷贝到应用 cache 目录，返回本地文件 */
    private File copyToCache(Uri uri, String ext) {
        // The timestamped name keeps copies apart; on any exception the partial file is deleted
        // and null is returned.
        File dst = null;
        try {
            dst = new File(getCacheDir(), "speech2text_" + System.currentTimeMillis()
                    + (TextUtils.isEmpty(ext) ? "" : "." + ext));
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                // openInputStream can return null; the output file is never created in that case.
                if (in == null) {
                    return null;
                }
                try (FileOutputStream out = new FileOutputStream(dst)) {
                    byte[] buf = new byte[8192];
                    int len;
                    while ((len = in.read(buf)) != -1) {
                        out.write(buf, 0, len);
                    }
                    out.flush();
                }
            }
            return dst;
        } catch (Throwable e) {
            if (dst != null) {
                dst.delete();
            }
            return null;
        }
    }

    // ==================== 摘要生成（两种模式各自独立） ====================

    private ModeState currentState() {
        // The visible mode's state, chosen by recordMode.
        return recordMode ? recordState : fileState;
    }

    /**
     * Copies the summary or the result depending on the sub-tab; nothing is copied when that text
     * is empty.
     */
    private void copyCurrent() {
        ModeState s = currentState();
        String text = s.view == VIEW_SUMMARY ? s.summary : s.result;
        if (TextUtils.isEmpty(text)) {
            return;
        }
        ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm == null) {
            return;
        }
        cm.setPrimaryClip(ClipData.newPlainText("text", text));
        showToast("已复制");
    }

    /** 清空当前模式的识别结果与摘要 */
    private void clearCurrent() {
        // Clearing is refused while the visible mode's pipeline runs, since its callbacks would
        // refill the state.
        if (recordMode ? busy : fileRunning) {
            return;
        }
        ModeState s = currentState();
        // Invalidates any pending summary request for this mode before its text is wiped.
        summarySeq[recordMode ? MODE_RECORD : MODE_FILE]++; // 作废旧摘要回调
        resetState(s);
        errorMessage = "";
        // In record mode finalText is reset too; otherwise the next sentence end would copy the
        // old text back into the result.
        if (recordMode) {
            durationSeconds = 0;
            finalText.setLength(0);
        }
        renderAll();
    }

    /**
     * Returns a mode to its empty text view; the caller handles the sequence counter.
     */
    private void resetState(ModeState s) {
        s.result = "";
        s.changing = "";
        s.summary = "";
        s.summarizing = false;
        s.view = VIEW_TEXT;
    }

    /** 生成当前模式的摘要（aiWrite）：识别中/已在摘要中不触发；新请求作废旧回调 */
    private void generateSummary() {
        // mode and s are captured here, so a callback writes to the state that made the request
        // even if the user switches tabs before it arrives.
        final int mode = recordMode ? MODE_RECORD : MODE_FILE;
        final ModeState s = currentState();
        if (s.summarizing) {
            return;
        }
        // A mode's text is not summarized while its recognition is still changing it.
        if (mode == MODE_RECORD && busy) {
            return;
        }
        if (mode == MODE_FILE && fileRunning) {
            return;
        }
        if (TextUtils.isEmpty(s.result)) {
            showToast("暂无可摘要的识别内容");
            return;
        }
        if (!Conf.login) {
            showToast("请先登录");
            startActivity(new Intent(this, Login2Activity.class));
            return;
        }
        // Pre-incrementing makes this request the only one whose callback may write.
        final int seq = ++summarySeq[mode];
        s.summarizing = true;
        s.summary = "";
        s.view = VIEW_SUMMARY; // 切到摘要子视图显示加载中，摘要到达后替换
        renderAll();

        // Sends the full result with the summary instructions and a 2048 limit.
        ApiServerClient.getInstance(this).aiWrite(s.result, SUMMARY_INSTRUCTIONS, 2048,
                new ResultObserver<>(new ResultListener<AiWriteResult>() {
                    @Override
                    public void complete(AiWriteResult t) {
                        // A newer request, a clear or a new result changed the counter, or the
                        // activity is gone, so this response is discarded.
                        if (summarySeq[mode] != seq || destroyed) {
                            return;
                        }
                        s.summarizing = false;
                        // An empty or missing content ends loading with no summary, so the empty
                        // view with its generate button shows again.
                        s.summary = t == null || TextUtils.isEmpty(t.getContent()) ? "" : t.getContent();
                        if (!TextUtils.isEmpty(s.summary)) {
                            renderAll();
                        } else {
                            // 空摘要：提示失败
                            showToast("摘要生成失败，请稍后重试");
                            renderAll();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (summarySeq[mode] != seq || destroyed) {
                            return;
                        }
                        s.summarizing = false;
                        showToast(e != null && !TextUtils.isEmpty(e.getLocalizedMessage())
                                ? e.getLocalizedMessage() : "摘要生成失败，请稍后重试");
                        renderAll();
                    }
                }));
    }

    // ==================== 声纹授权 ====================

    private boolean isVoiceprintAgreed() {
        // With no preferences opened this reports no consent.
        return prefs != null && prefs.getBoolean(SP_KEY_VOICEPRINT, false);
    }

    /** 展示声纹协议授权对话框；fromStart=true 表示由「开始识别」触发（同意后继续拉起识别） */
    private void showAuthDialog(final boolean fromStart) {
        // Modal consent dialog 86% of the screen width wide that does not close on outside touch,
        // so it ends only through reject or confirm.
        Dialog dialog = new Dialog(this, R.style.customDialog);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_voiceprint_auth, null);
        dialog.setContentView(view);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout((int) (getResources().getDisplayMetrics().widthPixels * 0.86f),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        dialog.setCanceledOnTouchOutside(false);

        final CheckBox cb = view.findViewById(R.id.cb_voiceprint_agree);
        final TextView confirmBtn = view.findViewById(R.id.tv_voiceprint_confirm);
        // The alpha change is visual only; the confirm click still checks the box itself.
        cb.setOnCheckedChangeListener((buttonView, isChecked) -> confirmBtn.setAlpha(isChecked ? 1F : 0.5F));

        view.findViewById(R.id.tv_voiceprint_open).setOnClickListener(v ->
                startActivity(new Intent(this, VoiceprintAuthActivity.class)));
        // Rejecting drops any pending start; the start-click case gets a toast explaining that
        // recording needs consent.
        view.findViewById(R.id.tv_voiceprint_reject).setOnClickListener(v -> {
            dialog.dismiss();
            pendingAuthStart = false;
            if (fromStart) {
                showToast("未授权将无法录音，可稍后重新授权");
            }
        });
        // Confirm persists consent first, then resumes the start only when the dialog came from a
        // start click that is still pending.
        confirmBtn.setOnClickListener(v -> {
            if (!cb.isChecked()) {
                showToast("请先阅读并勾选《声纹授权协议》");
                return;
            }
            if (prefs != null) {
                prefs.edit().putBoolean(SP_KEY_VOICEPRINT, true).apply();
            }
            dialog.dismiss();
            if (fromStart && pendingAuthStart) {
                pendingAuthStart = false;
                startRecordFlow();
            }
        });
        dialog.show();
    }

    // ==================== UI 渲染 ====================

    private void renderAll() {
        // Called after destroy by some callbacks, so it returns instead of touching released
        // views.
        if (destroyed) {
            return;
        }
        renderTabs();
        renderModeVisibility();
        renderRecordStatus();
        renderFileSection();
        renderResult();
        renderError();
    }

    /**
     * Colours, weights and indicators for the two mode tabs follow recordMode.
     */
    private void renderTabs() {
        tvTabRecord.setTextColor(recordMode ? COLOR_BLUE : COLOR_GRAY);
        tvTabRecord.setTypeface(null, recordMode ? Typeface.BOLD : Typeface.NORMAL);
        tvTabFile.setTextColor(recordMode ? COLOR_GRAY : COLOR_BLUE);
        tvTabFile.setTypeface(null, !recordMode ? Typeface.BOLD : Typeface.NORMAL);
        vIndRecord.setVisibility(recordMode ? View.VISIBLE : View.INVISIBLE);
        vIndFile.setVisibility(recordMode ? View.INVISIBLE : View.VISIBLE);
    }

    /** 录音状态卡与 FAB 仅实时录音模式可见 */
    private void renderModeVisibility() {
        // The status card and footer belong to record mode and the file card to file mode; only
        // one set is visible.
        llStatusCard.setVisibility(recordMode ? View.VISIBLE : View.GONE);
        llFileCard.setVisibility(recordMode ? View.GONE : View.VISIBLE);
        llFooter.setVisibility(recordMode ? View.VISIBLE : View.GONE);
    }

    /**
     * Three states: recording shows elapsed time and a stop button; busy shows preparing or
     * processing with a dimmed button; idle shows the start prompt. Example: 75 seconds shows
     * 01:15.
     */
    private void renderRecordStatus() {
        if (recording) {
            vStatusDot.setBackgroundResource(R.drawable.bg_s2t_dot_record);
            tvStatusText.setText("录音中 " + formatDuration(durationSeconds));
        } else {
            vStatusDot.setBackgroundResource(R.drawable.bg_s2t_dot);
            if (busy) {
                tvStatusText.setText(preparing ? "识别准备中..." : "识别处理中...");
            } else {
                tvStatusText.setText("点击下方按钮开始说话");
            }
        }

        if (recording) {
            tvAction.setText("停止识别");
            tvAction.setBackgroundResource(R.drawable.bg_s2t_btn_stop);
            tvAction.setAlpha(1F);
        } else if (busy) {
            // 准备/收尾中：按钮半透明
            tvAction.setText("识别中...");
            tvAction.setBackgroundResource(R.drawable.bg_s2t_btn_primary);
            tvAction.setAlpha(0.65F);
        } else {
            tvAction.setText("开始识别");
            tvAction.setBackgroundResource(R.drawable.bg_s2t_btn_primary);
            tvAction.setAlpha(1F);
        }
    }

    /** 选择文件态(未选) ↔ 文件就绪态(已选)；tvFileStatus 显示进度 */
    private void renderFileSection() {
        // With no file the pick area shows; with one, its info and actions show.
        boolean picked = pickedFile != null;
        llFilePick.setVisibility(picked ? View.GONE : View.VISIBLE);
        llFileInfo.setVisibility(picked ? View.VISIBLE : View.GONE);
        llFileActions.setVisibility(picked ? View.VISIBLE : View.GONE);
        // Dimmed while either pipeline runs, matching pickAudioFile refusing then.
        tvFilePickText.setAlpha((fileRunning || busy) ? 0.6F : 1F);

        if (picked) {
            tvFileName.setText(pickedName);
            tvFileSize.setText(formatSize(pickedSize));
            // 识别中：隐藏移除，开始按钮半透明
            tvFileRemove.setVisibility(fileRunning ? View.GONE : View.VISIBLE);
            tvFileStart.setText(fileRunning ? "识别中..." : "开始识别");
            tvFileStart.setAlpha((fileRunning || busy) ? 0.6F : 1F);
            // 取消仅排队/识别中显示
            tvFileCancel.setVisibility(fileRunning ? View.VISIBLE : View.GONE);
        }
        // Status is independent of the picked state, so an error can show after the file was
        // removed.
        if (TextUtils.isEmpty(fileStatus)) {
            tvFileStatus.setVisibility(View.GONE);
        } else {
            tvFileStatus.setVisibility(View.VISIBLE);
            tvFileStatus.setText(fileStatus);
        }
    }

    /** 结果区：按当前子 Tab 切换绑定的 View；复制/清空按钮按状态显隐 */
    private void renderResult() {
        // Draws only the visible mode's state; the other mode's state stays untouched until it is
        // shown.
        ModeState s = currentState();
        boolean textView = s.view == VIEW_TEXT;

        tvSubText.setTextColor(textView ? COLOR_BLUE : COLOR_GRAY);
        tvSubText.setTypeface(null, textView ? Typeface.BOLD : Typeface.NORMAL);
        vIndSubText.setVisibility(textView ? View.VISIBLE : View.INVISIBLE);
        tvSubSummary.setTextColor(textView ? COLOR_GRAY : COLOR_BLUE);
        tvSubSummary.setTypeface(null, textView ? Typeface.NORMAL : Typeface.BOLD);
        vIndSubSummary.setVisibility(textView ? View.INVISIBLE : View.VISIBLE);

        // 摘要生成中 Tab 右侧闪烁点
        if (s.summarizing) {
            vSummaryDot.setVisibility(View.VISIBLE);
            startSummaryDotBlink();
        } else {
            vSummaryDot.setVisibility(View.GONE);
            stopSummaryDotBlink();
        }

        // Copy is hidden while the visible mode's pipeline may still change the text.
        boolean modeBusy = recordMode ? busy : fileRunning;
        // 复制：识别文本子视图且有文本且非处理中；摘要子视图且有摘要且已生成
        boolean copyVisible = textView
                ? (!TextUtils.isEmpty(s.result) && !modeBusy)
                : (!TextUtils.isEmpty(s.summary) && !s.summarizing);
        // 清空：仅识别文本子视图可见
        tvClear.setVisibility(textView ? View.VISIBLE : View.GONE);
        // Clear sits inside the title action container, so it shows only when copy is allowed as
        // well.
        llTitleActions.setVisibility(copyVisible ? View.VISIBLE : View.GONE);

        llResultText.setVisibility(textView ? View.VISIBLE : View.GONE);
        llResultSummary.setVisibility(textView ? View.GONE : View.VISIBLE);

        // —— 识别文本：灰色中间结果换行追加显示 —— //
        boolean hasResult = !TextUtils.isEmpty(s.result) || !TextUtils.isEmpty(s.changing);
        // Interim text goes on its own line in gray. Example: result "A" and changing "b" display
        // "A\nb" with only "b" coloured.
        if (hasResult) {
            tvResultContent.setVisibility(View.VISIBLE);
            tvResultEmpty.setVisibility(View.GONE);
            SpannableStringBuilder sb = new SpannableStringBuilder(s.result);
            if (!TextUtils.isEmpty(s.changing)) {
                if (sb.length() > 0) {
                    sb.append('\n');
                }
                // The span starts after the newline so only the interim text turns gray.
                int start = sb.length();
                sb.append(s.changing);
                sb.setSpan(new ForegroundColorSpan(COLOR_CHANGING), start, sb.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            tvResultContent.setText(sb);
        } else {
            tvResultContent.setVisibility(View.GONE);
            tvResultEmpty.setVisibility(View.VISIBLE);
        }

        // —— 摘要：生成中显示加载提示；有摘要显示文本；无摘要显示提示+生成按钮 —— //
        if (s.summarizing) {
            tvSummaryLoading.setVisibility(View.VISIBLE);
            tvSummary.setVisibility(View.GONE);
            llSummaryEmpty.setVisibility(View.GONE);
        } else if (!TextUtils.isEmpty(s.summary)) {
            tvSummaryLoading.setVisibility(View.GONE);
            tvSummary.setVisibility(View.VISIBLE);
            tvSummary.setText(s.summary);
            llSummaryEmpty.setVisibility(View.GONE);
        } else {
            tvSummaryLoading.setVisibility(View.GONE);
            tvSummary.setVisibility(View.GONE);
            llSummaryEmpty.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Empty message hides the view; abortSession with an empty message therefore shows no error.
     */
    private void renderError() {
        if (TextUtils.isEmpty(errorMessage)) {
            tvError.setVisibility(View.GONE);
        } else {
            tvError.setVisibility(View.VISIBLE);
            tvError.setText(errorMessage);
        }
    }

    // ==================== 闪烁点动画 ====================

    private ObjectAnimator dotAnimator;

    /**
     * Only one animator runs at a time; the alpha goes 1 to 0.25 and back once per second,
     * repeating until stopDotBlink.
     */
    private void startDotBlink() {
        if (dotAnimator != null) {
            return;
        }
        dotAnimator = ObjectAnimator.ofFloat(vStatusDot, "alpha", 1F, 0.25F, 1F);
        dotAnimator.setDuration(1000);
        dotAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        dotAnimator.start();
    }

    /**
     * Cancelling can leave the dot half-faded, so alpha is set back to 1.
     */
    private void stopDotBlink() {
        if (dotAnimator != null) {
            dotAnimator.cancel();
            dotAnimator = null;
        }
        vStatusDot.setAlpha(1F);
    }

    /**
     * Kept apart from dotAnimator because the summary dot and the status dot blink independently.
     */
    private ObjectAnimator summaryDotAnimator;

    /**
     * renderResult calls this on every render while summarizing, so the guard stops the animation
     * from restarting each time.
     */
    private void startSummaryDotBlink() {
        if (summaryDotAnimator != null) {
            return;
        }
        summaryDotAnimator = ObjectAnimator.ofFloat(vSummaryDot, "alpha", 1F, 0.2F, 1F);
        summaryDotAnimator.setDuration(1000);
        summaryDotAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        summaryDotAnimator.start();
    }

    /**
     * Resets the summary dot's alpha after cancelling.
     */
    private void stopSummaryDotBlink() {
        if (summaryDotAnimator != null) {
            summaryDotAnimator.cancel();
            summaryDotAnimator = null;
        }
        vSummaryDot.setAlpha(1F);
    }

    // ==================== 工具 ====================

    private String formatDuration(int seconds) {
        // Minutes are not capped at 59. Example: 125 gives "02:05" and 3600 gives "60:00".
        int m = seconds / 60;
        int s = seconds % 60;
        return String.format(Locale.CHINA, "%02d:%02d", m, s);
    }

    /**
     * Example: 512 gives "512 B", 1536 gives "1.5 KB", and 419430400 gives "400.0 MB".
     */
    private String formatSize(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        } else if (bytes < 1024 * 1024) {
            return String.format(Locale.CHINA, "%.1f KB", bytes / 1024.0);
        } else {
            return String.format(Locale.CHINA, "%.1f MB", bytes / (1024.0 * 1024));
        }
    }

    // ==================== 生命周期 ====================

    @Override
    protected void onStop() {
        // Leaving the screen aborts a live session with an empty message so no error is shown on
        // return; file tasks keep polling.
        super.onStop();
        // 离开页面时中止进行中的识别
        if (busy || recording) {
            abortSession("");
        }
    }

    @Override
    protected void onDestroy() {
        // Set under the same lock initEngine uses when publishing nui.
        synchronized (this) {
            destroyed = true;
        }
        // Drops pending timeouts, ticks and file polls, so no further queries are scheduled.
        ui.removeCallbacksAndMessages(null);
        releaseAudioRecord();
        releaseEngine();
        stopDotBlink();
        stopSummaryDotBlink();
        // The cache copy would otherwise remain after the screen is gone.
        deletePickedFile(); // 清理录音文件模式已选文件的缓存拷贝
        super.onDestroy();
    }

    // ==================== 权限回调 ====================

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Forwards the result so EasyPermissions can call the grant, denial and
        // @AfterPermissionGranted handlers.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        // 由 @AfterPermissionGranted(RECORD_AUDIO_PERM) 处理
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        // Stops a later annotation-driven call from resuming a start.
        waitingPermission = false;
        // After a permanent denial only the system settings can grant it, so a dialog leading
        // there is shown.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this)
                    .setTitle("需要麦克风权限")
                    .setRationale("实时语音识别需要使用麦克风，请在设置中允许使用麦克风后重试。")
                    .setPositiveButton("去设置")
                    .setNegativeButton("取消")
                    .build()
                    .show(RECORD_AUDIO_PERM, permissionPolicies, this);
        } else {
            showToast("未开启麦克风权限，无法进行语音识别");
        }
    }

    @Override
    public void onRationaleAccepted(int requestCode) {
        // 权限说明对话框点击确定
    }

    @Override
    public void onRationaleDenied(int requestCode) {
        // Refusing the explanation also ends the pending request.
        waitingPermission = false;
    }

    @Override
    public void policyCancelClick(int requestCode) {
        // Cancelling the policy dialog ends the pending request the same way.
        waitingPermission = false;
    }
}
