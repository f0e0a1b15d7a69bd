/*
 * Reads long text aloud through a NativeNui speech engine, one piece at a time, and can also write
 * the audio to a file. The constructor gets an access token, either from BaseVoiceInfo.AliToken or
 * from an asynchronous server request. speak() splits the text, initializes the engine again
 * through initAliTts and starts the first piece. Each TTS_EVENT_END callback then moves position
 * forward and calls speakContinue until the last piece is done. The engine callbacks, speak and
 * speakContinue share position, bags, b_savewav, output_file and speek, so speak must run before
 * speakContinue, getProgress or the getters that read bags.
 */
package me.dalretia.voiceread.utils;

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
import me.dalretia.text2voice.utils.AudioPlayer;
import me.dalretia.text2voice.utils.AudioPlayerCallback;
import me.dalretia.voiceread.base.BaseVoiceInfo;
import me.dalretia.voiceread.base.Conf;

import okhttp3.ResponseBody;

public class AliFileTts {

    private Context context;

    /**
     * Created in TTS mode when the object is built; it is initialized again on every speak() call
     * and released by stop() or release().
     */
    private NativeNui nui_tts_instance = new NativeNui(Constants.ModeType.MODE_TTS);

    private boolean initialized = false;

    private String asset_path;
    /**
     * The file that receives audio while saving; it is opened in initAliTts and set back to null
     * by closeOutputFile.
     */
    private OutputStream  output_file = null;
    /**
     * Copies the save flag in speak(), but it is cleared if the file cannot be opened or written,
     * which stops any later writes.
     */
    private boolean b_savewav = false;
    //播放
    private AudioPlayer mAudioTrack = new AudioPlayer(new AudioPlayerCallback() {
        @Override
        public void playStart() {}
        @Override
        public void playOver() {}
    });
    /**
     * genTicket reads this, so a speak() call made before the asynchronous token reply arrives
     * sends an empty token.
     */
    private String aliToken = "";
    private AliTtsListener aliTtsListener;
    /**
     * Index into bags of the piece now being synthesized.
     */
    private int position = 0;
    private List<String> bags;
    private String fileName = "";
    private boolean save = false;
    /**
     * When false, the engine events no longer start, pause or stop the player, although audio data
     * is still handed to it.
     */
    private boolean speek = true;

    private String text = "";
    private FileOutputStream outputStream = null;
    private BufferedOutputStream bufferedOutputStream = null;
    private boolean text2voice = true;

    /**
     * asset_path, the model path, is later passed to initAliTts as the engine workspace.
     */
    public AliFileTts(Context context,String fileName, AliTtsListener aliTtsListener){
        this.context = context;
        this.fileName = fileName;

        this.aliTtsListener = aliTtsListener;
        asset_path = CommonUtils.getModelPath(context);
        // With a cached token the assets are copied at once; otherwise getToken copies them after
        // a successful reply.
        if(TextUtils.isEmpty(BaseVoiceInfo.AliToken)) {
            getToken(asset_path);
        }else {
            aliToken = BaseVoiceInfo.AliToken;
            CommonUtils.copyAssetsData(this.context);
        }
    }

