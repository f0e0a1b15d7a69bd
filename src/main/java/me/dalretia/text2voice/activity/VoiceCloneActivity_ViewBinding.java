/*
 * Looks up every view VoiceCloneActivity uses by its layout id and stores each one in the matching
 * field of the activity. unbind clears the same fields again. The constructor fills the fields in
 * a fixed order from a root view. unbind nulls the target first, so a repeat call throws, and then
 * releases every view reference it set. A field bound in the constructor but left out of unbind
 * would keep its view referenced after unbinding.
 */
package me.dalretia.text2voice.activity;

import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import me.dalretia.text2voice.R;

public class VoiceCloneActivity_ViewBinding implements Unbinder {
  /**
   * Activity whose fields are filled. It is null once unbind has run, which is how a second unbind
   * is detected.
   */
  private VoiceCloneActivity target;

  public VoiceCloneActivity_ViewBinding(VoiceCloneActivity target) {
    // Uses the window's decor view as the search root, so setContentView must have run before this
    // constructor is called.
    this(target, target.getWindow().getDecorView());
  }

  public VoiceCloneActivity_ViewBinding(VoiceCloneActivity target, View source) {
    // Lookups run in order, and each one throws if its id is absent from the layout or the view
    // has a different type. A failure stops binding at that point: the fields above it are set and
    // those after it stay unset.
    this.target = target;

    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.etName = Utils.findRequiredViewAsType(source, R.id.et_name, "field 'etName'", EditText.class);
    target.etDesc = Utils.findRequiredViewAsType(source, R.id.et_desc, "field 'etDesc'", EditText.class);
    target.tvModeRecord = Utils.findRequiredViewAsType(source, R.id.tv_mode_record, "field 'tvModeRecord'", TextView.class);
    target.tvModeFile = Utils.findRequiredViewAsType(source, R.id.tv_mode_file, "field 'tvModeFile'", TextView.class);
    target.tvChangeScript = Utils.findRequiredViewAsType(source, R.id.tv_change_script, "field 'tvChangeScript'", TextView.class);
    target.tvScript = Utils.findRequiredViewAsType(source, R.id.tv_script, "field 'tvScript'", TextView.class);
    target.llRecordArea = Utils.findRequiredViewAsType(source, R.id.ll_record_area, "field 'llRecordArea'", LinearLayout.class);
    target.llFileArea = Utils.findRequiredViewAsType(source, R.id.ll_file_area, "field 'llFileArea'", LinearLayout.class);
    target.tvRecordStatus = Utils.findRequiredViewAsType(source, R.id.tv_record_status, "field 'tvRecordStatus'", TextView.class);
    target.tvRecordHint = Utils.findRequiredViewAsType(source, R.id.tv_record_hint, "field 'tvRecordHint'", TextView.class);
    target.tvRecordTime = Utils.findRequiredViewAsType(source, R.id.tv_record_time, "field 'tvRecordTime'", TextView.class);
    target.flRecord = Utils.findRequiredViewAsType(source, R.id.fl_record, "field 'flRecord'", FrameLayout.class);
    target.ivRecordIcon = Utils.findRequiredViewAsType(source, R.id.iv_record_icon, "field 'ivRecordIcon'", ImageView.class);
    // Bound with findRequiredView, which does no type conversion, so any view carrying this id is
    // accepted and stored as a plain View.
    target.vRecordDot = Utils.findRequiredView(source, R.id.v_record_dot, "field 'vRecordDot'");
    target.llPickFile = Utils.findRequiredViewAsType(source, R.id.ll_pick_file, "field 'llPickFile'", LinearLayout.class);
    target.ivUploadIcon = Utils.findRequiredViewAsType(source, R.id.iv_upload_icon, "field 'ivUploadIcon'", ImageView.class);
    target.llSample = Utils.findRequiredViewAsType(source, R.id.ll_sample, "field 'llSample'", LinearLayout.class);
    target.ivSampleIcon = Utils.findRequiredViewAsType(source, R.id.iv_sample_icon, "field 'ivSampleIcon'", ImageView.class);
    target.tvSampleName = Utils.findRequiredViewAsType(source, R.id.tv_sample_name, "field 'tvSampleName'", TextView.class);
    target.tvSampleSize = Utils.findRequiredViewAsType(source, R.id.tv_sample_size, "field 'tvSampleSize'", TextView.class);
    target.tvSampleListen = Utils.findRequiredViewAsType(source, R.id.tv_sample_listen, "field 'tvSampleListen'", TextView.class);
    target.tvSampleClear = Utils.findRequiredViewAsType(source, R.id.tv_sample_clear, "field 'tvSampleClear'", TextView.class);
    target.llAgreement = Utils.findRequiredViewAsType(source, R.id.ll_agreement, "field 'llAgreement'", LinearLayout.class);
    target.flAgree = Utils.findRequiredViewAsType(source, R.id.fl_agree, "field 'flAgree'", FrameLayout.class);
    target.ivAgreeCheck = Utils.findRequiredViewAsType(source, R.id.iv_agree_check, "field 'ivAgreeCheck'", ImageView.class);
    target.tvAgreeLink = Utils.findRequiredViewAsType(source, R.id.tv_agree_link, "field 'tvAgreeLink'", TextView.class);
    target.tvStart = Utils.findRequiredViewAsType(source, R.id.tv_start, "field 'tvStart'", TextView.class);
  }

  @Override
  public void unbind() {
    // Copies the target to a local before the field is nulled, so the clearing below still reaches
    // the activity.
    VoiceCloneActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clears every reference set in the constructor, so the binding no longer keeps the views
    // alive through the activity's fields.
    target.toolbar = null;
    target.etName = null;
    target.etDesc = null;
    target.tvModeRecord = null;
    target.tvModeFile = null;
    target.tvChangeScript = null;
    target.tvScript = null;
    target.llRecordArea = null;
    target.llFileArea = null;
    target.tvRecordStatus = null;
    target.tvRecordHint = null;
    target.tvRecordTime = null;
    target.flRecord = null;
    target.ivRecordIcon = null;
    target.vRecordDot = null;
    target.llPickFile = null;
    target.ivUploadIcon = null;
    target.llSample = null;
    target.ivSampleIcon = null;
    target.tvSampleName = null;
    target.tvSampleSize = null;
    target.tvSampleListen = null;
    target.tvSampleClear = null;
    target.llAgreement = null;
    target.flAgree = null;
    target.ivAgreeCheck = null;
    target.tvAgreeLink = null;
    target.tvStart = null;
  }
}
