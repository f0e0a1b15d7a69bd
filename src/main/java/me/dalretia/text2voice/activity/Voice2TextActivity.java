/*
 * Runs speech recognition into an editable text box and saves the text together with a WAV of the
 * recording. It also serves as a base screen: layoutId, title, initView, onStateChanged and
 * onVolume are hooks a subclass overrides. The listening flag and onStateChanged keep the UI in
 * step with the recogniser. onCreate binds views and builds the recogniser, then calls initView,
 * which here requests the microphone and starts listening at once. onEvent turns recogniser events
 * into appended text, volume updates and state changes.
 */
package me.dalretia.text2voice.activity;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.baidu.speech.EventListener;
import com.db.policylib.PermissionPolicy;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.dalretia.text2voice.R;
import me.dalretia.text2voice.base.BaseActivity;
import me.dalretia.text2voice.base.Conf;
import me.dalretia.text2voice.db.DBManager;
import me.dalretia.text2voice.entity.AudioFile;
import me.dalretia.text2voice.utils.PcmToWavUtil;
import me.dalretia.text2voice.utils.WakeUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * 短语音转文字: one utterance through Baidu's recogniser (WakeUtils' "asr" manager), started when the
 * screen opens. Final results are appended to the text box; it can be copied, cleared or saved as a
 * transcription record (DBManager.addAudio, shown by VoiceFileListActivity) with the utterance as a WAV.
 */
