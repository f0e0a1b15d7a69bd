/*
 * Lets the user fix the readings of polyphonic Chinese characters in a text passed by Intent, then
 * returns the text with those readings annotated inline. onCreate starts analyze(), which asks the
 * API server for polyphones and stores them in polyphoneMap by character index. renderText()
 * rebuilds the spanned display text and the display-to-source index map that findSourceIndex
 * relies on. A tap resolved through that map opens showReadingSheet(); choosing a reading there
 * updates selectedMap and renders again. confirm() serialises selectedMap into the result string.
 */
package me.dalretia.text2voice.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.dalretia.text2voice.R;
import me.dalretia.text2voice.api.ApiServerClient;
import me.dalretia.text2voice.api.ResultListener;
import me.dalretia.text2voice.api.ResultObserver;
import me.dalretia.text2voice.base.BaseActivity;
import me.dalretia.text2voice.entity.PinyinAnalyzeResult;

public class PinyinCorrectActivity extends BaseActivity {

    /**
     * Intent extra that carries the text to analyse; an empty or missing value closes the activity
     * at once.
     */
    public static final String EXTRA_TEXT = "text";
    /**
     * Result extra that carries the annotated text built by confirm().
     */
    public static final String EXTRA_RESULT = "content";
    public static final String EXTRA_ENGINE = "engine";

    private static final String VOWELS = "aoeiuv";
    /**
     * Matches numeric pinyin: lowercase letters followed by a single tone digit 1 to 5, e.g.
     * "hao3" gives "hao" and 3.
     */
    private static final Pattern PINYIN_PATTERN = Pattern.compile("^([a-z]+)([1-5])$");
    /**
     * Finds only a trailing tone digit, so it also matches strings that are not full pinyin.
     */
    private static final Pattern TONE_PATTERN = Pattern.compile("([1-5])$");
    /**
     * Rows follow the order of VOWELS, and columns are tones 1 to 4; e.g. 'o' is row 1, and tone 3
     * picks column 2, giving 'ǒ'.
     */
    private static final String[] TONE_MARKS = {
            "āáǎà", "ōóǒò", "ēéěè", "īíǐì", "ūúǔù", "ǖǘǚǜ"
    };
    /**
     * Indexed directly by the tone digit, so slot 0 is an empty filler and 5 names the neutral
     * tone.
     */
    private static final String[] TONE_NAMES = {
            "", "阴平", "阳平", "上声", "去声", "轻声"
    };
    private static final int COLOR_POLY = Color.parseColor("#E53935");
    private static final int COLOR_CHOSEN = Color.parseColor("#1B82D1");
    private static final int COLOR_TEXT = Color.parseColor("#333333");
    private static final int COLOR_SUB = Color.parseColor("#999999");
    /**
     * Maps each vowel letter to its row in TONE_MARKS; the static block below fills it.
     */
    private static final Map<Character, Integer> VOWEL_INDEX = new HashMap<>();

    static {
        for (int i = 0; i < VOWELS.length(); i++) {
            VOWEL_INDEX.put(VOWELS.charAt(i), i);
        }
    }

