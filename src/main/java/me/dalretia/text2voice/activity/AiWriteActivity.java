/*
 * Lets a user turn a typed or pasted topic into AI-written copy, then copy that text or return it
 * to the screen that opened this one. Editing the prompt or changing the length choice clears any
 * shown result, so old text is not kept once its inputs change. generate() checks the in-flight
 * flag, the prompt and Conf.login, then calls ApiServerClient.aiWrite with the chosen token limit.
 * Its callback closes the loading dialog, clears the flag and shows the content. resultContent is
 * the state that copyResult and useResult read, and both refuse to act while it is empty.
 */
package me.dalretia.text2voice.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import me.dalretia.text2voice.R;
import me.dalretia.text2voice.api.ApiServerClient;
import me.dalretia.text2voice.api.ResultListener;
import me.dalretia.text2voice.api.ResultObserver;
import me.dalretia.text2voice.base.BaseActivity;
import me.dalretia.text2voice.base.Conf;
import me.dalretia.text2voice.entity.AiWriteResult;
import me.dalretia.text2voice.uc.Login2Activity;
import me.dalretia.text2voice.view.SmartDialog;

public class AiWriteActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Key under which useResult puts the generated text into the result Intent; the calling screen
     * reads it back with the same key.
     */
    public static final String EXTRA_CONTENT = "content";

    /**
     * Used by the character counter and by paste truncation; the counter stops at this value, but
     * typing beyond it is not blocked here.
     */
    private static final int MAX_PROMPT_LENGTH = 300;
    private static final int COLOR_BLUE = Color.parseColor("#1D82D0");
    private static final int COLOR_CHIP_TEXT = Color.parseColor("#666666");

    private Toolbar toolbar;
    private EditText etPrompt;
    private TextView tvCount;
    private TextView tvTplProduct;
    private TextView tvTplActivity;
    private TextView tvTplStory;
    private TextView tvTplKnowledge;
    private TextView tvTplEmotion;
    private ScrollView svContent;
    private LinearLayout llResult;
    private TextView tvResult;
    private TextView btnGenerate;
    private TextView btnUse;
    private TextView btnRegenerate;

    private SmartDialog smartDialog;
    private TextView tvProgress;

    /**
     * Empty means no usable result; it is set only by showResult and reset by hideResult.
     */
    private String resultContent = "";
    /**
     * Set by selectLength to 512, 1024 or 2048 and sent to aiWrite as the length limit; it starts
     * at the value for the middle chip.
     */
    private int selectedMaxTokens = 1024;
    /**
     * True while a request is in flight; generate() returns early while it is set.
     */
    private boolean generating = false;

    /**
     * Chip ids in short, normal, long order; selectLength walks this array to restyle each chip.
     */
    private final int[] lengthChipIds = {R.id.tv_len_short, R.id.tv_len_normal, R.id.tv_len_long};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ai_write);
        initView();
    }

    private void initView() {
        toolbar = findViewById(R.id.toolbar);
        etPrompt = findViewById(R.id.et_prompt);
        tvCount = findViewById(R.id.tv_count);
        tvTplProduct = findViewById(R.id.tv_tpl_product);
        tvTplActivity = findViewById(R.id.tv_tpl_activity);
        tvTplStory = findViewById(R.id.tv_tpl_story);
        tvTplKnowledge = findViewById(R.id.tv_tpl_knowledge);
        tvTplEmotion = findViewById(R.id.tv_tpl_emotion);
        svContent = findViewById(R.id.sv_content);
        llResult = findViewById(R.id.ll_result);
        tvResult = findViewById(R.id.tv_result);
        btnGenerate = findViewById(R.id.btn_generate);
        btnUse = findViewById(R.id.btn_use);
        btnRegenerate = findViewById(R.id.btn_regenerate);

        toolbar.setTitle("AI 写作");
        toolbar.setContentInsetStartWithNavigation(0);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.icon_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        etPrompt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The shown count is clamped, so a 350-character prompt displays "300/300".
                int length = (s == null) ? 0 : s.length();
                if (length > MAX_PROMPT_LENGTH) {
                    length = MAX_PROMPT_LENGTH;
                }
                tvCount.setText(length + "/" + MAX_PROMPT_LENGTH);
                // 输入变化时收起结果区
                hideResult();
            }
        });

        tvTplProduct.setOnClickListener(this);
        tvTplActivity.setOnClickListener(this);
        tvTplStory.setOnClickListener(this);
        tvTplKnowledge.setOnClickListener(this);
        tvTplEmotion.setOnClickListener(this);
        findViewById(R.id.tv_paste).setOnClickListener(this);
        findViewById(R.id.tv_clear_prompt).setOnClickListener(this);
        findViewById(R.id.btn_copy).setOnClickListener(this);
        btnGenerate.setOnClickListener(this);
        btnUse.setOnClickListener(this);
        btnRegenerate.setOnClickListener(this);

        for (int chipId : lengthChipIds) {
            findViewById(chipId).setOnClickListener(this);
        }
        // 默认选中「中」
        selectLength(R.id.tv_len_normal);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            // Each template replaces the whole prompt with preset text, so anything already typed
            // is lost.
            case R.id.tv_tpl_product:
                fillPrompt("请为下面这个产品写一段有吸引力的产品介绍：\n");
                break;
            case R.id.tv_tpl_activity:
                fillPrompt("请为下面这个活动写一段宣传文案，突出亮点和参与方式：\n");
                break;
            case R.id.tv_tpl_story:
                fillPrompt("请以「」为主题写一篇温暖、有画面感的短篇故事：\n");
                break;
            case R.id.tv_tpl_knowledge:
                fillPrompt("请用通俗易懂的语言科普下面的知识，并给出生活中的例子：\n");
                break;
            case R.id.tv_tpl_emotion:
                fillPrompt("请写一段情感共鸣文案，主题是「」：\n");
                break;
            case R.id.tv_paste:
                pastePrompt();
                break;
            case R.id.tv_clear_prompt:
                etPrompt.setText("");
                break;
            case R.id.tv_len_short:
            case R.id.tv_len_normal:
            case R.id.tv_len_long:
                selectLength(v.getId());
                break;
            case R.id.btn_generate:
            // Regenerate reuses the current prompt and length, since the result is cleared
            // whenever either changes.
            case R.id.btn_regenerate:
                generate();
                break;
            case R.id.btn_use:
                useResult();
                break;
            case R.id.btn_copy:
                copyResult();
                break;
            default:
                break;
        }
    }

    /**
     * 把提示词填进输入框，并将光标移到末尾。
     */
    private void fillPrompt(String prompt) {
        // setText fires the TextWatcher, which updates the count and hides any result; the cursor
        // is then moved to the end so typing appends after the template.
        etPrompt.setText(prompt);
        etPrompt.setSelection(etPrompt.getText().length());
        etPrompt.requestFocus();
    }

    private void pastePrompt() {
        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // The clipboard can be empty at three levels (no clip, no items, or blank text after
        // trimming), and each case gives the same toast.
        if (cm == null || !cm.hasPrimaryClip()) {
            showToast("剪贴板为空");
            return;
        }
        ClipData cd = cm.getPrimaryClip();
        if (cd == null || cd.getItemCount() == 0) {
            showToast("剪贴板为空");
            return;
        }
        CharSequence text = cd.getItemAt(0).coerceToText(this);
        String value = (text == null) ? "" : text.toString().trim();
        if (TextUtils.isEmpty(value)) {
            showToast("剪贴板为空");
            return;
        }
        // Only the first 300 characters are kept, so a 450-character clip pastes as characters 0
        // to 299.
        if (value.length() > MAX_PROMPT_LENGTH) {
            value = value.substring(0, MAX_PROMPT_LENGTH);
        }
        etPrompt.setText(value);
        etPrompt.setSelection(etPrompt.getText().length());
        showToast("已粘贴");
    }

    private void selectLength(int viewId) {
        // Every chip is restyled on each call, so only the chip matching viewId ends up
        // highlighted.
        for (int chipId : lengthChipIds) {
            TextView chip = findViewById(chipId);
            boolean selected = chipId == viewId;
            chip.setBackgroundResource(selected ? R.drawable.bg_ai_copy_chip_active : R.drawable.bg_ai_copy_chip);
            chip.setTextColor(selected ? COLOR_BLUE : COLOR_CHIP_TEXT);
        }
        // Short maps to 512 and long to 2048; any other id, including the normal chip, falls back
        // to 1024.
        if (viewId == R.id.tv_len_short) {
            selectedMaxTokens = 512;
        } else if (viewId == R.id.tv_len_long) {
            selectedMaxTokens = 2048;
        } else {
            selectedMaxTokens = 1024;
        }
        // 切换长度后收起旧结果
        hideResult();
    }

    private void hideResult() {
        // Does nothing when the result area is already hidden, so repeated text changes cost
        // little.
        if (llResult.getVisibility() == View.VISIBLE) {
            llResult.setVisibility(View.GONE);
            tvResult.setText("");
            resultContent = "";
        }
    }

    private void generate() {
        // A second tap during a request is ignored; the buttons are also disabled by
        // setGenerating.
        if (generating) {
            return;
        }
        String prompt = etPrompt.getText().toString().trim();
        if (TextUtils.isEmpty(prompt)) {
            showToast("请输入写作主题");
            return;
        }
        // A user who is not logged in is sent to the login screen and the request is dropped;
        // generation must be started again after login.
        if (!Conf.login) {
            startActivity(new Intent(AiWriteActivity.this, Login2Activity.class));
            return;
        }
        // The keyboard is hidden and the flag set before the dialog appears, so the input cannot
        // start a second request.
        hideKeyboard();
        setGenerating(true);
        showLoading("AI 创作中...");
        ApiServerClient.getInstance(this).aiWrite(prompt, null, selectedMaxTokens,
                new ResultObserver<>(new ResultListener<AiWriteResult>() {
                    @Override
                    public void complete(AiWriteResult result) {
                        hideLoading();
                        setGenerating(false);
                        // A null result or empty content shows a toast and leaves the result area
                        // hidden; the flag is already cleared, so the user can retry.
                        String content = (result == null) ? null : result.getContent();
                        if (TextUtils.isEmpty(content)) {
                            showToast("生成结果为空，请重试");
                            return;
                        }
                        showResult(content);
                    }

                    @Override
                    public void onError(Throwable e) {
                        hideLoading();
                        setGenerating(false);
                        // A null throwable is reported as an unknown error instead of
                        // dereferencing it.
                        showToast("生成失败：" + (e == null ? "未知错误" : e.getLocalizedMessage()));
                    }
                }));
    }

    private void showResult(String content) {
        resultContent = content;
        tvResult.setText(content);
        llResult.setVisibility(View.VISIBLE);
        // 等布局完成后滚动到结果区
        svContent.post(new Runnable() {
            @Override
            public void run() {
                svContent.smoothScrollTo(0, llResult.getTop());
            }
        });
    }

    private void copyResult() {
        if (TextUtils.isEmpty(resultContent)) {
            showToast("请先生成文案");
            return;
        }
        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (cm == null) {
            return;
        }
        // Puts the text on the clipboard as plain text under a fixed label.
        cm.setPrimaryClip(ClipData.newPlainText("文案", resultContent));
        showToast("文案已复制");
    }

    /**
     * Both buttons change together: they are disabled, dimmed to 0.65 alpha and relabelled while a
     * request runs, then restored.
     */
    private void setGenerating(boolean generating) {
        this.generating = generating;
        btnGenerate.setEnabled(!generating);
        btnGenerate.setAlpha(generating ? 0.65f : 1f);
        btnGenerate.setText(generating ? "AI 创作中..." : "开始创作");
        btnRegenerate.setEnabled(!generating);
        btnRegenerate.setAlpha(generating ? 0.65f : 1f);
        btnRegenerate.setText(generating ? "创作中..." : "重新生成");
    }

    /**
     * 把生成结果回传给调用方。
     */
    private void useResult() {
        if (TextUtils.isEmpty(resultContent)) {
            showToast("请先生成文案");
            return;
        }
        // The text goes back to the caller as a RESULT_OK Intent with the EXTRA_CONTENT key, and
        // this screen then closes.
        Intent data = new Intent();
        data.putExtra(EXTRA_CONTENT, resultContent);
        setResult(RESULT_OK, data);
        finish();
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        View focus = getCurrentFocus();
        if (imm != null && focus != null) {
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    private void showLoading(String message) {
        if (smartDialog == null) {
            // The dialog is created on first use and reused after that; touching outside it does
            // not close it.
            smartDialog = new SmartDialog(this, R.style.loadingDialog, R.layout.layout_loading);
            smartDialog.setCanceledOnTouchOutside(false);
        }
        // The progress label is looked up again on every call, and the message is skipped if the
        // layout has no such view.
        tvProgress = smartDialog.findViewById(R.id.tv_progress);
        if (tvProgress != null) {
            tvProgress.setText(message);
        }
        if (!smartDialog.isShowing()) {
            smartDialog.show();
        }
    }

    private void hideLoading() {
        if (smartDialog != null && smartDialog.isShowing()) {
            smartDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        // The loading dialog is closed before the activity is destroyed, so it does not outlive
        // its window.
        hideLoading();
        super.onDestroy();
    }
}
