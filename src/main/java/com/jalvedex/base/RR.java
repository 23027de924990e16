/*
 * Resolves a drawable name to its resource id with Resources.getIdentifier, using the package of
 * the Context held by Papaya.
 */
package com.jalvedex.base;

import android.content.Context;

import com.jalvedex.Papaya;

/**
 * Looks up resources of the application's package by name.
 */
public class RR {

	/**
	 * @return the id of drawable name, 0 when missing. No caller shows what flag means; it is not
	 * used.
	 */
	public static int drawableID(String name, boolean flag) {
		Context context = Papaya.getApplicationContext();
		// Papaya's Context must be set first, or this throws a NullPointerException.
		return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
	}
}
