/*
 * Runs an AI copywriting screen: the user fills in a topic and optional writing requirements,
 * picks a length, and gets generated text. Scene and style chips fill or extend the two inputs,
 * and length chips set the token budget. Generating is a two-stage async chain: a content-safety
 * check on the combined text, then the writing request, with one loading dialog and a `generating`
 * flag spanning both stages. Any edit to the inputs or length hides the previous result, so a
 * shown result always belongs to the current inputs.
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

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import java.util.Map;

import me.dalretia.text2voice.R;
import me.dalretia.text2voice.api.ApiServerClient;
import me.dalretia.text2voice.api.ResultListener;
import me.dalretia.text2voice.api.ResultObserver;
import me.dalretia.text2voice.base.BaseActivity;
import me.dalretia.text2voice.base.Conf;
import me.dalretia.text2voice.entity.AiWriteResult;
import me.dalretia.text2voice.uc.Login2Activity;
import me.dalretia.text2voice.view.SmartDialog;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * AI 文案写作 — 用户输入文案主题与写作要求，生成文案
 */
public class AiCopywritingActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Shown as the topic counter's denominator, and pasted text is cut to this many characters;
     * typed input is only counted, not limited, here.
     */
    private static final int MAX_PROMPT_LENGTH = 500;
    /**
     * Shown as the requirements counter's denominator.
     */
    private static final int MAX_INSTRUCTIONS_LENGTH = 300;

    /**
     * Text colour of the selected length chip; unselected chips use the grey below.
     */
    private static final int COLOR_BLUE = Color.parseColor("#1D82D0");
    private static final int COLOR_CHIP_TEXT = Color.parseColor("#666666");

    /**
     * Length chips in short, normal, long order; `selectLength` walks this array to restyle all
     * three, so a new chip must be added here as well.
     */
    private final int[] lengthChipIds = {R.id.tv_len_short, R.id.tv_len_normal, R.id.tv_len_long};

    private EditText etPrompt;
    private EditText etInstructions;
    private TextView tvPromptCount;
    private TextView tvInstructionsCount;
    private TextView tvResult;
    private TextView tvResultMeta;
    private TextView btnGenerate;
    private TextView btnRegenerate;
    private LinearLayout llResult;
    private ScrollView svContent;
    private SmartDialog smartDialog;
    private TextView tvProgress;

    /**
     * Token budget sent with the writing request; `selectLength` keeps it at 512, 1024 or 2048 to
     * match the highlighted chip.
     */
    private int selectedMaxTokens = 1024;
    /** 生成中禁止重复点击 */
    private boolean generating = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ai_copywriting);
        // Must run after `setContentView`, because every `findViewById` inside needs the inflated
        // layout.
        initView();
    }

    private void initView() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        etPrompt = findViewById(R.id.et_prompt);
        etInstructions = findViewById(R.id.et_instructions);
        tvPromptCount = findViewById(R.id.tv_prompt_count);
        tvInstructionsCount = findViewById(R.id.tv_instructions_count);
        svContent = findViewById(R.id.sv_content);
        llResult = findViewById(R.id.ll_result);
        tvResult = findViewById(R.id.tv_result);
        tvResultMeta = findViewById(R.id.tv_result_meta);
        btnGenerate = findViewById(R.id.btn_generate);
        btnRegenerate = findViewById(R.id.btn_regenerate);

        toolbar.setNavigationOnClickListener(v -> finish());

        findViewById(R.id.tv_paste).setOnClickListener(this);
        findViewById(R.id.tv_clear_prompt).setOnClickListener(this);
        findViewById(R.id.tv_clear_instructions).setOnClickListener(this);
        btnGenerate.setOnClickListener(this);
        btnRegenerate.setOnClickListener(this);
        findViewById(R.id.btn_copy_result).setOnClickListener(this);

        int[] sceneIds = {
                R.id.tv_scene_friend, R.id.tv_scene_xhs, R.id.tv_scene_product,
                R.id.tv_scene_activity, R.id.tv_scene_video, R.id.tv_scene_ecommerce
        };
        for (int id : sceneIds) {
            // Each scene chip carries its prompt text in its view tag, so adding a scene needs
            // only a layout entry with a tag and its id here.
            findViewById(id).setOnClickListener(v -> fillScene(String.valueOf(v.getTag())));
        }

        int[] styleIds = {
                R.id.tv_style_formal, R.id.tv_style_lively, R.id.tv_style_literary,
                R.id.tv_style_concise, R.id.tv_style_passionate, R.id.tv_style_xhs
        };
        for (int id : styleIds) {
            // Style chips also take their text from the view tag and append it to the requirements
            // instead of replacing them.
            findViewById(id).setOnClickListener(v -> appendStyle(String.valueOf(v.getTag())));
        }

        for (int id : lengthChipIds) {
            // The loop variable is a fresh effectively-final value each pass, so each lambda keeps
            // its own chip id.
            findViewById(id).setOnClickListener(v -> selectLength(id));
        }
        // Highlights the normal chip at startup so the UI matches the initial 1024-token budget.
        selectLength(R.id.tv_len_normal);

        etPrompt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Updates the counter and clears any old result on every edit, including those
                // made by paste, clear, scene and style actions, since they all go through
                // `setText`.
                int len = s == null ? 0 : s.length();
                tvPromptCount.setText(len + "/" + MAX_PROMPT_LENGTH);
                hideResult();
            }
        });

        etInstructions.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                int len = s == null ? 0 : s.length();
                tvInstructionsCount.setText(len + "/" + MAX_INSTRUCTIONS_LENGTH);
                hideResult();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Generate and regenerate share one path; regenerate simply reruns with the current
            // inputs.
            case R.id.tv_paste:
                pastePrompt();
                break;
            case R.id.tv_clear_prompt:
                etPrompt.setText("");
                break;
            case R.id.tv_clear_instructions:
                etInstructions.setText("");
                break;
            case R.id.btn_generate:
            case R.id.btn_regenerate:
                generate();
                break;
            case R.id.btn_copy_result:
                copyResult();
                break;
            default:
                break;
        }
    }

    private void pastePrompt() {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // The clipboard is reported empty on any of three cases: no service or clip, a clip with
        // no items, or text that is blank after trimming.
        if (clipboard == null || !clipboard.hasPrimaryClip()) {
            showToast("剪贴板为空");
            return;
        }
        ClipData clip = clipboard.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0) {
            showToast("剪贴板为空");
            return;
        }
        // `coerceToText` also turns non-text items such as URIs into text, so those paste too.
        CharSequence text = clip.getItemAt(0).coerceToText(this);
        String pasted = text == null ? "" : text.toString().trim();
        if (TextUtils.isEmpty(pasted)) {
            showToast("剪贴板为空");
            return;
        }
        // Example: a 620-character clip is cut to its first 500 characters before being placed in
        // the topic field.
        if (pasted.length() > MAX_PROMPT_LENGTH) {
            pasted = pasted.substring(0, MAX_PROMPT_LENGTH);
        }
        etPrompt.setText(pasted);
        // Moves the cursor to the end; `setText` would otherwise leave it at the start.
        etPrompt.setSelection(etPrompt.getText().length());
        showToast("已粘贴");
    }

    private void fillScene(String sceneText) {
        if (TextUtils.isEmpty(sceneText)) {
            return;
        }
        // Replaces the whole topic rather than appending, unlike `appendStyle`.
        etPrompt.setText(sceneText);
        etPrompt.setSelection(etPrompt.getText().length());
    }

    private void appendStyle(String style) {
        if (TextUtils.isEmpty(style)) {
            return;
        }
        String current = etInstructions.getText().toString().trim();
        // A substring test, so a style is refused whenever its text already appears anywhere in
        // the requirements, even inside a longer phrase.
        if (current.contains(style)) {
            showToast("已添加该风格");
            return;
        }
        // Strips trailing Chinese or ASCII commas, enumeration commas and whitespace so no doubled
        // separator appears; e.g. "formal，" plus "lively" becomes "formal，lively".
        String base = current.replaceAll("[，,、\\s]+$", "");
        String next;
        if (base.isEmpty()) {
            next = style;
        } else {
            next = base + "，" + style;
        }
        etInstructions.setText(next);
        etInstructions.setSelection(etInstructions.getText().length());
    }

    private void selectLength(int checkedId) {
        for (int id : lengthChipIds) {
            TextView chip = findViewById(id);
            boolean selected = id == checkedId;
            chip.setBackgroundResource(selected ? R.drawable.bg_ai_copy_chip_active : R.drawable.bg_ai_copy_chip);
            chip.setTextColor(selected ? COLOR_BLUE : COLOR_CHIP_TEXT);
        }
        // Any id other than short or long, including normal, falls back to 1024 tokens.
        if (checkedId == R.id.tv_len_short) {
            selectedMaxTokens = 512;
        } else if (checkedId == R.id.tv_len_long) {
            selectedMaxTokens = 2048;
        } else {
            selectedMaxTokens = 1024;
        }
        hideResult();
    }

    private void hideResult() {
        // Only acts when the result panel is visible, so the many callers from text watchers do
        // nothing until a result has been shown.
        if (llResult.getVisibility() == View.VISIBLE) {
            llResult.setVisibility(View.GONE);
            tvResult.setText("");
            tvResultMeta.setText("");
            tvResultMeta.setVisibility(View.GONE);
        }
    }

    private void generate() {
        // Drops clicks while a request chain is running; the flag is cleared only by a callback of
        // either stage.
        if (generating) {
            return;
        }
        String prompt = etPrompt.getText().toString().trim();
        if (TextUtils.isEmpty(prompt)) {
            showToast("请先填写文案主题");
            return;
        }
        // Login is checked after the topic, so an empty topic gets its toast before any login
        // redirect.
        if (!Conf.login) {
            showToast("请登录");
            startActivity(new Intent(this, Login2Activity.class));
            return;
        }
        hideKeyboard();
        String instructions = etInstructions.getText().toString().trim();
        // The budget is fixed at click time, so a chip change while requests are in flight does
        // not alter the request.
        final int maxTokens = selectedMaxTokens;

        setGenerating(true);
        showLoading("内容检测中...");
        // Prompt and requirements are checked together, joined by a newline when requirements
        // exist, so both pass the same check.
        String checkText = TextUtils.isEmpty(instructions) ? prompt : prompt + "\n" + instructions;
        ApiServerClient.getInstance(this).secCheck(checkText, "AI文案写作", new ResultObserver<>(new ResultListener<ResponseBody>() {
            @Override
            public void complete(ResponseBody t) {
                try {
                    // Any failure to read or parse the body lands in the catch below, which ends
                    // the chain like a network error.
                    JSONObject obj = new JSONObject(t.string());
                    // A non-zero code stops the chain, showing the server's `msg` or a default
                    // text when that is empty.
                    if (obj.optInt("code") != 0) {
                        hideLoading();
                        setGenerating(false);
                        String msg = TextUtils.isEmpty(obj.optString("msg")) ? "内容检测失败" : obj.optString("msg");
                        showToast(msg);
                        return;
                    }
                    JSONObject data = obj.optJSONObject("data");
                    // Only a `risky` suggestion blocks; other suggestion values, or no `data`
                    // object at all, let generation proceed.
                    if (data != null && "risky".equalsIgnoreCase(data.optString("suggest"))) {
                        hideLoading();
                        setGenerating(false);
                        showRiskyDialog(data);
                        return;
                    }
                    // The loading dialog and `generating` flag are left on here; the writing
                    // request takes them over and clears them in its own callbacks.
                    requestCopywriting(prompt, instructions, maxTokens);
                } catch (Exception e) {
                    hideLoading();
                    setGenerating(false);
                    showToast("内容检测失败，请稍后重试");
                }
            }

            @Override
            public void onError(Throwable e) {
                hideLoading();
                setGenerating(false);
                showToast("内容检测失败，请稍后重试");
            }
        }));
    }

    private void requestCopywriting(String prompt, String instructions, int maxTokens) {
        // Reuses the open loading dialog and only changes its text for the second stage.
        showLoading("AI 创作中...");
        ApiServerClient.getInstance(this).aiWrite(prompt, instructions, maxTokens,
                new ResultObserver<>(new ResultListener<AiWriteResult>() {
                    @Override
                    public void complete(AiWriteResult t) {
                        hideLoading();
                        setGenerating(false);
                        // A null result and empty content are treated the same, so `t.getUsage()`
                        // below is reached only with a non-null result.
                        String content = t == null ? null : t.getContent();
                        if (TextUtils.isEmpty(content)) {
                            showToast("生成结果为空，请重试");
                            return;
                        }
                        showResult(content, t.getUsage());
                    }

                    @Override
                    public void onError(Throwable e) {
                        hideLoading();
                        setGenerating(false);
                        // Uses the exception's localized message when present, else a default
                        // text, and prefixes it for the toast.
                        String msg = e == null || TextUtils.isEmpty(e.getLocalizedMessage())
                                ? "文案生成失败，请稍后重试"
                                : e.getLocalizedMessage();
                        showToast("生成失败：" + msg);
                    }
                }));
    }

    private void showResult(String content, Object usage) {
        tvResult.setText(content);
        // Clears the old token line first so an earlier usage value never stays next to new
        // content.
        tvResultMeta.setText("");
        tvResultMeta.setVisibility(View.GONE);
        // Usage arrives untyped; only a Map is read, trying `total_tokens` then `totalTokens`.
        // Example: {"total_tokens": 356} shows a line with 356 tokens; with neither key the line
        // stays hidden.
        if (usage instanceof Map) {
            Map<String, Object> usageMap = (Map<String, Object>) usage;
            Object totalTokens = usageMap.get("total_tokens");
            if (totalTokens == null) {
                totalTokens = usageMap.get("totalTokens");
            }
            if (totalTokens != null) {
                tvResultMeta.setText("消耗 " + totalTokens + " tokens");
                tvResultMeta.setVisibility(View.VISIBLE);
            }
        }
        llResult.setVisibility(View.VISIBLE);
        // Posted so the scroll runs after the panel, just made visible, is laid out and `getTop()`
        // has its real value.
        svContent.post(() -> svContent.smoothScrollTo(0, llResult.getTop()));
    }

    private void copyResult() {
        // Reads the shown result back from the view, so it copies only what is currently
        // displayed; an empty view means nothing has been generated since the last edit.
        String text = tvResult.getText().toString().trim();
        if (TextUtils.isEmpty(text)) {
            showToast("请先生成文案");
            return;
        }
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (clipboard == null) {
            return;
        }
        clipboard.setPrimaryClip(ClipData.newPlainText("文案", text));
        showToast("文案已复制");
    }

    private void showRiskyDialog(JSONObject data) {
        StringBuilder detail = new StringBuilder();
        // Builds a keyword list from `detail`, skipping null entries, entries suggested `pass` and
        // entries without a keyword. Example: [pass "a", risky "b", review "c"] gives "b、c".
        JSONArray arr = data == null ? null : data.optJSONArray("detail");
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                JSONObject item = arr.optJSONObject(i);
                if (item == null || "pass".equalsIgnoreCase(item.optString("suggest"))) {
                    continue;
                }
                String keyword = item.optString("keyword");
                if (TextUtils.isEmpty(keyword)) {
                    continue;
                }
                if (detail.length() > 0) {
                    detail.append("、");
                }
                detail.append(keyword);
            }
        }
        // Without any keyword, a generic message asks the user to revise the topic or
        // requirements.
        String msg = detail.length() > 0
                ? "内容检测未通过，请检查：" + detail
                : "内容检测未通过，请修改文案主题或写作要求后重试";
        new AlertDialog.Builder(this)
                .setTitle("内容检测未通过")
                .setMessage(msg)
                .setPositiveButton("知道了", null)
                .show();
    }

    /**
     * Sets the re-entry guard and disables and dims both buttons together, so neither can start a
     * second chain.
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

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        View currentFocus = getCurrentFocus();
        // Hides the keyboard only when an input still has focus, since the window token comes from
        // the focused view.
        if (imm != null && currentFocus != null) {
            imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
        }
    }

    private void showLoading(String text) {
        // The dialog is built once and reused for both stages and for later runs.
        if (smartDialog == null) {
            smartDialog = new SmartDialog(this, R.style.loadingDialog, R.layout.layout_loading);
        }
        // Looked up on every call because the text must change between the checking and writing
        // stages.
        tvProgress = smartDialog.findViewById(R.id.tv_progress);
        if (tvProgress != null) {
            tvProgress.setText(text);
        }
        // Shows only if not already visible, so the second stage updates text in place. Back can
        // close the dialog, but tapping outside it cannot.
        if (!smartDialog.isShowing()) {
            smartDialog.setCanceledOnTouchOutside(false);
            smartDialog.setCancelable(true);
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
        // Closes the loading dialog before the activity's window goes away.
        hideLoading();
        super.onDestroy();
    }
}
