package com.quavaren.volley;

import android.content.ContextWrapper;
import android.os.Environment;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.ImageLoader;

import java.io.File;

import okhttp3.OkHttpClient;

public class QuavaRenVolley {
	public static LruBitmapCache _imageCache;

	public static DiskBasedCache _diskCache;

	/**
	 * Built on the first call and returned to every later caller.
	 */
	public static ImageLoader.ImageCache getSharedImageCache() {
		if (_imageCache == null) {
			long maxMemory = Runtime.getRuntime().maxMemory();
			// The size passed is a quarter of the heap limit; a 268435456-byte limit gives
			// 67108864.
			_imageCache = new LruBitmapCache(Math.round(0.25f * maxMemory));
		}
		return _imageCache;
	}

	/**
	 * Create a {@link RequestQueue} using the {@link OkHttpClient}.
	 * @param context the context used to locate the cache directory
	 * @param client the client to use, or null for a default one
	 * @return the started request queue
	 */
	public static RequestQueue newOkHttpRequestQueue(ContextWrapper context, OkHttpClient client) {
		OkHttp3Stack stack;
		if (client != null) {
			stack = new OkHttp3Stack(client);
		} else {
			stack = new OkHttp3Stack();
		}
		BasicNetwork network = new BasicNetwork(stack);

		// One disk cache is shared by every queue this class creates.
		if (_diskCache == null) {
			// GetCacheDir
			File cacheDir;
			// External cache is used when storage is mounted or cannot be removed; otherwise
			// app-internal storage.
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable()) {
				cacheDir = context.getExternalCacheDir();
			} else {
				cacheDir = context.getCacheDir();
			}

			File volleyCache = new File(cacheDir, "volley");
			_diskCache = new DiskBasedCache(volleyCache);
		}
		RequestQueue queue = new RequestQueue(_diskCache, network);

		// Restart the cache and network dispatchers
		queue.start();
		return queue;
	}
}
