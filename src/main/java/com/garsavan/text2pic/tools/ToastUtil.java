/*
 * Shows the given text as a short-duration toast on the given context.
 */
package com.garsavan.text2pic.tools;

import android.content.Context;
import android.widget.Toast;

/**
 * Toast的工具类
 * 
 */
public class ToastUtil {
	public static void showToast(Context ctx, String msg) {
		Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
	}
}
