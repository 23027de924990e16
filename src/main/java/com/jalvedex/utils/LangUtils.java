/*
 * Converts between Java Strings and the UTF-8 byte arrays that scripts use.
 */
package com.jalvedex.utils;

import java.nio.charset.StandardCharsets;

/**
 * Script strings are UTF-8 byte arrays.
 */
public class LangUtils {

	/**
	 * A null s throws a NullPointerException.
	 */
	public static byte[] utf8_encode(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	/** A byte[] is decoded as UTF-8; anything else gives its toString. */
	public static String utf8_decode(Object o) {
		if (o instanceof byte[]) {
			return new String((byte[]) o, StandardCharsets.UTF_8);
		}
		// A null argument throws a NullPointerException here.
		return o.toString();
	}
}
