/*
 * Parses URL strings for callers that test for null rather than catch MalformedURLException.
 */
package com.jalvedex.utils;

import java.net.MalformedURLException;
import java.net.URL;

public class WebUtils {

	/** Returns null with a warning when url is malformed. */
	public static URL createURL(String url) {
		try {
			return new URL(url);
		} catch (MalformedURLException e) {
			LogUtils.w(e, "malformed url %s", url);
			return null;
		}
	}
}
