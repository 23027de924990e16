/*
 * Runnable that UrlRequest.start runs on its own thread. It opens the request's URL, sends any
 * body, buffers a 2xx reply into data, then reports once to the request's delegate unless the
 * request was cancelled in the meantime. The request supplies URL, timeout, body, delegate and
 * cancel flag.
 */
package com.jalvedex.web;

import com.jalvedex.utils.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * One HTTP exchange: a GET, or a POST when the request has a body. A 2xx reply calls
 * connectionFinished, another status connectionFailed with it, and no reply connectionFailed
 * with -1. A cancelled request calls neither.
 */
public class UrlConnection implements Runnable {

	public interface Delegate {
		void connectionFinished(UrlConnection connection);

		void connectionFailed(UrlConnection connection, int statusCode);
	}

	private final UrlRequest request;
	private byte[] data;

	UrlConnection(UrlRequest request) {
		this.request = request;
	}

	public UrlRequest getRequest() {
		return request;
	}

	/** The whole body of a 2xx reply. */
	public byte[] getData() {
		return data;
	}

	@Override
	public void run() {
		// Stays -1 only when an exception comes before the status is stored, for example a refused
		// connection, a timeout, or a failure while reading a 2xx body.
		int status = -1;
		try {
			HttpURLConnection c = (HttpURLConnection) request.url.openConnection();
			c.setConnectTimeout(request.timeout);
			c.setReadTimeout(request.timeout);
			// A body turns this into a POST, because setDoOutput switches HttpURLConnection from
			// its default GET.
			if (request.body != null) {
				c.setDoOutput(true);
				c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = c.getOutputStream();
				out.write(request.body);
				out.close();
			}
			int code = c.getResponseCode();
			// Accepts 200 to 299, so 204 passes and 304 does not; an empty 2xx body still gives a
			// zero-length array and counts as finished.
			if (code / 100 == 2) {
				InputStream in = c.getInputStream();
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] b = new byte[4096];
				for (int n; (n = in.read(b)) != -1;) {
					bos.write(b, 0, n);
				}
				in.close();
				data = bos.toByteArray();
			}
			status = code;
			c.disconnect();
		} catch (Exception e) {
			LogUtils.w(e, "request to %s failed", request.url);
		}
		// Checked after the exchange, so a cancel made while waiting on the network still
		// suppresses the callback, though the connection itself runs to the end.
		if (request.cancelled) {
			return;
		}
		// Success is judged by data, not status: a non-2xx reply leaves data null and passes its
		// code on.
		if (data != null) {
			// setDelegate must have been called before start, or this throws on the connection
			// thread.
			request.delegate.connectionFinished(this);
		} else {
			request.delegate.connectionFailed(this, status);
		}
	}
}
