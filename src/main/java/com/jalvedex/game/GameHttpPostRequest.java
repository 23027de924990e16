/*
 * Builds a POST: the superclass stores the routing fields and timeout, then the extra map is
 * form-encoded and kept as UTF-8 body bytes.
 */
package com.jalvedex.game;

import com.jalvedex.utils.LangUtils;

import java.net.URL;

/**
 * A POST whose body is the form GameHttpRequestManager.uri_encode(extra).
 */
public class GameHttpPostRequest extends GameHttpUrlRequest {

	public GameHttpPostRequest(int id, URL url, boolean json, ObjNative func, Object param, int timeout, Object extra) {
		// The superclass takes timeout before param, the reverse of this constructor's order.
		super(id, url, json, func, timeout, param);
		body = LangUtils.utf8_encode(GameHttpRequestManager.uri_encode(extra));
	}
}
