/*
 * Reduces an ImageView scale type to two modes: the FIT types and CENTER_INSIDE become FIT_INSIDE,
 * while MATRIX, CENTER, CENTER_CROP and any other value become CROP.
 */
package com.veldevex.sa.zUImageLoader.core.assist;

import android.widget.ImageView;

public enum ViewScaleType {

	FIT_INSIDE,

	CROP;

	public static ViewScaleType fromImageView(ImageView imageView) {
		switch (imageView.getScaleType()) {
			case FIT_CENTER:
			case FIT_XY:
			case FIT_END:
			case FIT_START:
			case CENTER_INSIDE:
				return FIT_INSIDE;
			case MATRIX:
			case CENTER:
			case CENTER_CROP:
			default:
				return CROP;
		}
	}
}
