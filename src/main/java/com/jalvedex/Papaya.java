/*
 * Keeps the application Context in a static field, and the getter returns null until
 * setApplicationContext has run.
 */
package com.jalvedex;

import android.content.Context;

/**
 * Holds the application Context that the game hands in once.
 */
public class Papaya {

	private static Context applicationContext;

	public static void setApplicationContext(Context context) {
		// Keeps the Context's application Context rather than the one passed, so a short-lived
		// Activity handed in is not retained.
		applicationContext = context.getApplicationContext();
	}

	public static Context getApplicationContext() {
		return applicationContext;
	}
}
