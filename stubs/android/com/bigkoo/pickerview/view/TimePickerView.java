// Stand-in for Android-PickerView's TimePickerView: a dialog over android.widget.DatePicker (and TimePicker when hours or minutes are asked for).
package com.bigkoo.pickerview.view;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import com.bigkoo.pickerview.listener.OnTimeSelectListener;

import java.util.Calendar;

public class TimePickerView {
    private final Context context;
    private final boolean[] type;
    private final OnTimeSelectListener listener;
    private final View.OnClickListener cancelListener;

    public TimePickerView(Context context, boolean[] type, OnTimeSelectListener listener, View.OnClickListener cancelListener) {
        this.context = context;
        this.type = type;
        this.listener = listener;
        this.cancelListener = cancelListener;
    }

    public void show() {
        final LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        final DatePicker date = new DatePicker(context);
        date.setCalendarViewShown(false);
        root.addView(date);
        final TimePicker time = new TimePicker(context);
        time.setIs24HourView(true);
        // Only hours and minutes follow type here: the date picker is always shown and the seconds
        // flag is never read, unlike the library's picker, which shows just the columns that type
        // marks true.
        if (type.length > 4 && (type[3] || type[4])) {
            root.addView(time);
        }
        new AlertDialog.Builder(context)
                .setView(root)
                .setPositiveButton("确定", (d, w) -> {
                    Calendar c = Calendar.getInstance();
                    c.clear();
                    c.set(date.getYear(), date.getMonth(), date.getDayOfMonth());
                    if (time.getParent() != null) {
                        c.set(Calendar.HOUR_OF_DAY, time.getHour());
                        c.set(Calendar.MINUTE, time.getMinute());
                    }
                    if (listener != null) {
                        listener.onTimeSelect(c.getTime(), root);
                    }
                })
                .setNegativeButton("取消", (d, w) -> {
                    if (cancelListener != null) {
                        cancelListener.onClick(root);
                    }
                })
                .show();
    }
}
