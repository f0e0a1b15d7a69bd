/*
 * Lets the user generate a list of random integers between a minimum and a maximum, with or
 * without repeats, and copy the result. onCreate wires the inputs, the two-segment repeat toggle
 * and the generate and copy buttons. generate() parses and checks the inputs, then hands off to
 * showResult or showError; both set resultText and refresh the copy button through
 * updateCopyState. The unique flag, set only through setUnique, chooses between shuffling a pool
 * holding every value of the range and drawing each number on its own.
 */
package me.dalretia.text2voice.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import me.dalretia.text2voice.R;
import me.dalretia.text2voice.base.BaseActivity;

public class RandomNumberActivity extends BaseActivity {

    private static final int MAX_COUNT = 100;
    /**
     * Unique mode builds a list holding every value of the range, so wider ranges are refused; for
     * example 1..100001 would need 100001 entries.
     */
    private static final long MAX_UNIQUE_RANGE = 100_000;

    private final Random random = new Random();

    private EditText etMin;
    private EditText etMax;
    private EditText etCount;
    private TextView tvRepeatAllow;
    private TextView tvRepeatUnique;
    private TextView tvError;
    private TextView tvSummary;
    private TextView tvResult;
    private View llError;
    private View llResult;
    private View llHint;
    private TextView tvCopy;

    private boolean unique;
    /**
     * Empty whenever there is nothing to copy, and updateCopyState disables the copy button in
     * that case.
     */
    private String resultText = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_random_number);

        Toolbar toolbar = find(R.id.toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());

        etMin = find(R.id.et_min);
        etMax = find(R.id.et_max);
        etCount = find(R.id.et_count);
        tvRepeatAllow = find(R.id.tv_repeat_allow);
        tvRepeatUnique = find(R.id.tv_repeat_unique);
        tvError = find(R.id.tv_error);
        tvSummary = find(R.id.tv_summary);
        tvResult = find(R.id.tv_result);
        tvCopy = find(R.id.tv_copy);
        llError = find(R.id.ll_error);
        llResult = find(R.id.ll_result);
        llHint = find(R.id.ll_hint);

        tvRepeatAllow.setOnClickListener(v -> setUnique(false));
        tvRepeatUnique.setOnClickListener(v -> setUnique(true));

        find(R.id.tv_generate).setOnClickListener(v -> generate());
        tvCopy.setOnClickListener(v -> copyResult());

        // The activity starts in repeat-allowed mode with copying disabled, because resultText is
        // still empty.
        setUnique(false);
        updateCopyState();
    }

    private void setUnique(boolean value) {
        unique = value;
        applySegment(tvRepeatAllow, !value);
        applySegment(tvRepeatUnique, value);
    }

    private void applySegment(TextView tv, boolean active) {
        if (active) {
            tv.setBackgroundResource(R.drawable.bg_tool_segment_active);
            tv.setTextColor(ContextCompat.getColor(this, R.color.tool_blue));
            tv.setTypeface(null, Typeface.BOLD);
        } else {
            tv.setBackground(null);
            tv.setTextColor(ContextCompat.getColor(this, R.color.tool_item_text));
            tv.setTypeface(null, Typeface.NORMAL);
        }
    }

    private void generate() {
        // Blank, lone-minus or unparsable fields fall back to 1, 100 and 1, so empty inputs
        // produce one number in 1..100.
        int min = parseInt(etMin.getText().toString(), 1);
        int max = parseInt(etMax.getText().toString(), 100);
        int count = parseInt(etCount.getText().toString(), 1);

        if (min > max) {
            showError("最小值不能大于最大值");
            return;
        }
        if (count < 1) {
            showError("生成数量至少为 1");
            return;
        }
        if (count > MAX_COUNT) {
            showError("单次最多生成 " + MAX_COUNT + " 个");
            return;
        }

        // Computed in long because max - min + 1 can exceed int; for min = Integer.MIN_VALUE and
        // max = Integer.MAX_VALUE it is 4294967296.
        long range = (long) max - (long) min + 1L;
        // This check runs before the range-size check, so an impossible count gets the more
        // specific message.
        if (unique && count > range) {
            showError("该范围内仅有 " + range + " 个整数，无法生成 " + count + " 个不重复数字");
            return;
        }
        if (unique && range > MAX_UNIQUE_RANGE) {
            showError("不重复模式下取值范围过大，请缩小范围");
            return;
        }

        List<Integer> numbers = new ArrayList<>();
        if (unique) {
            // Shuffling every value and keeping the first count ensures no value repeats; for 1..5
            // and count 3, a shuffle of [4, 1, 5, 2, 3] yields 1, 4, 5 after sorting.
            List<Integer> pool = new ArrayList<>();
            for (int i = 0; i < range; i++) {
                pool.add(min + i);
            }
            Collections.shuffle(pool, random);
            numbers.addAll(pool.subList(0, count));
            Collections.sort(numbers);
        } else {
            for (int i = 0; i < count; i++) {
                long span = (long) max - (long) min + 1L;
                // nextDouble() lies in [0, 1), so offset is 0..span-1 and the value stays within
                // min..max; for min 1, max 100 and 0.995, the offset is 99 and the value is 100.
                long offset = (long) (random.nextDouble() * span);
                numbers.add((int) ((long) min + offset));
            }
        }

        // Joins the numbers with a comma and a space, so [3, 7, 42] becomes "3, 7, 42".
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < numbers.size(); i++) {
            if (i > 0) {
                text.append(", ");
            }
            text.append(numbers.get(i));
        }

        String summary = unique
                ? "已生成 " + count + " 个不重复随机数"
                : "已生成 " + count + " 个随机数";

        showResult(summary, text.toString());
    }

    private void showResult(String summary, String result) {
        resultText = result;
        llError.setVisibility(View.GONE);
        llHint.setVisibility(View.GONE);
        llResult.setVisibility(View.VISIBLE);
        tvSummary.setText(summary);
        tvResult.setText(result);
        updateCopyState();
    }

    private void showError(String message) {
        // Clearing the text keeps an earlier result from being copied after an invalid request.
        resultText = "";
        tvError.setText(message);
        llError.setVisibility(View.VISIBLE);
        llResult.setVisibility(View.GONE);
        llHint.setVisibility(View.VISIBLE);
        tvSummary.setText("");
        tvResult.setText("");
        updateCopyState();
    }

    private void updateCopyState() {
        boolean enabled = !TextUtils.isEmpty(resultText);
        tvCopy.setEnabled(enabled);
        // The disabled button is dimmed to 45% opacity as well as made unclickable.
        tvCopy.setAlpha(enabled ? 1f : 0.45f);
    }

    private void copyResult() {
        // Guards the clipboard write in case the listener fires while no result exists.
        if (TextUtils.isEmpty(resultText)) {
            return;
        }
        ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm == null) {
            return;
        }
        cm.setPrimaryClip(ClipData.newPlainText("random_number", resultText));
        showToast("已复制结果");
    }

    private int parseInt(String raw, int fallback) {
        // A lone minus sign, as left while a negative number is being typed, returns the fallback;
        // values outside int range throw NumberFormatException and also get the fallback.
        if (TextUtils.isEmpty(raw) || raw.trim().equals("-")) {
            return fallback;
        }
        try {
            return Integer.parseInt(raw.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
