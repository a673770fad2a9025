/*
 * Queues tile download requests and serves them on one Looper thread, highest priority first.
 * loadTile stores a request under its request key (a key already queued is kept, not replaced) and
 * wakes the loader with message 1. The loader then drains the queue: it takes one request at a
 * time and passes the HTTP body, or null on failure, to the request's callback. pendingTiles is
 * guarded by its own monitor, while network work runs outside the lock. startThread must run
 * before loadTile, since loadTile posts through the loader's handler.
 */
package com.nhn.android.maps.mapcore;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.nhn.android.util.Assertion;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;

/**
 * 타일 로딩 및 네트워크 접속을 담당
 */
public class TileDataProvider implements NMapTileData.Provider {

	////////////////////////////////////////////////////////////////////////////////////////////////
	// CONSTRUCTORS
	////////////////////////////////////////////////////////////////////////////////////////////////

	// Singleton ==========================================================
	private static TileDataProvider instance = null;

	private TileDataProvider() {
	}

	/**
	 * Lazily creates the one shared provider on first call.
	 */
	public static TileDataProvider getInstance() {
		if (instance == null) {
			instance = new TileDataProvider();
		}
		return instance;
	}


	////////////////////////////////////////////////////////////////////////////////////////////////
	// DECLARATIONS
	////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * 로딩할 타일목록
	 */
	private final HashMap<Integer, NMapTileData> pendingTiles = new HashMap<>(25);

	/**
	 * 타일 로딩 스레드
	 */
	private LoaderThread loaderThread = null;

	////////////////////////////////////////////////////////////////////////////////////////////////
	// PRIVATE METHODS
	////////////////////////////////////////////////////////////////////////////////////////////////

	private void fetchTile(NMapTileData tile) {
		HttpURLConnection conn = null;
		try {
			URL url = new URL(tile.getRequestUrl());
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setDoOutput(false);
			// Only the read is limited to 10000 ms. The connect step uses the connection's
			// default.
			conn.setReadTimeout(10000);
			conn.connect();
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream data = conn.getInputStream();
				try {
					// The stream is closed as soon as the callback returns, so the callback must
					// read it before returning.
					tile.callbackFunc(data, 0, 0);
				} finally {
					data.close();
				}
			} else {
				// Any status other than 200 is reported as a null stream, the same as an
				// exception.
				tile.callbackFunc(null, 0, 0);
			}
		} catch (Exception ex) {
			Log.e("NMapTileDataProvider", "loadTile => error: " + ex.getMessage(), ex);
			tile.callbackFunc(null, 0, 0);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private boolean processNext() {
		NMapTileData tile = null;
		synchronized (pendingTiles) {
			int size = pendingTiles.size();
			if (size > 0) {
				// A linear scan keeps the first highest priority it meets. Ties follow HashMap
				// order, so with priorities 2, 5, 5 either 5 may go first.
				Iterator<NMapTileData> it = pendingTiles.values().iterator();
				while (it.hasNext()) {
					NMapTileData next = it.next();
					if (tile == null) {
						tile = next;
					} else if (tile.getPriority() < next.getPriority()) {
						tile = next;
					}
				}
				if (tile != null) {
					pendingTiles.remove(tile.getRequestKey());
				}
			}
		}
		if (tile != null) {
			if (!shouldSkip()) {
				fetchTile(tile);
			}
			// True even when the fetch is skipped, so the drain loop keeps going until the queue
			// is empty.
			return true;
		}
		return false;
	}

	private boolean shouldSkip() {
		return false;
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// INTERNAL CLASS
	////////////////////////////////////////////////////////////////////////////////////////////////

	private class LoaderThread extends Thread {
		private volatile Handler handler = null;

		public LoaderThread() {
		}

		public Handler getHandler() {
			return handler;
		}

		public void quitLooper() {
			handler.getLooper().quit();
		}

		public void run() {
			Looper.prepare();
			handler = new Handler() {
				public void handleMessage(Message msg) {
					if (msg.what == 1) {
						// Drains all queued requests per message. Extra wake-ups find an empty
						// queue and return at once.
						while (processNext()) {
						}
					}
				}
			};

			// Blocks this thread, handling messages until quitLooper is called.
			Looper.loop();
		}
	}


	////////////////////////////////////////////////////////////////////////////////////////////////
	// OVERRIDDEN METHODS : NMapTileData.Provider
	////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void cancelAllLoadingTiles() {
		synchronized (pendingTiles) {
			pendingTiles.clear();
		}
	}

	@Override
	public void cancelLoadingTile(int requestKey, boolean isWaitingJob) {
		synchronized (pendingTiles) {
			// Removes only queued requests. One already taken by processNext still completes.
			if (pendingTiles.containsKey(requestKey) && pendingTiles.get(requestKey) != null) {
				pendingTiles.remove(requestKey);
			}
		}
	}

	@Override
	public void loadOfflineTile(int x, int y, NMapTileData tileData) {
		return;
	}

	@Override
	public void loadTile(NMapTileData tileData) {
		synchronized (pendingTiles) {
			int key = tileData.getRequestKey();
			if (!pendingTiles.containsKey(key)) {
				pendingTiles.put(key, tileData);
			}
		}

		Handler handler = loaderThread.getHandler();
		handler.sendEmptyMessage(1);
	}

	public void startThread() {
		loaderThread = new LoaderThread();
		loaderThread.start();
		// Waits for the loader's handler, so a loadTile right after this finds it.
		while (loaderThread.getHandler() == null) {
			Thread.yield();
		}
	}

	public void stopThread() {
		if (!Assertion.checkNotNull(loaderThread)) {
			return;
		}
		// Quitting the Looper ends run and drops messages not yet handled. The queue is not
		// cleared.
		loaderThread.quitLooper();
	}

}
