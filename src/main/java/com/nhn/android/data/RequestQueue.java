/*
 * Holds up to 200 pending requests shared between producers, which call offer or add, and worker
 * threads, which block in awaitItems and take work with poll. poll picks the IDataObject with the
 * highest getPriority(). removeByKey, removeByType and clear drop queued work.
 */
package com.nhn.android.data;

import java.util.ArrayList;

/**
 * Every method locks this instance; offer's notifyAll wakes threads waiting in awaitItems.
 */
public class RequestQueue {
	private final ArrayList<Object> items;

	public RequestQueue(String name) {
		this.items = new ArrayList<Object>();
	}

	public synchronized boolean awaitItems() throws InterruptedException {
		// Loops instead of waiting once, because another waiting thread may take the item first.
		// It returns true without removing anything, so callers still need poll.
		while (true) {
			if (this.items.size() == 0) {
				wait();
				continue;
			}
			break;
		}
		return true;
	}

	/**
	 * Removes the last queued IDataObject whose getRequestKey() matches.
	 */
	public synchronized boolean removeByKey(int requestKey) {
		int i = this.items.size() - 1;
		boolean removed;
		while (true) {
			if (i < 0) {
				removed = false;
				break;
			}
			Object obj = this.items.get(i);
			if (((obj instanceof IDataObject))
					&& (((IDataObject) obj).getRequestKey() == requestKey)) {
				this.items.remove(i);
				removed = true;
				break;
			}
			--i;
		}
		return removed;
	}

	public boolean add(Object obj) {
		return offer(obj);
	}

	/**
	 * Blocks until an item is queued.
	 */
	public boolean waitForRequests() throws InterruptedException {
		return awaitItems();
	}

	/**
	 * Takes and releases the lock, so items added by other threads are seen by the next poll.
	 */
	public synchronized void sync() {
	}

	public synchronized boolean offer(Object obj) {
		// When the queue is full, the oldest item of request type 12 is dropped to make room; if
		// there is none, the new item is rejected with false. For example, 200 items with one of
		// type 12 at index 40 leave 199, and then the new item is appended.
		if (this.items.size() == 200) { // 최대 사용량 200
			for (int i = 0;; i++) {
				if (i >= this.items.size()) {
					break;
				}
				Object queued = this.items.get(i);
				if ((queued instanceof IDataObject)) {
					if ((((IDataObject) queued).getRequestType() == 12)) {
						this.items.remove(i);
						break;
					}
				}
			}
			if (this.items.size() == 200) {
				return false;
			}
		}
		this.items.add(obj);
		notifyAll();

		return true;
	}

	/**
	 * 우선순위가 높은 IDataObject를 반환 getPriority()
	 */
	public synchronized Object poll() {
		Object result = null;
		int index;
		int bestIndex = 0;
		int size = this.items.size();
		if (size != 0) {
			Object obj = this.items.get(0);
			if ((obj instanceof IDataObject)) {
				int bestPriority = ((IDataObject) obj).getPriority();
				index = 1;
				while (true) {
					if (index >= size) {
						break;
					}
					obj = this.items.get(index);
					if ((obj instanceof IDataObject)) {
						int priority = ((IDataObject) obj).getPriority();
						// The strict comparison keeps the earliest item among equal priorities. If
						// the first item is not an IDataObject, the scan is skipped and that item
						// is returned as is.
						if (bestPriority < priority) {
							bestPriority = ((IDataObject) obj).getPriority();
							bestIndex = index;
						}
					}
					index++;
				}
			}

			result = this.items.remove(bestIndex);
		}

		return result;

	}

	public synchronized void removeByType(int requestType) {
		int i = this.items.size() - 1;
		// Walking from the end means a removal shifts only items that have already been checked.
		while (true) {
			if (i < 0) {
				return;
			}
			Object obj = this.items.get(i);
			if ((obj instanceof IDataObject)) {
				if (((IDataObject) obj).getRequestType() == requestType) {
					this.items.remove(i);
				}
			}
			i--;
		}
	}

	public synchronized void clear() {
		int i = this.items.size() - 1;
		while (true) {
			if (i < 0) {
				return;
			}
			this.items.remove(i);
			i--;
		}
	}

}
