/*
 * Starts the speech utility with an app id when the process starts, then configures the shared
 * image loader singleton. Screens such as LookActivity reach that loader through
 * ImageLoader.getInstance(). It gets a memory cache sized from the device's memory class, an
 * unbounded disc cache under Text2Pic/ImageCache with MD5 file names, and LIFO task order.
 * getDefaultImageOptions() supplies the default display options. All of this runs in onCreate, so
 * the loader is configured before any activity asks it to display an image.
 */
package com.garsavan.text2voice;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

import com.baidu.frontia.FrontiaApplication;
import com.iflytek.cloud.SpeechUtility;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.MemoryCacheAware;
import com.nostra13.universalimageloader.cache.memory.impl.LRULimitedMemoryCache;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.utils.StorageUtils;

import me.dalretia.text2voice.R;

public class BaseApplication extends FrontiaApplication {
	@Override
	public void onCreate() {
		super.onCreate();
		SpeechUtility.createUtility(getApplicationContext(), "appid=" + "YOUR_IFLYTEK_APP_ID");
		initImagloader(getApplicationContext());
	}
	

	private void initImagloader(Context context) {
		MemoryCacheAware<String, Bitmap> memoryCache;

		// From API 9, an LRU cache is sized at one eighth of the per-app memory class in MB. For
		// example, a 64 MB class gives 64 / 8 = 8, and 8 × 1024 × 1024 = 8,388,608 bytes. Integer
		// division floors first, so a 12 MB class gives 1 MB.
		if (Build.VERSION.SDK_INT >= 9) {
			final ActivityManager am = (ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE);
			int memoryCacheSize = (am.getMemoryClass() / 8) * 1024 * 1024;
			memoryCache = new LruMemoryCache(memoryCacheSize); 
		} else
		{
			// Older releases fall back to a fixed 2 × 1024 × 1024 = 2,097,152 byte limited cache.
			int memoryCacheSize = 1024 * 1024 * 2;
			memoryCache = new LRULimitedMemoryCache(memoryCacheSize);
		}

		// The priority is NORM_PRIORITY - 2 = 3, below normal. LIFO serves the most recently
		// requested image first. Denying multiple sizes keeps one decoded size per URI in memory.
		ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(
				context)
		.threadPriority(Thread.NORM_PRIORITY - 2)
		.memoryCache(memoryCache)
		.discCache(
				new UnlimitedDiscCache(StorageUtils.getOwnCacheDirectory(
						context, "Text2Pic/ImageCache")))
						.denyCacheImageMultipleSizesInMemory()
						.discCacheFileNameGenerator(new Md5FileNameGenerator())
						.tasksProcessingOrder(QueueProcessingType.LIFO)
						.defaultDisplayImageOptions(getDefaultImageOptions()).build();
		ImageLoader.getInstance().init(configuration);

	}

	/**
	 * Used by every displayImage call that passes no options of its own. Images are cached in
	 * memory and on disc, and the logo shows while loading. Corners are rounded with radius 5, and
	 * bitmaps decode as RGB_565, which uses 2 bytes per pixel with no alpha.
	 */
	public DisplayImageOptions getDefaultImageOptions() {
		DisplayImageOptions options = new DisplayImageOptions.Builder()
		.cacheInMemory()
		.cacheOnDisc()
		.showStubImage(R.drawable.logo)
		.displayer(new RoundedBitmapDisplayer(5))
		.bitmapConfig(Bitmap.Config.RGB_565).build();
		return options;
	}

}
