/*
 * Callback contract for one image load: its start, failure with a reason, completion with the
 * bitmap, or cancellation, each given the URI and target view.
 */
package com.veldevex.sa.zUImageLoader.core.listener;

import android.graphics.Bitmap;
import android.view.View;

import com.veldevex.sa.zUImageLoader.core.assist.FailReason;

public interface ImageLoadingListener {

	void onLoadingStarted(String imageUri, View view);

	void onLoadingFailed(String imageUri, View view, FailReason failReason);

	void onLoadingComplete(String imageUri, View view, Bitmap loadedImage);

	void onLoadingCancelled(String imageUri, View view);
}
