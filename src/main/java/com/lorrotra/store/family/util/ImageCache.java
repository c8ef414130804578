package com.lorrotra.store.family.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * Volley's in-memory bitmap cache: an LruCache sized as a share of the heap. Images are not kept
 * on disk here; Volley's own HTTP disk cache already holds the downloaded files.
 */
public class ImageCache implements ImageLoader.ImageCache {

	private final LruCache<String, Bitmap> mMemoryCache;

	/**
	 * Cache settings. Only the memory share is used; the disk settings are accepted and ignored.
	 */
	public static class ImageCacheParams {
		private static final float DEFAULT_MEM_CACHE_PERCENT = 0.125f;

		/** Memory cache size in KiB. */
		private int memCacheSize;

		public int diskCacheSize;
		public Bitmap.CompressFormat compressFormat;
		public boolean initDiskCacheOnCreate;

		/**
		 * uniqueName would name the disk cache folder; with memory caching only it is unused.
		 */
		public ImageCacheParams(Context context, String uniqueName) {
			setMemCacheSizePercent(DEFAULT_MEM_CACHE_PERCENT);
		}

		/**
		 * Sizes the memory cache as this fraction of the maximum heap, clamped to 0.01..0.8.
		 */
		public void setMemCacheSizePercent(float percent) {
			float p = Math.max(0.01f, Math.min(0.8f, percent));
			memCacheSize = Math.round(p * Runtime.getRuntime().maxMemory() / 1024);
		}
	}

	public ImageCache(ImageCacheParams params) {
		mMemoryCache = new LruCache<String, Bitmap>(Math.max(1, params.memCacheSize)) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return Math.max(1, bitmap.getByteCount() / 1024);
			}
		};
	}

	@Override
	public Bitmap getBitmap(String url) {
		return mMemoryCache.get(url);
	}

	@Override
	public void putBitmap(String url, Bitmap bitmap) {
		if (url != null && bitmap != null) {
			mMemoryCache.put(url, bitmap);
		}
	}
}
