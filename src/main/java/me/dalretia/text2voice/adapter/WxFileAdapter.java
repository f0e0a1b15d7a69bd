/*
 * Binds each WxFile row of a voice-message list and wires its buttons for playback,
 * speech-to-text, a share menu, forwarding, voice change, a per-title listing and checkbox
 * selection. Each audio action first decodes the item's voice file with WcvCodec into a temporary
 * pcm file plus an mp3 under Conf.baseFileShareUrl, copying the source there first when the item
 * has a copy directory. Speech-to-text uses a NativeNui file transcriber that the constructor
 * readies in the background: a token is fetched from the API server, the recognizer is initialized
 * with it, and only then can an upload start. Recognizer callbacks reach the UI through the
 * handler, whose message 0 opens a loading dialog and message 1 shows the recognized text; release
 * frees the player and recognizer when the adapter is discarded.
 */
package me.dalretia.text2voice.adapter;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import com.alibaba.idst.nui.AsrResult;
import com.alibaba.idst.nui.CommonUtils;
import com.alibaba.idst.nui.Constants;
import com.alibaba.idst.nui.INativeFileTransCallback;
import com.alibaba.idst.nui.NativeNui;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.reinhard.wcvcodec.WcvCodec;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXFileObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.dalretia.recyclerview.adapter.BaseSmartAdapter;
import me.dalretia.recyclerview.viewholder.SmarViewHolder;
import me.dalretia.text2voice.R;
import me.dalretia.text2voice.api.ApiServerClient;
import me.dalretia.text2voice.api.ResultListener;
import me.dalretia.text2voice.api.ResultObserver;
import me.dalretia.text2voice.base.Conf;
import me.dalretia.text2voice.entity.WxFile;
import me.dalretia.text2voice.utils.Utils;
import me.dalretia.text2voice.utils.WxFloatUtils;
import me.dalretia.text2voice.view.SmartDialog;
import me.dalretia.text2voice.wx.SoundChange2Activity;
import me.dalretia.text2voice.wx.WxPersonListActivity;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * 微信文件
 */
public class WxFileAdapter extends BaseSmartAdapter<WxFile> {

    /**
     * Used for dialogs, toasts, file copies, activity starts and system services; share intents
     * set FLAG_ACTIVITY_NEW_TASK so they can start from it even if it is not an activity.
     */
    private Context context;
    /**
     * Voice-wave animation of the row currently playing, kept so a later play tap can reset it to
     * frame 0 and stop it before another row's animation takes over.
     */
    private AnimationDrawable animationDrawable;
    private OnDelClickListener onDelClickListener;
    /**
     * One player shared by all rows, so starting a new clip always stops and releases the previous
     * one first.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Result dialog built by handler message 1; kept in a field so its close button can dismiss
     * it.
     */
    private SmartDialog smartDialog;
    /**
     * Items grouped by title, filled by setList and read by the "look" button to pass every item
     * sharing the tapped item's title.
     */
    private HashMap<String, List<WxFile>> hashList = new HashMap<>();
    /**
     * Created only when handler message 0 runs, so it is null until the first speech-to-text tap;
     * the dismiss calls elsewhere are posted behind that message for this reason.
     */
    private SmartDialog smartLoadingDialog;// 加载中

    /**
     * Created eagerly, but usable for transcription only after initAliAsr succeeds and sets mInit.
     */
    private NativeNui nui_instance = new NativeNui();
    /**
     * A 32-byte buffer the transcriber fills with the id of the task it starts; a new buffer is
     * made for each upload.
     */
    private byte[] task_id;
    /**
     * True only after initialize returned 0; while false, uploadAudioFile reports the service as
     * uninitialized instead of calling the recognizer.
     */
    private boolean mInit = false;
    /**
     * Empty until getToken receives a response with code 0, and then passed to the recognizer in
     * genInitParams.
     */
    private String aliToken = "";

    /**
     * The token request starts here and completes asynchronously, so a speech-to-text tap made
     * right after construction may still find the recognizer uninitialized.
     */
    public WxFileAdapter(Context context, int layoutId, List<WxFile> lists) {
        super(context, layoutId, lists);
        this.context = context;
        // 获取语音识别token
        getToken();
    }

