/*
 * Tests six tool activities under Robolectric with no server: random numbers, unit conversion, age
 * between two dates, coin flips, dice rolls and a month calendar. Each activity is opened with an
 * explicit intent through open; fill types into an EditText, and text and count read a TextView
 * back. Date rows are answered through pick, which takes a 1-based month and converts it for
 * DatePickerDialog. Flips and rolls run on the main looper, so the tests advance it two seconds
 * before reading results.
 */
package me.dalretia.text2voice.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;


import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import me.dalretia.text2voice.R;
import me.dalretia.text2voice.activity.AgeCalcActivity;
import me.dalretia.text2voice.activity.CoinFlipActivity;
import me.dalretia.text2voice.activity.DiceRollActivity;
import me.dalretia.text2voice.activity.PerpetualCalendarActivity;
import me.dalretia.text2voice.activity.RandomNumberActivity;
import me.dalretia.text2voice.activity.UnitConvertActivity;
import me.dalretia.text2voice.base.BaseApplication;

/** The small tools of the tools page: two inputs each, and what each refuses. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class CalculatorsTest {

    @Test
    public void randomNumbersStayInTheirRange() {
        RandomNumberActivity a = open(RandomNumberActivity.class);
        fill(a, R.id.et_min, "7");
        fill(a, R.id.et_max, "7");
        fill(a, R.id.et_count, "3");
        a.findViewById(R.id.tv_generate).performClick();
        // With min and max both 7 and repeats allowed, three numbers can only be "7, 7, 7".
        assertEquals("7, 7, 7", text(a, R.id.tv_result));

        // After switching to unique numbers, drawing four from 1 to 4 must use each value once,
        // and the expected text shows them in ascending order.
        a.findViewById(R.id.tv_repeat_unique).performClick();
        fill(a, R.id.et_min, "1");
        fill(a, R.id.et_max, "4");
        fill(a, R.id.et_count, "4");
        a.findViewById(R.id.tv_generate).performClick();
        assertEquals("1, 2, 3, 4", text(a, R.id.tv_result));

        // The count stays 4 from before; a min greater than the max shows the error and hides the
        // result block.
        fill(a, R.id.et_min, "10");
        fill(a, R.id.et_max, "1");
        a.findViewById(R.id.tv_generate).performClick();
        assertEquals("最小值不能大于最大值", text(a, R.id.tv_error));
        assertEquals(View.GONE, a.findViewById(R.id.ll_result).getVisibility());
    }

    @Test
    public void unitsConvert() {
        UnitConvertActivity a = open(UnitConvertActivity.class);
        fill(a, R.id.et_value, "1500");
        // 1500 metres divided by 1000 is 1.5 kilometres.
        assertEquals("1.5", text(a, R.id.tv_result));    // 米 -> 千米

        // The temperature card: third row, first column.
        ((ViewGroup) ((ViewGroup) a.findViewById(R.id.ll_categories)).getChildAt(2)).getChildAt(0).performClick();
        fill(a, R.id.et_value, "100");
        // 100 × 9 / 5 + 32 = 212.
        assertEquals("212", text(a, R.id.tv_result));    // 摄氏度 -> 华氏度

        // "1.2.3" is not a number, so the result field shows the invalid-value text rather than a
        // number.
        fill(a, R.id.et_value, "1.2.3");
        assertEquals("无效数值", text(a, R.id.tv_result));
    }

    @Test
    public void ageFromTwoDates() {
        AgeCalcActivity a = open(AgeCalcActivity.class);
        pick(a, R.id.ll_ref, 2024, 3, 10);
        pick(a, R.id.ll_birth, 1990, 5, 20);
        // 1990-05-20 to 2023-05-20 is 33 years, to 2024-02-20 is 9 more months, and from there to
        // 2024-03-10 is 19 days, since February 2024 has 29.
        assertEquals("33岁 9个月 19天", text(a, R.id.tv_exact));

        pick(a, R.id.ll_ref, 2024, 3, 1);
        pick(a, R.id.ll_birth, 2000, 1, 31);    // born on a day that February lacks
        // 2000-01-31 to 2024-01-31 is 24 years; one month later would be a 31 February, so the
        // expected answer is 1 month and 1 day, up to 2024-03-01.
        assertEquals("24岁 1个月 1天", text(a, R.id.tv_exact));

        // Birth is set before the reference here so that no intermediate pair has birth after
        // reference.
        pick(a, R.id.ll_birth, 2000, 1, 1);
        pick(a, R.id.ll_ref, 2024, 1, 1);
        assertEquals("24岁 0个月 0天", text(a, R.id.tv_exact));
        // 24 × 365 = 8760, plus the leap days of 2000, 2004, 2008, 2012, 2016 and 2020, gives 8766
        // days.
        assertEquals("8766", text(a, R.id.tv_stat_days));

        pick(a, R.id.ll_ref, 1999, 12, 31);
        assertEquals("出生日期不能晚于计算日期", text(a, R.id.tv_error));
        // A reference before the birth date shows the error and hides the result card.
        assertEquals(View.GONE, a.findViewById(R.id.card_result).getVisibility());
    }

    @Test
    public void coinFlipsCountAndATapMidFlipIsIgnored() {
        CoinFlipActivity a = open(CoinFlipActivity.class);
        a.findViewById(R.id.tv_flip).performClick();
        // A second tap while the coin is still turning must not start another flip, so the total
        // after idling is 1.
        a.findViewById(R.id.tv_flip).performClick();    // still turning
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(1, count(a, R.id.tv_heads_count) + count(a, R.id.tv_tails_count));
        // The side text must name exactly one of the two faces.
        assertTrue(text(a, R.id.tv_side).matches("结果：[正反]面"));

        a.findViewById(R.id.tv_flip).performClick();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(2, count(a, R.id.tv_heads_count) + count(a, R.id.tv_tails_count));
    }

    @Test
    public void diceRollsCountAndATapMidRollIsIgnored() {
        DiceRollActivity a = open(DiceRollActivity.class);
        a.findViewById(R.id.tv_roll).performClick();
        a.findViewById(R.id.tv_roll).performClick();    // still rolling
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(text(a, R.id.tv_result).matches("点数 [1-6]"));
        a.findViewById(R.id.tv_roll).performClick();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        int total = 0;
        // Each stats line holds a face and its count after the full-width colon "："; summing the
        // counts gives the number of rolls, 2, since the tap during the roll is ignored.
        for (String line : text(a, R.id.tv_stats).split("\n")) {
            total += Integer.parseInt(line.substring(line.indexOf('：') + 1));
        }
        assertEquals(2, total);
    }

    @Test
    public void calendarShowsMonthLengthsAndPickedDays() {
        PerpetualCalendarActivity a = open(PerpetualCalendarActivity.class);
        a.findViewById(R.id.tv_month).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months are 0-based, so Calendar.FEBRUARY is used directly here, whereas
        // pick subtracts 1.
        picker.updateDate(2024, Calendar.FEBRUARY, 29);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("2024年2月", text(a, R.id.tv_month));
        assertEquals(29, days(a));
        // 29 February 2024 is day 31 + 29 = 60 of the year.
        assertTrue(text(a, R.id.tv_info).startsWith("2024年02月29日 星期四\n2024年第60天"));

        a.findViewById(R.id.tv_prev).performClick();
        a.findViewById(R.id.tv_next).performClick();
        a.findViewById(R.id.tv_next).performClick();
        // Back to January, then forward twice, ends in March, which has 31 days.
        assertEquals("2024年3月", text(a, R.id.tv_month));
        assertEquals(31, days(a));
    }

    private static <T extends Activity> T open(Class<T> cls) {
        // An explicit intent built on the application context, so each activity sees the same kind
        // of intent in every test.
        return Robolectric.buildActivity(cls, new Intent(RuntimeEnvironment.getApplication(), cls)).setup().get();
    }

    private static void fill(Activity a, int id, String value) {
        ((EditText) a.findViewById(id)).setText(value);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static int count(Activity a, int id) {
        return Integer.parseInt(text(a, id));
    }

    /** Taps a date row and answers its picker. */
    private static void pick(Activity a, int row, int year, int month, int day) {
        a.findViewById(row).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month is 1-based in callers, for example 3 for March, and updateDate needs 0-based,
        // so 3 becomes 2.
        picker.updateDate(year, month - 1, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button's result may be posted, so the looper is idled before the screen is
        // read.
        ShadowLooper.idleMainLooper();
    }

    /** Day cells of the shown month (the blank cells before the 1st have no text). */
    private static int days(Activity a) {
        ViewGroup grid = a.findViewById(R.id.gl_days);
        int n = 0;
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Each cell of the grid is cast to TextView, so every child of gl_days must be a
            // TextView.
            if (((TextView) grid.getChildAt(i)).getText().length() > 0) {
                n++;
            }
        }
        return n;
    }
}
