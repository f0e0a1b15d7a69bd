/*
 * Checks text from the caller for sensitive words, underlines each hit in red and lists every hit
 * below the text. A tap on a hit opens a sheet that replaces that one range or every
 * case-insensitive occurrence of the word. An empty replacement deletes the word. Each edit clears
 * the stored hits and, unless the text became blank, runs the server check again. The back button
 * returns the edited text under "content" with RESULT_OK.
 */
package me.dalretia.text2voice.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.dalretia.text2voice.R;
import me.dalretia.text2voice.api.ApiServerClient;
import me.dalretia.text2voice.api.ResultListener;
import me.dalretia.text2voice.api.ResultObserver;
import me.dalretia.text2voice.base.BaseActivity;
import me.dalretia.text2voice.entity.SensitiveResult;

/**
 * 敏感词检测页面：
 * - 检测文本中的敏感词并显示「共命中 x 处」
 * - 命中词可点击，弹出替换弹窗（可输入替换词，留空即删除；也可全局替换）
 */
public class SensitiveCheckActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Intent key of the text to check; a missing value counts as empty text.
     */
    public static final String EXTRA_TEXT = "text";
    public static final String EXTRA_RESULT = "content";
    /**
     * Longer input is cut to its first 30000 characters before checking.
     */
    private static final int MAX_TEXT_LENGTH = 30000;

    private Toolbar toolbar;
    private TextView tvCount;
    private TextView tvText;
    private LinearLayout llWords;
    private LinearLayout llStatus;
    private ProgressBar pbLoading;
    private TextView tvStatus;
    private TextView btnRetry;
    private TextView btnBackResult;

    /**
     * The text on screen, and the text returned to the caller; every replacement rewrites it.
     */
    private String currentText = "";
    /**
     * Server hits for currentText, kept sorted by start. Their offsets hold only until the text
     * changes, so every edit clears the list.
     */
    private final List<Hit> hits = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sensitive_check);

        initView();
        initData();
    }

    private void initView() {
        toolbar = findViewById(R.id.toolbar);
        tvCount = findViewById(R.id.tv_count);
        tvText = findViewById(R.id.tv_text);
        llWords = findViewById(R.id.ll_words);
        llStatus = findViewById(R.id.ll_status);
        pbLoading = findViewById(R.id.pb_loading);
        tvStatus = findViewById(R.id.tv_status);
        btnRetry = findViewById(R.id.btn_retry);
        btnBackResult = findViewById(R.id.btn_back_result);

        toolbar.setTitle("敏感词检测");
        toolbar.setContentInsetStartWithNavigation(0);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.icon_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btnRetry.setOnClickListener(this);
        btnBackResult.setOnClickListener(this);
    }

    private void initData() {
        String text = getIntent().getStringExtra(EXTRA_TEXT);
        if (text == null) {
            text = "";
        }
        // Truncation happens before the empty check, so a long text is sent cut to the limit.
        if (text.length() > MAX_TEXT_LENGTH) {
            text = text.substring(0, MAX_TEXT_LENGTH);
            showToast("文本超过3万字，已截断");
        }
        currentText = text;
        // Empty text is never sent to the server; render() then shows zero hits and the empty
        // message.
        if (TextUtils.isEmpty(currentText)) {
            hideStatus();
            render();
            return;
        }
        requestCheck();
    }

    /**
     * Shows the loading status, then on success replaces all hits with the server's words and
     * redraws. Null entries and entries with empty words are skipped. On failure it keeps the old
     * hits and shows the message with a retry button.
     */
    private void requestCheck() {
        showStatus("敏感词检测中...", true, false);
        ApiServerClient.getInstance(this).sensitiveCheck(currentText,
                new ResultObserver<>(new ResultListener<SensitiveResult>() {
                    @Override
                    public void complete(SensitiveResult data) {
                        hideStatus();
                        hits.clear();
                        if (data != null && data.getWords() != null) {
                            for (SensitiveResult.Word w : data.getWords()) {
                                if (w == null || TextUtils.isEmpty(w.getWord())) {
                                    continue;
                                }
                                hits.add(new Hit(w.getWord(), w.getCategory(), w.getStart(), w.getEnd()));
                            }
                        }
                        sortHits();
                        render();
                    }

                    @Override
                    public void onError(Throwable exception) {
                        showStatus("检测失败：" + (exception == null ? "未知错误" : exception.getLocalizedMessage()), false, true);
                    }
                }));
    }

    /**
     * Orders hits by ascending start offset, so list numbering and touch lookup follow the order
     * in the text.
     */
    private void sortHits() {
        Collections.sort(hits, new Comparator<Hit>() {
            @Override
            public int compare(Hit a, Hit b) {
                return a.start - b.start;
            }
        });
    }

    /**
     * Rebuilds the spans and the word list from scratch each time. A hit with an unusable range is
     * not underlined but still appears in the list. For example, start 5 and end 5, or an end past
     * the text length, counts as unusable.
     */
    private void render() {
        SpannableString content = new SpannableString(currentText);
        for (int i = 0; i < hits.size(); i++) {
            Hit hit = hits.get(i);
            int s = hit.start;
            int e = hit.end;
            if (s < 0 || e <= s || e > currentText.length()) {
                continue;
            }
            // The loop index is copied into a final local so each span opens the sheet for its own
            // hit.
            final int index = i;
            ClickableSpan span = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    showReplaceSheet(index);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(Color.RED);
                    ds.setUnderlineText(true);
                }
            };
            content.setSpan(span, s, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        tvText.setText(content);

        // 按触摸坐标查找命中词，抬起时弹出替换弹窗
        tvText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    int idx = findHitIndexByTouch(event);
                    if (idx >= 0) {
                        showReplaceSheet(idx);
                    }
                }
                return false;
            }
        });

        tvCount.setText("共命中 " + hits.size() + " 处");

        llWords.removeAllViews();
        // With no hits the list shows a single gray message instead of items.
        if (hits.isEmpty()) {
            TextView empty = new TextView(this);
            empty.setText("未检测到敏感词");
            empty.setTextColor(getResources().getColor(R.color.colorTextGray));
            empty.setTextSize(14);
            empty.setPadding(0, 8, 0, 8);
            llWords.addView(empty);
            return;
        }

        for (int i = 0; i < hits.size(); i++) {
            Hit hit = hits.get(i);
            TextView item = new TextView(this);
            // The category is added in parentheses only when present, e.g. "1. word（cat）".
            String catText = TextUtils.isEmpty(hit.category) ? "" : ("（" + hit.category + "）");
            item.setText((i + 1) + ". " + hit.word + catText);
            item.setTextColor(getResources().getColor(R.color.color_333333));
            item.setTextSize(14);
            item.setPadding(0, 10, 0, 10);
            final int index = i;
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showReplaceSheet(index);
                }
            });
            llWords.addView(item);
        }
    }

    /**
     * Maps the touch y to a layout line and the touch x to a character offset, then returns the
     * first hit whose range holds that offset. End is inclusive here: a hit from 3 to 5 matches
     * offsets 3, 4 and 5. It returns -1 before layout or when no hit matches.
     */
    private int findHitIndexByTouch(MotionEvent event) {
        Layout layout = tvText.getLayout();
        if (layout == null) {
            return -1;
        }
        int line = layout.getLineForVertical((int) event.getY());
        int offset = layout.getOffsetForHorizontal(line, event.getX());
        for (int i = 0; i < hits.size(); i++) {
            Hit hit = hits.get(i);
            if (offset >= hit.start && offset <= hit.end) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Ignores an index outside the current hit list, since a stale click can arrive after the list
     * was cleared.
     */
    private void showReplaceSheet(int index) {
        if (index < 0 || index >= hits.size()) {
            return;
        }
        final Hit hit = hits.get(index);
        final BottomSheetDialog dialog = new BottomSheetDialog(this);
        View sheet = getLayoutInflater().inflate(R.layout.sheet_replace_word, null);
        dialog.setContentView(sheet);

        TextView tvTitle = sheet.findViewById(R.id.tv_sheet_title);
        TextView tvHint = sheet.findViewById(R.id.tv_sheet_hint);
        EditText etReplace = sheet.findViewById(R.id.et_replace);
        TextView btnAll = sheet.findViewById(R.id.btn_replace_all);

        tvTitle.setText("替换敏感词「" + hit.word + "」");
        // An empty category is shown as "default".
        String catText = TextUtils.isEmpty(hit.category) ? "default" : hit.category;
        tvHint.setText("分类：" + catText + "，留空表示直接删除");

        // The count label on the replace-all button appears only for more than one occurrence.
        int occurrences = countOccurrences(hit.word);
        btnAll.setText(occurrences > 1 ? ("全局替换(" + occurrences + "处)") : "全局替换");

        sheet.findViewById(R.id.btn_cancel).setOnClickListener(v -> dialog.dismiss());
        // The replacement text is read when the button is pressed, not when the sheet opens.
        sheet.findViewById(R.id.btn_replace).setOnClickListener(v -> {
            dialog.dismiss();
            replaceOne(hit, etReplace.getText().toString());
        });
        btnAll.setOnClickListener(v -> {
            dialog.dismiss();
            replaceAll(hit.word, etReplace.getText().toString());
        });

        dialog.show();
    }

    /**
     * Counts non-overlapping, case-insensitive matches of the word taken literally, since quote()
     * disables regex syntax. For example, "ab" in "abABab" gives 3.
     */
    private int countOccurrences(String word) {
        if (TextUtils.isEmpty(word)) {
            return 0;
        }
        Pattern p = Pattern.compile(Pattern.quote(word), Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(currentText);
        int count = 0;
        while (m.find()) {
            count++;
        }
        return count;
    }

    /**
     * Splices the replacement over the hit's own range. For example, "hello bad world" with a hit
     * from 6 to 9 and an empty replacement gives "hello  world". A range outside the text leaves
     * it unchanged.
     */
    private void replaceOne(Hit hit, String replaceTo) {
        if (hit.start < 0 || hit.end > currentText.length() || hit.start >= hit.end) {
            return;
        }
        String builtText = currentText.substring(0, hit.start) + replaceTo + currentText.substring(hit.end);
        applyReplaceResult(builtText);
    }

    private void replaceAll(String word, String replaceTo) {
        if (TextUtils.isEmpty(word)) {
            return;
        }
        // Matching is case-insensitive, the same as countOccurrences, so the button's count equals
        // the number of replacements.
        Pattern p = Pattern.compile("(?i)" + Pattern.quote(word));
        Matcher m = p.matcher(currentText);
        // quoteReplacement keeps "$" and "\" in the user's text literal instead of treating them
        // as group references.
        String builtText = m.replaceAll(Matcher.quoteReplacement(replaceTo));
        applyReplaceResult(builtText);
    }

    /**
     * Nothing happens if the text is unchanged, e.g. a word replaced by itself. Text that is blank
     * after trimming clears the hits and shows a status without retry, and no check is sent. Any
     * other change clears the stale hits and checks again.
     */
    private void applyReplaceResult(String newText) {
        if (newText.equals(currentText)) {
            return;
        }
        currentText = newText;
        if (TextUtils.isEmpty(currentText.trim())) {
            hits.clear();
            render();
            showStatus("文本已清空，返回编辑可继续输入", false, false);
            return;
        }
        hits.clear();
        render();
        requestCheck();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_retry) {
            // Retry does nothing when the text is empty.
            if (!TextUtils.isEmpty(currentText)) {
                requestCheck();
            }
        } else if (id == R.id.btn_back_result) {
            // The caller gets the edited text even while a check is still running or has failed.
            Intent data = new Intent();
            data.putExtra(EXTRA_RESULT, currentText);
            setResult(RESULT_OK, data);
            finish();
        }
    }

    /**
     * loading toggles the spinner and showRetry the retry button; the status panel itself is
     * always made visible.
     */
    private void showStatus(String text, boolean loading, boolean showRetry) {
        llStatus.setVisibility(View.VISIBLE);
        pbLoading.setVisibility(loading ? View.VISIBLE : View.GONE);
        tvStatus.setText(text);
        btnRetry.setVisibility(showRetry ? View.VISIBLE : View.GONE);
    }

    private void hideStatus() {
        llStatus.setVisibility(View.GONE);
    }

    /**
     * A single server hit: the word, its category (may be empty), and its range in currentText,
     * with end exclusive as substring and setSpan use it.
     */
    private static class Hit {
        final String word;
        final String category;
        int start;
        int end;

        Hit(String word, String category, int start, int end) {
            this.word = word;
            this.category = category;
            this.start = start;
            this.end = end;
        }
    }
}
