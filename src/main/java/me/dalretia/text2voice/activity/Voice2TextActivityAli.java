/*
 * Runs live speech-to-text with the NUI speech SDK and can save the recording with its transcript.
 * onCreate first fetches a token from the app server, and initAliAsr then builds the recorder, the
 * SDK and a worker thread. The play button toggles a dialog on that worker thread and runs a
 * one-second clock. While a dialog runs, the SDK pulls microphone audio through
 * onNuiNeedAudioData, which also copies each chunk to a .pcm file. On pause that file becomes a
 * .wav. Finished sentences reach the text field through the main-thread handler, and save stores a
 * database record pointing at the .wav.
 */
package me.dalretia.text2voice.activity;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alibaba.idst.nui.AsrResult;
import com.alibaba.idst.nui.CommonUtils;
import com.alibaba.idst.nui.Constants;
import com.alibaba.idst.nui.INativeNuiCallback;
import com.alibaba.idst.nui.KwsResult;
import com.alibaba.idst.nui.NativeNui;
import com.db.policylib.PermissionPolicy;
import com.db.policylib.Policy;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import me.dalretia.live.beans.PlaceBean;
import me.dalretia.text2voice.R;
import me.dalretia.text2voice.api.ApiServerClient;
import me.dalretia.text2voice.api.ResultListener;
import me.dalretia.text2voice.api.ResultObserver;
import me.dalretia.text2voice.base.BaseActivity;
import me.dalretia.text2voice.base.Conf;
import me.dalretia.text2voice.db.DBManager;
import me.dalretia.text2voice.entity.AudioFile;
import me.dalretia.text2voice.utils.PcmToWavUtil;
import me.dalretia.text2voice.utils.Tools;
import me.dalretia.text2voice.utils.Utils;
import me.dalretia.text2voice.view.LocalTypeDialog;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class Voice2TextActivityAli extends BaseActivity implements View.OnClickListener, TextWatcher, INativeNuiCallback, EasyPermissions.PermissionCallbacks, EasyPermissions.RationaleCallbacks, Policy.PolicyClick {
    @BindView(R.id.tv_clear)
    TextView tv_clear;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.imageView)
    ImageView imageView;
    @BindView(R.id.tv_tips)
    TextView tv_tips;
    @BindView(R.id.iv_play)
    ImageView iv_play;
    @BindView(R.id.tv_copy)
    TextView tv_copy;
    @BindView(R.id.tv_save)
    TextView tv_save;
    @BindView(R.id.et_neirong)
    EditText et_neirong;
    @BindView(R.id.ll_tips)
    LinearLayoutCompat ll_tips;

    private ClipboardManager clipboardManager;
    private ClipData clipData;
    /**
     * Holds every final sentence since the last clear; the handler writes the whole string back
     * into the field each time.
     */
    private String content = "";

    private static final int SAMPLE_RATE = 16000;
    /**
     * One 20 ms frame of 16-bit mono audio: 20 * 2 bytes * 1 channel * 16000 / 1000 = 640 bytes.
     * The recorder buffer is four frames, 2560 bytes, or 80 ms.
     */
    private static final int WAVE_FRAM_SIZE = 20 * 2 * 1 * SAMPLE_RATE / 1000; // 20ms
    private NativeNui nui_instance = new NativeNui();
    /**
     * Set true only when initialize returns 0; a failed init leaves it false.
     */
    private boolean mInit;
    private HandlerThread mHanderThread;
    /**
     * Stays null until initAliAsr reaches its last steps, so the play paths treat null as "engine
     * not ready".
     */
    private Handler mHandler;
    private AudioRecord mAudioRecorder;
    /**
     * Opened on STATE_OPEN, written by onNuiNeedAudioData and closed on STATE_PAUSE, all for the
     * current fileName.
     */
    private OutputStream os;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice2_text_activity_baidu);
        // Must follow setContentView, because binding looks the annotated views up in the inflated
        // layout.
        ButterKnife.bind(this);
        initView();
    }

    private DBManager dbManager;
    private SharedPreferences sp;

    private void initView() {
        // Keeps the screen awake so a long dictation is not cut off by the display sleeping.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        toolbar.setTitle("实时语音转写(A引擎)");
        toolbar.setContentInsetStartWithNavigation(0);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Carries the title, text and icon that EasyPermissions and the settings dialog show to
        // explain RECORD_AUDIO.
        list = new ArrayList<>();
        PermissionPolicy permissionPolicy = new PermissionPolicy();
        permissionPolicy.setPermission(Manifest.permission.RECORD_AUDIO);
        permissionPolicy.setTitle("录音权限");
        permissionPolicy.setDes("用于录制音频。");
        permissionPolicy.setIcon(R.mipmap.icon_record_audio);
        permissionPolicy.setRequest(true);
        list.add(permissionPolicy);

        et_neirong.setHint("这里是听写后的内容...");
        dbManager = new DBManager(this);
        sp = getSharedPreferences("voiceread", Context.MODE_PRIVATE);
        tv_copy.setOnClickListener(this);
        iv_play.setOnClickListener(this);
        tv_clear.setOnClickListener(this);
        tv_save.setOnClickListener(this);
        et_neirong.addTextChangedListener(this);
        clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // Restores the last language choice, falling back to "1537" when nothing was saved; it
        // only marks the selection in the dialog.
        pid = sp.getString("pid", "1537");

        // Eight options for the selection dialog, all unselected at first; the dialog is given pid
        // to decide which one to mark.
        placeBeans = new ArrayList<>();
        PlaceBean bean = new PlaceBean();
        bean.setName("普通话-远场模型");
        bean.setId("1936");
        bean.setSelected(false);

        PlaceBean bean1 = new PlaceBean();
        bean1.setName("普通话-加强标点");
        bean1.setId("15372");
        bean1.setSelected(false);

        PlaceBean bean2 = new PlaceBean();
        bean2.setName("普通话-加强标点(支持语义)");
        bean2.setId("15373");
        bean2.setSelected(false);

        PlaceBean bean3 = new PlaceBean();
        bean3.setName("普通话-远场模型(加强标点)");
        bean3.setId("15362");
        bean3.setSelected(false);

        PlaceBean bean4 = new PlaceBean();
        bean4.setName("普通话-远场模型(加强标点-支持语义)");
        bean4.setId("19363");
        bean4.setSelected(false);

        PlaceBean bean5 = new PlaceBean();
        bean5.setName("英语-加强标点");
        bean5.setId("17372");
        bean5.setSelected(false);

        PlaceBean bean6 = new PlaceBean();
        bean6.setName("粤语-加强标点");
        bean6.setId("16372");
        bean6.setSelected(false);

        PlaceBean bean7 = new PlaceBean();
        bean7.setName("四川话");
        bean7.setId("1837");
        bean7.setSelected(false);

        placeBeans.add(bean);
        placeBeans.add(bean1);
        placeBeans.add(bean2);
        placeBeans.add(bean3);
        placeBeans.add(bean4);
        placeBeans.add(bean5);
        placeBeans.add(bean6);
        placeBeans.add(bean7);

        // The recognizer can only be set up after the token arrives, because genInitParams puts
        // aliToken into the init parameters. initAliAsr therefore runs from the token callback,
        // never directly here.
        getToken();

    }

    private void initAliAsr() {
        // A millisecond timestamp used as the base name of both the .pcm and .wav files. It is
        // fixed per init, so later recordings in the same screen reuse the same files.
        fileName = System.currentTimeMillis() + "";
        // 16 kHz mono 16-bit PCM from the camcorder source, matching the format onNuiNeedAudioData
        // hands to the SDK.
        mAudioRecorder = new AudioRecord(MediaRecorder.AudioSource.CAMCORDER,
                SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                WAVE_FRAM_SIZE * 4);
        String modelPath = CommonUtils.getModelPath(this);
        String bakPath = Conf.VOICE_PATH + "/debug_" + System.currentTimeMillis();
        Utils.createDir(bakPath);
        // If the asset copy fails, this returns before the worker thread exists, so mHandler stays
        // null and play only shows the not-ready toast.
        if (!CommonUtils.copyAssetsData(this)) {
            return;
        }
        int ret = nui_instance.initialize(this, genInitParams(modelPath, bakPath),
                Constants.LogLevel.LOG_LEVEL_VERBOSE, false);
        if (ret == 0) {
            mInit = true;
        }
        // Runs whatever initialize returned, applying the service and result options from
        // genParams.
        nui_instance.setParams(genParams());

        // startDialog and stopDialog are posted to this thread so the SDK calls run off the UI
        // thread.
        mHanderThread = new HandlerThread("process_thread");
        mHanderThread.start();
        mHandler = new Handler(mHanderThread.getLooper());
    }

    /**
     * Builds {"nls_config":{intermediate results and punctuation on},"service_type":4}. It returns
     * an empty string if the JSON build throws.
     */
    private String genParams() {
        String params = "";
        try {
            com.alibaba.fastjson.JSONObject nls_config = new com.alibaba.fastjson.JSONObject();
            nls_config.put("enable_intermediate_result", true);
            nls_config.put("enable_punctuation_prediction", true);

            com.alibaba.fastjson.JSONObject object = new com.alibaba.fastjson.JSONObject();
            object.put("nls_config", nls_config);
            object.put("service_type", 4);
            params = object.toString();
            return params;
        } catch (com.alibaba.fastjson.JSONException e) {
            e.printStackTrace();
        }
        return params;
    }

    /**
     * Reads aliToken, so it is only meaningful after getToken has stored a token. The SDK receives
     * the workspace with its copied model data and the per-init debug directory.
     */
    private String genInitParams(String workspacePath, String debugPath) {
        String str = "";
        try {
            com.alibaba.fastjson.JSONObject object = new com.alibaba.fastjson.JSONObject();
            object.put("app_key", "YOUR_APP_KEY");
            object.put("token", aliToken);
            object.put("url", "wss://nls-gateway.cn-shanghai.aliyuncs.com:443/ws/v1");
            //设备唯一ID
            object.put("device_id", Utils.getDeviceId());
            //保存录音
            object.put("save_wav", true);
            //工作目录路径
            object.put("workspace", workspacePath);
            //日志输出路径
            object.put("debug_path", debugPath);
            str = object.toString();
        } catch (com.alibaba.fastjson.JSONException e) {
            e.printStackTrace();
        }
        return str;
    }

    private String[] perms = {Manifest.permission.RECORD_AUDIO};

    /**
     * EasyPermissions calls this again once request RECORD_AUDIO_PERM is granted, so granting the
     * permission starts recording at once. With the permission it toggles the same way onClick
     * does; without it, it asks for it.
     */
    @AfterPermissionGranted(RECORD_AUDIO_PERM)
    public void getAudioPermission() {
        if (EasyPermissions.hasPermissions(this, perms)) {
            if (mHandler == null) {
                showToast("识别引擎未就绪");
                return;
            }
            if (!start) {
                start();
                iv_play.setImageResource(R.drawable.ra_ic_state_broadcast_pause_nor);
                tv_tips.setText("00:00:00");
                startTimer();
            } else {
                stop();
                iv_play.setImageResource(R.drawable.ra_ic_state_broadcast_play_nor);
                tv_tips.setText("00:00:00");
                stopTimer();
            }
            // Flips after either branch, so start always says whether a dialog was last started.
            start = !start;
        } else {
            EasyPermissions.requestPermissions(this, "文字", RECORD_AUDIO_PERM, list, perms);
        }
    }

    /**
     * 获取令牌
     */
    private void getToken() {
        // Parses the response body as JSON and only acts on code 0, storing "data" as the token
        // and then running initAliAsr. A null body or a non-zero code shows nothing and leaves the
        // engine not ready. A network failure shows a toast on the UI thread.
        ApiServerClient.getInstance(this).getAliAsrToken(new ResultObserver<>(new ResultListener<ResponseBody>() {
            @Override
            public void complete(ResponseBody data) throws IOException, JSONException {
                if (data != null) {
                    // ResponseBody.string() consumes the body, so it is read exactly once here.
                    JSONObject object = new JSONObject(data.string());
                    if (object.optInt("code") == 0) {
                        aliToken = object.optString("data");
                        initAliAsr();
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showToast("获取令牌失败");
                    }
                });
            }
        }));
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    private List<PlaceBean> placeBeans;
    private String pid = "1537";

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes the screen and the listener item opens the language dialog; every item still
        // goes on to super.
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == R.id.action_listener) {
            showMenu();
        }
        return super.onOptionsItemSelected(item);
    }

    private void showMenu() {
        LocalTypeDialog dialog = new LocalTypeDialog(this);
        dialog.show();
        // The options are set after show. A chosen option is saved with commit, which writes
        // synchronously, so the next onCreate reads it back.
        dialog.setDatas(placeBeans, pid);
        dialog.setOnTypeSelectedListener(new LocalTypeDialog.OnTypeSelectedListener() {
            @Override
            public void onTypeSelected(PlaceBean bean) {
                pid = bean.getId();
                sp.edit().putString("pid", pid).commit();
            }
        });
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_play:
                // Same toggle as getAudioPermission; without the permission it delegates there,
                // which sends the request.
                if (EasyPermissions.hasPermissions(this, perms)) {
                    if (mHandler == null) {
                        showToast("识别引擎未就绪");
                        break;
                    }
                    if (!start) {
                        start();
                        iv_play.setImageResource(R.drawable.ra_ic_state_broadcast_pause_nor);
                        tv_tips.setText("00:00:00");
                        startTimer();
                    } else {
                        stop();
                        iv_play.setImageResource(R.drawable.ra_ic_state_broadcast_play_nor);
                        tv_tips.setText("00:00:00");
                        stopTimer();
                    }
                    start = !start;
                } else {
                    getAudioPermission();
                }
                break;
            case R.id.tv_clear:
                // Resets the running transcript too; without this the next sentence would bring
                // the cleared text back.
                content = "";
                et_neirong.setText("");
                et_neirong.setHint("这里是听写后的内容...");
                break;
            case R.id.tv_copy:
                if (et_neirong.getText().toString().trim().length() == 0) {
                    showToast("内容不能为空~");
                } else {
                    clipData = ClipData.newPlainText("text", et_neirong.getText().toString().trim());
                    clipboardManager.setPrimaryClip(clipData);
                    showToast("已经复制到剪贴板~");
                }
                break;
            case R.id.tv_save:

                // Returns rather than breaks, so an empty field saves nothing and the screen stays
                // open.
                if (et_neirong.getText().toString().trim().length() == 0) {
                    showToast("内容为空");
                    return;
                }

                // Only the .wav is kept, so the raw .pcm for this base name is deleted before the
                // record is written.
                File filep = new File(Conf.VOICE_PATH + fileName + ".pcm");

                if (filep.exists()) {
                    filep.delete();
                }

                // The .wav exists only once the recognizer has reported STATE_PAUSE. If it is
                // missing, the FileNotFoundException is caught, nothing is saved and a message is shown.
                File file = new File(Conf.VOICE_PATH + fileName + ".wav");
                try {
                    FileInputStream fis = new FileInputStream(file);
                    AudioFile audioFile = new AudioFile();

                    audioFile.setContent(et_neirong.getText().toString().trim());
                    audioFile.setMark("");
                    audioFile.setStatus(0);
                    audioFile.setAuthorId(Conf.user.getUserId());
                    audioFile.setDuration(0L);
                    audioFile.setFileName("实时语音转写A引擎");
                    audioFile.setFileTime(System.currentTimeMillis() + "");
                    // The size stored is the byte count FileInputStream.available() reports right
                    // after opening the file.
                    audioFile.setFileSize(fis.available() + "");
                    fis.close();
                    audioFile.setFileUrl(Conf.VOICE_PATH + fileName + ".wav");
                    audioFile.setUrl(Conf.VOICE_PATH + fileName + ".wav");
                    audioFile.setType("timingFile");

                    // The record points at the .wav path; the screen closes after a successful
                    // insert.
                    dbManager.addAudio(audioFile);
                    showToast("保存成功");
                    finish();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    showToast("音频文件不存在");
                } catch (IOException e) {
                    e.printStackTrace();
                }

                break;
        }
    }


    private Timer timer;

    private TimerTask timerTask;
    private long time = 0;

    /**
     * The first tick runs with no delay, and ticks repeat every 1000 ms. Each tick posts what 0,
     * so the handler counts time up from 1 straight away.
     */
    private void startTimer() {
        timerTask = new TimerTask() {
            @Override
            public void run() {
                Message message = new Message();
                message.what = 0;
                handler.sendMessage(message);
            }
        };

        timer = new Timer();
        timer.schedule(timerTask, 0, 1000);
    }

    public static final int RECORD_AUDIO_PERM = 124;
    private boolean start = false;


    /**
     * A cancelled Timer cannot be scheduled again, so startTimer always makes a new one. time is
     * reset here so the next run counts from zero.
     */
    private void stopTimer() {
        if (timer != null) {
            time = 0;
            timerTask.cancel();
            timer.cancel();
        }
    }

    private void start() {
        // Only the field is cleared, not content, so the first sentence of the new run puts the
        // earlier transcript back in front of it.
        et_neirong.setText("");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Starts a dialog in push-to-talk mode with the empty options from
                // genDialogParams. From then on the SDK pulls audio and reports state changes
                // through the callbacks below.
                nui_instance.startDialog(Constants.VadMode.TYPE_P2T, genDialogParams());
            }
        });

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the result to EasyPermissions so it can call the annotated getAudioPermission or
        // onPermissionsDenied.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    private ArrayList<PermissionPolicy> list;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs after the settings screen opened by onPermissionsDenied with the same request code;
        // if access is still missing, it asks again.
        if (requestCode == RECORD_AUDIO_PERM && !EasyPermissions.hasPermissions(this, perms)) {
            getAudioPermission();
        }
    }

    /**
     * Always yields "{}", since no keys are added.
     */
    private String genDialogParams() {
        String params = "";
        try {
            com.alibaba.fastjson.JSONObject dialog_params = new com.alibaba.fastjson.JSONObject();
            params = dialog_params.toString();
        } catch (com.alibaba.fastjson.JSONException e) {
            e.printStackTrace();
        }
        return params;
    }


    private void stop() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Stopping ends the dialog; the .pcm is closed and turned into .wav when the SDK
                // then reports STATE_PAUSE.
                nui_instance.stopDialog();
            }
        });
    }


    /**
     * Built while the activity is constructed on the main thread, so its messages run there and
     * may touch views. what 0 is a clock tick, 1 shows the recording label, and 2 carries a final
     * sentence as JSON text.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    time++;
                    // time counts seconds and generateTime2 is given milliseconds: after 65 ticks
                    // it receives 65000.
                    tv_tips.setText(Tools.generateTime2(time * 1000));
                    break;
                case 1:
                    tv_tips.setText("正在录音...");
                    break;
                case 2:
                    try {
                        JSONObject object = new JSONObject(msg.obj.toString());
                        // Each final sentence is appended to content, and the whole string
                        // replaces the field. Only the clear action resets content, so the field
                        // holds every sentence since the last clear.
                        content += object.optJSONObject("payload").optString("result");
                        et_neirong.setText(content);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
            }

        }
    };


    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The timer stops first so no tick reaches the handler after destruction. Then the SDK is
        // released, the worker thread quits and the database closes.
        stopTimer();
        nui_instance.release();
        if (mHanderThread != null) {
            mHanderThread.quit();
        }
        if (dbManager != null) {
            dbManager.closeDB();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // The clear button doubles as a character counter; s.length() counts every character,
        // spaces included.
        tv_clear.setText(s.length() + "个字");
        // Moves the cursor to the end so newly appended sentences stay in view.
        et_neirong.setSelection(s.length());
    }

    /**
     * Called by the SDK off the UI thread, so results go through handler and errors through
     * runOnUiThread. Only sentence-end and error events are handled; intermediate results are
     * ignored.
     */
    @Override
    public void onNuiEventCallback(Constants.NuiEvent nuiEvent, int resultCode, int i1, KwsResult kwsResult, AsrResult asrResult) {

        if (nuiEvent == Constants.NuiEvent.EVENT_SENTENCE_END) {
            Message message = new Message();
            message.what = 2;
            // The raw JSON string of the sentence; the handler takes its payload.result.
            message.obj = asrResult.asrResult;
            handler.sendMessage(message);
        } else if (nuiEvent == Constants.NuiEvent.EVENT_ASR_ERROR) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showToast("ERROR with " + resultCode);
                }
            });

        }
    }

    @Override
    public int onNuiNeedAudioData(byte[] buffer, int len) {
        // Returns -1 without reading while the recorder is not initialized.
        if (mAudioRecorder.getState() != AudioRecord.STATE_INITIALIZED) {
            return -1;
        }
        // Fills up to len bytes of the SDK's buffer from the microphone. The same bytes are copied
        // to the .pcm file, and the count read is returned to the SDK.
        int audioNumbers = mAudioRecorder.read(buffer, 0, len);
        System.out.println("停止：" + audioNumbers + "  " + buffer + "  " + len + "  " + buffer.length);

        try {
            os.write(buffer, 0, audioNumbers);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return audioNumbers;
    }

    private String aliToken = "";
    private String fileName = "";
    private DataOutputStream dos;

    @Override
    public void onNuiAudioStateChanged(Constants.AudioState state) {
        // OPEN starts a new .pcm file for fileName and starts the microphone. PAUSE stops the
        // microphone, flushes and closes the file, then writes the .wav that save looks for. CLOSE
        // releases the recorder.
        if (state == Constants.AudioState.STATE_OPEN) {
            try {
                os = new BufferedOutputStream(new FileOutputStream(new File(Conf.VOICE_PATH + fileName + ".pcm")));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            mAudioRecorder.startRecording();
        } else if (state == Constants.AudioState.STATE_CLOSE) {
            mAudioRecorder.release();
        } else if (state == Constants.AudioState.STATE_PAUSE) {
            mAudioRecorder.stop();

            try {
                os.flush();
                os.close();

                // Writes the .wav next to the .pcm under the same base name, with one channel at
                // SAMPLE_RATE.
                PcmToWavUtil.convertAudioFiles(Conf.VOICE_PATH + fileName + ".pcm", Conf.VOICE_PATH + fileName + ".wav", 1, SAMPLE_RATE, 16, 16);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onNuiAudioRMSChanged(float volume) {
        // Maps the level to steps of 16 with integer division. For example, -160 gives 0 and -100
        // gives 60 / 16 = 3, which is wave3. -60 gives 6, which is wave6, while 0 gives 10 and the
        // default image. Below -175 the result turns negative and also shows the default; 0 and 1
        // share wave1.
        final int num = ((int) volume + 160) / 16;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (num) {
                    case 0:
                        imageView.setImageResource(R.drawable.bd_asr_wave1);
                        break;
                    case 1:
                        imageView.setImageResource(R.drawable.bd_asr_wave1);
                        break;
                    case 2:
                        imageView.setImageResource(R.drawable.bd_asr_wave2);
                        break;
                    case 3:
                        imageView.setImageResource(R.drawable.bd_asr_wave3);
                        break;
                    case 4:
                        imageView.setImageResource(R.drawable.bd_asr_wave4);
                        break;
                    case 5:
                        imageView.setImageResource(R.drawable.bd_asr_wave5);
                        break;
                    case 6:
                        imageView.setImageResource(R.drawable.bd_asr_wave6);
                        break;
                    default:
                        imageView.setImageResource(R.drawable.bd_asr_wave);
                        break;
                }
            }
        });
    }

    @Override
    public void onNuiVprEventCallback(Constants.NuiVprEvent event) {

    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Opens the settings screen only for a permanent denial, under RECORD_AUDIO_PERM, so
        // onActivityResult can check access again on return.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this).build().show(RECORD_AUDIO_PERM, list, this);//权限记录类、每个权限需要申请的理由说明。
        }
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
}
