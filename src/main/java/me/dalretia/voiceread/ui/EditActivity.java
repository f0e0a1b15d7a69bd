/*
 * Collects the text and reading settings and hands them to ReadUtils, either for a preview or to
 * make a stored reading. initView loads speed, pitch and volume from the preferences into
 * BaseVoiceInfo's static fields and wires one click handler. onResume reloads the chosen voicer,
 * so a choice made in VoicerActivity shows on return. onClick dispatches by view id, and each
 * action that uses the text passes through checkText first. When saving, SaveReadUtils watches the
 * engine callbacks, finds the stored row and renames it, closing the screen on success.
 */
package me.dalretia.voiceread.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.iflytek.cloud.SpeechError;

import java.util.ArrayList;
import java.util.Arrays;

import me.dalretia.text2voice.R;
import me.dalretia.text2voice.activity.PinyinCorrectActivity;
import me.dalretia.text2voice.base.BaseActivity;
import me.dalretia.text2voice.base.Conf;
import me.dalretia.text2voice.entity.Voicer;
import me.dalretia.text2voice.view.SmartDialog;
import me.dalretia.voiceread.base.BaseVoiceInfo;
import me.dalretia.voiceread.db.DBManager;
import me.dalretia.voiceread.entity.Read;
import me.dalretia.voiceread.utils.ReadUtils;
import me.dalretia.voiceread.utils.Utils;

/**
 * 新建朗读 (MainActivity's ll_hero): a title and a text, pause marks and polyphone corrections, the
 * voicer, speed, pitch and volume ("voiceread" preferences). 试听 reads the text aloud; 朗读 speaks it
 * into a file, lists it under the title and closes once it is saved.
 */