    private TextView tvText;
    private TextView tvState;
    private TextView tvConfirm;
    private String sourceText = "";
    /**
     * Keyed by the character's index in sourceText, as reported by the server; a later item with
     * the same index overwrites an earlier one.
     */
    private final Map<Integer, PinyinAnalyzeResult.Polyphone> polyphoneMap = new HashMap<>();
    /**
     * The reading the user chose for a source index, kept in numeric form such as "xing2" and only
     * turned into tone marks for display.
     */
    private final Map<Integer, String> selectedMap = new HashMap<>();
    private String displayText = "";
    /**
     * One entry per displayText character, giving the source index it came from; needed because
     * chosen readings insert extra characters into the display.
     */
    private int[] displayToSource = new int[0];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pinyin_correct);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("发音纠正");
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.icon_back);
        toolbar.setNavigationOnClickListener(v -> finish());

        tvText = findViewById(R.id.tv_text);
        tvState = findViewById(R.id.tv_state);
        tvConfirm = findViewById(R.id.tv_confirm);

        // Nothing else is wired up when the text is missing, so analyze() never runs in that case.
        sourceText = getIntent().getStringExtra(EXTRA_TEXT);
        if (TextUtils.isEmpty(sourceText)) {
            finish();
            return;
        }

        tvConfirm.setOnClickListener(v -> confirm());
        analyze();
    }

    /**
     * Shows a progress message and hides the text until the server answers; both callbacks below
     * switch the two views back.
     */
    private void analyze() {
        tvState.setText("正在分析多音字...");
        tvState.setVisibility(View.VISIBLE);
        tvText.setVisibility(View.GONE);
        ApiServerClient.getInstance(this).analyzePinyin(
                sourceText,
                new ResultObserver<>(new ResultListener<PinyinAnalyzeResult>() {
                    @Override
                    public void complete(PinyinAnalyzeResult result) {
                        tvState.setVisibility(View.GONE);
                        tvText.setVisibility(View.VISIBLE);
                        // Cleared before filling, so a repeated analysis does not keep polyphones
                        // from an earlier result; null items are skipped.
                        polyphoneMap.clear();
                        if (result != null && result.getPolyphones() != null) {
                            for (PinyinAnalyzeResult.Polyphone item : result.getPolyphones()) {
                                if (item != null) {
                                    polyphoneMap.put(item.getIndex(), item);
                                }
                            }
                        }
                        // Renders even when no polyphones came back, so the plain text still shows
                        // with the notice below.
                        renderText();
                        if (polyphoneMap.isEmpty()) {
                            tvState.setText("这段文字没有检测到多音字");
                            tvState.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        // Falls back to a generic retry message when the error carries no message.
                        String message = TextUtils.isEmpty(throwable.getLocalizedMessage())
                                ? "分析失败，请稍后重试" : throwable.getLocalizedMessage();
                        tvState.setText(message);
                        tvState.setVisibility(View.VISIBLE);
                        tvText.setVisibility(View.GONE);
                    }
                })
        );
    }

    /**
     * Rebuilds the display from scratch on every call. Each source character is appended once;
     * polyphones are coloured and underlined (red while unchosen, blue once chosen), and a chosen
     * reading follows in smaller blue parentheses. Example: "行走" with index 0 set to "xing2"
     * displays "行(xíng)走", and displayToSource becomes [0,0,0,0,0,0,0,1].
     */
    private void renderText() {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        List<Integer> map = new ArrayList<>(sourceText.length() + 16);
        for (int i = 0; i < sourceText.length(); i++) {
            int displayStart = builder.length();
            char ch = sourceText.charAt(i);
            builder.append(ch);
            map.add(i);

            PinyinAnalyzeResult.Polyphone polyphone = polyphoneMap.get(i);
            String chosen = selectedMap.get(i);
            boolean poly = polyphone != null
                    && polyphone.getReadings() != null
                    && !polyphone.getReadings().isEmpty();
            if (poly) {
                int color = TextUtils.isEmpty(chosen) ? COLOR_POLY : COLOR_CHOSEN;
                builder.setSpan(new ForegroundColorSpan(color), displayStart, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                builder.setSpan(new UnderlineSpan(), displayStart, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if (!TextUtils.isEmpty(chosen)) {
                int pinyinStart = builder.length();
                builder.append('(')
                        .append(toTonePinyin(chosen))
                        .append(')');
                // Maps every inserted bracket and pinyin character back to the same source index,
                // so tapping the annotation opens the same character's sheet.
                for (int j = pinyinStart; j < builder.length(); j++) {
                    map.add(i);
                }
                builder.setSpan(new ForegroundColorSpan(COLOR_CHOSEN), pinyinStart, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                builder.setSpan(new RelativeSizeSpan(0.78f), pinyinStart, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        displayText = builder.toString();
        displayToSource = new int[map.size()];
        for (int i = 0; i < displayToSource.length; i++) {
            displayToSource[i] = map.get(i);
        }
        tvText.setText(builder);
        // No movement method is set, so taps are handled only by the touch listener below.
        tvText.setMovementMethod(null);
        tvText.setHighlightColor(Color.TRANSPARENT);
        tvText.setOnTouchListener(new View.OnTouchListener() {
            // The platform's scaled touch slop separates a tap from a drag; drags never open a
            // sheet.
            private final int touchSlop = ViewConfiguration.get(PinyinCorrectActivity.this).getScaledTouchSlop();
            private float downX;
            private float downY;
            private boolean isMoved;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = event.getX();
                        downY = event.getY();
                        isMoved = false;
                        // Consuming DOWN is what lets this listener receive the MOVE and UP events
                        // that follow.
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        if (Math.abs(event.getX() - downX) > touchSlop
                                || Math.abs(event.getY() - downY) > touchSlop) {
                            isMoved = true;
                        }
                        return true;
                    case MotionEvent.ACTION_UP:
                        if (!isMoved) {
                            // Nothing opens when the touch misses every character or lands on a
                            // character that has no polyphone entry.
                            int sourceIndex = findSourceIndex(event.getX(), event.getY());
                            PinyinAnalyzeResult.Polyphone polyphone = polyphoneMap.get(sourceIndex);
                            if (polyphone != null) {
                                showReadingSheet(sourceIndex, polyphone);
                            }
                        }
                        return true;
                }
                return true;
            }
        });
    }

    /**
     * Maps touch coordinates to a source index, or returns -1. It removes padding and adds scroll
     * to reach layout coordinates, then picks the line and rejects touches more than touchPadding
     * above or below it. It takes the nearest character offset and accepts it only if x lies
     * within that glyph's width plus padding. Failing that, it tries the preceding character,
     * because the nearest caret offset can sit just after the character actually touched.
     */
    private int findSourceIndex(float x, float y) {
        Layout layout = tvText.getLayout();
        if (layout == null || displayText.length() == 0) {
            return -1;
        }
        float contentX = x - tvText.getTotalPaddingLeft() + tvText.getScrollX();
        float contentY = y - tvText.getTotalPaddingTop() + tvText.getScrollY();
        int line = layout.getLineForVertical((int) contentY);
        // A raw pixel margin, not scaled by screen density.
        final float touchPadding = 6f;
        if (contentY < layout.getLineTop(line) - touchPadding
                || contentY > layout.getLineBottom(line) + touchPadding) {
            return -1;
        }
        int offset = layout.getOffsetForHorizontal(line, contentX);
        if (offset < 0) {
            return -1;
        }
        // The nearest caret offset can equal the text length at a line end, so it is pulled back
        // to the last character.
        if (offset >= displayText.length()) {
            offset = displayText.length() - 1;
        }

        float left = layout.getPrimaryHorizontal(offset);
        float right = left + tvText.getPaint().measureText(displayText, offset, offset + 1);
        if (contentX < left - touchPadding || contentX > right + touchPadding) {
            if (offset == 0) {
                return -1;
            }
            int previous = offset - 1;
            float previousLeft = layout.getPrimaryHorizontal(previous);
            float previousRight = previousLeft + tvText.getPaint().measureText(displayText, previous, offset);
            if (contentX < previousLeft - touchPadding || contentX > previousRight + touchPadding) {
                return -1;
            }
            offset = previous;
        }
        return offset >= 0 && offset < displayToSource.length ? displayToSource[offset] : -1;
    }

    /**
     * Ignores out-of-range indexes and polyphones without readings. Otherwise it fills the sheet
     * with one tappable row per reading, separated by dividers.
     */
    private void showReadingSheet(int index, PinyinAnalyzeResult.Polyphone polyphone) {
        if (index < 0 || index >= sourceText.length()) {
            return;
        }
        List<String> readings = polyphone.getReadings();
        if (readings == null || readings.isEmpty()) {
            return;
        }

        BottomSheetDialog dialog = new BottomSheetDialog(this);
        dialog.setContentView(R.layout.layout_pinyin_reading_sheet);
        // Clears the background of the material bottom-sheet container when the dialog delegate
        // can find it.
        View design = dialog.getDelegate() == null ? null
                : dialog.getDelegate().findViewById(me.dalretia.text2voice.R.id.design_bottom_sheet);
        if (design != null) {
            design.setBackgroundColor(Color.TRANSPARENT);
        }

        TextView title = dialog.findViewById(R.id.tv_sheet_title);
        LinearLayout layout = dialog.findViewById(R.id.ll_readings);
        TextView cancel = dialog.findViewById(R.id.tv_sheet_cancel);
        // If the sheet layout lacks any expected view, the dialog is dismissed rather than shown
        // half-built.
        if (title == null || layout == null || cancel == null) {
            dialog.dismiss();
            return;
        }

        title.setText("选择「" + sourceText.charAt(index) + "」的发音");
        cancel.setOnClickListener(v -> dialog.dismiss());
        String chosen = selectedMap.get(index);
        String suggested = polyphone.getSuggested();
        for (int i = 0; i < readings.size(); i++) {
            String reading = readings.get(i);
            // Dividers go only between rows, never above the first one.
            if (i > 0) {
                View divider = new View(this);
                divider.setBackgroundColor(Color.parseColor("#F0F0F0"));
                LinearLayout.LayoutParams dividerParams =
                        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
                dividerParams.leftMargin = dp(24);
                dividerParams.rightMargin = dp(24);
                layout.addView(divider, dividerParams);
            }

            // Compared in numeric form against the stored choice and the server suggestion; a
            // chosen reading is labelled "已选" in place of "建议", even when it is also the
            // suggestion.
            boolean active = reading.equals(chosen);
            boolean recommended = reading.equals(suggested);
            LinearLayout item = new LinearLayout(this);
            item.setOrientation(LinearLayout.VERTICAL);
            item.setGravity(Gravity.CENTER);
            item.setPadding(dp(24), dp(12), dp(24), dp(12));

            TextView pinyin = new TextView(this);
            pinyin.setText(toTonePinyin(reading));
            pinyin.setTextSize(18f);
            pinyin.setTextColor(active ? COLOR_CHOSEN : COLOR_TEXT);
            pinyin.setTypeface(Typeface.DEFAULT, active ? Typeface.BOLD : Typeface.NORMAL);
            pinyin.setGravity(Gravity.CENTER);
            item.addView(pinyin);

            String tone = getToneName(reading);
            if (active) {
                // E.g. a chosen "xing2" gets the label "阳平 · 已选"; a reading without a tone digit
                // gets just "已选".
                tone = TextUtils.isEmpty(tone) ? "已选" : tone + " · 已选";
            } else if (recommended) {
                tone = TextUtils.isEmpty(tone) ? "建议" : tone + " · 建议";
            }
            if (!TextUtils.isEmpty(tone)) {
                TextView toneView = new TextView(this);
                toneView.setText(tone);
                toneView.setTextSize(12f);
                toneView.setTextColor(active ? COLOR_CHOSEN : COLOR_SUB);
                toneView.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams toneParams =
                        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                toneParams.topMargin = dp(4);
                item.addView(toneView, toneParams);
            }

            // Picking a reading replaces any earlier choice for this index, and the re-render also
            // rebuilds displayToSource for the new layout.
            item.setOnClickListener(v -> {
                selectedMap.put(index, reading);
                dialog.dismiss();
                renderText();
            });
            layout.addView(item, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        dialog.show();
    }

    /**
     * Converts dp to pixels with rounding; e.g. at density 2.75, dp(24) returns 66.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Names the tone from the trailing digit, e.g. "zhong4" gives "去声"; null, empty or digit-less
     * input gives "".
     */
    private String getToneName(String pinyin) {
        Matcher matcher = TONE_PATTERN.matcher(TextUtils.isEmpty(pinyin) ? "" : pinyin);
        if (!matcher.find()) {
            return "";
        }
        int tone = Integer.parseInt(matcher.group(1));
        return tone >= 0 && tone < TONE_NAMES.length ? TONE_NAMES[tone] : "";
    }

    /**
     * Needs at least one choice. Each chosen character becomes "[char=reading]", and all others
     * pass through unchanged. E.g. "行走" with index 0 set to "xing2" returns "[行=xing2]走" with
     * RESULT_OK.
     */
    private void confirm() {
        if (selectedMap.isEmpty()) {
            showToast("还没有选择要纠正的读音");
            return;
        }
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < sourceText.length(); i++) {
            char ch = sourceText.charAt(i);
            String reading = selectedMap.get(i);
            if (!TextUtils.isEmpty(reading)) {
                out.append('[').append(ch).append('=').append(reading).append(']');
            } else {
                out.append(ch);
            }
        }
        Intent intent = new Intent();
        intent.putExtra(EXTRA_RESULT, out.toString());
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Turns numeric pinyin into tone-marked pinyin. The input is trimmed and lowercased before
     * matching, and anything that does not match is returned exactly as given. The mark goes on
     * 'a' if present, else 'o', else 'e', else the rightmost of i, u and v. E.g. "hao3" gives
     * "hǎo", "gui4" gives "guì", and "lv4" gives "lǜ".
     */
    public static String toTonePinyin(String pinyin) {
        if (TextUtils.isEmpty(pinyin)) {
            return "";
        }
        Matcher matcher = PINYIN_PATTERN.matcher(pinyin.trim().toLowerCase());
        if (!matcher.matches()) {
            return pinyin;
        }
        String syllable = matcher.group(1);
        int tone = Integer.parseInt(matcher.group(2));
        // Neutral tone gets no mark, and only 'v' is rewritten as 'ü', e.g. "de5" gives "de".
        if (tone == 5) {
            return syllable.replace('v', 'ü');
        }

        int targetIndex = -1;
        for (char vowel : "aoe".toCharArray()) {
            int index = syllable.indexOf(vowel);
            if (index >= 0) {
                targetIndex = index;
                break;
            }
        }
        if (targetIndex < 0) {
            int i = syllable.lastIndexOf('i');
            int u = syllable.lastIndexOf('u');
            int v = syllable.lastIndexOf('v');
            targetIndex = Math.max(i, Math.max(u, v));
        }
        // A syllable with no vowel letter, such as "m2", comes back without its digit and
        // unmarked.
        if (targetIndex < 0 || targetIndex >= syllable.length()) {
            return syllable;
        }

        char vowel = syllable.charAt(targetIndex);
        Integer row = VOWEL_INDEX.get(vowel);
        if (row == null || tone < 1 || tone > 4) {
            return syllable;
        }
        char marked = TONE_MARKS[row].charAt(tone - 1);
        // Any remaining 'v' is shown as 'ü', including one that did not take the mark.
        return (syllable.substring(0, targetIndex) + marked + syllable.substring(targetIndex + 1))
                .replace('v', 'ü');
    }
}
