/*
 * Computes a person's age and related birth facts for an Android screen from two dates held as
 * year, month and day fields: a birth date the user must pick and a reference date that starts as
 * today. Each date change, from the picker dialogs or the today button, updates its label and
 * reruns calculate. calculate shows the hint card when no birth date is set, the error card when
 * birth is after the reference, or otherwise fills the result card and builds the text the copy
 * button puts on the clipboard. Helpers turn the fields into local-midnight Calendar instances for
 * day counts, weekdays and month lengths.
 */
package me.dalretia.text2voice.activity;

import android.app.DatePickerDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.util.Calendar;
import java.util.Locale;

import me.dalretia.text2voice.R;
import me.dalretia.text2voice.base.BaseActivity;

public class AgeCalcActivity extends BaseActivity {

    /**
     * Indexed by birth year mod 12, so a year divisible by 12 maps to the first entry; for example
     * 2000 % 12 = 8 picks the ninth entry, 龙.
     */
    private static final String[] ZODIAC_ANIMALS = {
            "猴", "鸡", "狗", "猪", "鼠", "牛", "虎", "兔", "龙", "蛇", "马", "羊"
    };

    /**
     * Indexed by Calendar.DAY_OF_WEEK minus one, so Sunday is index 0.
     */
    private static final String[] WEEKDAYS = {
            "日", "一", "二", "三", "四", "五", "六"
    };

    /**
     * Each row is start month, start day, end month, end day, both ends inclusive, in the same
     * order as CONSTELLATION_NAMES; the first row crosses the year end.
     */
    private static final int[][] CONSTELLATIONS = {
            {12, 22, 1, 19},
            {1, 20, 2, 18},
            {2, 19, 3, 20},
            {3, 21, 4, 19},
            {4, 20, 5, 20},
            {5, 21, 6, 21},
            {6, 22, 7, 22},
            {7, 23, 8, 22},
            {8, 23, 9, 22},
            {9, 23, 10, 23},
            {10, 24, 11, 22},
            {11, 23, 12, 21}
    };

    private static final String[] CONSTELLATION_NAMES = {
            "摩羯座", "水瓶座", "双鱼座", "白羊座", "金牛座", "双子座",
            "巨蟹座", "狮子座", "处女座", "天秤座", "天蝎座", "射手座"
    };

    private TextView tvBirth;
    private TextView tvRef;
    private TextView tvSummary;
    private TextView tvStatDays;
    private TextView tvStatNext;
    private TextView tvStatVirtual;
    private TextView tvZodiac;
    private TextView tvConstellation;
    private TextView tvWeekday;
    private TextView tvExact;
    private TextView tvError;
    private TextView btnCopy;
    private View cardResult;
    private View cardError;
    private View cardHint;

