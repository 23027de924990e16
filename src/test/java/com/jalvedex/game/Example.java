/*
 * Manual probe run under Robolectric: it sets Papaya's Context, issues one JSON GET through
 * GameHttpRequestManager with a callback that queues its arguments, blocks until that callback
 * fires, and prints the status with the JSON form of the parsed payload.
 */
package com.jalvedex.game;

import com.jalvedex.Papaya;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Does a game's part: requests the url property as JSON and prints the status and payload that
 * the callback gets. Run: mvn test -Dtest=Example -Durl=URL
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

	@Test
	public void run() throws InterruptedException {
		Papaya.setApplicationContext(RuntimeEnvironment.getApplication());
		BlockingQueue<Object[]> calls = new LinkedBlockingQueue<Object[]>();
		new GameHttpRequestManager(new GameEngine()).add(System.getProperty("url"), true, calls::add);
		// take waits with no timeout, so a run whose callback never comes hangs here; args holds
		// id, status, payload and param.
		Object[] args = calls.take();
		System.out.println("status " + args[1] + ": " + GameHttpRequestManager.jsonDumps(args[2]));
	}
}