    /**
     * Runs on every speak(). It sets the callback and parameters and, when saving, opens the
     * output file. It returns the engine's init code, and speak() treats only 0 as success.
     */
    public int initAliTts(final String workspace) {


        int ret = nui_tts_instance.tts_initialize(new INativeTtsCallback() {
            @Override
            public void onTtsEventCallback(TtsEvent event, String task_id, int retCode) {

                if (event == TtsEvent.TTS_EVENT_START){
                    if (speek) {
                        mAudioTrack.play();
                    }
                    if (aliTtsListener != null){
                        aliTtsListener.onTTSStart(task_id,retCode);
                    }
                } else if (event == TtsEvent.TTS_EVENT_END){

                    if (aliTtsListener != null){
                        aliTtsListener.onTTSEnd(task_id,retCode);
                    }

                    // Chains the pieces. With 3 pieces, the END of piece 0 sets position to 1 and
                    // starts it, and piece 1 leads to piece 2. At the END of piece 2 the file is
                    // closed if saving; otherwise nothing happens.
                    if (b_savewav && position == bags.size() - 1) {
                        closeOutputFile();
                    } else {
                        if(position == bags.size() - 1){

                        }else {
                            position = position + 1;
                            speakContinue();
                        }
                    }

                } else if (event == TtsEvent.TTS_EVENT_PAUSE){
                    if (speek) {
                        mAudioTrack.pause();
                    }
                    if (aliTtsListener != null)
                        aliTtsListener.onTTSPause(task_id,retCode);

                } else if (event == TtsEvent.TTS_EVENT_CANCEL){
                    if (speek) {
                        mAudioTrack.stop();
                    }
                    if (aliTtsListener != null)
                        aliTtsListener.onTTSCancel(task_id,retCode);
                } else if (event == TtsEvent.TTS_EVENT_RESUME){
                    if (speek) {
                        mAudioTrack.play();
                    }
                    if (aliTtsListener != null)
                        aliTtsListener.onTTSResume(task_id,retCode);
                } else if (event == TtsEvent.TTS_EVENT_ERROR){
                    // Closes the file on an engine error so the stream is not left open.
                    closeOutputFile();
                    if (aliTtsListener != null)
                        aliTtsListener.onTTSError(task_id,retCode);
                }
            }
            @Override
            public void onTtsDataCallback(String info, int infoLen, byte[] data) {

                if(info.length() > 0){

                }
                // Every non-empty chunk goes to the player whatever speek is; speek only decides
                // whether play() is called.
                if (data.length > 0) {
                    mAudioTrack.setAudioData(data);

                    // A local copy, so the null check and the write use the same stream even if
                    // closeOutputFile clears the field meanwhile.
                    OutputStream out = output_file;
                    if (b_savewav && out != null) {
                        try {
                            out.write(data);
                        } catch (IOException e) {
                            e.printStackTrace();
                            // On a write failure, saving is turned off, the file is closed and the
                            // current synthesis is cancelled.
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
        }, genTicket(workspace), Constants.LogLevel.LOG_LEVEL_VERBOSE,true);

        nui_tts_instance.setparamTts("sample_rate", "16000");

        // These settings are stored as strings; a non-numeric value throws NumberFormatException
        // here.
        int yindiao = Integer.parseInt(BaseVoiceInfo.yindiao);
        int yusu = Integer.parseInt(BaseVoiceInfo.yusu);
        int yinliang = Integer.parseInt(BaseVoiceInfo.yinliang);

        nui_tts_instance.setparamTts("font_name",BaseVoiceInfo.voicer.getVoicer());
        nui_tts_instance.setparamTts("enable_subtitle","1");
        nui_tts_instance.setparamTts("encode_type","wav");
        // Integer division: yusu 100 gives 2, 75 gives 1, and 49 gives 0.
        nui_tts_instance.setparamTts("speed_level",""+ (yusu/50));
        // yindiao 50 gives 0, 60 gives 100, and 40 gives -100.
        nui_tts_instance.setparamTts("pitch_level",""+ (yindiao-50)*10);
        // Float division: yinliang 100 gives 2.0, and 25 gives 0.5.
        nui_tts_instance.setparamTts("volume",""+ (yinliang/50.0f));

        // Closes any file left from an earlier speak() before a new one may be opened.
        closeOutputFile();
        if(b_savewav) {

            // Every save writes to this one fixed path and deletes what an earlier save left
            // there.
            File file = new File(Conf.VOICE_PATH + Conf.VOICE_NAME);

            if (file.exists()){
                file.delete();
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
     * Safe to call more than once; setting the field to null makes the data callback skip writing.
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
     * Builds the JSON ticket passed to tts_initialize. If JSONException is thrown, an empty string
     * is returned.
     */
    private String genTicket(String workspace) {
        String ticket ="";
        try {
            JSONObject object = new JSONObject();

            object.put("app_key", "YOUR_APP_KEY");
            object.put("token", aliToken);
            object.put("device_id", me.dalretia.text2voice.utils.Utils.getDeviceId());
            object.put("url", "wss://nls-gateway.cn-shanghai.aliyuncs.com:443/ws/v1");
            object.put("workspace", workspace);
            object.put("mode_type", "2");

            ticket = object.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return ticket;
    }

    /**
     * 获取token值。
     *
     */
    private void getToken(String modelPath){

        // Asynchronous request. The token is stored only when the reply's code is 0; on an error a
        // toast is shown, and aliToken stays empty.
        ApiServerClient .getInstance(context).getAliAsrToken(new ResultObserver<>(new ResultListener<ResponseBody>() {
            @Override
            public void complete(ResponseBody responseBody) throws IOException, org.json.JSONException {
                // A null body is ignored, so aliToken stays as it was.
                if(responseBody !=  null){
                    org.json.JSONObject obj = new org.json.JSONObject(responseBody.string());
                    if(obj.optInt("code") == 0){
                        aliToken = obj.optString("data");
                        CommonUtils.copyAssetsData(context);
                    }
                }
            }

            @Override
            public void onError(Throwable throwable) {
                showToast("获取token失败");
            }
        }));

    }

    /**
     * start speek
     * */
    public void speak(String content,boolean save,boolean speek) {
        text = content.trim();
        this.save = save;
        b_savewav = save;
        this.speek = speek;
        position = 0;
        bags = new ArrayList<>();
        // The text is split by Utils.splitLongText with a limit of 300; the first piece is read at
        // index 0, so the list must not be empty.
        bags = Utils.splitLongText(content.trim(),300);
        int ret = initAliTts(asset_path);
        if(ret == 0){
            initialized = true;
        }else {
            closeOutputFile();
            if(aliTtsListener != null){
                aliTtsListener.onTTSError("1", ret);
            }
            return;
        }

        // The save and non-save branches send the same text. For a voicer of type "waiyu" the
        // pause markers such as [1秒] are removed. For other voicers each marker becomes a break
        // tag, so [0.5秒] becomes a 500ms break and [10秒] a 10000ms break.
        if(save){
            if(BaseVoiceInfo.voicer.getType().equals("waiyu")){
                nui_tts_instance.startTts("1", "", bags.get(position).trim().replaceAll("\\[0.5秒\\]","")
                        .replaceAll("\\[1秒\\]","")
                        .replaceAll("\\[3秒\\]","")
                        .replaceAll("\\[5秒\\]","").replaceAll("\\[10秒\\]",""));
            }else {
                nui_tts_instance.startTts("1", "", bags.get(position).trim().replaceAll("\\[0.5秒\\]","<break time=\"500ms\"/>")
                        .replaceAll("\\[1秒\\]","<break time=\"1000ms\"/>")
                        .replaceAll("\\[3秒\\]","<break time=\"3000ms\"/>")
                        .replaceAll("\\[5秒\\]","<break time=\"5000ms\"/>").replaceAll("\\[10秒\\]","<break time=\"10000ms\"/>"));
            }
        }else {
            if(BaseVoiceInfo.voicer.getType().equals("waiyu")){
                nui_tts_instance.startTts("1", "", bags.get(position).trim().replaceAll("\\[0.5秒\\]","")
                        .replaceAll("\\[1秒\\]","")
                        .replaceAll("\\[3秒\\]","")
                        .replaceAll("\\[5秒\\]","").replaceAll("\\[10秒\\]",""));
            }else {
                nui_tts_instance.startTts("1", "", bags.get(position).trim().replaceAll("\\[0.5秒\\]","<break time=\"500ms\"/>")
                        .replaceAll("\\[1秒\\]","<break time=\"1000ms\"/>")
                        .replaceAll("\\[3秒\\]","<break time=\"3000ms\"/>")
                        .replaceAll("\\[5秒\\]","<break time=\"5000ms\"/>").replaceAll("\\[10秒\\]","<break time=\"10000ms\"/>"));
            }
        }

        // Fired once, after the first piece has been handed to the engine.
        if(aliTtsListener != null){
            aliTtsListener.onTTSBegin();
        }
    }

    /**
     * 继续合成
     */
    public void speakContinue() {

        if(save){
            if(BaseVoiceInfo.voicer.getType().equals("waiyu")){
                nui_tts_instance.startTts("1", "", bags.get(position).trim().replaceAll("\\[0.5秒\\]","")
                        .replaceAll("\\[1秒\\]","")
                        .replaceAll("\\[3秒\\]","")
                        .replaceAll("\\[5秒\\]","").replaceAll("\\[10秒\\]",""));
            }else {
                nui_tts_instance.startTts("1", "", bags.get(position).trim().replaceAll("\\[0.5秒\\]","<break time=\"500ms\"/>")
                        .replaceAll("\\[1秒\\]","<break time=\"1000ms\"/>")
                        .replaceAll("\\[3秒\\]","<break time=\"3000ms\"/>")
                        .replaceAll("\\[5秒\\]","<break time=\"5000ms\"/>").replaceAll("\\[10秒\\]","<break time=\"10000ms\"/>"));
            }
        }else {
            if(BaseVoiceInfo.voicer.getType().equals("waiyu")){
                nui_tts_instance.startTts("1", "", bags.get(position).trim().replaceAll("\\[0.5秒\\]","")
                        .replaceAll("\\[1秒\\]","")
                        .replaceAll("\\[3秒\\]","")
                        .replaceAll("\\[5秒\\]","").replaceAll("\\[10秒\\]",""));
            }else {
                nui_tts_instance.startTts("1", "", bags.get(position).trim().replaceAll("\\[0.5秒\\]","<break time=\"500ms\"/>")
                        .replaceAll("\\[1秒\\]","<break time=\"1000ms\"/>")
                        .replaceAll("\\[3秒\\]","<break time=\"3000ms\"/>")
                        .replaceAll("\\[5秒\\]","<break time=\"5000ms\"/>").replaceAll("\\[10秒\\]","<break time=\"10000ms\"/>"));
            }
        }

        // While saving, onTTSBegin is not repeated for the later pieces.
        if(!save) {
            if (aliTtsListener != null) {
                aliTtsListener.onTTSBegin();
            }
        }
    }

    /**
     * 保存时监听最后结果的id
     * */
    public int getUID() {
        // Index of the last piece: 4 pieces give 3. Without bags it gives 0.
        return bags != null?bags.size()-1:0;
    }
    /**
     * 分段文本的数量
     * */
    public int getSpeakSize() {
        return bags != null?bags.size():0;
    }

    public int getPosition() {
        return position;
    }

    public List<String> getLists() {
        return bags;
    }

    /**
     * 进度控制
     * */
    public int getProgress(String id,int p){

        // id is parsed as an index into bags, so it must be a number inside range.
        int uid = Integer.parseInt(id);

        int pro = bags.get(uid).length();

        // Integer percent of the piece's length. For a 200-character piece, p 50 gives 25. The
        // piece must not be empty.
        return p * 100 / pro;
    }
    /**
     * pause speek
     */
    public int pause() {
        // Pauses both the engine and the player; the return value is always -1.
        if (nui_tts_instance != null){
            nui_tts_instance.pauseTts();
        }
        if (mAudioTrack != null)
            mAudioTrack.pause();
        return -1;
    }

    /**
     * resume Speek
     */
    public int resume() {

        if (nui_tts_instance != null){
            nui_tts_instance.resumeTts();
        }

        if (mAudioTrack != null)
            mAudioTrack.play();
        return -1;
    }

    /**
     * cancel speek
     */
    public int cancel() {

        // Cancels the current synthesis but keeps the engine initialized; the output file is
        // closed.
        if (nui_tts_instance != null){
            nui_tts_instance.cancelTts("");
        }
        closeOutputFile();

        if (mAudioTrack != null)
            mAudioTrack.stop();

        return -1;
    }

    /**
     * 停止播放文本
     * */
    public int stop() {

        // Also releases the engine, so the next speak() depends on initAliTts to initialize it
        // again.
        closeOutputFile();
        if (mAudioTrack != null)
            mAudioTrack.stop();

        if (nui_tts_instance != null){
            nui_tts_instance.tts_release();
        }

        return -1;
    }

    /**
     * 销毁资源
     * */
    public void release() {
        if (mAudioTrack != null)
            mAudioTrack.stop();

        if (nui_tts_instance != null){
            nui_tts_instance.tts_release();
        }
        closeOutputFile();

        initialized = false;
    }

    private void showToast(String _text) {
        Toast.makeText(context, _text, Toast.LENGTH_SHORT).show();
    }

    public void setVoiceRead(){
        text2voice = false;
    }

    /**
     * onTTSBegin comes from speak/speakContinue. The other methods pass on the engine events with
     * their task id and return code.
     */
    public interface AliTtsListener{

        void onTTSBegin();

        void onTTSStart(String taskId, int retCode);
        void onTTSEnd(String taskId, int retCode);

        void onTTSPause(String taskId, int retCode);

        void onTTSCancel(String taskId, int retCode);

        void onTTSResume(String taskId, int retCode);

        void onTTSError(String taskId, int retCode);
    }
}
