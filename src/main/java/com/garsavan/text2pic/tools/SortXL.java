/*
 * Orders Pic items newest first by reading each name, with any ".PNG" text removed, as a timestamp
 * in the yyyy-MM-dd_HH_mm_ss pattern.
 */
package com.garsavan.text2pic.tools;

import com.garsavan.text2pic.entity.Pic;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;

/**
 * 排序
 */
public class SortXL implements Comparator {

    @Override
    public int compare(Object i, Object j) {
	int result = 0;
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss");
	Pic o1 = (Pic) i;
	Pic o2 = (Pic) j;
	try {
	    Date d1 = sdf.parse(o1.getName().replace(".PNG", ""));
	    Date d2 = sdf.parse(o2.getName().replace(".PNG", ""));
	    // The arguments are swapped on purpose, so a later timestamp sorts before an earlier one.
	    result = d2.compareTo(d1);
	} catch (ParseException e) {
	    e.printStackTrace();
	}
	// If either name fails to parse, the error is printed and the pair counts as equal (0).
	return result;
    }

}
