/*
 * Papaya.setApplicationContext must run before the first call here, since a null Context makes
 * that first call throw.
 */
package com.jalvedex;

import com.jalvedex.web.WebCache;

/**
 * Owns the one WebCache, made on first use over the application's cache folder.
 */
public class CacheManager {

	private static WebCache webCache;

	/**
	 * Synchronized so that two threads racing on first use still share one instance.
	 */
	public static synchronized WebCache getWebCache() {
		if (webCache == null) {
			webCache = new WebCache(Papaya.getApplicationContext().getCacheDir());
		}
		return webCache;
	}
}
