/*
 * Shows a month grid of dates and the details of one selected date. month holds the shown month
 * pinned to its 1st, and selected holds the chosen day. select moves both, the arrows move only
 * month, and tapping a cell moves only selected. Every change rebuilds the grid with showMonth,
 * and showInfo rewrites the text for the selected day.
 */
package me.dalretia.text2voice.activity;

import android.app.DatePickerDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.GridLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import java.util.Calendar;
import java.util.Locale;

import me.dalretia.text2voice.R;
import me.dalretia.text2voice.base.BaseActivity;

/**
 * 万年历: one month of dates in a Sunday-first grid. Months go back and forth, the title picks any
 * date, and a tapped day shows its weekday, day of the year and distance from today.
 */
public class PerpetualCalendarActivity extends BaseActivity {

    /**
     * Indexed by DAY_OF_WEEK - 1, since Calendar numbers Sunday as 1.
     */
    private static final String[] WEEKDAYS = {"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};

    /**
     * The shown month, held at its first day.
     */
    private final Calendar month = Calendar.getInstance();
    /**
     * Starts at the current moment and keeps its time of day, but only its date is compared or
     * shown.
     */
    private final Calendar selected = Calendar.getInstance();

    private TextView tvMonth;
    private TextView tvInfo;
    private GridLayout glDays;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_perpetual_calendar);
        ((Toolbar) find(R.id.toolbar)).setNavigationOnClickListener(v -> finish());
        tvMonth = find(R.id.tv_month);
        tvInfo = find(R.id.tv_info);
        glDays = find(R.id.gl_days);
        find(R.id.tv_prev).setOnClickListener(v -> moveMonth(-1));
        find(R.id.tv_next).setOnClickListener(v -> moveMonth(1));
        find(R.id.tv_today).setOnClickListener(v -> select(Calendar.getInstance()));
        // The picker opens on the selected date. The chosen day keeps the current time of day,
        // which sameDay and startOfDay both ignore.
        tvMonth.setOnClickListener(v -> new DatePickerDialog(this, (view, y, m, d) -> {
            Calendar day = Calendar.getInstance();
            day.set(y, m, d);
            select(day);
        }, selected.get(Calendar.YEAR), selected.get(Calendar.MONTH), selected.get(Calendar.DAY_OF_MONTH)).show());
        select(Calendar.getInstance());
    }

    private void moveMonth(int step) {
        // showMonth pins the 1st again after the step and redraws. selected is left alone, so the
        // details text still describes the earlier day.
        month.add(Calendar.MONTH, step);
        showMonth();
    }

    private void select(Calendar day) {
        selected.setTimeInMillis(day.getTimeInMillis());
        month.setTimeInMillis(day.getTimeInMillis());
        showMonth();
        showInfo();
    }

    private void showMonth() {
        month.set(Calendar.DAY_OF_MONTH, 1);
        tvMonth.setText(String.format(Locale.CHINA, "%d年%d月", month.get(Calendar.YEAR), month.get(Calendar.MONTH) + 1));
        glDays.removeAllViews();
        // Blank cells up to the weekday of the 1st.
        int blanks = month.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
        int days = month.getActualMaximum(Calendar.DAY_OF_MONTH);
        Calendar today = Calendar.getInstance();
        for (int i = 0; i < blanks + days; i++) {
            TextView cell = new TextView(this);
            GridLayout.LayoutParams params = new GridLayout.LayoutParams(
                    GridLayout.spec(GridLayout.UNDEFINED), GridLayout.spec(GridLayout.UNDEFINED, 1f));
            // Width 0 with column weight 1 shares the row width evenly among the columns. The 44
            // dp height is converted to pixels with the screen density.
            params.width = 0;
            params.height = Math.round(44 * getResources().getDisplayMetrics().density);
            cell.setLayoutParams(params);
            cell.setGravity(Gravity.CENTER);
            if (i >= blanks) {
                final int dayOfMonth = i - blanks + 1;
                cell.setText(String.valueOf(dayOfMonth));
                // Each cell gets its own copy, because the click listener below keeps it.
                Calendar day = (Calendar) month.clone();
                day.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                int weekday = day.get(Calendar.DAY_OF_WEEK);
                // Saturdays and Sundays get the error text colour.
                cell.setTextColor(weekday == Calendar.SUNDAY || weekday == Calendar.SATURDAY
                        ? ContextCompat.getColor(this, R.color.tools_error_text)
                        : ContextCompat.getColor(this, R.color.tool_title_text));
                // When the selected day is also today, the selected style wins.
                if (sameDay(day, selected)) {
                    cell.setBackgroundResource(R.drawable.tools_day_selected);
                    cell.setTypeface(Typeface.DEFAULT_BOLD);
                } else if (sameDay(day, today)) {
                    cell.setBackgroundResource(R.color.tools_today);
                }
                cell.setOnClickListener(v -> {
                    // Only selected changes here. month stays, so the same month is redrawn with
                    // the new highlight.
                    selected.setTimeInMillis(day.getTimeInMillis());
                    showMonth();
                    showInfo();
                });
            }
            glDays.addView(cell);
        }
    }

    private void showInfo() {
        Calendar today = Calendar.getInstance();
        // Both ends are midnight, and rounding absorbs an hour gained or lost. For example, three
        // days across the start of summer time are 71 hours, or 2.96 days, which rounds to 3.
        long diff = Math.round((startOfDay(selected) - startOfDay(today)) / 86400000.0);
        String distance = diff == 0 ? "今天" : diff > 0 ? diff + "天后" : -diff + "天前";
        // The week of the year follows the week rules of the default locale that
        // Calendar.getInstance picked up. A negative distance is shown as a positive count
        // followed by 天前.
        tvInfo.setText(String.format(Locale.CHINA, "%d年%02d月%02d日 %s\n%d年第%d天，第%d周\n%s",
                selected.get(Calendar.YEAR), selected.get(Calendar.MONTH) + 1, selected.get(Calendar.DAY_OF_MONTH),
                WEEKDAYS[selected.get(Calendar.DAY_OF_WEEK) - 1], selected.get(Calendar.YEAR),
                selected.get(Calendar.DAY_OF_YEAR), selected.get(Calendar.WEEK_OF_YEAR), distance));
    }

    private static boolean sameDay(Calendar a, Calendar b) {
        // Year plus day of year identifies a date while ignoring the time of day.
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Midnight in the local zone, so that a summer-time change still counts whole days.
     */
    private static long startOfDay(Calendar day) {
        Calendar c = (Calendar) day.clone();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }
}
