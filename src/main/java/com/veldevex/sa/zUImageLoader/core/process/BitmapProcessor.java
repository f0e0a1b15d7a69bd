/*
 * Declares a step that takes one Bitmap and returns a resulting Bitmap.
 */
package com.veldevex.sa.zUImageLoader.core.process;

import android.graphics.Bitmap;

public interface BitmapProcessor {

	Bitmap process(Bitmap bmp);
}
