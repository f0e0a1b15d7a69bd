/*
 * Settings screen for clipboard reading. initView loads the "voiceread" preferences into the
 * static BaseVoiceInfo fields and the widgets, then attaches listeners that write each change back
 * with commit() and run side effects: the main switch starts or stops NotificationService, and
 * sw_float shows or removes the float window. onResume refreshes the voicer name, which
 * VoicerActivity may have changed, and taps on the rows open VoicerActivity or the level dialog.
 * chooseLevel is static and package-visible, and it takes its preferences and text view as
 * parameters.
 */
package me.dalretia.voiceread.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.gson.Gson;

import me.dalretia.text2voice.R;
import me.dalretia.text2voice.base.BaseActivity;
import me.dalretia.text2voice.entity.Voicer;
import me.dalretia.voiceread.base.BaseVoiceInfo;
import me.dalretia.voiceread.service.NotificationService;
import me.dalretia.voiceread.utils.Utils;

/**
 * 朗读设置 (API 28 and below): clipboard reading ("copy", "copy_readdirect", "type"), the voicer,
 * speed ("yusu"), pitch ("yindiao") and the float button ("float"), all in the "voiceread" preferences.
 */
public class SetActivity extends BaseActivity implements View.OnClickListener {
    /**
     * The toolbar id comes from the picture library's R class, not the app's.
     */
    @BindView(com.luck.picture.lib.R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.sw)
    Switch sw;
    @BindView(R.id.sw_read)
    Switch sw_read;
    @BindView(R.id.tv_type)
    TextView tv_type;
    @BindView(R.id.rg)
    RadioGroup radioGroup;
    @BindView(R.id.rb_all)
    RadioButton rb_all;
    @BindView(R.id.rb_link)
    RadioButton rb_link;
    @BindView(R.id.rb_text)
    RadioButton rb_text;
    @BindView(R.id.ll_speaker)
    LinearLayout ll_speaker;
    @BindView(R.id.tv_fayinren)
    TextView tv_fayinren;
    @BindView(R.id.tv_yusu)
    TextView tv_yusu;
    @BindView(R.id.ll_yusu)
    LinearLayout ll_yusu;
    @BindView(R.id.sw_float)
    Switch sw_float;
    @BindView(R.id.ll_yudiao)
    LinearLayout ll_yudiao;
    @BindView(R.id.tv_yudiao)
    TextView tv_yudiao;