    /**
     * Months in these fields are 1-based, unlike Calendar and DatePickerDialog, which use 0-based
     * months; the birth fields mean nothing until birthSet is true.
     */
    private int birthYear;
    private int birthMonth;
    private int birthDay;
    private int refYear;
    private int refMonth;
    private int refDay;
    private boolean birthSet = false;
    /**
     * hasResult and detailText are set together by calculate and clearResult; copyResult only
     * copies when hasResult is true.
     */
    private boolean hasResult = false;
    private String detailText = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_age_calc);

        ((Toolbar) find(R.id.toolbar)).setNavigationOnClickListener(v -> finish());

        // The reference date defaults to today while the birth date stays unset, so the first
        // screen shows the hint card through clearResult.
        Calendar now = Calendar.getInstance();
        refYear = now.get(Calendar.YEAR);
        refMonth = now.get(Calendar.MONTH) + 1;
        refDay = now.get(Calendar.DAY_OF_MONTH);

        tvBirth = find(R.id.tv_birth);
        tvRef = find(R.id.tv_ref);
        tvSummary = find(R.id.tv_summary);
        tvStatDays = find(R.id.tv_stat_days);
        tvStatNext = find(R.id.tv_stat_next);
        tvStatVirtual = find(R.id.tv_stat_virtual);
        tvZodiac = find(R.id.tv_zodiac);
        tvConstellation = find(R.id.tv_constellation);
        tvWeekday = find(R.id.tv_weekday);
        tvExact = find(R.id.tv_exact);
        tvError = find(R.id.tv_error);
        btnCopy = find(R.id.btn_copy);
        cardResult = find(R.id.card_result);
        cardError = find(R.id.card_error);
        cardHint = find(R.id.card_hint);

        find(R.id.ll_birth).setOnClickListener(v -> pickDate(true));
        find(R.id.ll_ref).setOnClickListener(v -> pickDate(false));
        // Resets the reference date to today and recalculates; with no birth date this just
        // restores the hint card.
        find(R.id.tv_today).setOnClickListener(v -> {
            Calendar today = Calendar.getInstance();
            refYear = today.get(Calendar.YEAR);
            refMonth = today.get(Calendar.MONTH) + 1;
            refDay = today.get(Calendar.DAY_OF_MONTH);
            updateRefLabel();
            calculate();
        });
        btnCopy.setOnClickListener(v -> copyResult());

        updateBirthLabel();
        updateRefLabel();
        clearResult();
    }

    /**
     * The unset birth label uses the tip colour at normal weight; once a date is picked it
     * switches to the title colour in bold.
     */
    private void updateBirthLabel() {
        if (birthSet) {
            tvBirth.setText(formatDate(birthYear, birthMonth, birthDay));
            tvBirth.setTextColor(getResources().getColor(R.color.tool_title_text));
            tvBirth.setTypeface(Typeface.DEFAULT_BOLD);
        } else {
            tvBirth.setText("请选择出生日期");
            tvBirth.setTextColor(getResources().getColor(R.color.tool_tip_text));
            tvBirth.setTypeface(Typeface.DEFAULT);
        }
    }

    private void updateRefLabel() {
        tvRef.setText(formatDate(refYear, refMonth, refDay));
    }

    private void clearResult() {
        // Hides both the result and error cards and shows the hint, leaving the copy button
        // disabled until a calculation succeeds.
        hasResult = false;
        detailText = "";
        cardResult.setVisibility(View.GONE);
        cardError.setVisibility(View.GONE);
        cardHint.setVisibility(View.VISIBLE);
        setCopyEnabled(false);
    }

    private void setCopyEnabled(boolean enabled) {
        btnCopy.setEnabled(enabled);
        // A disabled copy button is dimmed to 45 percent opacity as well as ignoring taps.
        btnCopy.setAlpha(enabled ? 1.0f : 0.45f);
    }

    private void pickDate(boolean isBirth) {
        // The birth picker opens on the chosen birth date once one exists; otherwise both pickers
        // open on the current reference date.
        int year = isBirth && birthSet ? birthYear : refYear;
        int month = isBirth && birthSet ? birthMonth : refMonth;
        int day = isBirth && birthSet ? birthDay : refDay;
        DatePickerDialog picker = new DatePickerDialog(this, (view, selectedYear, selectedMonth, selectedDay) -> {
            if (isBirth) {
                birthYear = selectedYear;
                // The picker reports a 0-based month, so one is added to keep the fields 1-based;
                // the month - 1 passed when opening converts back.
                birthMonth = selectedMonth + 1;
                birthDay = selectedDay;
                birthSet = true;
                updateBirthLabel();
            } else {
                refYear = selectedYear;
                refMonth = selectedMonth + 1;
                refDay = selectedDay;
                updateRefLabel();
            }
            calculate();
        }, year, month - 1, day);
        Calendar min = Calendar.getInstance();
        // Only dates from the start of 1900 up to the present moment can be picked, so neither
        // date can lie in the future.
        min.set(1900, Calendar.JANUARY, 1);
        picker.getDatePicker().setMinDate(min.getTimeInMillis());
        picker.getDatePicker().setMaxDate(System.currentTimeMillis());
        picker.show();
    }

    private void calculate() {
        if (!birthSet) {
            clearResult();
            return;
        }

        // A birth date after the reference date shows the error card instead of a result; equal
        // dates are allowed and give an age of 0 days.
        if (compare(birthYear, birthMonth, birthDay, refYear, refMonth, refDay) > 0) {
            hasResult = false;
            detailText = "";
            tvError.setText("出生日期不能晚于计算日期");
            cardResult.setVisibility(View.GONE);
            cardHint.setVisibility(View.GONE);
            cardError.setVisibility(View.VISIBLE);
            setCopyEnabled(false);
            return;
        }

        int years = refYear - birthYear;
        int months = refMonth - birthMonth;
        int days = refDay - birthDay;
        // When the day difference is negative a month is borrowed, adding the length of the month
        // before the reference month, but at least the birth day. For birth on Jan 31 and a
        // reference of Mar 1 in a leap year: months 2, days -30; borrowing gives months 1 and days
        // -30 + max(29, 31) = 1.
        if (days < 0) {
            months -= 1;
            int prevMonth = refMonth == 1 ? 12 : refMonth - 1;
            int prevYear = refMonth == 1 ? refYear - 1 : refYear;
            days += Math.max(daysInMonth(prevYear, prevMonth), birthDay);
        }
        // A negative month difference borrows a year, so months -3 becomes 9 and years drops by
        // one.
        if (months < 0) {
            years -= 1;
            months += 12;
        }

        String age = buildSummary(years, months, days);
        long livedDays = diffDays(birthYear, birthMonth, birthDay, refYear, refMonth, refDay);
        int daysToNext = nextBirthdayDays();
        // The nominal age counts calendar years touched, so someone born in the reference year is
        // already 1.
        int virtualAge = refYear - birthYear + 1;
        // Adding 12 before the second modulo keeps the index non-negative even for a negative
        // year.
        String zodiac = ZODIAC_ANIMALS[((birthYear % 12) + 12) % 12];
        String constellation = constellationOf(birthMonth, birthDay);
        String weekday = "星期" + WEEKDAYS[weekdayIndex(birthYear, birthMonth, birthDay)];

        tvSummary.setText(age);
        tvStatDays.setText(String.valueOf(livedDays));
        tvStatNext.setText(String.valueOf(daysToNext));
        tvStatVirtual.setText(String.valueOf(virtualAge));
        tvZodiac.setText(zodiac);
        tvConstellation.setText(constellation);
        tvWeekday.setText(weekday);
        tvExact.setText(years + "岁 " + months + "个月 " + days + "天");

        // This multi-line text is what copyResult puts on the clipboard; it repeats the displayed
        // values with labels.
        detailText = "出生日期：" + formatDate(birthYear, birthMonth, birthDay) + "（" + weekday + "）"
                + "\n计算日期：" + formatDate(refYear, refMonth, refDay)
                + "\n周岁：" + age
                + "\n虚岁：" + virtualAge + "岁"
                + "\n已生活：" + livedDays + "天"
                + "\n生肖：" + zodiac
                + "\n星座：" + constellation
                + "\n距离下次生日：" + daysToNext + "天";
        hasResult = true;
        cardError.setVisibility(View.GONE);
        cardHint.setVisibility(View.GONE);
        cardResult.setVisibility(View.VISIBLE);
        setCopyEnabled(true);
    }

    private String buildSummary(int years, int months, int days) {
        StringBuilder builder = new StringBuilder();
        if (years > 0) builder.append(years).append("岁");
        if (months > 0) builder.append(months).append("个月");
        // Zero parts are left out, but days are written whenever nothing else was, so a zero age
        // reads as 0天, while 1 year, 0 months and 5 days gives 1岁5天.
        if (days > 0 || builder.length() == 0) builder.append(days).append("天");
        return builder.toString();
    }

    private int nextBirthdayDays() {
        Calendar ref = calendarOf(refYear, refMonth, refDay);
        // The birthday in the reference year is used unless it has already passed; a birthday
        // falling on the reference date itself yields 0.
        Calendar next = calendarOf(refYear, birthMonth, birthDay);
        if (next.before(ref)) {
            next = calendarOf(refYear + 1, birthMonth, birthDay);
        }
        // A Feb 29 birthday is celebrated on Feb 28 in non-leap years
        if (birthMonth == 2 && birthDay == 29) {
            // In a non-leap year, calendarOf(year, 2, 29) rolls over to March 1 under the default
            // lenient Calendar, so the year is read back and the date replaced by Feb 28; if that
            // is already past, the next year's Feb 29 or Feb 28 is used.
            int year = next.get(Calendar.YEAR);
            if (!isLeapYear(year)) {
                next = calendarOf(year, 2, 28);
                if (next.before(ref)) {
                    year++;
                    next = calendarOf(year, 2, isLeapYear(year) ? 29 : 28);
                }
            }
        }
        // Both instants are local midnights, so a daylight saving change can make the gap 23 or 25
        // hours; rounding the division by 86,400,000 ms restores whole days.
        return Math.round((next.getTimeInMillis() - ref.getTimeInMillis()) / 86400000f);
    }

    private long diffDays(int y1, int m1, int d1, int y2, int m2, int d2) {
        long start = calendarOf(y1, m1, d1).getTimeInMillis();
        long end = calendarOf(y2, m2, d2).getTimeInMillis();
        // Rounding rather than truncating absorbs daylight saving shifts between the two local
        // midnights.
        return Math.round((end - start) / 86400000d);
    }

    private String constellationOf(int month, int day) {
        // Dates are encoded as month * 100 + day so ranges compare as integers; for example
        // January 5 is 105, which falls in the wrapping first range because 105 <= 119, giving
        // 摩羯座.
        int value = month * 100 + day;
        for (int i = 0; i < CONSTELLATIONS.length; i++) {
            int[] item = CONSTELLATIONS[i];
            int start = item[0] * 100 + item[1];
            int end = item[2] * 100 + item[3];
            // A range whose start is after its end wraps around the year end
            boolean matched = start <= end ? value >= start && value <= end : value >= start || value <= end;
            if (matched) {
                return CONSTELLATION_NAMES[i];
            }
        }
        // The twelve ranges cover every month and day, including Feb 29 (229), so this is reached
        // only for an out-of-range pair.
        return "";
    }

    private int weekdayIndex(int year, int month, int day) {
        Calendar calendar = calendarOf(year, month, day);
        // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so subtracting one gives 0 to 6,
        // matching WEEKDAYS.
        return calendar.get(Calendar.DAY_OF_WEEK) - 1;
    }

    private int daysInMonth(int year, int month) {
        // getActualMaximum on the first of the month gives its length, including 29 for a
        // leap-year February.
        return calendarOf(year, month, 1).getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    private boolean isLeapYear(int year) {
        return (year % 4 == 0 && year % 100 != 0) || year % 400 == 0;
    }

    private Calendar calendarOf(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        // Converts the 1-based month for Calendar and zeroes the time of day, so results are local
        // midnights in the default time zone and date differences come out near whole days.
        calendar.set(year, month - 1, day, 0, 0, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    private String formatDate(int year, int month, int day) {
        // Locale.US keeps the digits ASCII whatever the device locale; month and day are
        // zero-padded to two places.
        return String.format(Locale.US, "%d-%02d-%02d", year, month, day);
    }

    private void copyResult() {
        if (!hasResult) return;
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // getSystemService may return null, in which case nothing is copied and no toast is shown.
        if (clipboard == null) return;
        clipboard.setPrimaryClip(ClipData.newPlainText("age_calc_result", detailText));
        showToast("已复制结果");
    }

    private int compare(int y1, int m1, int d1, int y2, int m2, int d2) {
        // Only the sign of the result matters: positive when the first date is later, zero when
        // the dates are equal.
        if (y1 != y2) return y1 - y2;
        if (m1 != m2) return m1 - m2;
        return d1 - d2;
    }
}
