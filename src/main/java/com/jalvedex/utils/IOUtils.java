/*
 * Decodes bytes by charset name; an unknown name throws UnsupportedEncodingException.
 */
package com.jalvedex.utils;

import java.io.UnsupportedEncodingException;

public class IOUtils {

	public static String decodeData(byte[] data, String encoding) throws UnsupportedEncodingException {
		return new String(data, encoding);
	}
}