public class EditActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Matched in onActivityResult to pick out the corrector's answer.
     */
    private static final int REQ_PINYIN = 1;
    // The marks that the engines turn into pauses (XunfeiFileTts, AliFileTts).
    private static final String[] PAUSES = {"[0.5秒]", "[1秒]", "[3秒]", "[5秒]", "[10秒]"};

    @BindView(com.luck.picture.lib.R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.et_title)
    EditText et_title;
    @BindView(R.id.et_content)
    EditText et_content;
    @BindView(R.id.tv_read)
    TextView tv_read;
    @BindView(R.id.tv_1)
    TextView tv_1;
    @BindView(R.id.tv_2)
    TextView tv_2;
    @BindView(R.id.tv_3)
    TextView tv_3;
    @BindView(R.id.tv_4)
    TextView tv_4;
    @BindView(R.id.tv_5)
    TextView tv_5;
    @BindView(R.id.tv_duoyinzi)
    TextView tv_duoyinzi;
    @BindView(R.id.tv_clear)
    TextView tv_clear;
    @BindView(R.id.tingdun)
    HorizontalScrollView tingdun;
    @BindView(R.id.ll_fayinren)
    LinearLayout ll_fayinren;
    @BindView(R.id.ll_yusu)
    LinearLayout ll_yusu;
    @BindView(R.id.ll_yindiao)
    LinearLayout ll_yindiao;
    @BindView(R.id.ll_yinliang)
    LinearLayout ll_yinliang;
    @BindView(R.id.ll_jiuzheng)
    LinearLayout ll_jiuzheng;
    @BindView(R.id.ll_tingdun)
    LinearLayout ll_tingdun;
    @BindView(R.id.tv_yusu)
    TextView tv_yusu;
    @BindView(R.id.tv_yindiao)
    TextView tv_yindiao;
    @BindView(R.id.tv_yinliang)
    TextView tv_yinliang;
    @BindView(R.id.tv_voicer)
    TextView tv_voicer;
    @BindView(R.id.iv_voicer)
    ImageView iv_voicer;
    @BindView(R.id.tv_try)
    TextView tv_try;
    @BindView(R.id.ll_paste)
    LinearLayout ll_paste;
    @BindView(R.id.hsv)
    HorizontalScrollView hsv;
    @BindView(R.id.ll_core)
    LinearLayout ll_core;
    @BindView(R.id.tv_yinqing)
    TextView tv_yinqing;

    /**
     * Also handed to SetActivity.chooseLevel, which stores the level picked there.
     */
    private SharedPreferences sp;
    /**
     * Created on the first preview and reused by later ones.
     */
    private ReadUtils tryUtils;
    /**
     * One dialog for all saves: 朗读 shows it, and only SaveReadUtils closes it.
     */
    private SmartDialog smartDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_read);
        ButterKnife.bind(this);
        initView();
    }

    private void initView() {
        toolbar.setContentInsetStartWithNavigation(0);
        SettingActivity.initToolbar(this, toolbar, "新建朗读");
        sp = getSharedPreferences("voiceread", Context.MODE_PRIVATE);
        // Stored values replace the static defaults; a missing key keeps whatever BaseVoiceInfo
        // already holds.
        BaseVoiceInfo.yusu = sp.getString("yusu", BaseVoiceInfo.yusu);
        BaseVoiceInfo.yindiao = sp.getString("yindiao", BaseVoiceInfo.yindiao);
        BaseVoiceInfo.yinliang = sp.getString("yinliang", BaseVoiceInfo.yinliang);
        tv_yusu.setText(BaseVoiceInfo.yusu);
        tv_yindiao.setText(BaseVoiceInfo.yindiao);
        tv_yinliang.setText(BaseVoiceInfo.yinliang);

        // One listener for all sixteen views; onClick tells them apart by id.
        for (View v : Arrays.asList(tv_read, tv_1, tv_2, tv_3, tv_4, tv_5, tv_duoyinzi, tv_clear, ll_fayinren,
                ll_yusu, ll_yindiao, ll_yinliang, ll_jiuzheng, ll_tingdun, tv_try, ll_paste)) {
            v.setOnClickListener(this);
        }
        smartDialog = new SmartDialog(this, R.style.loadingDialog, R.layout.layout_loading);
        // An outside tap cannot dismiss it, so it stays until a save callback closes it.
        smartDialog.setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // VoicerActivity stores the choice in "voicers"; MainActivity sets the default.
        if (sp.contains("voicers")) {
            BaseVoiceInfo.voicer = new Gson().fromJson(sp.getString("voicers", ""), Voicer.class);
        }
        if (BaseVoiceInfo.voicer != null) {
            tv_voicer.setText(BaseVoiceInfo.voicer.getName());
            tv_yinqing.setText("朗读引擎：" + engineName(BaseVoiceInfo.voicer.getCompany()));
            Glide.with(this).load(BaseVoiceInfo.voicer.getPhoto()).error(R.mipmap.ic_launcher).into(iv_voicer);
        }
    }

    /**
     * Anything but baidu or ali, null included, shows as 讯飞: "ali" gives 阿里, null gives 讯飞.
     */
    private static String engineName(String company) {
        if ("baidu".equals(company)) {
            return "百度";
        } else if ("ali".equals(company)) {
            return "阿里";
        }
        return "讯飞";
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_1 || id == R.id.tv_2 || id == R.id.tv_3 || id == R.id.tv_4 || id == R.id.tv_5) {
            // The position in this id list picks the mark: tv_3 is index 2 and inserts [3秒].
            int index = Arrays.asList(R.id.tv_1, R.id.tv_2, R.id.tv_3, R.id.tv_4, R.id.tv_5).indexOf(id);
            // getSelectionStart is -1 when the field has no cursor; the max puts the mark at the
            // start instead.
            et_content.getText().insert(Math.max(0, et_content.getSelectionStart()), PAUSES[index]);
        } else if (id == R.id.ll_tingdun) {
            // With no voicer chosen the check is skipped and the bar still toggles.
            if (BaseVoiceInfo.voicer != null && !Utils.hasTingDun(BaseVoiceInfo.voicer.getVoicer())) {
                showToast("当前发音人不支持停顿");
                return;
            }
            tingdun.setVisibility(tingdun.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        } else if (id == R.id.tv_duoyinzi || id == R.id.ll_jiuzheng) {
            String text = checkText();
            if (text != null) {
                // The trimmed text goes to the corrector, and its result replaces the whole field.
                startActivityForResult(new Intent(this, PinyinCorrectActivity.class)
                        .putExtra(PinyinCorrectActivity.EXTRA_TEXT, text), REQ_PINYIN);
            }
        } else if (id == R.id.tv_clear) {
            et_content.setText("");
        } else if (id == R.id.ll_paste) {
            ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData cd = cm.getPrimaryClip();
            // Only the first clip item's text is used; a clip without text shows the message
            // instead.
            if (cd != null && cd.getItemCount() > 0 && cd.getItemAt(0).getText() != null) {
                et_content.getText().insert(Math.max(0, et_content.getSelectionStart()), cd.getItemAt(0).getText());
            } else {
                showToast("剪贴板没有文字");
            }
        } else if (id == R.id.ll_fayinren) {
            startActivity(new Intent(this, VoicerActivity.class));
        } else if (id == R.id.ll_yusu) {
            // The label, the preference key and the view that shows the chosen level.
            SetActivity.chooseLevel(this, sp, "语速", "yusu", tv_yusu);
        } else if (id == R.id.ll_yindiao) {
            SetActivity.chooseLevel(this, sp, "音调", "yindiao", tv_yindiao);
        } else if (id == R.id.ll_yinliang) {
            SetActivity.chooseLevel(this, sp, "音量", "yinliang", tv_yinliang);
        } else if (id == R.id.tv_try) {
            String text = checkText();
            if (text != null) {
                if (tryUtils == null) {
                    tryUtils = new ReadUtils();
                }
                // The preview passes false as the last argument and the save path passes true;
                // only the save path has the subclass that renames the row and closes the screen.
                tryUtils.readText(this, text, false);
            }
        } else if (id == R.id.tv_read) {
            String text = checkText();
            if (text != null) {
                // Shown before reading starts; only SaveReadUtils's saved or failed closes it.
                smartDialog.show();
                // A new SaveReadUtils for each tap, so it compares this tap's text and applies
                // this tap's title, which is trimmed and may be empty.
                new SaveReadUtils(text, et_title.getText().toString().trim()).readText(this, text, true);
            }
        }
    }

    /** The trimmed text, or null (with its message) when it is empty or over the free limit. */
    private String checkText() {
        // Trimmed, so text of only spaces counts as empty.
        String text = et_content.getText().toString().trim();
        if (text.length() == 0) {
            showToast("文字不能为空");
            return null;
        }
        // The same limit as InputActivity's: only when version info says the app is not free.
        if (Conf.version != null && Conf.version.getIsFree() != null && Conf.version.getIsFree() == 0 && !Utils.isVIP() && text.length() > 50) {
            showToast("超过50个字符请开通VIP");
            return null;
        }
        return text;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancel, no data or an empty result leaves the text as it was.
        if (requestCode == REQ_PINYIN && resultCode == RESULT_OK && data != null) {
            String text = data.getStringExtra(PinyinCorrectActivity.EXTRA_RESULT);
            if (!TextUtils.isEmpty(text)) {
                et_content.setText(text);
            }
        }
    }

    /**
     * ReadUtils that, once an engine has stored the reading, gives it the typed title and closes
     * the screen, so MainActivity lists it on return. An engine error closes the loading dialog.
     */
    private class SaveReadUtils extends ReadUtils {
        /**
         * Compared with the newest stored row's content to recognise this reading.
         */
        private final String text;
        /**
         * Empty means the stored title is left as it is.
         */
        private final String title;

        SaveReadUtils(String text, String title) {
            this.text = text;
            this.title = title;
        }

        @Override
        public void onCompleted(SpeechError speechError) {
            // Each override calls super first, so ReadUtils does its own handling before the
            // database is checked.
            super.onCompleted(speechError);
            if (speechError != null) {
                failed();
                return;
            }
            // Success can arrive through any of three callbacks; saved looks the row up each time,
            // and a call made before the row exists just returns.
            saved();
        }

        @Override
        public void onSynthesizeFinish(String uttId) {
            super.onSynthesizeFinish(uttId);
            saved();
        }

        @Override
        public void onTTSEnd(String text, int code) {
            super.onTTSEnd(text, code);
            saved();
        }

        @Override
        public void onError(String uttId, String s) {
            super.onError(uttId, s);
            failed();
        }

        @Override
        public void onTTSError(String text, int code) {
            super.onTTSError(text, code);
            failed();
        }

        /**
         * Posted to the UI thread, because the dialog and the toast need it whatever thread the
         * callback came on.
         */
        private void failed() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    smartDialog.dismiss();
                    showToast("朗读保存失败");
                }
            });
        }

        private void saved() {
            DBManager dbManager = new DBManager(EditActivity.this);
            ArrayList<Read> voices = dbManager.getVoices();
            // Newest row first: it is this reading when its text matches.
            if (voices.isEmpty() || !text.equals(voices.get(0).getContent())) {
                // With no match the dialog stays up, waiting for a later callback.
                dbManager.closeDB();
                return;
            }
            // An empty title leaves the stored title unchanged.
            if (title.length() > 0) {
                dbManager.updateVoiceTitle(voices.get(0).getId(), title);
            }
            // The database is closed before the UI work is posted.
            dbManager.closeDB();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    smartDialog.dismiss();
                    showToast("已加入朗读列表");
                    // Closing returns to the caller, which lists the new reading.
                    finish();
                }
            });
        }
    }
}
