/*
 * Maps URLs to file paths in one folder and starts requests; the code shown here neither downloads
 * nor writes those files itself.
 */
package com.jalvedex.web;

import com.jalvedex.utils.LangUtils;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Keeps downloads in one folder, each file named by the MD5 digest of its url.
 */
public class WebCache {

	private final File dir;

	public WebCache(File dir) {
		this.dir = dir;
	}

	public File getCacheFile(String url) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(LangUtils.utf8_encode(url));
			// BigInteger(1, digest) reads the 16 bytes as a positive number, and %032x pads with
			// leading zeros, so every name is exactly 32 hex digits.
			return new File(dir, String.format("%032x", new BigInteger(1, digest)));
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5, so this path is not expected to run.
			throw new IllegalStateException(e);
		}
	}

	public void appendRequest(UrlRequest request) {
		// Starts the request at once on its own thread, with no queue or limit.
		request.start(false);
	}
}
