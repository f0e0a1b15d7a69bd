/*
 * Callback that receives current and total progress counts for an image URI and its view.
 */
package com.veldevex.sa.zUImageLoader.core.listener;

import android.view.View;

public interface ImageLoadingProgressListener {

	void onProgressUpdate(String imageUri, View view, int current, int total);
}
