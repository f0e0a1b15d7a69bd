/*
 * Speaks or saves text through the NUI native text-to-speech engine, one chunk at a time. speak
 * splits the text into chunks, initializes the engine with a ticket built from the token and model
 * path, and starts the first chunk. Each end event then advances position and calls speakContinue
 * until the last chunk is done. Audio bytes from the engine go to an AudioPlayer and, when saving,
 * also into one file that is reopened on every initialization. Events go to an optional
 * AliTtsListener, and pause, resume, cancel, stop and release act on both the engine and the
 * player.
 */
package me.dalretia.text2voice.utils;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.idst.nui.CommonUtils;
import com.alibaba.idst.nui.Constants;
import com.alibaba.idst.nui.INativeTtsCallback;
import com.alibaba.idst.nui.NativeNui;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import me.dalretia.text2voice.api.ApiServerClient;
import me.dalretia.text2voice.api.ResultListener;
import me.dalretia.text2voice.api.ResultObserver;
import me.dalretia.text2voice.base.Conf;

import okhttp3.ResponseBody;

public class AliFileTts {
    private Context context;
    private NativeNui nui_tts_instance;
    private boolean initialized;
    /**
     * Open only while saving. It is created in initAliTts, written for each data buffer, and
     * closed on the last chunk's end event or on a write failure.
     */
    private OutputStream output_file = null;
    /**
     * Tells whether engine audio is also written to output_file. speak sets it from its save
     * argument, and a failed open or write turns it off for the rest of that run.
     */
    private boolean b_savewav;
    /**
     * Receives every data buffer even when speek is false. speek only decides whether engine
     * events call play, pause or stop on it.
     */
    private AudioPlayer mAudioTrack;
    private String asset_path;
    private AliTtsListener aliTtsListener;
    /**
     * Empty until a token comes from BaseVoiceInfo or from a successful server reply. It goes into
     * the ticket on each initialization.
     */
    private String aliToken = "";
    /**
     * Holds the chunks of the current text and is rebuilt by each speak call. position indexes the
     * chunk being synthesized.
     */
    private List<String> bags;
    private int position;
    private String fileName;
    private boolean save;
    private boolean speek;
    private String text;
    private FileOutputStream outputStream;
    private BufferedOutputStream bufferedOutputStream;
    private boolean text2voice;

    /**
     * Receives engine events with their task id and return code. onTTSBegin carries neither and
     * fires after a chunk is started.
     */
    public interface AliTtsListener {
        public void onTTSBegin();

        public void onTTSStart(String taskId, int retCode);

        public void onTTSEnd(String taskId, int retCode);

        public void onTTSPause(String taskId, int retCode);

        public void onTTSResume(String taskId, int retCode);

        public void onTTSCancel(String taskId, int retCode);

        public void onTTSError(String taskId, int retCode);
    }

    /**
     * Builds the engine in TTS mode and a player with empty callbacks, and path becomes fileName.
     * With no cached token, a token request is sent and the model assets are copied only once it
     * succeeds; otherwise the assets are copied right away. The engine is not initialized here but
     * in each speak call.
     */
    public AliFileTts(Context context, String path, AliTtsListener aliTtsListener) {
        nui_tts_instance = new NativeNui(Constants.ModeType.MODE_TTS);
        b_savewav = false;
        mAudioTrack = new AudioPlayer(new AudioPlayerCallback() {
            @Override
            public void playOver() {

            }

            @Override
            public void playStart() {

            }
        });
        position = 0;
        fileName = "";
        save = false;
        speek = true;
        text = "";
        outputStream = null;
        bufferedOutputStream = null;
        text2voice = true;
        fileName = path;
        initialized = false;
        this.context = context;
        this.aliTtsListener = aliTtsListener;
        asset_path = CommonUtils.getModelPath(context);
        if (TextUtils.isEmpty(BaseVoiceInfo.AliToken)) {
            getToken(asset_path);
        } else {
            aliToken = BaseVoiceInfo.AliToken;
            // 复制配置资源
            CommonUtils.copyAssetsData(this.context);
        }

    }

