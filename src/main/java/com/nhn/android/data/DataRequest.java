/*
 * Holds the state of one HTTP session: the request object, its socket channel, the received bytes
 * with their sizes, the header, chunk and gzip flags, retry counts and timestamps. setDataObject
 * starts a session by clearing everything with reset and then deriving url and port from the
 * request, so one instance can serve request after request.
 */
package com.nhn.android.data;

import android.os.SystemClock;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.channels.SocketChannel;

/**
 * One network session of NetworkSelectorThread: the request, its socket and the bytes received.
 */
public class DataRequest {
	public boolean canceled;
	public boolean chunked;
	public boolean gzip;
	public boolean headerParsed;
	public IDataObject dataObject;
	public IDataObject processor;
	public SocketChannel channel;
	public String url;
	public String requestText;
	public int port;
	public int connectRetries;
	public int readRetries;
	public int capacity;
	public int length;
	public int resized;
	public int contentLength;
	public int headerLength;
	public int statusCode;
	public long lastActivityTime;
	public long connectStartTime;
	public long startTime;
	public byte[] data;

	private int state;
	private URL parsedUrl;

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	/**
	 * Starts a session for the request: its URL, and the port from the URL or the scheme's
	 * default.
	 */
	public void setDataObject(IDataObject object) throws MalformedURLException {
		// Clearing first keeps the previous session's buffer, flags and counts out of this one; if
		// the URL is malformed, the object stays reset with only dataObject, processor and url
		// set.
		reset();
		dataObject = object;
		processor = object;
		url = object.getRequestUrl();
		parsedUrl = new URL(url);
		port = parsedUrl.getPort() != -1 ? parsedUrl.getPort() : parsedUrl.getDefaultPort();
		// elapsedRealtime keeps counting through sleep and wall-clock changes.
		lastActivityTime = SystemClock.elapsedRealtime();
	}

	public URL getUrl() {
		return parsedUrl;
	}

	public void reset() {
		canceled = false;
		chunked = false;
		gzip = false;
		headerParsed = false;
		dataObject = null;
		processor = null;
		channel = null;
		url = null;
		parsedUrl = null;
		requestText = null;
		port = 0;
		connectRetries = 0;
		readRetries = 0;
		capacity = 0;
		length = 0;
		resized = 0;
		contentLength = 0;
		headerLength = 0;
		statusCode = 0;
		lastActivityTime = 0;
		connectStartTime = 0;
		startTime = 0;
		data = null;
		// state returns to 0, the value a new DataRequest starts with.
		state = 0;
	}
}
