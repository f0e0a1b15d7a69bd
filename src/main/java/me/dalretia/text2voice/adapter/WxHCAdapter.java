/*
 * Lists voice files in a draggable list and gives each row two actions: play and transcribe. Both
 * actions decode the row's file with WcvCodec, first to pcm and then to mp3, under
 * Conf.baseFileShareUrl. Playback feeds the mp3 to one shared MediaPlayer and runs the row's frame
 * animation. Transcription starts a file task on the NUI recogniser, whose callback parses the
 * text and sends it to a Handler that owns both dialogs. The recogniser can only be used after the
 * constructor's token request succeeds and initAliAsr sets mInit.
 */
package me.dalretia.text2voice.adapter;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.idst.nui.AsrResult;
import com.alibaba.idst.nui.CommonUtils;
import com.alibaba.idst.nui.Constants;
import com.alibaba.idst.nui.INativeFileTransCallback;
import com.alibaba.idst.nui.NativeNui;
import com.chad.library.adapter.base.BaseItemDraggableAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.reinhard.wcvcodec.WcvCodec;

import java.io.File;
import java.io.IOException;
import java.util.List;

import me.dalretia.text2voice.R;
import me.dalretia.text2voice.api.ApiServerClient;
import me.dalretia.text2voice.api.ResultListener;
import me.dalretia.text2voice.api.ResultObserver;
import me.dalretia.text2voice.base.Conf;
import me.dalretia.text2voice.entity.WxFile;
import me.dalretia.text2voice.utils.Utils;
import me.dalretia.text2voice.view.SmartDialog;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WxHCAdapter extends BaseItemDraggableAdapter<WxFile> {

    private OnDelClickListener onDelClickListener;

    /**
     * One recogniser per adapter: initAliAsr sets it up, uploadAudioFile uses it, and release
     * frees it.
     */
    private NativeNui nui_instance = new NativeNui();
    /**
     * Becomes true only when initialize returns 0; until then uploadAudioFile reports that the
     * service is not initialised and starts no task.
     */
    private boolean mInit = false;

    /**
     * Filled by getToken from the response's data field before initAliAsr runs.
     */
    private String aliToken = "";
    private Context context;
    /**
     * A single player shared by all rows; each play click stops and releases it and makes a new
     * one, so only one file plays at a time.
     */
    private MediaPlayer mediaPlayer;
    private SmartDialog smartDialog;
    /**
     * Created anew by message 0 each time a transcription starts, which replaces any earlier
     * instance.
     */
    private SmartDialog smartLoadingDialog;
    /**
     * Animation of the row that is playing now; the next play click resets it to frame 0 and
     * replaces it.
     */
    private AnimationDrawable animationDrawable;

    public WxHCAdapter(Context context, int layoutResId, List<WxFile> data) {
        super(layoutResId, data);
        this.context = context;
        // The request is asynchronous, so a transcription tapped before it completes finds mInit
        // false.
        getToken();
    }

    @Override
    protected void convert(BaseViewHolder holder, final WxFile wxFile) {
        holder.setText(R.id.tv_name, wxFile.getTitle());
        holder.setText(R.id.tv_time, Utils.getDate(wxFile.getDateAdded()));
        // Shows the file size in human-readable form from Formatter, not a playing time.
        holder.setText(R.id.tv_duration, Formatter.formatFileSize(context, wxFile.getSize()));

        holder.getView(R.id.iv_toText).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the loading dialog. Message 1, carrying the recognised text, dismisses it,
                // or a failed decode or recognition, or uploadAudioFile when the task cannot be
                // started.
                handler.sendEmptyMessage(0);
                // Drops the last four characters of the name and appends .mp3; for example
                // "note.amr" becomes "note.mp3". A name shorter than four characters makes
                // substring throw.
                String toPath = Conf.baseFileShareUrl + wxFile.getName().substring(0, wxFile.getName().length() - 4) + ".mp3";
                File file = new File(Conf.baseFileShareUrl + "wx_temp.pcm");
                File file2 = new File(toPath);
                // Outputs from an earlier run are removed first, so a stale mp3 cannot be
                // transcribed if this decode writes nothing new.
                if (file.exists()) {
                    file.delete();
                }
                if (file2.exists()) {
                    file2.delete();
                }
                String path = wxFile.getPath();

                // 先复制到本地再转码
                if (!TextUtils.isEmpty(wxFile.getCopyDir())) {
                    // A copy from an earlier tap under the same name is deleted before copying,
                    // and the decode then reads the fresh copy instead of getPath().
                    File f = new File(Conf.baseFileShareUrl + wxFile.getName());
                    if (f.exists()) {
                        f.delete();
                    }
                    Utils.copyToSdcard(context, wxFile.getCopyDir(), wxFile.getName(), Conf.baseFileShareUrl + wxFile.getName());
                    path = Conf.baseFileShareUrl + wxFile.getName();
                }
                // 0 means success. wx_temp.pcm is the intermediate file and toPath is the mp3,
                // which only the transcriber reads; the row keeps its voice file's path.
                if (WcvCodec.decode(path, Conf.baseFileShareUrl + "wx_temp.pcm", toPath) == 0) {
                    // The loading dialog stays open; it closes when message 1 or an error path
                    // runs.
                    transText(toPath);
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

        holder.getView(R.id.ll_voice2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // With no path, the earlier row's animation and playback are left as they are.
                if (TextUtils.isEmpty(wxFile.getPath())) {
                    showToast("文件不存在");
                    return;
                }

                // Stops the previous row's animation and shows its first frame again before
                // switching to this row.
                if (animationDrawable != null) {
                    animationDrawable.selectDrawable(0);
                    animationDrawable.stop();
                    animationDrawable = null;
                }

                // The iv_voice background must be an AnimationDrawable, or this cast throws.
                animationDrawable = (AnimationDrawable) holder.getView(R.id.iv_voice).getBackground();

                try {

                    // Playback uses the fixed name wx_temp.mp3 for every row. The pcm file is the
                    // same one the transcription action uses.
                    File file = new File(Conf.baseFileShareUrl + "wx_temp.pcm");
                    File file2 = new File(Conf.baseFileShareUrl + "wx_temp.mp3");
                    if (file.exists()) {
                        file.delete();
                    }
                    if (file2.exists()) {
                        file2.delete();
                    }

                    if (WcvCodec.decode(wxFile.getPath(), Conf.baseFileShareUrl + "wx_temp.pcm", Conf.baseFileShareUrl + "wx_temp.mp3") == 0) {

                        // The old player is released before it is replaced, so its audio stops and
                        // its native resources are freed.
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
                        // Returns at once; playback and the animation start later in onPrepared.
                        mediaPlayer.prepareAsync();
                        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer player) {
                                mediaPlayer.start();
                                if (animationDrawable != null) {
                                    animationDrawable.start();
                                }
                            }
                        });
                        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mediaPlayer) {
                                if (animationDrawable != null) {
                                    // Frame 0 is restored so the icon goes back to its idle look
                                    // when playback ends.
                                    animationDrawable.selectDrawable(0);
                                    animationDrawable.stop();
                                }
                            }
                        });
                        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                            @Override
                            public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                                showToast("播放错误");
                                // Returning false makes MediaPlayer then call the completion
                                // listener, which stops the animation.
                                return false;
                            }
                        });
                    } else {
                        showToast("转码失败");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void transText(String mp3Path) {
        uploadAudioFile(mp3Path);
    }

    // 提交录音文件识别任务
    private byte[] task_id;

    /**
     * task_id is handed to startFileTranscriber. The recognised text arrives later through the
     * callback set in initAliAsr.
     */
    private void uploadAudioFile(String mp3Path) {
        // Each call makes a fresh 32-byte buffer, so the field refers to the latest task.
        task_id = new byte[32];
        // When mInit is false, ret becomes -1 without calling the SDK, so both failures share the
        // dismissal branch below.
        int ret = mInit ? nui_instance.startFileTranscriber(genDialogParams(mp3Path), task_id) : -1;
        if (ret != 0) {
            // No result will arrive to close the loading dialog. Message 0, which opens it, has
            // not run yet, so the dismissal is posted behind it.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    smartLoadingDialog.dismiss();
                }
            });
            // The toast tells the two cases apart: with mInit true it shows the SDK's error code,
            // otherwise it reports that the service is not initialised.
            showToast(mInit ? "error happened: " + ret : "转写服务未初始化");
        }
    }

    private void stopUpload() {
        nui_instance.cancelFileTranscriber(new String(task_id));
    }

    /**
     * 获取阿里语音识别token
     */
    private void getToken() {
        ApiServerClient.getInstance(context).getAliAsrToken(new ResultObserver<>(new ResultListener<ResponseBody>() {
            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void complete(ResponseBody info) throws IOException, JSONException {
                // ResponseBody.string() consumes the body, so it is read once here. optInt gives 0
                // when "code" is absent, so such a body also counts as success.
                if (info != null) {
                    JSONObject object = new JSONObject(info.string());
                    int code = -1;
                    if (object != null) {
                        code = object.optInt("code");
                        if (code == 0) {
                            aliToken = object.optString("data");
                            //开始初始化
                            initAliAsr();
                        }
                    }
                }
            }

        }));
    }

    /**
     * 初始化sdk
     */
    private void initAliAsr() {
        // If the model assets cannot be copied, initialisation is skipped and mInit stays false.
        if (!CommonUtils.copyAssetsData(context)) {
            return;
        }
        String modelDir = CommonUtils.getModelPath(context);
        // The millisecond timestamp gives each initialisation its own debug directory under the
        // external cache.
        String debugPath = context.getExternalCacheDir().getAbsolutePath() + "/debug_" + System.currentTimeMillis();
        Utils.createDir(debugPath);
        int ret = nui_instance.initialize(new INativeFileTransCallback() {
            @Override
            public void onFileTransEventCallback(Constants.NuiEvent nuiEvent, int resultCode, int arg2, AsrResult asrResult, String taskId) {
                // Events other than a result or an ASR error are ignored.
                if (nuiEvent == Constants.NuiEvent.EVENT_FILE_TRANS_RESULT) {
                    // transOk runs on the recogniser's thread and reaches the UI only through
                    // handler.sendMessage.
                    transOk(asrResult.asrResult);
                } else if (nuiEvent == Constants.NuiEvent.EVENT_ASR_ERROR) {
                    // This callback runs on the recogniser's thread, which has no looper.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            smartLoadingDialog.dismiss();
                            showToast("error happened: " + resultCode);
                        }
                    });
                }
            }
        }, genInitParams(modelDir, debugPath), Constants.LogLevel.LOG_LEVEL_VERBOSE);
        if (ret == 0) {
            mInit = true;
        }
        // Applies the settings from genParams once initialize has returned.
        ret = nui_instance.setParams(genParams());
    }

    private void transOk(String result) {
        try {
            // Joins every sentence's text in order; for example sentences [{"text":"Hi
            // "},{"text":"there"}] give "Hi there". A sentence without text adds nothing.
            JSONObject obj = new JSONObject(result);
            JSONObject res = obj.getJSONObject("flash_result");
            JSONArray jsonArray = res.getJSONArray("sentences");
            String word = "";
            for (int i = 0; i < jsonArray.length(); i++) {
                word += jsonArray.getJSONObject(i).optString("text");
            }
            Message message = new Message();
            message.what = 1;
            message.obj = word;
            handler.sendMessage(message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Created without a looper argument, so it runs on the looper of the thread that constructs
     * the adapter. Message 0 opens the loading dialog and message 1 shows the result.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case 0:
                    smartLoadingDialog = new SmartDialog(context, R.style.loadingDialog, R.layout.layout_loading);
                    smartLoadingDialog.setCanceledOnTouchOutside(false);
                    smartLoadingDialog.show();
                    TextView tv_progress = smartLoadingDialog.findViewById(R.id.tv_progress);
                    tv_progress.setText("转文字中...");
                    break;
                case 1:
                    // The check lets message 1 work even when the loading dialog was already
                    // dismissed.
                    if (smartLoadingDialog != null && smartLoadingDialog.isShowing()) {
                        smartLoadingDialog.dismiss();
                    }

                    smartDialog = new SmartDialog(context, R.style.POLICY_DIALOG, R.layout.dialog_duoyinzi);
                    smartDialog.show();
                    final TextView tv_title = smartDialog.findViewById(R.id.tv_title);
                    final TextView tv_text = smartDialog.findViewById(R.id.tv_text);
                    TextView tv_update = smartDialog.findViewById(R.id.tv_update);
                    tv_title.setText("识别后内容");
                    tv_text.setText((String) message.obj);
                    // Tapping the recognised text copies it to the clipboard under the label
                    // "text".
                    tv_text.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData mClipData = ClipData.newPlainText("text", tv_text.getText());
                            cm.setPrimaryClip(mClipData);
                            showToast("文字已经复制到剪贴板");
                        }
                    });
                    tv_update.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // tv_update only closes the result dialog.
                            smartDialog.dismiss();
                        }
                    });
                    break;
                default:
                    break;
            }
            // Returning false lets the Handler go on to its own handleMessage, which does nothing
            // here.
            return false;
        }
    });

    private String genParams() {
        // Builds {"nls_config":{}}. If building fails, it returns the initial value instead.
        String params = "";
        try {
            com.alibaba.fastjson.JSONObject nls_config = new com.alibaba.fastjson.JSONObject();
            com.alibaba.fastjson.JSONObject tmp = new com.alibaba.fastjson.JSONObject();
            tmp.put("nls_config", nls_config);
            params = tmp.toString();
        } catch (com.alibaba.fastjson.JSONException e) {
            e.printStackTrace();
        }
        return params;
    }

    /**
     * Reads aliToken, which is set before initAliAsr is called, so the init params always carry
     * the fetched token.
     */
    private String genInitParams(String workpath, String debugpath) {
        // Collects app key, token, service URL, device id, model workspace and debug directory
        // into the JSON string passed to initialize.
        String str = "";
        try {
            com.alibaba.fastjson.JSONObject tmp_param = new com.alibaba.fastjson.JSONObject();
            tmp_param.put("app_key", "YOUR_ALI_APP_KEY");
            tmp_param.put("token", aliToken);
            tmp_param.put("url", "https://nls-gateway.cn-shanghai.aliyuncs.com/stream/v1/FlashRecognizer");
            tmp_param.put("device_id", Utils.getDeviceId());
            tmp_param.put("workspace", workpath);
            tmp_param.put("debug_path", debugpath);
            str = tmp_param.toString();
        } catch (com.alibaba.fastjson.JSONException e) {
            e.printStackTrace();
        }
        return str;
    }

    /**
     * Uses the given path. The format is fixed to mp3, matching what WcvCodec.decode wrote in the
     * iv_toText handler.
     */
    private String genDialogParams(String filePath) {
        String params = "";
        try {
            com.alibaba.fastjson.JSONObject dialog_params = new com.alibaba.fastjson.JSONObject();
            // Produces an object holding file_path and an nls_config with format set to mp3.
            dialog_params.put("file_path", filePath);

            com.alibaba.fastjson.JSONObject nls_config = new com.alibaba.fastjson.JSONObject();
            nls_config.put("format", "mp3");
            dialog_params.put("nls_config", nls_config);
            params = dialog_params.toString();
        } catch (com.alibaba.fastjson.JSONException e) {
            e.printStackTrace();
        }
        return params;
    }

    //删除
    public void setOnDelClickListener(OnDelClickListener onDelClickListener) {
        this.onDelClickListener = onDelClickListener;
    }

    public interface OnDelClickListener {
        void OnDelClickListener(boolean delete, int pos);
    }

    //message提示框
    public void showToast(String str) {
        // Must be called on a thread with a looper; the recogniser's error path therefore calls it
        // through the handler.
        Toast.makeText(context, str, Toast.LENGTH_SHORT).show();
    }

    //结束时候释放资源
    public void release() {
        // The player and the recogniser are released in every case.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            // Cleared so a later play click creates a new player instead of stopping a released
            // one.
            mediaPlayer = null;
        }
        if (nui_instance != null) {
            nui_instance.release();
        }
    }
}
