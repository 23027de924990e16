/*
 * Android service that carries a notification tap back into the script engine through the static
 * manager reference, which must be set before any start.
 */
package com.jalvedex.game;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by a tapped notification: calls the callback stored under its "notification_id".
 */
public class ResumeGameService extends Service {

	/** Set by GameHttpRequestManager's constructor. */
	static GameHttpRequestManager manager;

	/**
	 * Only started, never bound.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A missing extra reads as 0, and popping removes the entry, so a second start with the
		// same id calls nothing.
		NotificationCallback cb = manager.popNotitification(intent.getIntExtra("notification_id", 0));
		if (cb != null && cb.func != null) {
			manager.engine.callfunc(cb.func, new Object[]{cb.id, cb.param});
		}
		// Ends after one command, and START_NOT_STICKY keeps the system from restarting it.
		stopSelf();
		return START_NOT_STICKY;
	}
}
