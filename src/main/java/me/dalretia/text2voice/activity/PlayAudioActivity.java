/*
 * Plays a local audio file and sends it to the NUI SDK for file transcription, or shows a
 * transcript that was saved earlier. The "type" intent extra picks the mode: "list" loads a stored
 * AudioFile and shows its text, while any other value loads a Song, shows its details and fetches
 * a token. When the token arrives, getToken calls initAliAsr, which sets mInit. The menu's "发起转写"
 * item then starts the upload, and SDK events come back through onFileTransEventCallback. On a
 * result, transOk shows the text, saves an AudioFile through DBManager and renames the menu item
 * to "保存".
 */
package me.dalretia.text2voice.activity;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alibaba.idst.nui.AsrResult;
import com.alibaba.idst.nui.CommonUtils;
import com.alibaba.idst.nui.Constants;
import com.alibaba.idst.nui.INativeFileTransCallback;
import com.alibaba.idst.nui.NativeNui;

import java.io.IOException;

import me.dalretia.text2voice.R;
import me.dalretia.text2voice.api.ApiServerClient;
import me.dalretia.text2voice.api.ResultListener;
import me.dalretia.text2voice.api.ResultObserver;
import me.dalretia.text2voice.base.BaseActivity;
import me.dalretia.text2voice.base.Conf;
import me.dalretia.text2voice.db.DBManager;
import me.dalretia.text2voice.entity.AudioFile;
import me.dalretia.text2voice.entity.Song;
import me.dalretia.text2voice.utils.LocalMusicUtils;
import me.dalretia.text2voice.utils.Utils;
import me.dalretia.text2voice.view.AudioPlayView5;
import me.dalretia.text2voice.view.SmartDialog;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayAudioActivity extends BaseActivity implements View.OnLongClickListener, View.OnClickListener, INativeFileTransCallback {

    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.apv)
    AudioPlayView5 audioPlayView;

    @BindView(R.id.tv_name)
    TextView tv_name;
    @BindView(R.id.tv_size)
    TextView tv_size;
    @BindView(R.id.tv_format)
    TextView tv_format;
    @BindView(R.id.tv_long)
    TextView tv_long;
    @BindView(R.id.tv_time)
    TextView tv_time;
    @BindView(R.id.tv_path)
    TextView tv_path;
    @BindView(R.id.tv_content)
    TextView tv_content;

    @BindView(R.id.ll_audioinfo)
    LinearLayoutCompat ll_audioinfo;
    @BindView(R.id.sv)
    ScrollView sv;
    @BindView(R.id.fl_content)
    FrameLayout fl_content;
    @BindView(R.id.tv_tips)
    TextView tv_tips;

    private String url = "";
    private String content = "";
    private ClipboardManager clipboardManager;
    private ClipData clipData;
    private int position = 0;
    private Song song;
    private AudioFile audioFile;
    private Intent intent;
    /**
     * Set from the "type" extra; "list" means a saved record is shown, and every other value loads
     * a Song and requests a token.
     */
    private String audioType = "";
    private MenuItem menuItem;

    /**
     * The activity itself is passed to initialize, and because it implements
     * INativeFileTransCallback, the transcription events reach onFileTransEventCallback.
     */
    private NativeNui nui_instance = new NativeNui();
    /**
     * Becomes true only when initialize returns 0, and uploadAudioFile refuses to start while it
     * is false.
     */
    private boolean mInit = false;
    private String aliToken = "";
    private DBManager dbManager;
    private SmartDialog smartDialog;
    private TextView tv_progress;

    /**
     * File extension taken from the song name in initView and sent as the "format" in
     * genDialogParams.
     */
    private String type;

    /**
     * 监听拔出耳机动作的广播接收者
     */
    private BroadcastReceiver headsetPlugReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // This broadcast fires when output is about to fall back to the speaker, such as when
            // headphones are unplugged, so playback is paused instead of going loud.
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                audioPlayView.pause();
            }
        }
    };
    /**
     * 32-byte buffer that startFileTranscriber fills with the task id, later turned back into a
     * String for cancelFileTranscriber.
     */
    private byte[] task_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on while a long file plays or a transcription is pending.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_playvoices5);
        ButterKnife.bind(this);

        toolbar.setTitle("发起转文字");
        toolbar.setContentInsetStartWithNavigation(0);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        initView();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.sendwrite, menu);
        return super.onCreateOptionsMenu(menu);
    }

    private void initView() {
        registerHeadsetPlugReceiver();
        intent = getIntent();
        // getExtras() is read without a null check, so the launching intent must carry extras with
        // a "type" string.
        audioType = intent.getExtras().getString("type");
        if (!audioType.equals("list")) {
            song = (Song) intent.getExtras().getSerializable("song");
            audioPlayView.setAutoPlay(false);
            audioPlayView.play(song.getPath());
            audioPlayView.getTextView().setOnLongClickListener(this);
            audioPlayView.getTextView().setText(content);
            audioPlayView.setLocalStyle();

            clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

            // Splits at the last dot: "a.b.mp3" gives name "a.b" and type "mp3". A name with no
            // dot gives the whole name and an empty type.
            String name = song.getName().substring(0, song.getName().lastIndexOf(".") == -1 ? song.getName().length() : song.getName().lastIndexOf("."));
            type = song.getName().substring(song.getName().lastIndexOf(".") == -1 ? song.getName().length() : song.getName().lastIndexOf(".") + 1);
            tv_name.setText(name);
            tv_format.setText(type);
            tv_size.setText(Formatter.formatFileSize(this, song.getSize()));
            tv_time.setText(LocalMusicUtils.formatTime(song.getDuration()));
            tv_path.setText(song.getPath());
            // getTimeDuration turns the duration into an estimated number of seconds for the
            // transcription.
            tv_long.setText(getTimeDuration(song.getDuration()) + "秒左右");
            dbManager = new DBManager(this);
            if (audioType.equals("ali")) {
                tv_tips.setText("1、转文字时长根据音频或视频的时长来确定，购买的转写时长无有效期限制" + "\n"
                        + "2、音质需清晰\n3、极速A引擎一般来说，30分钟的音频可以在10秒内完成识别");
            } else if (audioType.equals("baidu")) {
                tv_tips.setText("1、转文字时长根据音频或视频的时长来确定，购买的转写时长无有效期限制" + "\n"
                        + "2、音质需清晰\n3、转写需一定时间，发起后大约1~20分钟可查看结果");
            } else if (audioType.equals("xunfei")) {
                tv_tips.setText("1、转文字时长根据音频或视频的时长来确定，购买的转写时长无有效期限制" + "\n"
                        + "2、音质需清晰\n3、转写需一定时间，发起后大约1~20分钟可查看结果");
            } else if (audioType.equals("list")) {

            }
            // The token request runs for every non-list type, so "baidu" and "xunfei" also go
            // through the same SDK path.
            getToken();
        } else {
            audioFile = (AudioFile) intent.getExtras().getSerializable("audio");
            audioPlayView.setAutoPlay(false);
            audioPlayView.play(audioFile.getFileUrl());
            audioPlayView.getTextView().setOnLongClickListener(this);
            audioPlayView.getTextView().setText(content);
            audioPlayView.setLocalStyle();

            clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            String title = "语音转写";
            if (!TextUtils.isEmpty(audioFile.getType())) {
                if (audioFile.getType().equals("audioFile")) {
                    title = "音频文件转写";
                } else if (audioFile.getType().equals("timingFile")) {
                    title = "实时语音转写";
                } else if (audioFile.getType().equals("shortAudio")) {
                    title = "短语音转写";
                }
            }
            toolbar.setTitle(title);
            // After 2 seconds, clears the title of the last selected menu item, but only if one
            // has already been tapped, since menuItem is set in onOptionsItemSelected.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (menuItem != null) {
                        menuItem.setTitle("");
                    }
                }
            }, 2000);
            ll_audioinfo.setVisibility(View.GONE);
            fl_content.setVisibility(View.VISIBLE);
            tv_content.setVisibility(View.VISIBLE);
            tv_content.setText(audioFile.getContent());
        }
    }

    private void getToken() {
        ApiServerClient.getInstance(this).getAliAsrToken(new ResultObserver<ResponseBody>(new ResultListener<ResponseBody>() {
            @Override
            public void complete(ResponseBody data) throws IOException, JSONException {
                if (data != null) {
                    // The response body is expected to be JSON with an integer "code" and, on code
                    // 0, the token string in "data". Any other code is ignored without a message.
                    JSONObject json = new JSONObject(data.string());
                    int code = json.optInt("code");
                    if (code == 0) {
                        // Must be stored before initAliAsr, because genInitParams reads aliToken.
                        aliToken = json.optString("data");
                        //初始化语音服务
                        initAliAsr();
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showToast("获取转写授权失败");
                    }
                });
            }
        }));
    }

    private void initAliAsr() {
        // Nothing is initialised unless the SDK assets copy succeeds, in which case mInit stays
        // false and uploads are refused.
        if (CommonUtils.copyAssetsData(this)) {
            String modelPath = CommonUtils.getModelPath(this);
            // Each initialisation gets a new debug directory named with the current time in
            // milliseconds.
            String debugPath = getExternalCacheDir().getAbsolutePath() + "/debug_" + System.currentTimeMillis();
            Utils.createDir(debugPath);
            int ret = nui_instance.initialize(this, genInitParams(modelPath, debugPath), Constants.LogLevel.LOG_LEVEL_VERBOSE);
            if (ret == 0) {
                mInit = true;
            }
            // setParams is called even when initialize failed.
            nui_instance.setParams(genParams());
        }
    }

    /**
     * Builds the runtime parameters: an object with an empty "nls_config" only, giving
     * {"nls_config":{}}.
     */
    private String genParams() {
        String params = "";
        try {
            com.alibaba.fastjson.JSONObject nls_config = new com.alibaba.fastjson.JSONObject();
            com.alibaba.fastjson.JSONObject parameters = new com.alibaba.fastjson.JSONObject();

            parameters.put("nls_config", nls_config);

            params = parameters.toString();
        } catch (com.alibaba.fastjson.JSONException e) {
            e.printStackTrace();
        }

        return params;
    }

    /**
     * The token is read from aliToken here, so this must run after getToken has stored it. On a
     * fastjson error the empty string is returned.
     */
    private String genInitParams(String workpath, String debugpath) {
        String str = "";
        try {
            com.alibaba.fastjson.JSONObject object = new com.alibaba.fastjson.JSONObject();
            // 账号appkey
            object.put("app_key", "YOUR_APP_KEY");
            // 账号token，由服务端接口获取
            object.put("token", aliToken);
            object.put("url", "https://nls-gateway.cn-shanghai.aliyuncs.com/stream/v1/FlashRecognizer");
            // 设备唯一识别码
            object.put("device_id", Utils.getDeviceId());
            // 工作目录路径
            object.put("workspace", workpath);
            // debug 目录路径
            object.put("debug_path", debugpath);

            str = object.toString();
        } catch (com.alibaba.fastjson.JSONException e) {
            e.printStackTrace();
        }

        return str;
    }

    /**
     * Per-request parameters: file_path is the song's local path and nls_config.format is the
     * extension, for example {"file_path":"/x/a.mp3","nls_config":{"format":"mp3"}}. It depends on
     * song, so it is only usable outside "list" mode.
     */
    private String genDialogParams() {
        String params = "";
        try {
            com.alibaba.fastjson.JSONObject nls_config = new com.alibaba.fastjson.JSONObject();
            com.alibaba.fastjson.JSONObject parameters = new com.alibaba.fastjson.JSONObject();

            parameters.put("file_path", song.getPath());
            nls_config.put("format", type);
            parameters.put("nls_config", nls_config);

            params = parameters.toString();
        } catch (com.alibaba.fastjson.JSONException e) {
            e.printStackTrace();
        }

        return params;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stored so that transOk and the delayed Runnable can rename this item later.
        menuItem = item;
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == R.id.action_write && item.getTitle().equals("发起转写")) {
            if (audioType.equals("list")) {
                return true;
            }
            smartDialog = new SmartDialog(PlayAudioActivity.this, R.style.loadingDialog, R.layout.layout_loading);
            smartDialog.setCanceledOnTouchOutside(false);
            smartDialog.show();
            tv_progress = smartDialog.findViewById(R.id.tv_progress);
            // The loading dialog stays open until an upload error, an SDK error event or a result
            // dismisses it.
            uploadAudioFile();

        } else if (item.getItemId() == R.id.action_write && item.getTitle().equals("保存")) {
            if (audioType.equals("list")) {
                return true;
            }
            showToast("保存成功");
            // The record was already written to the database in transOk, so saving only confirms
            // and closes.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private void uploadAudioFile() {
        // mInit is false if the token request failed, has not finished yet, or SDK initialisation
        // failed.
        if (!mInit) {
            smartDialog.dismiss();
            showToast("转写服务未初始化");
            return;
        }
        tv_progress.setText("上传音频中...");
        task_id = new byte[32];
        int ret = nui_instance.startFileTranscriber(genDialogParams(), task_id);
        // A non-zero code means the task never started, so the dialog is closed here. On zero, the
        // callbacks take over.
        if (ret != 0) {
            smartDialog.dismiss();
            showToast("error happened: " + ret);
            return;
        }
    }

    // 停止
    private void stopUpload() {
        // Decodes the task id buffer with the platform default charset.
        nui_instance.cancelFileTranscriber(new String(task_id));
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        switch (id) {

        }
    }

    /**
     * 注册监听拔出耳机动作的广播
     */
    private void registerHeadsetPlugReceiver() {
        IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        registerReceiver(headsetPlugReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the SDK before the player and receiver are torn down.
        nui_instance.release();
        audioPlayView.stop();
        //取消广播注册
        if (headsetPlugReceiver != null) {
            unregisterReceiver(headsetPlugReceiver);
        }
        // dbManager is only created in non-list mode, hence the null check.
        if (dbManager != null) {
            dbManager.closeDB();
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Copies the transcript shown in tv_content. Returning false leaves the long press
        // unconsumed.
        clipData = ClipData.newPlainText("text", tv_content.getText().toString());
        clipboardManager.setPrimaryClip(clipData);
        showToast("文字已经复制到剪贴板");
        return false;
    }

    @Override
    public void onFileTransEventCallback(Constants.NuiEvent nuiEvent, int resultCode, int arg2, AsrResult asrResult, String taskId) {
        // Views are updated through runOnUiThread. Events other than upload, result and error are
        // ignored.
        if (nuiEvent == Constants.NuiEvent.EVENT_FILE_TRANS_UPLOADED) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showToast("完成上传，正在转写...");
                    tv_progress.setText("完成上传，正在转写...");
                }
            });
        } else if (nuiEvent == Constants.NuiEvent.EVENT_FILE_TRANS_RESULT) {
            // transOk does its own switch to the UI thread.
            transOk(asrResult.asrResult);
        } else if (nuiEvent == Constants.NuiEvent.EVENT_ASR_ERROR) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tv_progress.setText("error happened: " + resultCode);
                    smartDialog.dismiss();
                    showToast("error happened: " + resultCode);
                }
            });
        }
    }

    /**
     * Updates the UI to the finished state before parsing, and puts it back only if parsing
     * throws.
     */
    private void transOk(String s) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tv_progress.setText("转写完成");
                smartDialog.dismiss();
                showToast("转写完成");
                toolbar.setTitle("转写完成");
                // menuItem is the item tapped to start the upload, so it is set by the time a
                // result arrives.
                menuItem.setTitle("保存");
                ll_audioinfo.setVisibility(View.GONE);
                fl_content.setVisibility(View.VISIBLE);
                tv_content.setVisibility(View.VISIBLE);
                //获取转写内容
                try {
                    JSONObject result = new JSONObject(s);
                    JSONObject flash_result = result.getJSONObject("flash_result");
                    JSONArray sentences = flash_result.getJSONArray("sentences");
                    String content = "";
                    // Sentence texts are joined with no separator: [{"text":"你好"},{"text":"世界"}]
                    // gives "你好世界".
                    for (int i = 0; i < sentences.length(); i++) {
                        JSONObject object = sentences.getJSONObject(i);
                        content += object.optString("text");
                    }
                    tv_content.setText(content);

                    // The record gets type "audioFile", which list mode later shows under the
                    // title "音频文件转写". Status 0 and the task_id from the result are stored with it.
                    AudioFile audioFile = new AudioFile();
                    audioFile.setMark(result.optString("task_id"));
                    audioFile.setStatus(0);
                    audioFile.setAuthorId(Conf.user.getUserId());
                    audioFile.setDuration(song.getDuration());
                    audioFile.setFileName(song.getName());
                    audioFile.setFileTime(System.currentTimeMillis() + "");
                    audioFile.setFileSize(song.getSize() + "");
                    audioFile.setFileUrl(song.getPath());
                    audioFile.setUrl(song.getPath());
                    audioFile.setType("audioFile");
                    audioFile.setContent(content);
                    dbManager.addAudio(audioFile);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Resets the item title so the user can start the transcription again.
                    menuItem.setTitle("发起转写");
                    toolbar.setTitle("发起转文字");
                    showToast("转写结果解析失败");
                }

            }
        });
    }

    /**
     * 计算转文字需要的时长
     *
     * @param duration
     * @return
     */
    private int getTimeDuration(int duration) {
        // The thresholds are in milliseconds of audio: over 1,800,000 (30 min) gives 16; 1,200,001
        // to 1,800,000 inclusive gives 7, for example 1,500,000 gives 7; up to 1,200,000 gives 5.
        int i = 0;
        if (duration > 1000 * 60 * 30)
            i = 16;
        else if (1000 * 60 * 30 >= duration && duration > 1000 * 60 * 20)
            i = 7;
        else
            i = 5;
        return i;
    }
}
