/*
 * Starts a set number of named NetworkSelectorThread workers over one shared RequestQueue, passes
 * a request to each worker's enqueueCancel, and shuts the workers down. start must run before stop
 * or dispatch, because start creates the worker list.
 */
package com.nhn.android.data;

import java.util.ArrayList;

public class WorkerPool {
	private RequestQueue queue;
	private ArrayList<NetworkSelectorThread> workers;

	public static int threadCount = 0;

	public WorkerPool(int threadCnt) {
		// threadCount is static, so the most recent constructor call sets the count for every
		// pool's next start.
		threadCount = threadCnt;
	}

	public synchronized void stop() {
		for (int i = workers.size() - 1; i >= 0; i--) {
			NetworkSelectorThread thread = workers.get(i);
			thread.shutdown();
			workers.remove(i);
		}
		// The queued item wakes threads waiting in awaitItems through offer's notifyAll.
		queue.offer("stop");
	}

	public synchronized void dispatch(IDataObject req) {
		for (int i = workers.size() - 1; i >= 0; i--) {
			workers.get(i).enqueueCancel(req);
		}
	}

	public void start(RequestQueue queue) {
		this.queue = queue;
		workers = new ArrayList<NetworkSelectorThread>();

		for (int i = 0; i < threadCount; i++) {
			NetworkSelectorThread thread = new NetworkSelectorThread(this.queue);
			thread.setName("NWThread_" + i);
			thread.start();
			workers.add(thread);
		}
	}
}
