/*
 * Fixes the generic cache contract to String keys and Bitmap values.
 */
package com.veldevex.sa.zUImageLoader.cache.memory;

import android.graphics.Bitmap;

public interface MemoryCache extends MemoryCacheAware<String, Bitmap>{

}
