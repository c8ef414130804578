/*
 * In-memory bitmap cache keyed by URL for Volley's ImageLoader. ImageCacheParams turns a heap
 * share into a size in KiB, and the LruCache measures each bitmap in KiB too, dropping the least
 * recently used ones once that size is passed.
 */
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
		/** Memory cache size in KiB. */
		private int memCacheSize;

		public int diskCacheSize;
		public Bitmap.CompressFormat compressFormat;
		public boolean initDiskCacheOnCreate;

		/**
		 * uniqueName would name the disk cache folder; with memory caching only it is unused.
		 */
		public ImageCacheParams(Context context, String uniqueName) {
		}

		/**
		 * Sizes the memory cache as this fraction of the maximum heap.
		 */
		public void setMemCacheSizePercent(float percent) {
			// Example: 0.25 of a 256 MiB heap gives 0.25 × 268435456 / 1024 = 65536 KiB.
			memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
		}
	}

	public ImageCache(ImageCacheParams params) {
		// setMemCacheSizePercent must have been called with a share that gives at least 1 KiB,
		// since LruCache rejects a maximum size of 0.
		mMemoryCache = new LruCache<String, Bitmap>(params.memCacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// Rounded down to KiB to match the cache size: a 100x100 ARGB_8888 bitmap is 40000
				// bytes, so it counts 39, and anything under 1 KiB still counts 1.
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
		mMemoryCache.put(url, bitmap);
	}
}
