/*
 * Builds one Volley request queue and an image loader on top of it, backed by an ImageCache with
 * memory and disk settings under the "images" directory. All objects are created in the
 * constructor, so each getter returns the same instance for the manager's lifetime.
 */
package com.lorrotra.store.family;

import android.content.Context;
import android.graphics.Bitmap;

import com.android.volley.Cache;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.lorrotra.store.family.util.ImageCache;

public class VolleyManager {
	/**
	 * 150 × 1024 × 1024 = 157,286,400 bytes for the image disk cache.
	 */
	private static final int DISK_CACHE_SIZE = 1024 * 1024 * 150;
	private RequestQueue mRequestQueue;
	private ImageCache mImageCache;
	private ImageCache.ImageCacheParams mImageCacheParams;
	private ImageLoader mImageLoader;
	private static final String IMAGE_CACHE_DIR = "images";
	
	public VolleyManager(Context context) {
		mRequestQueue = Volley.newRequestQueue(context);
		
		//init ImageCacheParams
		mImageCacheParams = new ImageCache.ImageCacheParams(context, IMAGE_CACHE_DIR);
		mImageCacheParams.setMemCacheSizePercent(0.25f); // Set memory cache to 25%
		// All params are set before the ImageCache is built from them.
		mImageCacheParams.diskCacheSize = DISK_CACHE_SIZE;
		mImageCacheParams.compressFormat = Bitmap.CompressFormat.PNG;
		mImageCacheParams.initDiskCacheOnCreate = true;
		
		//init ImageCache
		mImageCache = new ImageCache(mImageCacheParams);
		
		//init ImageLoader
		mImageLoader = new ImageLoader(mRequestQueue, mImageCache);
	}

	public RequestQueue getRequestQueue() {
		return mRequestQueue;
	}
	
	public Cache getCache() {
		// Volley's own response cache of the queue, separate from the image cache.
		return mRequestQueue.getCache();
	}
	
	public ImageCache getImageCache() {
		return mImageCache;
	}
	
	public ImageLoader getImageLoader() {
		return mImageLoader;
	}
}