    /**
     * Initializes the engine with the callback and a ticket whose workspace is workpath. It then
     * sets voice parameters from BaseVoiceInfo and, when saving, reopens the output file. Returns
     * the engine's initialize code, and speak treats 0 as success. The parameters are set whatever
     * that code is.
     */
    public int initAliTts(String workpath) {
        int ret = nui_tts_instance.tts_initialize(new INativeTtsCallback() {
            @Override
            public void onTtsEventCallback(TtsEvent event, String task_id, int ret_code) {
                // START starts the player only when speaking aloud.
                if (event == TtsEvent.TTS_EVENT_START) {
                    if (speek) {
                        mAudioTrack.play();
                    }
                    if (aliTtsListener != null) {
                        aliTtsListener.onTTSStart(task_id, ret_code);
                    }
                } else if (event == TtsEvent.TTS_EVENT_END) {
                    if (aliTtsListener != null) {
                        aliTtsListener.onTTSEnd(task_id, ret_code);
                    }
                    // On END, a saving run closes the file after the last chunk; otherwise the
                    // next chunk starts. With 3 chunks, the end of chunk 0 moves position to 1,
                    // the end of chunk 1 moves it to 2, and the end of chunk 2 returns. The whole
                    // multi-chunk run is driven by these END events.
                    if (b_savewav && position == bags.size() - 1) {
                        /*若是缓存为语音文件*/
                        try {
                            output_file.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        if (position == bags.size() - 1) {
                            return;
                        }
                        position++;
                        speakContinue();
                    }
                } else if (event == TtsEvent.TTS_EVENT_PAUSE) {
                    // Pause, cancel and resume touch the player only when speek is true; the
                    // listener is told in every case.
                    if (speek) {
                        mAudioTrack.pause();
                    }
                    if (aliTtsListener != null) {
                        aliTtsListener.onTTSPause(task_id, ret_code);
                    }
                } else if (event == TtsEvent.TTS_EVENT_CANCEL) {
                    if (speek) {
                        mAudioTrack.stop();
                    }
                    if (aliTtsListener != null) {
                        aliTtsListener.onTTSCancel(task_id, ret_code);
                    }
                } else if (event == TtsEvent.TTS_EVENT_RESUME) {
                    if (speek) {
                        mAudioTrack.play();
                    }
                    if (aliTtsListener != null) {
                        aliTtsListener.onTTSResume(task_id, ret_code);
                    }
                } else if (event == TtsEvent.TTS_EVENT_ERROR) {
                    if (aliTtsListener != null) {
                        aliTtsListener.onTTSError(task_id, ret_code);
                    }
                }
            }

            @Override
            public void onTtsDataCallback(String info, int info_len, byte[] data) {
                // Empty buffers are ignored. Each buffer is played and, when saving, appended to
                // the file. A write failure stops saving, closes the file and cancels synthesis.
                if (data.length > 0) {
                    mAudioTrack.setAudioData(data);
                    if (b_savewav) {
                        // 同时写入语音文件
                        try {
                            output_file.write(data);
                        } catch (IOException e) {
                            e.printStackTrace();
                            b_savewav = false;
                            closeOutputFile();
                            nui_tts_instance.cancelTts("");
                        }
                    }
                }
            }

            @Override
            public void onTtsVolCallback(int vol) {
            }
        }, genTicket(workpath)/*service json*/, Constants.LogLevel.LOG_LEVEL_VERBOSE, true /*save_log*/);

        nui_tts_instance.setparamTts("sample_rate", "16000");
        // These three BaseVoiceInfo values must hold integer strings, or parseInt throws
        // NumberFormatException before the voice parameters are set.
        int yd = Integer.parseInt(BaseVoiceInfo.yindiao);
        int ys = Integer.parseInt(BaseVoiceInfo.yusu);
        int yl = Integer.parseInt(BaseVoiceInfo.yinliang);
        nui_tts_instance.setparamTts("font_name", BaseVoiceInfo.voicer.getVoicer());
        nui_tts_instance.setparamTts("enable_subtitle", "1");
        nui_tts_instance.setparamTts("encode_type", "wav");
        // Speed and pitch use integer arithmetic. ys 100 gives "2" and ys 49 gives "0". yd 60 gives
        // pitch 100 and yd 40 gives -100. yl 50 gives volume "1.0", and 25 gives "0.5".
        nui_tts_instance.setparamTts("speed_level", "" + (ys / 50));
        nui_tts_instance.setparamTts("pitch_level", "" + (yd - 50) * 10);
        nui_tts_instance.setparamTts("volume", "" + (yl / 50.0f));
        // Runs on every initialization while saving, so each speak call starts the file at
        // Conf.VOICE_PATH + Conf.VOICE_NAME from empty. If the file can't be opened, saving is
        // turned off and speaking goes on.
        if (b_savewav) {
            // 若文件已存在，先删除再重建
            closeOutputFile();
            File myfile = new File(Conf.VOICE_PATH + Conf.VOICE_NAME);
            if (myfile.exists()) {
                myfile.delete();
            }

            try {
                output_file = new FileOutputStream(Conf.VOICE_PATH + Conf.VOICE_NAME);
            } catch (IOException e) {
                e.printStackTrace();
                b_savewav = false;
            }
        }
        return ret;
    }

    /**
     * Does nothing when no file is open. Close failures are only printed, and the field is cleared
     * either way.
     */
    private void closeOutputFile() {
        if (output_file != null) {
            try {
                output_file.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            output_file = null;
        }
    }

    /**
     * @param workpath
     * @return JSON字符 {"app_key":"##YOUR_APPKEY##","token":"##YOUR_TOKEN##","device_id":"##YOUR_DEVICE_ID##","url":"wss://nls-gateway.cn-shanghai.aliyuncs.com:443/ws/v1","workspace":"##YOUR_WORKSPACE##","mode_type":"2"}
     * @description 使用token等信息组装json字符信息
     */
    private String genTicket(String workpath) {
        // An empty ticket is returned if building the JSON throws.
        String ticket = "";
        try {
            JSONObject jo = new JSONObject();

            jo.put("app_key", "YOUR_APP_KEY");
            jo.put("token", aliToken);
            jo.put("device_id", Utils.getDeviceId());
            jo.put("url", "wss://nls-gateway.cn-shanghai.aliyuncs.com:443/ws/v1");
            jo.put("workspace", workpath);
            jo.put("mode_type", "2");
            ticket = jo.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ticket;
    }

    /**
     * Sends the token request and returns at once, and the reply arrives later on the observer.
     * Only a JSON body with code 0 sets aliToken from its data field and copies the model assets.
     * A null body, another code or a network error leaves the token unchanged, and errors are only
     * printed.
     */
    private void getToken(String workpath) {
        ApiServerClient.getInstance(context).getAliAsrToken(new ResultObserver<ResponseBody>(new ResultListener<ResponseBody>() {
            @Override
            public void complete(ResponseBody response) throws IOException, org.json.JSONException {
                if (response != null) {
                    org.json.JSONObject json = new org.json.JSONObject(response.string());
                    if (json.optInt("code") == 0) {
                        aliToken = json.optString("data");
                        // 复制配置资源
                        CommonUtils.copyAssetsData(context);
                    }

                }
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
            }
        }));
    }

    /**
     * Resets state for a new run: it trims the text, takes save and speek, sets position to 0 and
     * splits the text with a limit of 260. If no token is held, a request is sent but not awaited,
     * so initialization uses whatever token is held at that moment. A non-zero init code closes
     * any file and reports onTTSError with task id "1". Otherwise the first chunk starts and
     * onTTSBegin fires.
     */
    public void speak(String text, boolean save, boolean speek) {
        this.text = text.trim();
        this.save = save;
        b_savewav = save;
        this.speek = speek;
        position = 0;
        bags = new ArrayList<>();
        bags = me.dalretia.voiceread.utils.Utils.splitLongText(text.trim(), 260);
        if (TextUtils.isEmpty(aliToken)) {
            getToken(asset_path);
        }
        int initRet = initAliTts(asset_path);
        if (initRet == 0) {
            initialized = true;
        } else {
            closeOutputFile();
            if (aliTtsListener != null) {
                aliTtsListener.onTTSError("1", initRet);
            }
            return;
        }

        // Pause markers are rewritten before sending. For a voicer of type "waiyu" they are
        // removed; otherwise each becomes a break of the same length, so "A[1秒]B" is sent as
        // A<break time="1000ms"/>B. Every chunk is sent under task id "1".
        if (save) {
            if (BaseVoiceInfo.voicer.getType().equals("waiyu")) {
                nui_tts_instance.startTts("1", "", bags.get(position).trim()
                        .replaceAll("\\[0.5秒\\]", "")
                        .replaceAll("\\[1秒\\]", "")
                        .replaceAll("\\[3秒\\]", "")
                        .replaceAll("\\[5秒\\]", "")
                        .replaceAll("\\[10秒\\]", "")
                );
            } else {
                nui_tts_instance.startTts("1", "", bags.get(position).trim()
                        .replaceAll("\\[0.5秒\\]", "<break time=\"500ms\"/>")
                        .replaceAll("\\[1秒\\]", "<break time=\"1000ms\"/>")
                        .replaceAll("\\[3秒\\]", "<break time=\"3000ms\"/>")
                        .replaceAll("\\[5秒\\]", "<break time=\"5000ms\"/>")
                        .replaceAll("\\[10秒\\]", "<break time=\"10000ms\"/>")
                );
            }

        } else {
            if (BaseVoiceInfo.voicer.getType().equals("waiyu")) {
                nui_tts_instance.startTts("1", "", bags.get(position).trim()
                        .replaceAll("\\[0.5秒\\]", "")
                        .replaceAll("\\[1秒\\]", "")
                        .replaceAll("\\[3秒\\]", "")
                        .replaceAll("\\[5秒\\]", "")
                        .replaceAll("\\[10秒\\]", "")
                );
            } else {
                nui_tts_instance.startTts("1", "", bags.get(position).trim()
                        .replaceAll("\\[0.5秒\\]", "<break time=\"500ms\"/>")
                        .replaceAll("\\[1秒\\]", "<break time=\"1000ms\"/>")
                        .replaceAll("\\[3秒\\]", "<break time=\"3000ms\"/>")
                        .replaceAll("\\[5秒\\]", "<break time=\"5000ms\"/>")
                        .replaceAll("\\[10秒\\]", "<break time=\"10000ms\"/>")
                );
            }

        }
        if (aliTtsListener != null) {
            aliTtsListener.onTTSBegin();
        }
    }

    /**
     * Starts the chunk at position with the same marker rewriting as speak, and is called from the
     * END event after position is advanced. onTTSBegin fires here only when not saving, so a
     * saving run reports begin once per speak call while a spoken run reports it once per chunk.
     */
    public void speakContinue() {
        if (save) {
            if (BaseVoiceInfo.voicer.getType().equals("waiyu")) {
                nui_tts_instance.startTts("1", "", bags.get(position).trim()
                        .replaceAll("\\[0.5秒\\]", "")
                        .replaceAll("\\[1秒\\]", "")
                        .replaceAll("\\[3秒\\]", "")
                        .replaceAll("\\[5秒\\]", "")
                        .replaceAll("\\[10秒\\]", "")
                );
            } else {
                nui_tts_instance.startTts("1", "", bags.get(position).trim()
                        .replaceAll("\\[0.5秒\\]", "<break time=\"500ms\"/>")
                        .replaceAll("\\[1秒\\]", "<break time=\"1000ms\"/>")
                        .replaceAll("\\[3秒\\]", "<break time=\"3000ms\"/>")
                        .replaceAll("\\[5秒\\]", "<break time=\"5000ms\"/>")
                        .replaceAll("\\[10秒\\]", "<break time=\"10000ms\"/>")
                );

            }
        } else {
            if (BaseVoiceInfo.voicer.getType().equals("waiyu")) {
                nui_tts_instance.startTts("1", "", bags.get(position).trim()
                        .replaceAll("\\[0.5秒\\]", "")
                        .replaceAll("\\[1秒\\]", "")
                        .replaceAll("\\[3秒\\]", "")
                        .replaceAll("\\[5秒\\]", "")
                        .replaceAll("\\[10秒\\]", "")
                );
            } else {
                nui_tts_instance.startTts("1", "", bags.get(position).trim()
                        .replaceAll("\\[0.5秒\\]", "<break time=\"500ms\"/>")
                        .replaceAll("\\[1秒\\]", "<break time=\"1000ms\"/>")
                        .replaceAll("\\[3秒\\]", "<break time=\"3000ms\"/>")
                        .replaceAll("\\[5秒\\]", "<break time=\"5000ms\"/>")
                        .replaceAll("\\[10秒\\]", "<break time=\"10000ms\"/>")
                );
            }
        }
        if (!save) {
            if (aliTtsListener != null) {
                aliTtsListener.onTTSBegin();
            }
        }
    }

    /**
     * Returns the index of the last chunk, or 0 before any speak. A single-chunk text also gives
     * 0.
     */
    public int getUID() {
        return bags != null ? bags.size() - 1 : 0;
    }

    /**
     * Returns the number of chunks, or 0 before the first speak.
     */
    public int getSpeakSize() {
        return bags != null ? bags.size() : 0;
    }

    public int getPosition() {
        return position;
    }

    public List<String> getLists() {
        return bags;
    }

    /**
     * Returns a percentage of one chunk, with task parsed as a chunk index. Task "1" with length
     * 130 against a 260-character chunk gives 50. Integer division rounds down, and bags must be
     * set with the index in range.
     */
    public int getProgress(String task, int length) {
        return length * 100 / bags.get(Integer.parseInt(task)).length();
    }

    /**
     * Pauses the engine, then the player. Always returns -1, as do resume, cancel and stop.
     */
    public int pause() {
        if (nui_tts_instance != null) {
            nui_tts_instance.pauseTts();
        }
        if (mAudioTrack != null) {
            mAudioTrack.pause();
        }
        return -1;
    }

    public int resume() {
        if (nui_tts_instance != null) {
            nui_tts_instance.resumeTts();
        }
        if (mAudioTrack != null) {
            mAudioTrack.play();
        }
        return -1;
    }

    public int cancel() {
        if (nui_tts_instance != null) {
            nui_tts_instance.cancelTts("");
        }
        if (mAudioTrack != null) {
            mAudioTrack.stop();
        }
        return -1;
    }

    /**
     * Releases the engine but leaves initialized set, which only release clears. The next speak
     * initializes the engine again through initAliTts.
     */
    public int stop() {
        if (mAudioTrack != null) {
            mAudioTrack.stop();
        }

        if (nui_tts_instance != null) {
            nui_tts_instance.tts_release();
        }
        return -1;
    }

    public void release() {
        if (mAudioTrack != null) {
            mAudioTrack.stop();
        }
        if (nui_tts_instance != null) {
            nui_tts_instance.tts_release();
        }
        initialized = false;
    }

    private void showToast(String tips) {
        Toast.makeText(context, tips, Toast.LENGTH_SHORT).show();
    }

    public void setVoiceRead() {
        text2voice = false;
    }
}
