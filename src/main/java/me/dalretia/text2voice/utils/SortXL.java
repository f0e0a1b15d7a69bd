/*
 * Orders Pic items newest first by the timestamp in their file names, after a ".PNG" suffix is
 * stripped. Names that fail to parse sort after the ones that do, and among themselves they sort
 * by plain string order.
 */
package me.dalretia.text2voice.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;

import me.dalretia.text2voice.entity.Pic;

public class SortXL implements Comparator {
    @Override
    public int compare(Object o1, Object o2) {
        // A new formatter is created for each comparison, so comparisons share no formatter state.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss");
        Pic pic1 = (Pic) o1;
        Pic pic2 = (Pic) o2;
        try {
            Date date1 = simpleDateFormat.parse(pic1.getName().replace(".PNG", ""));
            Date date2 = simpleDateFormat.parse(pic2.getName().replace(".PNG", ""));
            // 按文件名中的时间倒序
            return date2.compareTo(date1);
        } catch (ParseException e) {
            e.printStackTrace();
            // Unparsable names sort after parsable ones, and among themselves by name.
            boolean parsable1 = isDate(simpleDateFormat, pic1.getName());
            // Both names are checked again so the ordering is known even when only one of them
            // failed to parse. For example, a parsable name compared with an unparsable one
            // returns -1.
            boolean parsable2 = isDate(simpleDateFormat, pic2.getName());
            if (parsable1 != parsable2) {
                return parsable1 ? -1 : 1;
            }
            // Both names are unparsable here, since the try fails only when at least one of them
            // is.
            return pic1.getName().compareTo(pic2.getName());
        }
    }

    private static boolean isDate(SimpleDateFormat simpleDateFormat, String name) {
        try {
            simpleDateFormat.parse(name.replace(".PNG", ""));
            return true;
        } catch (ParseException e) {
            return false;
        }
    }
}
