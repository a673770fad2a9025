/*
 * Downloads a URL on a shared thread pool, hands the response body to the subclass's parse, and
 * posts the outcome to a Handler as a Message tagged with the given what code. execute queues
 * fetch on THREAD_POOL_EXECUTOR. fetch sends either the parsed result or a DataError, and it sends
 * nothing when the cancelled flag stops it.
 */
package com.nhn.android.data;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.nhn.android.maps.nmapdata.DataError;
import com.nhn.android.maps.nmapmodel.PlacemarkBase;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class HttpLoader<Result extends PlacemarkBase> {
	private static final int CPU_COUNT = Runtime.getRuntime()
			.availableProcessors();
	private static final int CORE_POOL_SIZE = 1 + CPU_COUNT;
	private static final int MAX_POOL_SIZE = 1 + CPU_COUNT * 2;

	private static final BlockingQueue<Runnable> WORK_QUEUE = new LinkedBlockingQueue<Runnable>(
			5);

	/**
	 * With 4 processors the pool keeps 5 threads, queues 5 more tasks, and then adds threads up to
	 * 9. Once all threads are busy and the queue is full, DiscardOldestPolicy drops the oldest
	 * queued task, and that task's handler never receives a message.
	 */
	public static final Executor THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(
			CORE_POOL_SIZE, MAX_POOL_SIZE, 10, TimeUnit.SECONDS, WORK_QUEUE,
			new ThreadPoolExecutor.DiscardOldestPolicy());

	private Handler handler;
	private int what;
	private boolean cancelled;

	public HttpLoader(Handler handler, int what) {
		this.handler = handler;
		this.what = what;
	}

	private void checkCancelled() throws InterruptedException {
		if (cancelled) {
			throw new InterruptedException();
		}
	}

	private void fetch(String url) {
        HttpURLConnection conn = null;
        try {
            checkCancelled();
            conn = (HttpURLConnection) new URL(url).openConnection();

            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);

            conn.connect();

            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Message.obtain(handler, what, new DataError(1030, null)).sendToTarget();
                return;
            }
            checkCancelled();
            InputStream input = conn.getInputStream();
            Result placemark = parse(input);

            // A placemark carrying errInfo is reported as a DataError. A null result throws here
            // and falls to the generic catch, which sends DataError 1030.
            Message.obtain(handler, what, (placemark.errInfo != null) ? new DataError(placemark) : placemark).sendToTarget();
        } catch (InterruptedException e) {
            Log.d("HttpAsyncTask", "interrupted");
        } catch (Exception e) {
            e.printStackTrace();
            Message.obtain(handler, what, new DataError(1030, null)).sendToTarget();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

	protected abstract Result parse(InputStream input);

	public void execute(final String url) {
		THREAD_POOL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				fetch(url);
			}
		});
	}
}
