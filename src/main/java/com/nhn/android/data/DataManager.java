package com.nhn.android.data;

import android.content.Context;
import android.os.Handler;

/**
 * Runs requests: each one is first offered to the IDataProcess, which may answer it locally (from
 * a cache), and otherwise queued for the network threads. Answers reach the request's own
 * callbackFunc, on a network thread.
 */
public class DataManager {

	public interface DBAdapterProvider {
		DBAdapter createDBAdapter(Context context, int type);

		DBAdapter getExternalDBAdapter(Context context, int type);

		DBAdapter getOfflineDBAdapterIfExist(Context context, int type);

		int getDBSize();

		boolean isExternalMemory(int type);
	}

	public interface CancelSessionRequestCreator {
		IDataObject createCancelAllNetworkSessionRequest();

		IDataObject createCancelNetworkSessionRequestWithKey(int requestKey, boolean cancelAll);

		IDataObject createCancelNetworkSessionRequestWithType(int requestType, boolean cancelAll);
	}

	/** Result code for a request that could not be queued. */
	public static final int ERROR_NOT_QUEUED = 1034;

	private static DataManager instance;

	/**
	 * Two network threads are used unless prepare sets another count.
	 */
	private int threadCount = 2;
	private boolean initialized;
	private IDataProcess process;
	private DBAdapter[] adapters = new DBAdapter[0];
	private RequestQueue requestQueue;
	private WorkerPool workerPool;
	private CancelSessionRequestCreator cancelCreator;

	public static synchronized DataManager getInstance() {
		if (instance == null) {
			instance = new DataManager();
		}
		return instance;
	}

	/**
	 * Sets the number of network threads initialize starts.
	 */
	public void prepare(int threadCount) {
		// This takes effect only at the next initialize. Threads that are already running keep
		// their count.
		this.threadCount = threadCount;
	}

	/**
	 * Whether initialize can start: there must be network threads to run.
	 */
	public boolean isReady() {
		return threadCount > 0;
	}

	/**
	 * Starts the network threads and opens the provider's databases (those on external memory
	 * only when useExternal is set). Does nothing while already initialized.
	 */
	public synchronized void initialize(Context context, IDataProcess process, DBAdapterProvider provider, boolean useExternal) {
		// A second call keeps the first process and databases, whatever it is passed.
		if (initialized) {
			return;
		}
		this.process = process;
		if (provider != null) {
			adapters = new DBAdapter[provider.getDBSize()];
			// The array index is the database type, the same index getDBAdapter takes.
			for (int type = 0; type < adapters.length; type++) {
				adapters[type] = useExternal && provider.isExternalMemory(type)
						? provider.getExternalDBAdapter(context, type)
						: provider.createDBAdapter(context, type);
			}
		}
		requestQueue = new RequestQueue("RequestQueue");
		workerPool = new WorkerPool(threadCount);
		workerPool.start(requestQueue);
		initialized = true;
	}

	public synchronized void release() {
		if (!initialized) {
			return;
		}
		requestQueue.clear();
		workerPool.stop();
		for (DBAdapter adapter : adapters) {
			if (adapter != null) {
				adapter.close();
			}
		}
		// An empty array rather than null keeps getDBAdapter answering null after release.
		adapters = new DBAdapter[0];
		initialized = false;
	}

	public DBAdapter getDBAdapter(int type) {
		// The array is read once into a local, so a concurrent release cannot swap it between the
		// bounds check and the lookup.
		DBAdapter[] list = adapters;
		return type >= 0 && type < list.length ? list[type] : null;
	}

	/**
	 * Runs the request of the given type. The handler is not used: the answer goes to the
	 * request's callbackFunc. A request that can neither be answered locally nor queued gets
	 * ERROR_NOT_QUEUED.
	 */
	public void onMessage(Handler handler, int type, IDataObject request) {
		// processData runs on the caller's thread, outside the lock. When it returns true, the
		// request is not queued.
		if (process != null && process.processData(request, this)) {
			return;
		}
		RequestQueue queue;
		// Only the queue lookup is locked, so offering a request does not hold up cancel or
		// release.
		synchronized (this) {
			queue = initialized ? requestQueue : null;
		}
		if (queue == null || !queue.offer(request)) {
			// This failure callback runs on the caller's thread, not on a network thread.
			request.callbackFunc(null, 0, ERROR_NOT_QUEUED);
		}
	}

	public void setCancelRequestCreator(CancelSessionRequestCreator creator) {
		this.cancelCreator = creator;
	}

	/**
	 * Drops the queued request with this key and cancels it if it is already on the network.
	 */
	public synchronized void cancelRequest(int requestKey) {
		if (!initialized) {
			return;
		}
		requestQueue.removeByKey(requestKey);
		if (cancelCreator != null) {
			workerPool.dispatch(cancelCreator.createCancelNetworkSessionRequestWithKey(requestKey, false));
		}
	}

	public synchronized void removePending(int requestKey) {
		if (initialized) {
			requestQueue.removeByKey(requestKey);
		}
	}

	/**
	 * Drops every queued request of this type and cancels those already on the network.
	 */
	public synchronized void resetRequests(int requestType) {
		if (!initialized) {
			return;
		}
		requestQueue.removeByType(requestType);
		if (cancelCreator != null) {
			workerPool.dispatch(cancelCreator.createCancelNetworkSessionRequestWithType(requestType, true));
		}
	}
}
