/*
 * Each request runs fetch on a pool thread, which reads a 200 body fully into memory. The task
 * then checks the generation counter before calling the listener on that same pool thread. cancel
 * only raises the counter, so running fetches still finish but their answers are dropped.
 */
package com.nhn.android.data;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Sends GET requests on its own threads and reports each answer to the listener: onSuccess with
 * the body for a 200 answer, onFailure otherwise. cancel drops the answers of the requests sent
 * so far.
 */
public class HttpSender {
	public interface Listener {
		void onSuccess(String url, InputStream is);

		void onFailure(String url);
	}

	/**
	 * Milliseconds, applied separately to connecting and to each read.
	 */
	private static final int TIMEOUT = 10000;

	private final Listener listener;
	private final ExecutorService executor;
	private final AtomicInteger generation = new AtomicInteger();

	public HttpSender(int threadCount, Listener listener, final String name) {
		this.listener = listener;
		// A count below 1 still gets one thread; every thread carries the same name and is a
		// daemon.
		this.executor = Executors.newFixedThreadPool(Math.max(1, threadCount), new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread thread = new Thread(r, name);
				thread.setDaemon(true);
				return thread;
			}
		});
	}

	public void send(final String url) {
		// Taken at send time: if sentIn is 3 and cancel raises the counter to 4 before the fetch
		// ends, the answer is discarded.
		final int sentIn = generation.get();
		executor.execute(new Runnable() {
			@Override
			public void run() {
				InputStream body = fetch(url);
				if (sentIn != generation.get()) {
					return;
				}
				if (body != null) {
					listener.onSuccess(url, body);
				} else {
					listener.onFailure(url);
				}
			}
		});
	}

	public void cancel() {
		generation.incrementAndGet();
	}

	private static InputStream fetch(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			in.close();
			// Buffering lets the finally block disconnect before the listener reads the body.
			return new ByteArrayInputStream(out.toByteArray());
		} catch (Exception e) {
			// Timeouts, bad URLs and read errors all end as onFailure.
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
