/*
 * Robolectric tests for GameHttpRequestManager against a local HttpServer on a random port. The
 * stub GameEngine calls callbacks at once, and they put their arguments into a queue that each
 * test polls. HTTP callbacks get id, status, payload and param, with status 1 after a 2xx reply
 * and 0 after any failure. The server records each request's method, content type and body,
 * answers every path with BODY, gives 404 on /missing, and holds /slow until release opens.
 * Further tests cover notifications, the JSON converters and form encoding.
 */
package com.jalvedex.game;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.jalvedex.Papaya;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameHttpRequestManagerTest {

	/**
	 * BODY is ASCII, so its char length equals its byte length, as the Content-Length sent in
	 * setUp requires.
	 */
	private static final String BODY = "{\"a\":[1,\"x\"]}";
	private final BlockingQueue<Object[]> calls = new LinkedBlockingQueue<Object[]>();
	private final ObjNative func = calls::add;
	/**
	 * Holds /slow replies open; tearDown opens it so the server can stop.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private final GameEngine engine = new GameEngine();
	private GameHttpRequestManager manager;
	private HttpServer server;
	private String base;
	/**
	 * Volatile because the server thread writes it and the test thread reads it.
	 */
	private volatile String received;

	@Before
	public void setUp() throws Exception {
		Papaya.setApplicationContext(RuntimeEnvironment.getApplication());
		manager = new GameHttpRequestManager(engine);
		// Port 0 lets the system pick a free port, which is read back into base.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			received = exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Content-Type")
					+ " " + new String(exchange.getRequestBody().readAllBytes(), UTF_8);
			String path = exchange.getRequestURI().getPath();
			try {
				// An interrupt is swallowed and the reply is then sent at once.
				if (path.equals("/slow")) release.await();
			} catch (InterruptedException e) {
			}
			exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, BODY.length());
			exchange.getResponseBody().write(BODY.getBytes(UTF_8));
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void tearDown() {
		release.countDown();
		server.stop(0);
	}

	private Object[] nextCall() throws InterruptedException {
		// The ten-second limit makes a lost callback fail the test instead of hanging it.
		Object[] args = calls.poll(10, TimeUnit.SECONDS);
		assertNotNull("no callback", args);
		return args;
	}

	@Test
	public void getPassesBodyBytesOrParsedJson() throws Exception {
		int id = manager.add(base + "/data", false, func);
		Object[] args = nextCall();
		// Status 1 marks success, param is null when add gets none, and with json false the
		// payload is the raw body bytes.
		assertEquals(Arrays.asList(id, 1, null), Arrays.asList(args[0], args[1], args[3]));
		assertArrayEquals(BODY.getBytes(UTF_8), (byte[]) args[2]);
		// The request leaves the manager's table once it has called back.
		assertNull(manager.find(id));

		id = manager.add(base + "/data", true, func);
		args = nextCall();
		assertEquals(id, args[0]);
		// With json true the payload is parsed, and dumping it gives BODY back exactly.
		assertEquals(BODY, GameHttpRequestManager.jsonDumps(args[2]));
	}

	@Test
	public void getWithTimeoutFromAnotherThreadPassesParam() throws Exception {
		int[] id = new int[1];
		// add runs off the test thread and the callback still arrives; id goes through an array
		// because a lambda can capture only effectively final locals.
		Thread game = new Thread(() -> id[0] = manager.add(base + "/data", false, func, 5000, "p"));
		game.start();
		game.join();
		Object[] args = nextCall();
		assertEquals(Arrays.asList(id[0], 1, "p"), Arrays.asList(args[0], args[1], args[3]));
	}

	@Test
	public void postSendsExtraAsForm() throws Exception {
		Map<String, Object> extra = new LinkedHashMap<String, Object>();
		extra.put("a", "x y");
		// Unlike add, param comes before timeout here.
		int id = manager.addPost(base + "/form", true, func, "p", 5000, extra);
		Object[] args = nextCall();
		// The space becomes %20, not +, and the POST carries the form content type that
		// UrlConnection sets.
		assertEquals("POST application/x-www-form-urlencoded a=x%20y", received);
		assertEquals(Arrays.asList(id, 1, "p"), Arrays.asList(args[0], args[1], args[3]));
		assertEquals(BODY, GameHttpRequestManager.jsonDumps(args[2]));
	}

	@Test
	public void failedRequestsCallBackOnceWithStatusZero() throws Exception {
		// Binding and then closing a socket gives a port that nothing listens on, so connecting
		// there is refused.
		ServerSocket closed = new ServerSocket(0, 1, server.getAddress().getAddress());
		closed.close();
		// A malformed url, a 404 reply and a refused connection must each call back with status 0,
		// a null payload and the param.
		String[] urls = {"not a url", base + "/missing", "http://127.0.0.1:" + closed.getLocalPort() + "/"};
		for (String url : urls) {
			int id = manager.add(url, true, func, 5000, "p");
			assertEquals(Arrays.asList(id, 0, null, "p"), Arrays.asList(nextCall()));
		}
		// Half a second of silence shows that no failure was reported twice.
		assertNull(calls.poll(500, TimeUnit.MILLISECONDS));
	}

	@Test
	public void cancelledRequestNeverCallsBack() throws Exception {
		int id = manager.add(base + "/slow", false, func);
		assertNotNull(manager.find(id));
		// cancel returns true once and drops the entry, so a second cancel finds nothing.
		assertTrue(manager.cancel(id));
		assertNull(manager.find(id));
		assertFalse(manager.cancel(id));
		// Lets /slow answer; the connection then finishes, but the cancelled flag stops the
		// callback.
		release.countDown();
		assertNull(calls.poll(1, TimeUnit.SECONDS));
	}

	@Test
	public void touchCallbacksMarksPendingFuncAndParam() {
		manager.add(base + "/slow", false, func, 0, "p");
		// Each pending request's func and param go to engine.touchobj, which the stub records in
		// touched.
		manager.touchCallbacks();
		assertTrue(engine.touched.containsAll(Arrays.asList(func, "p")));
	}

	@Test
	public void tappedNotificationCallsItsCallbackOnce() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Icon kinds 1 to 3 map to these drawables, in this order.
		String[] icons = {"ppy_notification_i", "ppy_notification_e", "ppy_notification_s"};
		int first = 0;
		for (int icon = 1; icon <= 3; icon++) {
			int id = manager.addNotification("title" + icon, "text", -1, icon, func, "d" + icon);
			first = first == 0 ? id : first;
			Notification n = shadowOf(nm).getNotification(id);
			assertEquals("title" + icon, n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
			int drawable = app.getResources().getIdentifier(icons[icon - 1], "drawable", app.getPackageName());
			assertNotEquals(0, drawable);
			assertEquals(drawable, n.icon);
		}
		// Sending the content intent starts ResumeGameService, which the Robolectric shadow
		// captures.
		shadowOf(nm).getNotification(first).contentIntent.send();
		Intent started = shadowOf(app).getNextStartedService();
		// Runs the service by hand with the captured intent, which carries notification_id.
		Robolectric.buildService(ResumeGameService.class, started).create().startCommand(0, 1);
		// A notification callback gets only id and param, not the four HTTP arguments.
		assertEquals(Arrays.asList(first, "d1"), Arrays.asList(nextCall()));
		// The service popped the entry, so another tap would call nothing.
		assertNull(manager.popNotitification(first));
	}

	@Test
	public void jsonConvertsBothWays() throws Exception {
		// Surrounding whitespace is accepted, and the number comes back as an Integer.
		assertEquals(42, GameHttpRequestManager.jsonString2java(" 42 "));
		// The boolean true becomes the Integer 1.
		assertEquals(1, GameHttpRequestManager.jsonString2java("true"));
		// JSON strings become UTF-8 byte arrays.
		assertArrayEquals("é".getBytes(UTF_8), (byte[]) GameHttpRequestManager.jsonString2java("\"é\""));
		// Bad JSON and null input give null instead of throwing.
		assertNull(GameHttpRequestManager.jsonString2java("{bad"));
		assertNull(GameHttpRequestManager.jsonString2java(null));
		String json = "{\"k\":[null,\"v\",{\"n\":2}]}";
		// The round trip keeps the null, the nesting and the key order of this sample.
		assertEquals(json, GameHttpRequestManager.jsonDumps(GameHttpRequestManager.jsonString2java(json)));
		assertEquals("null", GameHttpRequestManager.valueToString(GameHttpRequestManager.java2jsonValue(null)));
	}

	@Test
	public void uriEncodesFormsAndDecodes() {
		Map<Object, Object> form = new LinkedHashMap<Object, Object>();
		form.put("a", "x y");
		form.put("b".getBytes(UTF_8), "é&".getBytes(UTF_8));
		// Keys and values may be Strings or UTF-8 byte arrays; é becomes its two UTF-8 bytes
		// %C3%A9, & becomes %26, and pairs are joined by &.
		assertEquals("a=x%20y&b=%C3%A9%26", GameHttpRequestManager.uri_encode(form));
		assertEquals("x y", GameHttpRequestManager.uri_decode("x%20y".getBytes(UTF_8)));
		// A null map encodes to null.
		assertNull(GameHttpRequestManager.uri_encode(null));
	}
}