    /**
     * Dialog choices and stored values for speed, pitch and volume. The strings themselves are
     * saved; for example, picking the third item stores "30".
     */
    private static final String[] LEVELS = {"10", "20", "30", "40", "50", "60", "70", "80", "90", "100"};
    private SharedPreferences sp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_read);
        ButterKnife.bind(this);
        initView();
    }

    private void initView() {
        SettingActivity.initToolbar(this, toolbar, "朗读设置");
        sp = getSharedPreferences("voiceread", Context.MODE_PRIVATE);
        // Saved values replace the in-memory defaults, and the current defaults are the fallback
        // when nothing is stored.
        BaseVoiceInfo.yusu = sp.getString("yusu", BaseVoiceInfo.yusu);
        BaseVoiceInfo.yindiao = sp.getString("yindiao", BaseVoiceInfo.yindiao);

        // Saved states are applied before the listeners, so opening the screen writes nothing.
        sw.setChecked(sp.getBoolean("copy", false));
        sw_read.setChecked(sp.getBoolean("copy_readdirect", false));
        sw_float.setChecked(sp.getBoolean("float", false));
        String type = sp.getString("type", "all");
        // Any stored type other than "link" or "text", or none at all, selects rb_all; for
        // example, "text" checks rb_text.
        radioGroup.check("link".equals(type) ? R.id.rb_link : "text".equals(type) ? R.id.rb_text : R.id.rb_all);
        // Called here with the saved state because the switch listener, which normally calls it,
        // is not attached yet.
        showCopy(sw.isChecked());
        tv_yusu.setText(BaseVoiceInfo.yusu);
        tv_yudiao.setText(BaseVoiceInfo.yindiao);

        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // commit() writes synchronously, so the value is stored before the service is
                // started or stopped.
                sp.edit().putBoolean("copy", isChecked).commit();
                showCopy(isChecked);
                Intent intent = new Intent(SetActivity.this, NotificationService.class);
                if (!isChecked) {
                    stopService(intent);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                    intent.putExtra("url", "");
                    startForegroundService(intent);
                } else {
                    intent.putExtra("url", "");
                    startService(intent);
                }
            }
        });
        sw_read.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                sp.edit().putBoolean("copy_readdirect", isChecked).commit();
            }
        });
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Unknown ids fall back to "all", matching the mapping used when the screen opens.
                String value = checkedId == R.id.rb_link ? "link" : checkedId == R.id.rb_text ? "text" : "all";
                sp.edit().putString("type", value).commit();
            }
        });
        sw_float.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                sp.edit().putBoolean("float", isChecked).commit();
                if (isChecked) {
                    Utils.showFloatWindow(SetActivity.this);
                } else {
                    Utils.removeFloatView(SetActivity.this);
                }
            }
        });
        ll_speaker.setOnClickListener(this);
        ll_yusu.setOnClickListener(this);
        ll_yudiao.setOnClickListener(this);
    }

    /** The filter and direct-read choices only matter while clipboard reading is on. */
    private void showCopy(boolean on) {
        // tv_type and each radio button are enabled or disabled along with sw_read. The group
        // itself is not toggled, so its children are looped over.
        sw_read.setEnabled(on);
        tv_type.setEnabled(on);
        for (int i = 0; i < radioGroup.getChildCount(); i++) {
            radioGroup.getChildAt(i).setEnabled(on);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // VoicerActivity stores the choice in "voicers"; show it on return.
        if (BaseVoiceInfo.voicer == null && sp.contains("voicers")) {
            BaseVoiceInfo.voicer = new Gson().fromJson(sp.getString("voicers", ""), Voicer.class);
        }
        // Without a voicer, the name falls back to the "speaker" preference and then to
        // BaseVoiceInfo.fayinren.
        tv_fayinren.setText(BaseVoiceInfo.voicer != null ? BaseVoiceInfo.voicer.getName() : sp.getString("speaker", BaseVoiceInfo.fayinren));
    }

    @Override
    public void onClick(View v) {
        // Ids other than the three rows do nothing.
        switch (v.getId()) {
            case R.id.ll_speaker:
                startActivity(new Intent(this, VoicerActivity.class));
                break;
            case R.id.ll_yusu:
                chooseLevel(this, sp, "语速", "yusu", tv_yusu);
                break;
            case R.id.ll_yudiao:
                chooseLevel(this, sp, "音调", "yindiao", tv_yudiao);
                break;
        }
    }

    /** Picks a level for "yusu", "yindiao" or "yinliang": kept in BaseVoiceInfo and sp, shown in shown. */
    static void chooseLevel(Context context, final SharedPreferences sp, String title, final String key, final TextView shown) {
        // Preselects the item equal to the shown text. If the text is not one of LEVELS, for
        // example "55", indexOf gives -1 and no item is checked.
        int checked = java.util.Arrays.asList(LEVELS).indexOf(shown.getText().toString());
        new AlertDialog.Builder(context).setTitle(title).setSingleChoiceItems(LEVELS, checked, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Any key other than "yusu" or "yindiao" updates yinliang, while the preference is
                // still stored under the given key.
                if (key.equals("yusu")) {
                    BaseVoiceInfo.yusu = LEVELS[which];
                } else if (key.equals("yindiao")) {
                    BaseVoiceInfo.yindiao = LEVELS[which];
                } else {
                    BaseVoiceInfo.yinliang = LEVELS[which];
                }
                // The dialog closes right after a pick, so one tap both saves and shows the level.
                sp.edit().putString(key, LEVELS[which]).commit();
                shown.setText(LEVELS[which]);
                dialog.dismiss();
            }
        }).show();
    }
}
