package com.nhn.android.data;

import java.util.ArrayList;

/**
 * At most count sessions at a time. acquire returns null while all of them are in use.
 */
public class SessionPool {
	private final int count;
	private final ArrayList<DataRequest> free = new ArrayList<DataRequest>();
	private int inUse;

	public SessionPool(int count) {
		this.count = count;
	}

	public synchronized DataRequest acquire() {
		// inUse counts requests handed out, so a count of zero or less never hands any out.
		if (inUse >= count) {
			return null;
		}
		inUse++;
		return free.isEmpty() ? new DataRequest() : free.remove(free.size() - 1);
	}

	public synchronized void release(DataRequest request) {
		// Releasing a request twice, or releasing null, leaves the count unchanged. reset clears a
		// request before it can be reused.
		if (request != null && inUse > 0 && !free.contains(request)) {
			inUse--;
			request.reset();
			free.add(request);
		}
	}
}