public class Voice2TextActivity extends BaseActivity implements View.OnClickListener, EventListener,
        EasyPermissions.PermissionCallbacks {

    /**
     * Request code shared by the permission request and the AfterPermissionGranted annotation, so
     * a grant re-runs getAudioPermission.
     */
    public static final int RECORD_AUDIO_PERM = 125;

    @BindView(R.id.et_neirong)
    EditText et_neirong;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.tv_copy)
    TextView tv_copy;
    @BindView(R.id.tv_save)
    TextView tv_save;
    @BindView(R.id.tv_clear)
    TextView tv_clear;

    protected final String[] perms = {Manifest.permission.RECORD_AUDIO};
    protected WakeUtils wakeUtils;
    /** Where the recogniser writes the audio it heard. */
    private final String pcmPath = Conf.VOICE_PATH + "asr.pcm";
    /** True from asr.start until the recogniser exits or reports an error. */
    protected boolean listening;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout comes from the hook so a subclass can supply its own, but it must still
        // contain every view bound below.
        setContentView(layoutId());
        ButterKnife.bind(this);
        toolbar.setTitle(title());
        toolbar.setContentInsetStartWithNavigation(0);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());
        et_neirong.setHint("这里是听写后的内容...");
        tv_copy.setOnClickListener(this);
        tv_save.setOnClickListener(this);
        tv_clear.setOnClickListener(this);
        // Created before initView, because initView may start listening straight away.
        wakeUtils = new WakeUtils(this);
        wakeUtils.initRecg(this);
        initView();
    }

    protected int layoutId() {
        return R.layout.activity_voice2_text;
    }

    protected String title() {
        return "短语音转文字";
    }

    /** The short screen listens at once. */
    protected void initView() {
        getAudioPermission();
    }

    @AfterPermissionGranted(RECORD_AUDIO_PERM)
    public void getAudioPermission() {
        if (EasyPermissions.hasPermissions(this, perms)) {
            startListening();
        } else {
            ArrayList<PermissionPolicy> list = new ArrayList<>();
            PermissionPolicy policy = new PermissionPolicy();
            policy.setPermission(Manifest.permission.RECORD_AUDIO);
            policy.setTitle("录音权限");
            policy.setDes("用于语音转文字。");
            policy.setIcon(R.mipmap.icon_record_audio);
            policy.setRequest(true);
            list.add(policy);
            EasyPermissions.requestPermissions(this, "语音转文字需要使用麦克风权限", RECORD_AUDIO_PERM, list, perms);
        }
    }

    protected void startListening() {
        // Set here but cleared only by the recogniser's exit or error events.
        listening = true;
        onStateChanged();
        wakeUtils.start(pcmPath);
    }

    protected void stopListening() {
        // Leaves listening true; the flag drops only when asr.exit arrives.
        wakeUtils.stop();
    }

    /** Shows the listening state; the timed screen has more to show. */
    protected void onStateChanged() {
        et_neirong.setHint(listening ? "正在聆听，请说话..." : "这里是听写后的内容...");
    }

    @Override
    public void onEvent(String name, String params, byte[] data, int offset, int length) {
        try {
            // Events without params get an empty object, so every opt lookup below falls back to
            // its default.
            JSONObject json = TextUtils.isEmpty(params) ? new JSONObject() : new JSONObject(params);
            // Only partial events marked final_result add text, and only their first candidate. It
            // is appended, so several utterances build up in the box.
            if ("asr.partial".equals(name) && "final_result".equals(json.optString("result_type"))) {
                JSONArray results = json.optJSONArray("results_recognition");
                if (results != null && results.length() > 0) {
                    et_neirong.append(results.optString(0));
                }
            } else if ("asr.volume".equals(name)) {
                onVolume(json.optInt("volume-percent"));
            } else if ("asr.finish".equals(name)) {
                // Reads errorCode and falls back to error. A code of 0 leaves the state change to
                // asr.exit.
                int code = json.optInt("errorCode", json.optInt("error"));
                if (code != 0) {
                    listening = false;
                    onStateChanged();
                    showToast("识别失败（" + code + "）：" + json.optString("errorDesc", json.optString("desc")));
                }
            } else if ("asr.exit".equals(name)) {
                listening = false;
                onStateChanged();
            }
        } catch (Exception e) {
            // Malformed params are logged and the event is dropped.
            e.printStackTrace();
        }
    }

    /**
     * Empty in this screen; a subclass can override it to show the level.
     */
    protected void onVolume(int percent) {
    }

    @Override
    public void onClick(View v) {
        // The trimmed text is what gets copied and saved; clear ignores it.
        String text = et_neirong.getText().toString().trim();
        switch (v.getId()) {
            case R.id.tv_copy:
                if (text.isEmpty()) {
                    showToast("内容不能为空~");
                } else {
                    ((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("text", text));
                    showToast("已经复制到剪贴板~");
                }
                break;
            case R.id.tv_clear:
                et_neirong.setText("");
                break;
            case R.id.tv_save:
                if (text.isEmpty()) {
                    showToast("内容为空");
                    return;
                }
                AudioFile audioFile = new AudioFile();
                audioFile.setContent(text);
                audioFile.setMark("");
                audioFile.setAuthorId(Conf.user == null ? "" : Conf.user.getUserId());
                audioFile.setFileName(title());
                // The millisecond time also names the WAV file, so each save writes a new file.
                audioFile.setFileTime(System.currentTimeMillis() + "");
                String wav = Conf.VOICE_PATH + audioFile.getFileTime() + ".wav";
                // Converts the recogniser's PCM file into the WAV before the WAV's size is read
                // below.
                PcmToWavUtil.convertAudioFiles(pcmPath, wav, 1, 16000, 16, 16);
                audioFile.setFileUrl(wav);
                audioFile.setUrl(wav);
                audioFile.setFileSize(new File(wav).length() + "");
                // 16-bit mono at 16 kHz is 32 bytes a millisecond.
                audioFile.setDuration(new File(pcmPath).length() / 32);
                audioFile.setType("shortAudio");
                DBManager db = new DBManager(this);
                db.addAudio(audioFile);
                db.closeDB();
                showToast("保存成功");
                // Closes the screen after a save, and the recogniser is then released in
                // onDestroy.
                finish();
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding to EasyPermissions drives the callbacks below and the AfterPermissionGranted
        // re-run.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        showToast("未开启麦克风权限，无法进行语音识别");
    }

    @Override
    protected void onDestroy() {
        wakeUtils.release();
        super.onDestroy();
    }
}
