/*
 * Carries request settings. start hands the request to a UrlConnection on a fresh thread, and
 * cancel sets a flag that the connection reads when it finishes.
 */
package com.jalvedex.web;

import java.net.URL;

/**
 * What a UrlConnection needs: the URL, a timeout in ms (0: none) and, for a POST, the body.
 */
public class UrlRequest {

	protected URL url;
	protected int timeout;
	protected byte[] body;
	UrlConnection.Delegate delegate;
	/**
	 * Volatile so that the connection thread sees a cancel made on another thread.
	 */
	volatile boolean cancelled;

	public UrlRequest() {
	}

	public UrlRequest(URL url) {
		this.url = url;
	}

	public URL getUrl() {
		return url;
	}

	public void setDelegate(UrlConnection.Delegate delegate) {
		this.delegate = delegate;
	}

	/** Runs a UrlConnection for this request on a new thread; every caller passes sync false. */
	public void start(boolean sync) {
		// Each call spawns a new thread, so starting twice runs the request twice.
		new Thread(new UrlConnection(this)).start();
	}

	/** The delegate is never called after this. */
	public void cancel() {
		cancelled = true;
	}
}
