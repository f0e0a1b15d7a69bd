/*
 * Shows a screen where the user types or pastes text and hands it to ReadUtils.readText, which is
 * passed false for reading and true for the list button. onCreate loads preferences, binds the
 * views and calls initView. initView restores the chosen voice, registers a local receiver that
 * closes the screen and, when "clipper" is on, copies clipboard text into the editor one second
 * later through a Handler. Text starting with "https" first goes to parseText, which fetches
 * article text from the server into the editor. Each successful read or list action finishes the
 * activity.
 */
package me.dalretia.voiceread.ui;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;

import me.imid.swipebacklayout.lib.app.SwipeBackActivity;
import me.dalretia.text2voice.R;
import me.dalretia.text2voice.api.ApiServerClient;
import me.dalretia.text2voice.api.ResultListener;
import me.dalretia.text2voice.api.ResultObserver;
import me.dalretia.text2voice.base.Conf;
import me.dalretia.text2voice.entity.Voicer;
import me.dalretia.voiceread.base.BaseVoiceInfo;
import me.dalretia.voiceread.utils.ReadUtils;
import me.dalretia.voiceread.utils.Utils;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 输入文本
 */
public class InputActivity extends SwipeBackActivity implements View.OnClickListener, TextWatcher {
    @BindView(R.id.iv_set)
    ImageView iv_set;
    @BindView(R.id.iv_close)
    ImageView iv_close;
    @BindView(R.id.et_content)
    EditText et_content;
    @BindView(R.id.tv_read)
    TextView tv_read;
    @BindView(R.id.tv_list)
    TextView tv_list;
    @BindView(R.id.tv_clear)
    TextView tv_clear;
    @BindView(R.id.ll_view)
    LinearLayout ll_view;
    /**
     * Created only when "clipper" is on. getClipContent posts to it, and onDestroy clears its
     * pending work.
     */
    private Handler handler;
    private SharedPreferences sp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // sp must be set before initView, which reads "clipper", "floatD" and "voicers" from it.
        sp = getSharedPreferences("voiceread", Context.MODE_PRIVATE);
        Utils.setStatusBar(this, R.color.black);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            getWindow().setNavigationBarColor(getResources().getColor(R.color.tran_bg));
        }
        setContentView(R.layout.activity_input);
        // Binding must come after setContentView, which inflates the views, and before initView,
        // which uses them.
        ButterKnife.bind(this);
        initView();
    }

    private void initView() {
        initBase();
        voiceReceiver = new VoiceReceiver();
        // The local broadcast manager delivers only broadcasts sent inside this app; the receiver
        // is removed in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(voiceReceiver, new IntentFilter("ACTION_CLOSE"));
        iv_set.setOnClickListener(this);
        iv_close.setOnClickListener(this);
        tv_read.setOnClickListener(this);
        tv_list.setOnClickListener(this);
        tv_clear.setOnClickListener(this);
        et_content.addTextChangedListener(this);
        if (sp.getBoolean("clipper", true)) {
            // With "floatD" on, ll_view is hidden and the clipboard text is read at once instead
            // of waiting for a button press.
            if (sp.getBoolean("floatD", false)){
                ll_view.setVisibility(View.GONE);
            }
            handler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    // Only messages with what 0 and text that is not blank after trimming are
                    // handled, so whitespace-only clipboard text leaves the editor as it is.
                    if (msg.what == 0&&msg.obj.toString().trim().length()>0) {
                        et_content.setText(msg.obj.toString());
                        if (sp.getBoolean("floatD", false)){
                            if (msg.obj.toString().startsWith("https")){
                                parseText(InputActivity.this,msg.obj.toString(),"weixin",false);
                            } else {
                                readText();
                            }
                        }
                    }
                    return false;
                }
            });
            // The clipboard is read one second after setup, on the thread that created the
            // handler.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getClipContent();
                }
            }, 1000);
        }
    }

    private void initBase() {
        // Default voice for when no "voicers" entry is stored. It is turned into JSON and passed
        // as the preference default, so a missing entry yields this voice.
        Voicer voicer = new Voicer();
        voicer.setId(46);
        voicer.setVoicer("x2_xiaoyuan");
        voicer.setName("小媛");
        voicer.setInfo("时尚女声、中英文、普通话-推荐领域：播报");
        voicer.setPhoto("https://cdn.example/images/voicerPhoto/x2_xiaoyuan.png");
        voicer.setCompany("xunfei");
        voicer.setType("rec,nvqing");
        voicer.setLan("");
        voicer.setAudioUrl("https://cdn.example/voicer/text2voice_xiaoyuan_xunfei_x2_xiaoyuan.mp3");
        voicer.setVip(false);
        voicer.setCanShow(true);
        voicer.setApp("text2voice,voiceread");
        Gson gson = new Gson();
        BaseVoiceInfo.voicer = gson.fromJson(sp.getString("voicers", gson.toJson(voicer)), new TypeToken<Voicer>() {
        }.getType());
    }

    private void getClipContent() {
        try {
            ClipboardManager cm = (ClipboardManager) this.getSystemService(Context.CLIPBOARD_SERVICE);
            if (cm != null) {
                ClipData cd = cm.getPrimaryClip();
                if (cd != null && cd.getItemCount() > 0) {
                    ClipData.Item item = cd.getItemAt(0);
                    if (item != null) {
                        // content is trimmed here, and the handler checks that it is not empty
                        // before using it.
                        final String content = item.getText().toString().trim();
                        Message message = new Message();
                        message.what = 0;
                        message.obj = content;
                        handler.sendMessage(message);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_set:
                // SDK_INT above P means Android 10 or later, which opens SettingActivity; older
                // versions open SetActivity.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P){
                    Intent intent = new Intent(this, SettingActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(this, SetActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
                break;
            case R.id.iv_close:
                finish();
                break;
            case R.id.tv_read:
                String text = et_content.getText().toString().trim();
                if (text.length() == 0) {
                    Toast.makeText(InputActivity.this, "文字不能为空", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The 50-character limit applies only when Conf.version and its isFree value are
                // not null, isFree is 0 and the user is not VIP. In that case a 51-character text
                // is refused and a 50-character text goes on.
                if (Conf.version!=null&&Conf.version.getIsFree()!=null&&Conf.version.getIsFree() == 0 && !Utils.isVIP() && et_content.getText().toString().trim().length() > 50) {
                    Toast.makeText(InputActivity.this, "超过50个字符请开通VIP", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (text.startsWith("https")){
                    parseText(InputActivity.this,text,"weixin",false);
                } else {
                    readText();
                }
                break;
            case R.id.tv_list:
                // This branch passes true as the last argument of ReadUtils.readText, either
                // directly or through parseText's save flag. It does not apply the 50-character
                // check.
                String text2 = et_content.getText().toString().trim();
                if (text2.length() == 0) {
                    Toast.makeText(InputActivity.this, "文字不能为空", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (text2.startsWith("https")){
                    parseText(InputActivity.this,text2,"weixin",true);
                } else {
                    new ReadUtils().readText(InputActivity.this, et_content.getText().toString().trim(), true);
                    finish();
                }
                break;
            case R.id.tv_clear:
                // Clearing the text also triggers afterTextChanged, which sets tv_clear to
                // "0/36000".
                et_content.setText("");
                et_content.setHint("请输入文字或微信公众号文章链接...（暂只支持微信公众号文章链接自动解析）");
                break;
        }
    }

    /**
     * 解析微信公众号文章
     */
    private void parseText(Context context, String url, String type,boolean save){
        // The server call takes the link and the type string. complete receives the raw response
        // body and onError receives any failure.
        ApiServerClient.getInstance(this).getWebUrlText(url, type, new ResultObserver<ResponseBody>(new ResultListener<ResponseBody>() {
            @Override
            public void complete(ResponseBody responseBody) throws IOException {
                try {
                    JSONObject jsonObject = new JSONObject(responseBody.string());
                    // A code of 0 means the data field holds the article text, which replaces the
                    // editor content before reading or saving. Any other code shows a failure
                    // toast.
                    if (jsonObject.optInt("code")==0){
                        et_content.setText(jsonObject.optString("data"));
                        if (!save){
                            readText();
                        } else {
                            new ReadUtils().readText(InputActivity.this, et_content.getText().toString().trim(), true);
                            finish();
                        }
                    } else {
                        Toast.makeText(context,"解析文本失败",Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(context,"解析文本失败",Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(Throwable error) {
                System.out.println(error.getLocalizedMessage());
                Toast.makeText(context,"解析文本失败",Toast.LENGTH_SHORT).show();
            }
        }));
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Writes the character count over 36000 into tv_clear's label; typing "hello" into an
        // empty box gives "5/36000".
        tv_clear.setText((s.length() + "/36000"));
    }

    VoiceReceiver voiceReceiver;

    class VoiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only ACTION_CLOSE is registered for this receiver, so this check passes for every
            // broadcast it receives.
            if (intent.getAction().equals("ACTION_CLOSE")) {
                InputActivity.this.finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (voiceReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(voiceReceiver);
        }
        if (handler != null) {
            // Removes the pending clipboard read and any unhandled messages, so they cannot touch
            // the editor after the activity is destroyed.
            handler.removeCallbacksAndMessages(null);
        }
    }
    private void readText() {
        // The editor text is trimmed before it is handed over, and the screen closes right after.
        new ReadUtils().readText(InputActivity.this, et_content.getText().toString().trim(), false);
        finish();
    }
}
