/*
 * An Android screen that converts a typed number from one unit to another within a chosen
 * category, such as length or data size. Unit tables map each category id to a list of units whose
 * ratio leads to a shared base unit. Tapping a category card resets the from and to indices, and
 * every text edit, unit pick or swap reruns calculate, which updates both the result view and
 * outputValue. Temperature skips the ratios and converts through Celsius instead. The swap and
 * copy actions both read outputValue as shared state.
 */
package me.dalretia.text2voice.activity;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.dalretia.text2voice.R;
import me.dalretia.text2voice.base.BaseActivity;

public class UnitConvertActivity extends BaseActivity {

    private EditText etValue;
    private TextView tvFromLabel, tvFromSymbol, tvToLabel, tvToSymbol, tvResult;

    /**
     * One selectable unit: calculate and the temperature helpers compare its id, while the label
     * and symbol are shown in the pickers and header views.
     */
    private static class Unit {
        final String id;
        final String label;
        final String symbol;
        // Multiplier converting one of this unit into the category's base unit
        final double ratio;

        Unit(String id, String label, String symbol, double ratio) {
            this.id = id;
            this.label = label;
            this.symbol = symbol;
            this.ratio = ratio;
        }
    }

    private static class Category {
        final String id;
        final String name;
        final String desc;

        Category(String id, String name, String desc) {
            this.id = id;
            this.name = name;
            this.desc = desc;
        }
    }

    /**
     * Array order sets the grid order and the index passed to selectCategory; each id must match a
     * key in unitGroups, or that category gets an empty unit list and shows "—".
     */
    private static final Category[] CATEGORIES = {
            new Category("length", "长度", "米、千米、英寸等"),
            new Category("weight", "重量", "千克、斤、磅等"),
            new Category("area", "面积", "平方米、亩、公顷等"),
            new Category("volume", "体积", "升、毫升、立方米等"),
            new Category("temperature", "温度", "摄氏度、华氏度等"),
            new Category("speed", "速度", "米/秒、千米/时等"),
            new Category("time", "时间", "秒、分、时、天等"),
            new Category("data", "数据", "字节、KB、MB、GB等"),
    };

    private static final String[] USAGE_NOTES = {
            "选择换算类型，输入数值即可实时得到结果。",
            "支持长度、重量、面积、体积、温度、速度、时间、数据等常用单位。",
            "数据单位含十进制(KB/MB/GB)与二进制(KiB/MiB/GiB)两套标准。",
            "点击中间按钮可快速交换源单位与目标单位。",
            "所有换算均在本地完成，不会上传任何数据。",
    };

