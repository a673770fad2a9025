/*
 * Caches up to 32 resolved socket addresses keyed by host and port, so repeated lookups skip
 * building a new InetSocketAddress. resolve scans the list in order, and on a miss it builds a
 * CachedAddress, whose constructor passes the host through HostResolver before InetSocketAddress
 * resolves it. invalidate and evict each drop the first matching entry.
 */
package com.nhn.android.data;

import java.net.InetSocketAddress;
import java.util.ArrayList;

public class AddressCache {

	private final ArrayList<CachedAddress> entries = new ArrayList<CachedAddress>();

	public InetSocketAddress resolve(String host, int port) {
		CachedAddress entry = null;

		boolean hit = false;
		final ArrayList<CachedAddress> entries = this.entries;
		final int n = entries.size();
		for (int i = 0; i < n; i++) {
			entry = entries.get(i);

			if (host.equals(entry.host) && port == entry.port) {
				hit = true;
				break;
			}
		}
		if (hit) {
			return entry.address;
		}

		entry = new CachedAddress(host, port);

		// An InetSocketAddress that could not be resolved has a null InetAddress. Such failures
		// return null and are not cached, so the next call tries again.
		if (entry.address.getAddress() == null) {
			return null;
		} else {
			// 성공시 cache에 저장
			if (n < 32) { // 최대 32개
				entries.add(entry);
			}
			return entry.address;
		}
	}

	public void invalidate(String host, int port) {
		evict(host, port);
	}

	public void evict(String host, int port) {
		if (host == null || port < 0)
			return;

		final ArrayList<CachedAddress> entries = this.entries;

		final int n = entries.size();
		for (int i = 0; i < n; i++) {
			CachedAddress entry = entries.get(i);
			if (host.equals(entry.host) && port == entry.port) {
				entries.remove(i);
				break;
			}
		}
	}

	public class CachedAddress {
		public InetSocketAddress address;
		public String host;
		public int port;

		public CachedAddress(String host, int port) {
			this.address = new InetSocketAddress(
					HostResolver.resolve(host), port);
			this.host = host;
			this.port = port;
		}
	}
}
