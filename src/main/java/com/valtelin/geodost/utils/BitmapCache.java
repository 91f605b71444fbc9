/*
 * Process-wide LRU cache of decoded bitmaps keyed by URL, which Volley's ImageLoader reads and
 * fills through getBitmap and putBitmap. getInstance builds the single instance lazily with a
 * budget in kilobytes. sizeOf reports each bitmap in the same unit, so the least recently used
 * images are evicted once the total passes the budget.
 */
package com.valtelin.geodost.utils;

import android.graphics.Bitmap;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.LruCache;

import com.android.volley.toolbox.ImageLoader.ImageCache;

/**
 * In-memory image cache shared by every screen for the life of the process. It holds up to an
 * eighth of the memory the VM may use.
 */
public class BitmapCache extends LruCache<String, Bitmap> implements ImageCache {
	private static BitmapCache instance = null;

	private BitmapCache(int maxSizeKb) {
		super(maxSizeKb);
	}

	/**
	 * The cache lives in the process, not in a fragment, so it is the same for every fragment
	 * manager.
	 */
	public static synchronized BitmapCache getInstance(FragmentManager fragmentManager) {
		if (instance == null) {
			// For example, a maxMemory of 64 MB is 65536 KB, and an eighth of that gives a budget
			// of 8192 KB.
			instance = new BitmapCache((int) (Runtime.getRuntime().maxMemory() / 1024 / 8));
		}
		return instance;
	}

	public void clearCache() {
		evictAll();
	}

	@Override
	protected int sizeOf(String key, Bitmap bitmap) {
		// Counted in kilobytes to match the budget: a 1000x500 ARGB_8888 bitmap is 2,000,000
		// bytes, counted as 1953.
		return bitmap.getByteCount() / 1024;
	}

	@Override
	public Bitmap getBitmap(String url) {
		return get(url);
	}

	@Override
	public void putBitmap(String url, Bitmap bitmap) {
		put(url, bitmap);
	}
}
