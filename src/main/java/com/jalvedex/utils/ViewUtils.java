/*
 * Thread helpers: a main-thread check that compares Loopers, and one lazily started background
 * HandlerThread that runs posted Runnables one at a time in posting order.
 */
package com.jalvedex.utils;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

public class ViewUtils {

	private static Handler handler;

	public static boolean isMainThread() {
		return Looper.myLooper() == Looper.getMainLooper();
	}

	/** Posts to one HandlerThread, started on first use. */
	public static synchronized void runInHandlerThread(Runnable runnable) {
		// The method lock keeps two concurrent first calls from starting two threads.
		if (handler == null) {
			HandlerThread thread = new HandlerThread("jalvedex-handler");
			thread.start();
			handler = new Handler(thread.getLooper());
		}
		handler.post(runnable);
	}
}
