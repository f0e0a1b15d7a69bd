/*
 * Wraps each Bitmap in a WeakReference for the base cache's createReference hook, so the garbage
 * collector can reclaim an image once nothing else holds it.
 */
package com.veldevex.sa.zUImageLoader.cache.memory.impl;

import android.graphics.Bitmap;

import com.veldevex.sa.zUImageLoader.cache.memory.BaseMemoryCache;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

public class WeakMemoryCache extends BaseMemoryCache {

	@Override
	protected Reference<Bitmap> createReference(Bitmap value) {
		return new WeakReference<Bitmap>(value);
	}
}
