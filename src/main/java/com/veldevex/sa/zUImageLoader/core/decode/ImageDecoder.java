/*
 * Declares decoding a Bitmap from the given decoding info, which may throw IOException.
 */
package com.veldevex.sa.zUImageLoader.core.decode;

import android.graphics.Bitmap;

import java.io.IOException;

public interface ImageDecoder {

	Bitmap decode(ImageDecodingInfo imageDecodingInfo) throws IOException;
}
