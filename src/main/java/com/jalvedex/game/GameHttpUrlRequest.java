/*
 * Extends UrlRequest with the fields that let the request manager send a reply back to a script
 * callback.
 */
package com.jalvedex.game;

import com.jalvedex.web.UrlRequest;

import java.net.URL;

/**
 * A request of a game script. GameHttpRequestManager passes its id and param to func; json asks
 * for the body parsed.
 */
public class GameHttpUrlRequest extends UrlRequest {

	int id;
	boolean json;
	ObjNative func;
	Object param;

	/**
	 * Leaves timeout at 0 (no limit) and param null.
	 */
	public GameHttpUrlRequest(int id, URL url, boolean json, ObjNative func) {
		super(url);
		this.id = id;
		this.json = json;
		this.func = func;
	}

	public GameHttpUrlRequest(int id, URL url, boolean json, ObjNative func, int timeout, Object param) {
		this(id, url, json, func);
		// UrlConnection uses this one value for both the connect and the read timeout.
		this.timeout = timeout;
		this.param = param;
	}
}