    /**
     * Filled once by initUnits, keyed by category id; each list's order is the order the picker
     * shows and the order the indices refer to.
     */
    private final Map<String, List<Unit>> unitGroups = new HashMap<>();
    private final List<CategoryHolder> categoryHolders = new ArrayList<>();
    private String categoryId = "length";
    private List<Unit> currentUnits = new ArrayList<>();
    /**
     * Indices into currentUnits; the defaults 0 and 1 pick the first two units of a category.
     */
    private int fromIndex = 0;
    private int toIndex = 1;
    /**
     * Last formatted result: empty when there is nothing to show, or the invalid-value marker
     * string; swapUnits and copyResult both branch on it.
     */
    private String outputValue = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unit_convert);

        Toolbar toolbar = find(R.id.toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());

        // Must run before selectCategory(0) below, which reads unitGroups.
        initUnits();

        etValue = find(R.id.et_value);
        tvFromLabel = find(R.id.tv_from_label);
        tvFromSymbol = find(R.id.tv_from_symbol);
        tvToLabel = find(R.id.tv_to_label);
        tvToSymbol = find(R.id.tv_to_symbol);
        tvResult = find(R.id.tv_result);

        find(R.id.ll_from_unit).setOnClickListener(v -> showUnitPicker(true));
        find(R.id.ll_to_unit).setOnClickListener(v -> showUnitPicker(false));
        find(R.id.iv_swap).setOnClickListener(v -> swapUnits());
        find(R.id.btn_copy).setOnClickListener(v -> copyResult());

        // The grid must exist before selectCategory runs, because selectCategory highlights cards
        // through categoryHolders.
        buildCategoryGrid();
        buildUsageNotes();

        // Runs before the watcher is attached; the input is still empty at this point, so
        // calculate only shows "—".
        selectCategory(0);

        // Any change to the text, including the setText call in swapUnits, triggers a
        // recalculation through afterTextChanged.
        etValue.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                calculate();
            }
        });
    }

    private void initUnits() {
        // Length ratios are in metres, e.g. a zhang is 10/3 ≈ 3.333 m and a cun is 1/30 m.
        unitGroups.put("length", units(
                new Unit("m", "米", "m", 1),
                new Unit("km", "千米", "km", 1000),
                new Unit("cm", "厘米", "cm", 0.01),
                new Unit("mm", "毫米", "mm", 0.001),
                new Unit("inch", "英寸", "in", 0.0254),
                new Unit("ft", "英尺", "ft", 0.3048),
                new Unit("yd", "码", "yd", 0.9144),
                new Unit("mile", "英里", "mi", 1609.344),
                new Unit("nmi", "海里", "nmi", 1852),
                new Unit("li", "里", "里", 500),
                new Unit("zhang", "丈", "丈", 10 / 3d),
                new Unit("chi", "尺", "尺", 1 / 3d),
                new Unit("cun", "寸", "寸", 1 / 30d)
        ));
        unitGroups.put("weight", units(
                new Unit("kg", "千克", "kg", 1),
                new Unit("g", "克", "g", 0.001),
                new Unit("mg", "毫克", "mg", 1e-6),
                new Unit("t", "吨", "t", 1000),
                new Unit("jin", "斤", "斤", 0.5),
                new Unit("liang", "两", "两", 0.05),
                new Unit("lb", "磅", "lb", 0.45359237),
                new Unit("oz", "盎司", "oz", 0.028349523125)
        ));
        unitGroups.put("area", units(
                new Unit("m2", "平方米", "m²", 1),
                new Unit("km2", "平方千米", "km²", 1_000_000),
                new Unit("cm2", "平方厘米", "cm²", 0.0001),
                new Unit("ha", "公顷", "ha", 10000),
                new Unit("mu", "亩", "亩", 2000 / 3d),
                new Unit("acre", "英亩", "acre", 4046.8564224),
                new Unit("sqft", "平方英尺", "ft²", 0.09290304)
        ));
        unitGroups.put("volume", units(
                new Unit("l", "升", "L", 1),
                new Unit("ml", "毫升", "mL", 0.001),
                new Unit("m3", "立方米", "m³", 1000),
                new Unit("gal", "加仑(美)", "gal", 3.785411784),
                new Unit("floz", "液体盎司(美)", "fl oz", 0.0295735295625)
        ));
        // The ratios here are placeholders set to 1, since calculate routes temperature through
        // toCelsius and fromCelsius instead.
        unitGroups.put("temperature", units(
                new Unit("c", "摄氏度", "°C", 1),
                new Unit("f", "华氏度", "°F", 1),
                new Unit("k", "开尔文", "K", 1)
        ));
        unitGroups.put("speed", units(
                new Unit("mps", "米/秒", "m/s", 1),
                new Unit("kmph", "千米/时", "km/h", 1000 / 3600d),
                new Unit("mph", "英里/时", "mph", 0.44704),
                new Unit("knot", "节", "kn", 0.514444444)
        ));
        // Base unit is the second; month and year use fixed 30 and 365 day lengths, e.g. 30 ×
        // 86,400 = 2,592,000 s.
        unitGroups.put("time", units(
                new Unit("ms", "毫秒", "ms", 0.001),
                new Unit("s", "秒", "s", 1),
                new Unit("min", "分钟", "min", 60),
                new Unit("h", "小时", "h", 3600),
                new Unit("day", "天", "d", 86_400),
                new Unit("week", "周", "wk", 604_800),
                new Unit("month", "月", "月(30天)", 2_592_000),
                new Unit("year", "年", "年(365天)", 31_536_000)
        ));
        // Base unit is the byte, so a bit is 0.125. The TiB product starts with 1024L so it is
        // computed in long, because 1024^4 = 1,099,511,627,776 would overflow int.
        unitGroups.put("data", units(
                new Unit("bit", "比特", "bit", 0.125),
                new Unit("b", "字节", "B", 1),
                new Unit("kb", "千字节", "KB", 1000),
                new Unit("mb", "兆字节", "MB", 1_000_000),
                new Unit("gb", "吉字节", "GB", 1_000_000_000),
                new Unit("tb", "太字节", "TB", 1_000_000_000_000L),
                new Unit("kib", "二进制千字节", "KiB", 1024),
                new Unit("mib", "二进制兆字节", "MiB", 1024 * 1024),
                new Unit("gib", "二进制吉字节", "GiB", 1024 * 1024 * 1024L),
                new Unit("tib", "二进制太字节", "TiB", 1024L * 1024 * 1024 * 1024)
        ));
    }

    /**
     * Copies the varargs into an ArrayList so each category gets its own growable list.
     */
    private List<Unit> units(Unit... units) {
        List<Unit> list = new ArrayList<>();
        for (Unit unit : units) {
            list.add(unit);
        }
        return list;
    }

    private void buildCategoryGrid() {
        LinearLayout container = find(R.id.ll_categories);
        categoryHolders.clear();
        // Lays out two cards per row, so the eight categories give four rows.
        for (int i = 0; i < CATEGORIES.length; i += 2) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            for (int col = 0; col < 2; col++) {
                int idx = i + col;
                // When the category count is odd, a weighted empty view fills the second slot so
                // the last card keeps half the row width.
                if (idx >= CATEGORIES.length) {
                    View empty = new View(this);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            0, 1, 1f);
                    params.setMargins(dp(4), 0, dp(4), 0);
                    row.addView(empty, params);
                    continue;
                }

                LinearLayout card = new LinearLayout(this);
                card.setOrientation(LinearLayout.VERTICAL);
                card.setPadding(dp(10), dp(10), dp(10), dp(10));
                card.setBackgroundResource(R.drawable.bg_unit_category_normal);

                TextView name = new TextView(this);
                name.setText(CATEGORIES[idx].name);
                name.setTextSize(14);
                name.setTextColor(getResources().getColor(R.color.tool_title_text));
                name.setTypeface(Typeface.DEFAULT_BOLD);
                card.addView(name);

                TextView desc = new TextView(this);
                desc.setText(CATEGORIES[idx].desc);
                desc.setTextSize(11);
                desc.setTextColor(getResources().getColor(R.color.tool_tip_text));
                LinearLayout.LayoutParams descParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
                descParams.topMargin = dp(3);
                card.addView(desc, descParams);

                // idx is a new local in each iteration, so each listener captures its own category
                // index.
                card.setOnClickListener(v -> selectCategory(idx));

                LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
                cardParams.setMargins(dp(4), dp(4), dp(4), dp(4));
                row.addView(card, cardParams);

                // Filler views are not added here, so holder position i always matches
                // CATEGORIES[i], which selectCategory relies on.
                categoryHolders.add(new CategoryHolder(card, name));
            }
            container.addView(row);
        }
    }

    private static class CategoryHolder {
        final LinearLayout root;
        final TextView name;

        CategoryHolder(LinearLayout root, TextView name) {
            this.root = root;
            this.name = name;
        }
    }

    private void buildUsageNotes() {
        LinearLayout container = find(R.id.ll_usage);
        for (int i = 0; i < USAGE_NOTES.length; i++) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);

            View dot = new View(this);
            GradientDrawable dotBg = new GradientDrawable();
            dotBg.setShape(GradientDrawable.OVAL);
            dotBg.setColor(0xFFB7C0CF);
            dot.setBackground(dotBg);
            LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(dp(5), dp(5));
            dotParams.topMargin = dp(8);
            dotParams.rightMargin = dp(8);
            row.addView(dot, dotParams);

            TextView note = new TextView(this);
            note.setText(USAGE_NOTES[i]);
            note.setTextSize(12);
            note.setTextColor(getResources().getColor(R.color.tool_item_text));
            note.setLineSpacing(dp(3), 1f);
            LinearLayout.LayoutParams noteParams = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            row.addView(note, noteParams);

            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Every row except the last gets a bottom gap, so no extra space is left under the
            // list.
            if (i != USAGE_NOTES.length - 1) {
                rowParams.bottomMargin = dp(6);
            }
            container.addView(row, rowParams);
        }
    }

    /**
     * Highlights the card at index, loads that category's units, resets both indices and
     * recomputes. The indices are reset because the previous values may be out of range for the
     * new list.
     */
    private void selectCategory(int index) {
        categoryId = CATEGORIES[index].id;
        for (int i = 0; i < categoryHolders.size(); i++) {
            CategoryHolder holder = categoryHolders.get(i);
            boolean active = i == index;
            holder.root.setBackgroundResource(active
                    ? R.drawable.bg_unit_category_active
                    : R.drawable.bg_unit_category_normal);
            holder.name.setTextColor(getResources().getColor(active
                    ? R.color.tool_blue
                    : R.color.tool_title_text));
        }
        // A category id with no entry in unitGroups falls back to an empty list, so the later
        // isEmpty checks still work and nothing is dereferenced on null.
        currentUnits = unitGroups.get(categoryId);
        if (currentUnits == null) {
            currentUnits = new ArrayList<>();
        }
        fromIndex = 0;
        // A category with a single unit gets 0 for both indices instead of pointing past the end
        // of the list.
        toIndex = currentUnits.size() > 1 ? 1 : 0;
        updateUnitViews();
        calculate();
    }

    private void showUnitPicker(boolean from) {
        if (currentUnits.isEmpty()) return;
        String[] labels = new String[currentUnits.size()];
        for (int i = 0; i < currentUnits.size(); i++) {
            Unit unit = currentUnits.get(i);
            labels[i] = unit.label + "（" + unit.symbol + "）";
        }
        // Preselects the current unit for whichever side was tapped.
        int choice = from ? fromIndex : toIndex;
        new AlertDialog.Builder(this)
                .setTitle(from ? "选择来源单位" : "选择目标单位")
                .setSingleChoiceItems(labels, choice, (dialog, which) -> {
                    if (from) {
                        fromIndex = which;
                    } else {
                        toIndex = which;
                    }
                    updateUnitViews();
                    calculate();
                    dialog.dismiss();
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void updateUnitViews() {
        if (currentUnits.isEmpty()) return;
        // Clamps stale indices to valid defaults before reading the list, using the same rule as
        // selectCategory.
        if (fromIndex < 0 || fromIndex >= currentUnits.size()) {
            fromIndex = 0;
        }
        if (toIndex < 0 || toIndex >= currentUnits.size()) {
            toIndex = currentUnits.size() > 1 ? 1 : 0;
        }
        Unit from = currentUnits.get(fromIndex);
        Unit to = currentUnits.get(toIndex);
        tvFromLabel.setText(from.label);
        tvFromSymbol.setText(from.symbol);
        tvToLabel.setText(to.label);
        tvToSymbol.setText(to.symbol);
    }

    private void swapUnits() {
        int tmp = fromIndex;
        fromIndex = toIndex;
        toIndex = tmp;
        updateUnitViews();
        // When a valid result exists, it becomes the new input, so the reverse conversion
        // round-trips. For example, 1 km→m shows 1000; after the swap the input is 1000 in m→km,
        // which gives 1. The setText call recalculates through the text watcher.
        String current = outputValue;
        if (!current.isEmpty() && !"无效数值".equals(current)) {
            etValue.setText(current);
            // Moves the cursor to the end of the newly inserted text.
            etValue.setSelection(etValue.getText().length());
        } else {
            calculate();
        }
    }

    private void calculate() {
        if (currentUnits.isEmpty()) {
            outputValue = "";
            tvResult.setText("—");
            return;
        }
        String raw = etValue.getText().toString().trim();
        // A lone "-" or "." is treated as unfinished typing and shows "—" instead of the invalid
        // marker.
        if (raw.isEmpty() || "-".equals(raw) || ".".equals(raw)) {
            outputValue = "";
            tvResult.setText("—");
            return;
        }

        double input;
        try {
            input = Double.parseDouble(raw);
        } catch (NumberFormatException e) {
            // The marker is stored in outputValue too, so that swapUnits and copyResult can
            // recognise and skip it.
            outputValue = "无效数值";
            tvResult.setText("无效数值");
            return;
        }

        // Defensive range check so the get calls below cannot throw.
        if (fromIndex < 0 || fromIndex >= currentUnits.size()
                || toIndex < 0 || toIndex >= currentUnits.size()) {
            outputValue = "";
            tvResult.setText("—");
            return;
        }

        Unit from = currentUnits.get(fromIndex);
        Unit to = currentUnits.get(toIndex);
        double result;

        // Identical units return the input unchanged, which skips both the ratio arithmetic and
        // the Celsius round trip.
        if (from.id.equals(to.id)) {
            result = input;
        } else if ("temperature".equals(categoryId)) {
            double celsius = toCelsius(input, from.id);
            result = fromCelsius(celsius, to.id);
        } else {
            // Converts to the base unit and then out of it, e.g. 5 ft→m is 5 × 0.3048 / 1 = 1.524.
            result = (input * from.ratio) / to.ratio;
        }

        outputValue = formatResult(result);
        tvResult.setText(outputValue);
    }

    /**
     * Any id other than "f" or "k" is treated as already Celsius. Example: 212 °F gives (212 − 32)
     * × 5 / 9 = 100.
     */
    private double toCelsius(double value, String unitId) {
        if ("f".equals(unitId)) {
            return (value - 32) * 5 / 9;
        }
        if ("k".equals(unitId)) {
            return value - 273.15;
        }
        return value;
    }

    /**
     * Inverse of toCelsius; e.g. 100 °C gives 373.15 K, or 100 × 9 / 5 + 32 = 212 °F.
     */
    private double fromCelsius(double value, String unitId) {
        if ("f".equals(unitId)) {
            return value * 9 / 5 + 32;
        }
        if ("k".equals(unitId)) {
            return value + 273.15;
        }
        return value;
    }

    private String formatResult(double value) {
        // Overflowing or undefined results, such as a huge input multiplied by a large ratio,
        // become the invalid marker.
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return "无效数值";
        }
        // Zero returns early and never reaches the magnitude tests below, since Math.abs(0) is
        // less than 1e-8.
        if (value == 0) {
            return "0";
        }
        double abs = Math.abs(value);
        String text;
        // Very large or very small magnitudes use six-decimal scientific notation, e.g. 1 TB in
        // bytes prints as "1.000000e+12".
        if (abs >= 1e10 || abs < 1e-8) {
            text = String.format(Locale.US, "%.6e", value);
        } else {
            // new BigDecimal(double) keeps the exact binary value, so rounding to 12 significant
            // digits hides floating-point noise. Stripping zeros and using plain notation gives,
            // e.g., 1 km/h → m/s = 0.2777777777777778 → "0.277777777778".
            BigDecimal decimal = new BigDecimal(value);
            decimal = decimal.round(new MathContext(12));
            text = decimal.stripTrailingZeros().toPlainString();
        }
        return text;
    }

    private void copyResult() {
        // Copies nothing when there is no result or only the invalid marker.
        if (outputValue.isEmpty() || "无效数值".equals(outputValue)) {
            return;
        }
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // getSystemService may return null, so the copy is skipped rather than crashing.
        if (clipboard == null) return;
        clipboard.setPrimaryClip(ClipData.newPlainText("unit_convert_result", outputValue));
        showToast("已复制结果");
    }

    /**
     * Converts density-independent pixels to pixels, rounding to the nearest pixel; e.g. density
     * 2.75 turns dp(5) into 13.75, which rounds to 14.
     */
    private int dp(int value) {
        float d = getResources().getDisplayMetrics().density;
        return Math.round(value * d);
    }
}
