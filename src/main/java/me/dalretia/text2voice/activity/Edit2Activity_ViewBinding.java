/*
 * Uses ButterKnife to bind Edit2Activity's toolbar, voicer list, input card, action bar and bottom
 * button views to its fields, and nulls them on unbind. The one-argument constructor looks the
 * views up from the activity's window decor view, so it must run after the content view is set.
 * unbind may be called only once.
 */
package me.dalretia.text2voice.activity;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import me.dalretia.text2voice.R;

public class Edit2Activity_ViewBinding implements Unbinder {
    private Edit2Activity target;

    /**
     * Uses the decor view as the search root, so any id in the activity's layout can be found.
     */
    public Edit2Activity_ViewBinding(Edit2Activity target) {
        this(target, target.getWindow().getDecorView());
    }

    /**
     * Each lookup fails with an exception naming the field if the id is missing or the view is of
     * another type, so the layout and field types must stay in step.
     */
    public Edit2Activity_ViewBinding(Edit2Activity target, View source) {
        this.target = target;

        target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
        target.llVoicerBar = Utils.findRequiredViewAsType(source, R.id.ll_voicer_bar, "field 'llVoicerBar'", LinearLayout.class);
        target.rvVoicers = Utils.findRequiredViewAsType(source, R.id.rv_voicers, "field 'rvVoicers'", RecyclerView.class);
        target.llMoreVoicer = Utils.findRequiredViewAsType(source, R.id.ll_more_voicer, "field 'llMoreVoicer'", LinearLayout.class);
        target.llInputCard = Utils.findRequiredViewAsType(source, R.id.ll_input_card, "field 'llInputCard'", LinearLayout.class);
        target.etContent = Utils.findRequiredViewAsType(source, R.id.et_content, "field 'etContent'", EditText.class);
        target.ivFullscreen = Utils.findRequiredViewAsType(source, R.id.iv_fullscreen, "field 'ivFullscreen'", ImageView.class);
        target.tvPaste = Utils.findRequiredViewAsType(source, R.id.tv_paste, "field 'tvPaste'", TextView.class);
        target.tvSensitive = Utils.findRequiredViewAsType(source, R.id.tv_sensitive, "field 'tvSensitive'", TextView.class);
        target.tvCount = Utils.findRequiredViewAsType(source, R.id.tv_count, "field 'tvCount'", TextView.class);
        target.ivClear = Utils.findRequiredViewAsType(source, R.id.iv_clear, "field 'ivClear'", ImageView.class);
        target.llActionBar = Utils.findRequiredViewAsType(source, R.id.ll_action_bar, "field 'llActionBar'", LinearLayout.class);
        // Despite their tv prefix, tvAdjust, tvBgm, tvPause, tvPinyin and tvAiWriteBottom are
        // bound as LinearLayout, so their layout ids must refer to LinearLayouts.
        target.tvAdjust = Utils.findRequiredViewAsType(source, R.id.tv_adjust, "field 'tvAdjust'", LinearLayout.class);
        target.tvBgm = Utils.findRequiredViewAsType(source, R.id.tv_bgm, "field 'tvBgm'", LinearLayout.class);
        target.tvBgmName = Utils.findRequiredViewAsType(source, R.id.tv_bgm_name, "field 'tvBgmName'", TextView.class);
        target.tvPause = Utils.findRequiredViewAsType(source, R.id.tv_pause, "field 'tvPause'", LinearLayout.class);
        target.tvPinyin = Utils.findRequiredViewAsType(source, R.id.tv_pinyin, "field 'tvPinyin'", LinearLayout.class);
        target.tvAiWriteBottom = Utils.findRequiredViewAsType(source, R.id.tv_ai_write_bottom, "field 'tvAiWriteBottom'", LinearLayout.class);
        target.llBottomButtons = Utils.findRequiredViewAsType(source, R.id.ll_bottom_buttons, "field 'llBottomButtons'", LinearLayout.class);
        target.tvTry = Utils.findRequiredViewAsType(source, R.id.tv_try, "field 'tvTry'", TextView.class);
        target.tvGenerate = Utils.findRequiredViewAsType(source, R.id.tv_generate, "field 'tvGenerate'", TextView.class);
    }

    @Override
    public void unbind() {
        Edit2Activity target = this.target;
        // A second unbind throws, because the first one cleared target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Dropping the target and every view field stops this binding and the activity from
        // holding onto the view tree after unbind.
        this.target = null;

        target.toolbar = null;
        target.llVoicerBar = null;
        target.rvVoicers = null;
        target.llMoreVoicer = null;
        target.llInputCard = null;
        target.etContent = null;
        target.ivFullscreen = null;
        target.tvPaste = null;
        target.tvSensitive = null;
        target.tvCount = null;
        target.ivClear = null;
        target.llActionBar = null;
        target.tvAdjust = null;
        target.tvBgm = null;
        target.tvBgmName = null;
        target.tvPause = null;
        target.tvPinyin = null;
        target.tvAiWriteBottom = null;
        target.llBottomButtons = null;
        target.tvTry = null;
        target.tvGenerate = null;
    }
}