    /**
     * Must be called after the list changes so the "look" button passes the current groups;
     * clearing first keeps entries from an earlier list out of the map.
     */
    public void setList() {
        hashList.clear();
        fenZu(getLists(), hashList);
    }

    /**
     * Appends each item to the list stored under its title, creating that list on first sight, and
     * keeps the input order within each group. For titles A, B, A the map becomes A to [first,
     * third] and B to [second]. Nothing happens when either argument is null; a null title becomes
     * a null key.
     */
    public void fenZu(List<WxFile> data, Map<String, List<WxFile>> map) {
        if (data != null && map != null) {
            for (WxFile file : data) {
                String title = file.getTitle();
                List<WxFile> temp = map.get(title);
                if (temp == null) {//标题为title的key值不存在，首先重新创建一个key/value值
                    temp = new ArrayList<>();
                    map.put(title, temp);
                }
                temp.add(file);
            }
        }
    }

    /**
     * Called for each visible row; all listeners capture this row's wxFile, so every action works
     * on the item bound here.
     */
    @Override
    public void bindData(SmarViewHolder holder, final WxFile wxFile) {
        holder.setText(R.id.tv_name, wxFile.getTitle());
        holder.setText(R.id.tv_time, Utils.getDate(wxFile.getDateAdded()));
        // Shows the file size in readable units in the duration slot.
        holder.setText(R.id.tv_duration, Formatter.formatFileSize(context, wxFile.getSize()));
        CheckBox cbWx = (CheckBox) holder.getView(R.id.cb_wx);
        // The checkbox reflects the model's flag at bind time; taps are reported through
        // onDelClickListener and are not written back to the item here.
        cbWx.setChecked(wxFile.isChecked());
        // 转文字
        holder.getView(R.id.iv_toText).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Queues the loading dialog; it is shown only when the handler runs, after this
                // click handler has returned.
                handler.sendEmptyMessage(0);
                File mp3; // 重命名文件,转存到mp3文件夹

                // Drops the last four characters of the file name and appends ".mp3", so
                // "msg01.amr" becomes "msg01.mp3" under the share directory; a name shorter than
                // four characters throws.
                final String musicMp3Path = Conf.baseFileShareUrl + wxFile.getName().substring(0, wxFile.getName().length() - 4) + ".mp3";

                // The pcm path is shared by playback, speech-to-text and the share menu, so any
                // leftover from an earlier decode is deleted before decoding again.
                File pcmFile = new File(Conf.baseFileShareUrl + "wx_temp.pcm");
                mp3 = new File(musicMp3Path);
                if (pcmFile.exists()) {
                    pcmFile.delete();
                }
                if (mp3.exists()) {
                    mp3.delete();
                }
                String dir = wxFile.getPath();
                // When a copy directory is set, the voice file is read through that directory into
                // the share directory, replacing any older copy there, and decoding reads that
                // copy instead of the item's path.
                if (!TextUtils.isEmpty(wxFile.getCopyDir())) {
                    File soundFile = new File(Conf.baseFileShareUrl + wxFile.getName());
                    if (soundFile.exists()) {
                        soundFile.delete();
                    }
                    Utils.copyToSdcard(context, wxFile.getCopyDir(), wxFile.getName(), Conf.baseFileShareUrl + wxFile.getName());
                    dir = Conf.baseFileShareUrl + wxFile.getName();
                }

                // A return of 0 is treated as success, with the mp3 written to musicMp3Path;
                // decoding runs on the click thread.
                int ret = WcvCodec.decode(dir, Conf.baseFileShareUrl + "wx_temp.pcm", musicMp3Path);
                if (ret == 0) {// 转码成功
                    // The item keeps its voice file's path; only the transcriber reads the mp3.
                    transText(musicMp3Path);
                } else {
                    // Message 0, which opens the loading dialog, has not run yet, so the dismissal
                    // is posted behind it.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            smartLoadingDialog.dismiss();
                        }
                    });
                    showToast("转码失败");
                }
            }
        });
        // Reports the checkbox's new state with the row's current adapter position, read at tap
        // time so it stays right after inserts or removals.
        holder.getView(R.id.cb_wx).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onDelClickListener != null) {
                    onDelClickListener.OnDelClickListener(((CheckBox) v).isChecked(), holder.getAdapterPosition());
                }
            }
        });
        holder.getView(R.id.iv_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The share menu is open to everyone when the server version sets freeRead to 1;
                // otherwise only VIP users get it and others see a toast.
                if (Conf.version != null && Conf.version.getFreeRead() != null && Conf.version.getFreeRead().intValue() == 1) {
                    showMenu(wxFile);
                } else {
                    if (Utils.isVIP()) {
                        showMenu(wxFile);
                    } else {
                        Toast.makeText(context, "请开通VIP", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        // 查看
        holder.getView(R.id.tv_look).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, WxPersonListActivity.class);
                intent.putExtra("title", wxFile.getTitle());
                // Passes the title's whole group from hashList, so this shows stale or no data
                // unless setList ran after the list was loaded.
                intent.putParcelableArrayListExtra("list", (ArrayList<? extends Parcelable>) (hashList.get(wxFile.getTitle())));
                context.startActivity(intent);
            }
        });
        // 变声
        holder.getView(R.id.iv_biansheng).setVisibility(View.INVISIBLE);
        holder.getView(R.id.iv_biansheng).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same gate as sharing: freeRead equal to 1 opens the voice-change screen for
                // everyone, otherwise only VIP users.
                if (Conf.version != null && Conf.version.getFreeRead() != null && Conf.version.getFreeRead().intValue() == 1) {
                    Intent intent = new Intent(context, SoundChange2Activity.class);
                    intent.putExtra("wxfile", wxFile);
                    context.startActivity(intent);
                } else {
                    if (Utils.isVIP()) {
                        Intent intent = new Intent(context, SoundChange2Activity.class);
                        intent.putExtra("wxfile", wxFile);
                        context.startActivity(intent);
                    } else {
                        Toast.makeText(context, "请开通VIP", Toast.LENGTH_SHORT).show();
                    }
                }

            }
        });
        // 转发
        holder.getView(R.id.iv_zhuanfa).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Conf.version != null && Conf.version.getFreeRead() != null && Conf.version.getFreeRead().intValue() == 1) {
                    // Conf.wxFileList is shared app-wide; it is cleared so the floating window
                    // sees only this one file.
                    Conf.wxFileList.clear();
                    Conf.wxFileList.add(wxFile);
                    // Removing any existing floating view before showing it again keeps only one
                    // window on screen.
                    WxFloatUtils.removeFloatView(context);
                    WxFloatUtils.showFloatWindow(context);
                } else {
                    if (Utils.isVIP()) {
                        Conf.wxFileList.clear();
                        Conf.wxFileList.add(wxFile);
                        WxFloatUtils.removeFloatView(context);
                        WxFloatUtils.showFloatWindow(context);
                    } else {
                        Toast.makeText(context, "请开通VIP", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        // 播放
        holder.getView(R.id.ll_voice2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An item with no path cannot be decoded, so the tap ends with a toast.
                if (TextUtils.isEmpty(wxFile.getPath())) {
                    showToast("文件不存在");
                    return;
                }
                // Resets the previously playing row's animation to its first frame and stops it,
                // so only the tapped row animates.
                if (animationDrawable != null) {
                    animationDrawable.selectDrawable(0);
                    animationDrawable.stop();
                    animationDrawable = null;
                }
                // The row's voice icon background must be an AnimationDrawable or this cast
                // throws.
                animationDrawable = (AnimationDrawable) holder.getView(R.id.iv_voice).getBackground();
                try {
                    // 转码
                    File temp = new File(Conf.baseFileShareUrl + "wx_temp.pcm");
                    // Playback always decodes to the fixed wx_temp.mp3, so each play overwrites
                    // the last one, while share and transcription keep a per-file mp3.
                    File temp_mp3 = new File(Conf.baseFileShareUrl + "wx_temp.mp3");
                    if (temp.exists()) {
                        temp.delete();
                    }
                    if (temp_mp3.exists()) {
                        temp_mp3.delete();
                    }
                    String dir = wxFile.getPath();
                    if (!TextUtils.isEmpty(wxFile.getCopyDir())) {
                        File soundFile = new File(Conf.baseFileShareUrl + wxFile.getName());
                        if (soundFile.exists()) {
                            soundFile.delete();
                        }
                        Utils.copyToSdcard(context, wxFile.getCopyDir(), wxFile.getName(), Conf.baseFileShareUrl + wxFile.getName());
                        dir = Conf.baseFileShareUrl + wxFile.getName();
                    }
                    int ret = WcvCodec.decode(dir, Conf.baseFileShareUrl + "wx_temp.pcm", Conf.baseFileShareUrl + "wx_temp.mp3");
                    if (ret == 0) {// 解码成功
                        // A fresh player is built for every clip; an existing one is stopped and
                        // released first so its native resources are freed.
                        if (mediaPlayer == null) {
                            mediaPlayer = new MediaPlayer();
                        } else {
                            mediaPlayer.stop();
                            mediaPlayer.release();
                            mediaPlayer = null;
                            mediaPlayer = new MediaPlayer();
                        }
                        mediaPlayer.setDataSource(Conf.baseFileShareUrl + "wx_temp.mp3");
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        // Preparation runs asynchronously; start and the animation wait for
                        // onPrepared.
                        mediaPlayer.prepareAsync();
                        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mp) {
                                // Uses the field rather than the mp argument, so it starts
                                // whichever player the field holds when preparation finishes.
                                mediaPlayer.start();
                                if (animationDrawable != null) {
                                    animationDrawable.start();
                                }
                            }
                        });
                        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                // Returns the icon to frame 0 so the row looks idle after the clip
                                // ends.
                                if (animationDrawable != null) {
                                    animationDrawable.selectDrawable(0);
                                    animationDrawable.stop();
                                }
                            }
                        });
                        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                            @Override
                            public boolean onError(MediaPlayer mp, int what, int extra) {
                                // Returning false makes MediaPlayer call the completion listener
                                // too, which resets the animation.
                                showToast("播放错误");
                                return false;
                            }
                        });
                    } else {
                        showToast("转码失败");
                    }
                } catch (IOException e) {
                    // Thrown by setDataSource when the decoded file cannot be opened; the tap then
                    // only logs it.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Speech-to-text entry point; the text comes back later through the recognizer callback set up
     * in initAliAsr.
     */
    private void transText(final String mp3Path) {
        uploadAudioFile(mp3Path);
    }

    /**
     * 上传音频文件;
     */
    private void uploadAudioFile(String mp3Path) {
        // 创建识别参数
        task_id = new byte[32];
        // Builds the request for this mp3, for example {"file_path": path, "nls_config":
        // {"format": "mp3"}}.
        String dialog_params = genDialogParams(mp3Path);
        // Uses -1 as the failure code when the recognizer is not initialized, so both cases take
        // the same error branch below.
        int ret = mInit ? nui_instance.startFileTranscriber(dialog_params,
                task_id) : -1;
        if (ret != 0) {
            // No result will arrive to close the loading dialog. Message 0, which opens it, has
            // not run yet, so the dismissal is posted behind it.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    smartLoadingDialog.dismiss();
                }
            });
            // Shows the recognizer's return code when it was initialized, otherwise the
            // not-initialized message.
            showToast(mInit ? "error happened: " + ret : "转写服务未初始化");
        }
    }

    /**
     * Cancels the task whose id the last startFileTranscriber call wrote into task_id.
     */
    private void stopUpload() {
        int ret = nui_instance.cancelFileTranscriber(new String(task_id));
    }

    private void getToken() {
        // Asks the API server for a recognizer token; the recognizer is initialized only from this
        // response.
        ApiServerClient.getInstance(context).getAliAsrToken(new ResultObserver<>(new ResultListener<ResponseBody>() {
            @Override
            public void complete(ResponseBody result) throws IOException, JSONException {
                if (result != null) {
                    // The body is expected to be JSON with an integer code and the token as a
                    // string in data; any other code leaves the recognizer uninitialized.
                    JSONObject jsonObject = new JSONObject(result.string());
                    if (jsonObject.optInt("code") == 0) {
                        aliToken = jsonObject.optString("data");
                        initAliAsr();
                    }
                }
            }

            // A failed request is ignored, so mInit stays false and every later transcription
            // shows the not-initialized message.
            @Override
            public void onError(Throwable e) {

            }
        }));
    }

    /**
     * Runs once the token is known, because genInitParams embeds aliToken. If copying the model
     * assets fails, nothing is initialized and mInit stays false.
     */
    private void initAliAsr() {
        if (CommonUtils.copyAssetsData(context)) {
            String path = CommonUtils.getModelPath(context);
            // A new timestamped debug directory in the external cache is made on each
            // initialization.
            String debug_path = context.getExternalCacheDir().getAbsolutePath() + "/debug_" + System.currentTimeMillis();
            Utils.createDir(debug_path);
            // This single callback serves every later transcription task, since the recognizer is
            // initialized once with it.
            INativeFileTransCallback mInitCallback = new INativeFileTransCallback() {
                @Override
                public void onFileTransEventCallback(Constants.NuiEvent nuiEvent, int ret, int retCode, AsrResult asrResult, String taskId) {
                    if (nuiEvent == Constants.NuiEvent.EVENT_FILE_TRANS_UPLOADED) { //录音上传完毕，无需处理

                    } else if (nuiEvent == Constants.NuiEvent.EVENT_FILE_TRANS_RESULT) {
                        // Recognition text arrives as JSON in asrResult and is parsed by transOk.
                        transOk(asrResult.asrResult);
                    } else if (nuiEvent == Constants.NuiEvent.EVENT_ASR_ERROR) {
                        // This callback runs on the recognizer's thread, which has no looper.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                smartLoadingDialog.dismiss();
                                showToast("error happened: " + ret);
                            }
                        });
                    }
                }
            };
            // Verbose logging is requested; only a return of 0 marks the recognizer ready.
            int ret = nui_instance.initialize(mInitCallback, genInitParams(path, debug_path), Constants.LogLevel.LOG_LEVEL_VERBOSE);
            if (ret == 0) {
                mInit = true;
            }

            // Sent whether or not initialization succeeded; its content is {"nls_config": {}}.
            nui_instance.setParams(genParams());
        }
    }

    /**
     * 转写完成
     */
    private void transOk(String value) {
        // Called on the recognizer's thread, so the text is handed to the handler rather than
        // shown here.
        String text = "";
        try {
            JSONObject jsonObject = new JSONObject(value);
            JSONObject flash_result = jsonObject.getJSONObject("flash_result");
            // Reads flash_result.sentences and joins every sentence's text with no separator, so
            // [{"text":"你好"},{"text":"世界"}] gives "你好世界"; a missing text field adds an empty
            // string.
            JSONArray arr_sentences = flash_result.getJSONArray("sentences");
            for (int i = 0; i < arr_sentences.length(); i++) {
                JSONObject jo_sentence = arr_sentences.getJSONObject(i);
                text += jo_sentence.optString("text");
            }
            // Message 1 tells the handler to close the loading dialog and show this text.
            Message msg = new Message();
            msg.what = 1;
            msg.obj = text;
            handler.sendMessage(msg);
        } catch (JSONException e) {
            // When the JSON lacks the expected fields, only the stack trace is printed and no
            // message 1 is sent.
            e.printStackTrace();
        }
    }

    /**
     * Produces {"nls_config": {}} for setParams; an empty string is returned if building it
     * throws.
     */
    private String genParams() {
        String params = "";
        try {
            com.alibaba.fastjson.JSONObject nls_config = new com.alibaba.fastjson.JSONObject();
            com.alibaba.fastjson.JSONObject asr_config = new com.alibaba.fastjson.JSONObject();
            asr_config.put("nls_config",nls_config);
            params = asr_config.toString();
        } catch (com.alibaba.fastjson.JSONException e) {
            e.printStackTrace();
        }
        return params;
    }

    /**
     * Builds the recognizer's start-up JSON from the app key, the fetched token, the service URL,
     * the device id, the model directory and the debug directory; it returns an empty string on
     * failure.
     */
    private String genInitParams(String workpath, String debugPath) {
        String str = "";
        try {
            com.alibaba.fastjson.JSONObject object = new com.alibaba.fastjson.JSONObject();
            object.put("app_key", "YOUR_ALIYUN_APP_KEY");
            object.put("token", aliToken);
            object.put("url", "https://nls-gateway.cn-shanghai.aliyuncs.com/stream/v1/FlashRecognizer");
            object.put("device_id", Utils.getDeviceId());
            object.put("workspace", workpath);
            object.put("debug_path", debugPath);
            str = object.toString();
        } catch (com.alibaba.fastjson.JSONException e) {
            e.printStackTrace();
        }
        return str;
    }

    /**
     * Per-file request JSON naming the mp3 to transcribe and its format; it returns an empty
     * string if building it fails.
     */
    private String genDialogParams(String filePath) {
        String params = "";
        try {
            com.alibaba.fastjson.JSONObject dialog_params = new com.alibaba.fastjson.JSONObject();
            dialog_params.put("file_path", filePath);
            com.alibaba.fastjson.JSONObject nls_config = new com.alibaba.fastjson.JSONObject();
            nls_config.put("format","mp3");
            dialog_params.put("nls_config", nls_config);
            params = dialog_params.toString();
        } catch (com.alibaba.fastjson.JSONException e) {
            e.printStackTrace();
        }
        return params;
    }

    /*
     *  显示底部菜单
     */
    private void showMenu(final WxFile wxFile) {
        final File mp3File;// 重命名文件,转存到mp3文件夹
        // Same name rule as speech-to-text: the last four characters are replaced with ".mp3".
        final String musicMp3Path = Conf.baseFileShareUrl + wxFile.getName().substring(0, wxFile.getName().length() - 4) + ".mp3";

        File pcmFile = new File(Conf.baseFileShareUrl + "wx_temp.pcm");
        mp3File = new File(musicMp3Path);
        if (pcmFile.exists()) {
            pcmFile.delete();
        }
        if (mp3File.exists()) {
            mp3File.delete();
        }
        String dir = wxFile.getPath();
        // Reads through the copy directory into the share directory when one is set, just as the
        // other decode paths do.
        if (!TextUtils.isEmpty(wxFile.getCopyDir())) {
            File soundFile = new File(Conf.baseFileShareUrl + wxFile.getName());
            if (soundFile.exists()) {
                soundFile.delete();
            }
            Utils.copyToSdcard(context, wxFile.getCopyDir(), wxFile.getName(), Conf.baseFileShareUrl + wxFile.getName());
            dir = Conf.baseFileShareUrl + wxFile.getName();
        }
        int ret = WcvCodec.decode(dir, Conf.baseFileShareUrl + "wx_temp.pcm", musicMp3Path);
        if (ret == 0) {// 转码成功
            final BottomSheetDialog dialog = new BottomSheetDialog(context);
            dialog.setContentView(R.layout.dialog_info3);
            FrameLayout bottomSheet = dialog.getDelegate().findViewById(R.id.design_bottom_sheet);
            assert bottomSheet != null;
            // Makes the sheet's container transparent so only the dialog layout's own background
            // shows.
            bottomSheet.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
            dialog.show();
            LinearLayout llDel = dialog.findViewById(R.id.ll_del);
            LinearLayout llSend = dialog.findViewById(R.id.ll_send);
            LinearLayout llWx = dialog.findViewById(R.id.ll_wx);
            LinearLayout llQq = dialog.findViewById(R.id.ll_qq);
            LinearLayout llDownload = dialog.findViewById(R.id.ll_download);

            /*
             *  分享微信
             */
            llWx.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each action dismisses the sheet before doing its work.
                    dialog.dismiss();
                    shareFileToWx(musicMp3Path);
                }
            });

            /*
             *  分享到QQ
             */
            llQq.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    shareFileToQQ(musicMp3Path);
                }
            });

            /*
             *  下载
             */
            llDownload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // The toast appears before insertAudio runs, then a dialog shows the mp3 path.
                    showToast("保存到手机成功");
                    Utils.insertAudio(context, musicMp3Path, true);
                    showPath(musicMp3Path);
                }
            });

            /*
             *  本地分享
             */
            llSend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("audio/*");
                    Uri uri;
                    // Below Android 7.0 a file URI is shared directly; from 7.0 on a content URI
                    // from the FileProvider is needed to hand the file to another app.
                    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N) {
                        uri = Uri.fromFile(new File(musicMp3Path));
                    } else {
                        uri = FileProvider.getUriForFile(context, "me.dalretia.text2voice.fileProvider", new File(musicMp3Path));
                    }
                    intent.putExtra(Intent.EXTRA_SUBJECT, "文字转语音分享");
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    intent.putExtra(Intent.EXTRA_TEXT, "#By文字转语音APP#");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Opens a chooser so the user picks the receiving app.
                    context.startActivity(Intent.createChooser(intent, "微信语音分享"));
                }
            });

            /*
             *  删除
             */
            llDel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // From Android 11 the item is deleted through a DocumentFile found by its copy
                    // directory and name; earlier versions delete the file at its path if present.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        DocumentFile documentFile = Utils.getDocumentFileFromPath(context, wxFile.getCopyDir(), wxFile.getName());
                        documentFile.delete();
                    } else {
                        File file = new File(wxFile.getPath());
                        if (file.exists()) {
                            file.delete();
                        }
                    }

                    // Removes the item from the adapter's list and redraws every row.
                    getLists().remove(wxFile);
                    notifyDataSetChanged();
                }
            });
        } else {
            showToast("转码失败");
        }
    }

    /**
     * 分享到微信
     *
     * @param musicMp3Path 要分享的mp3文件路径
     */
    private void shareFileToWx(String musicMp3Path) {
        // Nothing happens, and nothing is shown, unless the WX app reports enough API support and
        // the device runs Android 7.0 or later, since a FileProvider URI is always used here.
        if (checkVersionValid(context) && checkAndroidNotBelowN()) {
            File file = new File(musicMp3Path);
            Uri uri = FileProvider.getUriForFile(context, "me.dalretia.text2voice.fileProvider", file);
            // Grants the WX app read access to the content URI, since it does not hold the intent
            // that would carry the grant.
            context.grantUriPermission("com.tencent.mm", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            IWXAPI wxapi = WXAPIFactory.createWXAPI(context, context.getString(R.string.APP_ID));
            WXFileObject fileObject = new WXFileObject();
            fileObject.filePath = uri.toString();
            WXMediaMessage msg = new WXMediaMessage();
            msg.mediaObject = fileObject;
            // The message title is the file name after the last slash, so ".../msg01.mp3" gives
            // "msg01.mp3".
            msg.title = musicMp3Path.substring(musicMp3Path.lastIndexOf("/") + 1);

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = Utils.buildTransaction("music");
            req.message = msg;
            // Sends to a chat session scene.
            req.scene = SendMessageToWX.Req.WXSceneSession;
            req.userOpenId = context.getString(R.string.APP_ID);
            wxapi.sendReq(req);
        }
    }

    /**
     * 显示本地路径
     */
    private void showPath(String path) {
        final SmartDialog dialog = new SmartDialog(context, R.style.POLICY_DIALOG, R.layout.dialog_duoyinzi);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        TextView tvUpdate = dialog.findViewById(R.id.tv_update);
        TextView tvTitle = dialog.findViewById(R.id.tv_title);
        TextView tvText = dialog.findViewById(R.id.tv_text);
        TextView tvPath = dialog.findViewById(R.id.tv_path);
        // The layout's separate path view is hidden; the path is shown inside tv_text instead.
        tvPath.setVisibility(View.GONE);
        //设置可滚动
        tvText.setMovementMethod(ScrollingMovementMethod.getInstance());
        tvTitle.setText("下载成功");
        tvText.setText("文件保存在：" + path);
        tvUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * 判断微信版本是否支持API,判断是否安装客户端
     *
     * @param context
     */
    public boolean checkVersionValid(Context context) {
        // Builds an API object each call and reads the support level the installed WX app reports.
        IWXAPI wxapi = WXAPIFactory.createWXAPI(context, context.getString(R.string.APP_ID));
        // A reported support level below 0x27000D00 is treated as unsupported.
        if (wxapi.getWXAppSupportAPI() < 0x27000D00) {
            return false;
        }
        return true;
    }

    /**
     * 判断系统版本是否不低于Android 7.0
     */
    public boolean checkAndroidNotBelowN() {
        // FileProvider URIs are required on Android 7.0 and above, so sharing to WX is limited to
        // those versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return false;
        }
        return true;
    }

    /**
     * 分享文件到QQ
     *
     * @param musicMp3Path mp3文件路径
     */
    private void shareFileToQQ(String musicMp3Path) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("audio/*");
        Uri uri = null;
        File mediaFile = new File(musicMp3Path);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            // The authority must match the provider's authorities value in the manifest, or
            // getUriForFile throws.
            uri = FileProvider.getUriForFile(
                    context,
                    "me.dalretia.text2voice.fileProvider",  //与AndroidManifest中的android:authorities值保持一致
                    mediaFile);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            // 7.0以下
            uri = Uri.fromFile(mediaFile);
        }
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "文字转语音分享");
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.putExtra(Intent.EXTRA_TEXT, "#By文字转语音APP#");
        // setFlags replaces every flag set on the intent so far with FLAG_ACTIVITY_NEW_TASK alone.
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shareIntent.setClassName("com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity");
        context.startActivity(shareIntent);
    }

    /**
     * Callback for row checkbox taps, given the new checked state and the row's adapter position.
     */
    public interface OnDelClickListener {
        void OnDelClickListener(boolean state, int postion);
    }

    public void setOnDelClickListener(OnDelClickListener onDelClickListener) {
        this.onDelClickListener = onDelClickListener;
    }

    /**
     * Shows a short toast; it must run on a thread with a looper, which is why recognizer
     * callbacks post their toasts to the handler.
     */
    public void showToast(String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Bound to the looper of the thread that constructs the adapter, so messages from the
     * recognizer thread are handled there and may touch dialogs.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0:// 加载中
                    // A new loading dialog is built on every message 0 and replaces the field; an
                    // outside touch does not close it.
                    smartLoadingDialog = new SmartDialog(context, R.style.loadingDialog, R.layout.layout_loading);
                    smartLoadingDialog.setCanceledOnTouchOutside(false);
                    smartLoadingDialog.show();
                    TextView tvProgress = smartLoadingDialog.findViewById(R.id.tv_progress);
                    tvProgress.setText("转文字中...");
                    break;
                case 1:
                    // 关闭加载中的对话框
                    if (smartLoadingDialog != null && smartLoadingDialog.isShowing()) {
                        smartLoadingDialog.dismiss();
                    }
                    smartDialog = new SmartDialog(context, R.style.POLICY_DIALOG, R.layout.dialog_duoyinzi);
                    smartDialog.show();
                    TextView tvTitle = smartDialog.findViewById(R.id.tv_title);
                    TextView tvText = smartDialog.findViewById(R.id.tv_text);
                    TextView tvUpdate = smartDialog.findViewById(R.id.tv_update);
                    // Result text is shown at 16sp.
                    tvText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    tvTitle.setText("识别后内容");
                    tvText.setText((String) msg.obj);
                    tvText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ClipboardManager clipboard = (ClipboardManager)
                                    context.getSystemService(Context.CLIPBOARD_SERVICE);
                            // Tapping the text copies all of it, labelled "text", to the
                            // clipboard.
                            ClipData clip = ClipData.newPlainText("text", tvText.getText());
                            clipboard.setPrimaryClip(clip);
                            showToast("文字已经复制到剪贴板");
                        }
                    });
                    tvUpdate.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            smartDialog.dismiss();
                        }
                    });
                    break;
            }
            // Returning false lets the Handler's own handleMessage run as well, which does nothing
            // here.
            return false;
        }
    });

    /**
     * Call when the adapter is discarded; after this neither playback nor transcription can be
     * used.
     */
    public void release() {
        // Releases the player, then drops the reference; the recognizer is released whether or
        // not it was initialized.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // 释放识别资源
        if (nui_instance != null) {
            nui_instance.release();
        }
    }
}
