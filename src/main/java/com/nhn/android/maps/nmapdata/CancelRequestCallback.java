/*
 * Marks queued DataRequests as canceled by request key, by request type or all at once. The
 * criteria are set through markCancelAll, setRequestKey or setRequestType before callbackFunc
 * receives the Vector of requests. It only sets each request's canceled flag and never removes
 * entries from the list.
 */
package com.nhn.android.maps.nmapdata;

import com.nhn.android.data.DataRequest;
import com.nhn.android.util.Assertion;

import java.util.Vector;

class CancelRequestCallback extends BaseCallback {
	private boolean keepPending;
	private boolean cancelAll;
	/**
	 * -1 means no key filter, and the same holds for requestType below.
	 */
	private int requestKey = -1;
	private int requestType = -1;

	public CancelRequestCallback() {
	}

	/**
	 * The criteria are combined with OR: any one match sets canceled. A request marked on an
	 * earlier pass stays marked.
	 */
	private boolean shouldCancel(DataRequest request) {

		if (cancelAll) {
			request.canceled = true;
		}

		if (requestKey != -1) {
			if (request.processor.getRequestKey() == requestKey) {
				request.canceled = true;
			}
		}

		if (requestType != -1) {
			if (request.processor.getRequestType() == requestType) {
				request.canceled = true;
			}
		}

		return request.canceled;
	}
	
	public void markCancelAll() {
		this.cancelAll = true;
	}
	
	/**
	 * keep set to true lets the scan go on past the first match, so every matching request is
	 * marked; false stops the scan at the first match.
	 */
	public void setRequestKey(int id, boolean keep) {
		requestKey = id;
		this.keepPending = keep;
	}
	
	public void setRequestType(int type, boolean keep) {
		requestType = type;
		this.keepPending = keep;
	}

	@Override
	public void callbackFunc(Object sessions, int size, int resultCode) {
		if (!Assertion.checkNotNull(sessions))
			return;

		@SuppressWarnings("unchecked")
		Vector<DataRequest> list = (Vector<DataRequest>) sessions;

		DataRequest item;
		// 뒤에서부터 취소 대상 요청을 표시한다.
		for (int i = list.size() - 1; i >= 0; i--) {
			item = list.get(i);
			// Requests without a processor, or already canceled, are skipped and do not count as
			// the first match.
			if (item.processor == null || item.canceled)
				continue;

			if (shouldCancel(item)) {
				if (!cancelAll && !keepPending) {
					break;
				}
			}
		}
	}

	@Override
	public boolean isCancelRequest() {
		return true;
	}
}
