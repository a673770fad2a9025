/*
 * Runs one background thread that performs HTTP GET requests over non-blocking socket channels,
 * keeping up to maxSessions requests in flight at once. Each IDataObject taken from the source
 * queue is paired with a pooled DataRequest, which moves from connecting, through writing the
 * request, to reading the response. processAll drives new connections, retries and timeouts, and
 * processSelectedKeys reacts to selector events. Response bytes are collected in the session's
 * byte array, where headers are scanned by hand for length, chunking, caching and gzip, and
 * results go back through callbackFunc with numeric codes. Other threads interact only through
 * shutdown and enqueueCancel; sessions, pools and the request builder are used from the run loop.
 */
package com.nhn.android.data;

import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.nhn.android.util.Assertion;
import com.nhn.android.util.EmulatorCheck;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

/**
 * Static maxSessions, bufferSize and selectorAvailable are shared by every instance, and each
 * constructor call overwrites maxSessions and selectorAvailable.
 */
public class NetworkSelectorThread extends Thread {
	/**
	 * Queue the run loop blocks on and polls for new IDataObject requests.
	 */
	private final RequestQueue sessionSource;
	/**
	 * Filled by enqueueCancel from any thread and emptied on this thread by drainCancelQueue.
	 */
	private final RequestQueue cancelQueue;
	/**
	 * Volatile so that a shutdown from another thread is seen by the loop in run and by
	 * completeSession.
	 */
	private volatile boolean running = true;
	public static int maxSessions = 5;
	public static int bufferSize = 8192;
	/**
	 * Sessions currently in flight; removing an entry and calling releaseSession always go
	 * together so a pooled DataRequest is never in the list and the pool at once.
	 */
	private final Vector<DataRequest> sessions;
	private static boolean selectorAvailable = true;
	private final BufferPool bufferPool;
	private final SessionPool sessionPool;
	/**
	 * Null when opening failed in the constructor; selectLoop reopens it after an exception.
	 */
	private Selector selector = null;
	private AddressCache addressCache;

	/**
	 * Both pools are sized with maxSessions as it stands before this constructor resets it.
	 */
	public NetworkSelectorThread(RequestQueue sessionSource) {
		this.sessionSource = sessionSource;
		cancelQueue = new RequestQueue("CancelQueue");
		this.sessions = new Vector<DataRequest>();
		this.bufferPool = new BufferPool(maxSessions, bufferSize);
		this.sessionPool = new SessionPool(maxSessions);
		this.addressCache = new AddressCache();

		try {
			selector = this.openSelector();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
				selector.wakeup();
			}
			selectorAvailable = true;
			maxSessions = 5;
		} catch (Exception e) {
			e.printStackTrace();
			selectorAvailable = false;
			maxSessions = 1;
			if (this.selector != null && this.selector.isOpen()) {
				try {
					this.selector.close();
				} catch (Exception closeException) {
					closeException.printStackTrace();
				}
			}
			this.selector = null;
		}
	}

	/**
	 * Only clears the flag; run checks it after waitForRequests returns, and completeSession
	 * checks it before delivering a successful response, but selectLoop itself keeps going until
	 * its sessions drain.
	 */
	public void shutdown() {
		running = false;
	}
	
    /**
     * The object is not matched here; it is handed the session list on this thread the next time
     * drainCancelQueue runs.
     */
    public void enqueueCancel(IDataObject object) {
    	cancelQueue.add(object);
    }
    
	@Override
	public void run() {
		while (running) {
			try {
				// Exceptions from waiting or from selectLoop are swallowed and the loop simply
				// waits again.
				boolean hasRequests = sessionSource.waitForRequests();
				if (this.running) {
					if (hasRequests)
						if (selectorAvailable)
							selectLoop();
					continue;
				}
			} catch (Exception e) {
				continue;
			}
			// Reached only once running is false after a wait, after which the selector is closed.
			break;
		}
		if (this.selector != null && this.selector.isOpen())
			try {
				this.selector.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
	}

	/**
	 * One batch: keep topping up sessions to maxSessions, run per-session checks, then wait for
	 * socket events, until no sessions remain. Any exception fails every session with 1034 and
	 * replaces the selector so the next batch starts clean.
	 */
	private void selectLoop() {
		try {

			while (true) {
				if (sessionCount() < maxSessions) {
					// Stops as soon as the source is empty, the pool has no free DataRequest, or
					// the limit is reached.
					while (true) {
						boolean alloc = startNextRequest();
				        if (!(alloc) || (sessionCount() >= maxSessions)) {
							break;
						}
					}
				}
				// Also guards processAll, which reads element 0 without checking for an empty
				// list.
				if (sessionCount() == 0)
					break;
				// processAll may remove sessions, so its count, not the earlier one, decides
				// whether selecting is still needed.
				int remaining = processAll();
				if (remaining == 0)
					break;
				processSelectedKeys();
			}
		} catch (Exception e) {
			e.printStackTrace();
			failAllSessions();
			try {
				selector.close();
				selector = openSelector();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
	}

	private void logDebug(String message) {
	}

	/**
	 * Returns true only when a request was paired with a session, which tells selectLoop to try
	 * for another.
	 */
	private boolean startNextRequest() throws MalformedURLException {
		Object next = pollRequest();
		if (next != null) {
			if ((next instanceof IDataObject)) {
				DataRequest request = this.sessionPool.acquire();
				if (request == null)
					return false;
				request.setDataObject((IDataObject) next);
				addSession(request);
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	private Object pollRequest() {
		// a cancel is for the sessions running when it was sent, never for a request taken after it
		drainCancelQueue();
		return this.sessionSource.poll();
	}

	/**
	 * Walks the sessions once, connecting new ones and handling failures and timeouts, and returns
	 * how many remain. A handler that returns false has removed its session, so the next one
	 * shifts into the same index: with [A, B, C] and A removed, size drops to 2 and index 0 now
	 * holds B.
	 */
	private int processAll() {
		int size = this.sessions.size();
		DataRequest request = this.sessions.get(0);
		long time = SystemClock.elapsedRealtime();
		int i = 0;
		while (request != null) {
			this.drainCancelQueue();
			// Phase 0 only acts on state-0 sessions, starting their connect; every other session
			// gets 0 and goes to the timeout check.
			int state = this.resolveState(request, 0);
			boolean stays = false;
			// 1031 comes from a connect result of -1 and 1033 from a result of 2; 1029 covers
			// every other result except 1, which leaves the session to checkTimeout.
			if (state == 1031) {
				stays = this.failSession(request, state);
			} else if (state == 1033) {
				stays = dropSession(request);
			} else if (state == 1029) {
				stays = retrySession(request);
			} else {
				stays = checkTimeout(request, time);
			}
			if (stays) {
				i++;
			} else {
				size--;
			}
			if (i < size) {
				request = this.sessions.get(i);
				continue;
			} else {
				request = null;
			}
		}
		return size;
	}

	/*
	 * Session states: 0 created, 1 connecting (registered for connect),
	 * 2 sending the request, 4 reading the response (registered for read),
	 * 5 completed.
	 */

	private int resolveState(DataRequest session, int phase) {
		// Performs the step matching both the session state and the caller's phase: phase 0
		// connects state 0, phase 1 writes the request for states 1 and 2, phase 2 reads for state
		// 4. Any other pairing does nothing and yields 0.
		int resolvedState = 0;
		switch (session.getState()) {
		case 0:
			if (phase == 0) {
				int connectResult = this.connectSession(session);
				if (connectResult == -1) {
					resolvedState = 1031;
				} else if (connectResult != 1) {
					if (connectResult == 2) {
						resolvedState = 1033;
					} else {
						resolvedState = 1029;
					}
				}
			}
			break;
		case 1:
		case 2:
			if (phase == 1) {
				if (!this.writeRequest(session)) {
					resolvedState = 1028;
				}
			}
			break;
		case 4:
			if (phase == 2) {
				resolvedState = this.readResponse(session);
			}
			break;
		}

		return resolvedState;
	}

	/**
	 * Does one non-blocking read and returns 1030 while more data is expected, 1026 once the
	 * response is complete (state 5, channel closed), 1024 on end of stream before any header was
	 * parsed, and 1025 on failure or an I/O exception.
	 */
	private int readResponse(DataRequest session) {
		SocketChannel channel = session.channel;
		ByteBuffer buffer = null;
		// Spins on this thread until the pool hands out a buffer; each early return and the end of
		// the method give it back.
		while (buffer == null) {
			buffer = this.bufferPool.acquire();
		}
		buffer.hasRemaining();
		int result = 1025;
		try {
			int read = channel.read(buffer);
			session.lastActivityTime = SystemClock.elapsedRealtime();
			if (read != -1) {
				((Buffer) buffer).flip();
				int readState = appendBody(session, buffer,
						buffer.remaining());
				((Buffer) buffer).clear();
				// appendBody returns 1025 only when the body would be too large or its length is
				// invalid; otherwise it returns 0.
				if (readState != 1025) {
					int complete = 0;
					// 1 means the whole body is present; for chunked bodies decodeChunks then
					// compacts it, and a failure to decode ends the session.
					int ret = checkBodyComplete(session);
					if (ret == 1) {
						if (decodeChunks(session)) {
							complete = 1;
						} else {
							this.bufferPool.release(buffer);
							channel.close();
							return 1025;
						}
					} else if (ret == -1) {
						this.bufferPool.release(buffer);
						channel.close();
						return 1025;
					}
					if (complete == 1) {
						session.setState(5);
						channel.close();
						readState = 1026;
					} else {
						// 1030 leaves the key registered, so the next readable event continues
						// filling the same session.
						readState = 1030;
					}
				}
				result = readState;
			} else {
				// End of stream counts as success only when headers were seen and a positive body
				// length results after decoding.
				int endState;
				if (session.data != null) {
					if (session.length <= 0 || session.headerLength <= 0) {
						endState = 1024;
					} else if ((decodeChunks(session))
							&& (session.contentLength > 0)) {
						session.setState(5);
						endState = 1026;
					} else {
						endState = 1025;
					}
				} else {
					endState = 1025;
				}
				channel.close();
				result = endState;
			}

		} catch (IOException
				unused) {
		}
		this.bufferPool.release(buffer);
		return result;
		}

	/**
	 * Reads from a readable session and reports the outcome: a complete 2xx response is parsed and
	 * passed with code 1030, non-2xx or a failed read gets 1025. Those cases remove and release
	 * the session; any other state returns without removing it.
	 */
	private int completeSession(DataRequest session,
			SelectionKey key) throws IOException {
		int resolvedState = this.resolveState(session, 2);
		// Either check failing returns 1025 without removing the session or calling back.
		if (!Assertion.checkNotNull(session.dataObject))
			return 1025;
		if (!Assertion.checkNotNull(session.channel))
			return 1025;

		if (resolvedState == 1026) {
			if (session.statusCode >= 200 && session.statusCode < 300) {
				if ((this.running == true) && (session.dataObject != null)) {
					HttpResponse response = buildResponse(session);
					// A cancel that arrives while the response is parsed still suppresses the
					// callback.
					drainCancelQueue();
					if (!session.canceled)
						session.dataObject.callbackFunc(response,
								response.length, 1030);
				}
			} else {
				if (session.dataObject != null) {
					session.dataObject.callbackFunc(null, 0, 1025);
				}
			}
		} else if (resolvedState == 1025) {
			if (session.dataObject != null) {
				session.dataObject.callbackFunc(null, 0, 1025);
			}

		} else {
			// any other state leaves the session in place
			return resolvedState;
		}

		// The session is released only after its callback, so the callback may still read it while
		// it runs.
		this.sessions.remove(session);
		releaseSession(session);
		return resolvedState;
	}

	
	// connect/write/read loop...
	private void processSelectedKeys() throws IOException {
		// Waits at most one second, so processAll's timeout checks still run when no socket is
		// ready.
		if (this.selector.select(1000L) <= 0) {
			return;
		}
		Iterator<SelectionKey> iterator = this.selector.selectedKeys()
				.iterator();
		while (iterator.hasNext()) {
			this.drainCancelQueue();
			SelectionKey selectionKey = iterator.next();
			// The selector never removes keys from its selected set itself; without this the same
			// key would be handled again after the next select.
			iterator.remove();
			try {
				// leaving this block fails all sessions and cancels the remaining keys
				abnormal: {
					// An invalid key whose session has a dataObject is aborted with 1034 and
					// skipped. No attachment, or a session without a dataObject, falls out of the
					// block and fails every session.
					if (!selectionKey.isValid()) {
						logDebug("key is not valid ");
						DataRequest invalidSession = (DataRequest) selectionKey
								.attachment();
						if (invalidSession != null) {
							if (!this.abortSession(invalidSession)) {
								selectionKey.cancel();
								continue;
							}
							logDebug("key invalid & data loss --> remove all session & keys");
						}
					} else if (selectionKey.isReadable()) {
						logDebug("isReadable");
						DataRequest request = (DataRequest) selectionKey
								.attachment();
						// Falls out of the labeled block, which clears all keys and sessions.
						if (request == null) {
							logDebug("attachment session == null");
						} else if (request.channel != null) {
							if (request.canceled) {
								logDebug("session canceled "
										+ request.url);
								closeSession(selectionKey, request);
								continue;
							}
							// Readable events in any state other than 4 are ignored and the key is
							// kept.
							if (request.getState() == 4) {
								int state = completeSession(request,
										selectionKey);
								// On these two codes completeSession has already removed the
								// session, so the key has nothing left to serve.
								if ((state == 1025) || (state == 1026)) {
									selectionKey.cancel();
								}
							}
							continue;
						} else {
							logDebug("key is readable but session sock ch is null....session is not null "
									+ request.url);
						}
					} else {
						if (selectionKey.isConnectable()) {
							SocketChannel channel = (SocketChannel) selectionKey
									.channel();
							logDebug("isConnectable pending "
									+ channel
											.isConnectionPending()
									+ " connected? "
									+ channel.isConnected());
							if (channel.isConnectionPending()) {
								try {
									// finishConnect may return false while the connection is still
									// pending; isConnected is then false and the key waits for the
									// next select.
									channel.finishConnect();
								} catch (Exception e) {
									DataRequest request = (DataRequest) selectionKey
											.attachment();
									if (request != null) {
										// A session with a dataObject gets 1029 and is removed,
										// and processing continues. One without a dataObject, or
										// no attachment at all, clears everything.
										if (this.abortSessionWithKey(
												selectionKey, request)) {
											logDebug("connect Exception --> abnormal & dataloss --> clear ALL!!");
											break abnormal;
										}
										continue;
									} else {
										logDebug("Connec cahnnel finishException and attach session is null");
										break abnormal;
									}
								}
							} else
								logDebug("ch is not connted");
							if (channel.isConnected()) {
								DataRequest request = (DataRequest) selectionKey
										.attachment();
								if (request != null) {
									if (request.canceled) {
										logDebug("session canceled "
												+ request.url);
										closeSession(selectionKey,
												request);
										continue;
									}
									// State 2 lets the phase-1 resolveState call write the
									// request.
									request.setState(2);
									int state = this.resolveState(request,
											1);
									if (state == 1028) {
										logDebug("Send_error");
										if (request.dataObject != null) {
											request.dataObject
													.callbackFunc(
															null,
															0,
															1028);
										}
										closeSession(selectionKey,
												request);
										continue;
									}
									// Resets the idle clock so the 15-second timeout in
									// checkTimeout counts from the moment the request was sent.
									request.lastActivityTime = SystemClock
											.elapsedRealtime();
									request.setState(4);
									channel.configureBlocking(false);
									// Registering an already registered channel with the same
									// selector changes its existing key's interest to reads and
									// re-attaches the session.
									channel.register(selector, SelectionKey.OP_READ)
											.attach(request);
									continue;
								} else {
									logDebug("channel is connected true but attach session is null");
								}
							} else {
								logDebug("channel isConnected false!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
							}
						}
						// Connect handling never clears keys except through break abnormal; an
						// unconnected or unattached key is just left for the next round.
						continue;
					}
				}
				// Reached only by leaving the labeled block: every session is failed with 1034 and
				// all keys still waiting in this round are canceled.
				clearKeys(iterator, selectionKey);
			} catch (Exception e) {
				e.printStackTrace();
				clearKeys(iterator, selectionKey);
			}
			// After a clear, the rest of this round's keys have already been canceled, so the loop
			// stops.
			break;
		}
	}

	private int sessionCount() {
		return this.sessions.size();
	}

	/**
	 * Reports 1034 to each session and returns it to the pool. The pass count is fixed at the
	 * start and each pass takes the current head, so removing index 0 moves the next session up.
	 */
	private void failAllSessions() {
		if (this.sessionPool == null) {
			return;
		}

		for (int i = 0, size = sessions.size(); i < size; ++i) {
			DataRequest session = this.sessions.get(0);
			if ((session == null) || (session.dataObject == null)) {
				continue;
			}

			// An exception from one callback is logged and does not stop the others.
			try {
				session.dataObject.callbackFunc(null, 0, 1034);
			} catch (Exception e) {
				e.printStackTrace();
			}
			this.sessions.remove(0);
			releaseSession(session);
		}
	}

	/**
	 * Removes and releases without notifying the dataObject.
	 */
	private boolean dropSession(DataRequest session) {
		this.sessions.remove(session);
		releaseSession(session);
		return false;
	}

	private boolean failSession(DataRequest session, int errorCode) {
		if (session.dataObject != null) {
			session.dataObject.callbackFunc(null, 0, errorCode);
		}

		this.sessions.remove(session);
		releaseSession(session);
		return false;
	}

	/**
	 * Counts a failed connect; the attempts that raise the count to 1 and 2 clear the request text
	 * and channel and return to state 0 for another connect, and the one that reaches 3 reports
	 * 1029. Returning true keeps the session at its index in processAll.
	 */
	private boolean retrySession(DataRequest session) {
		session.connectRetries++;
		if (session.connectRetries >= 3) {
			if (session.dataObject != null) {
				session.dataObject.callbackFunc(null, 0, 1029);
			}
			this.sessions.remove(session);
			releaseSession(session);
			// Drops the cached address so the next request to this host and port resolves it
			// again.
			this.addressCache.invalidate(session.getUrl().getHost(), session.port);
			return false;
		}
		session.requestText = null;
		if (session.channel != null) {
			try {
				session.channel.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			session.channel = null;
		}
		session.setState(0);
		return true;
	}

	/**
	 * Returns false after removing a session that was canceled or timed out, true when it stays.
	 * Fifteen idle seconds while connecting cost one connect retry, while reading cost one read
	 * retry via resetSession, and in any other state end the session with 1035. Sixty seconds
	 * since the connect started also end it with 1035.
	 */
	private boolean checkTimeout(DataRequest session, long now) {
		if (session.canceled) {
			if (session.channel != null) {
				try {
					session.channel.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				session.channel = null;
			}
			this.sessions.remove(session);
			releaseSession(session);
			return false;
		}
		if (now - session.lastActivityTime >= 15000L) {
			if (session.getState() == 1) {
				session.connectRetries++;
				if (session.connectRetries < 3) {
					session.requestText = null;
					if (session.channel != null) {
						try {
							session.channel.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
						session.channel = null;
					}
					session.setState(0);
					return true;
				}
				if (session.dataObject != null) {
					session.dataObject.callbackFunc(null, 0, 1029);
				}
				this.sessions.remove(session);
				releaseSession(session);
				return false;
			}
			// resetSession returns 1036 when the session reconnected and stays; any other value is
			// passed to the callback as the failure code.
			if (session.getState() == 4) {
				int state = resetSession(session);
				if (state != 1036) {
					if (session.dataObject != null) {
						session.dataObject.callbackFunc(null, 0, state);
					}
					this.sessions.remove(session);
					releaseSession(session);
					return false;
				}
				return true;
			}
			if (session.dataObject != null) {
				session.dataObject.callbackFunc(null, 0, 1035);
			}
			this.sessions.remove(session);
			releaseSession(session);
			return false;
		}
		// connectStartTime is 0 for a session that has never connected, which turns this limit
		// off.
		if ((session.connectStartTime != 0L) && (now - session.connectStartTime >= 60000L)) {
			if (session.dataObject != null) {
				session.dataObject.callbackFunc(null, 0, 1035);
			}
			this.sessions.remove(session);
			releaseSession(session);
			return false;
		}
		return true;
	}

	/**
	 * Closes and releases a session with no callback; the caller reports any error beforehand.
	 */
	private void closeSession(SelectionKey key,
			DataRequest session) throws IOException {
		if (session.channel != null) {
			session.channel.close();
			session.channel = null;
		}
		this.sessions.remove(session);
		releaseSession(session);
		key.cancel();
	}

	/**
	 * Returns false once the session has been reported with 1034 and removed. A true result means
	 * no dataObject could be told, and the caller then clears all sessions and keys.
	 */
	private boolean abortSession(DataRequest session) throws IOException {
		if (session.channel != null) {
			session.channel.close();
			session.channel = null;
		}
		if ((session.dataObject != null)
				&& ((session.dataObject instanceof IDataObject))) {
			session.dataObject.callbackFunc(null, 0, 1034);
			this.sessions.remove(session);
			releaseSession(session);
			return false;
		} else {
			return true;
		}

	}

	/**
	 * Like abortSession but reports 1029 and cancels the key itself.
	 */
	private boolean abortSessionWithKey(SelectionKey key,
			DataRequest session) throws IOException {
		if (session.channel != null) {
			session.channel.close();
			session.channel = null;
		}
		if ((session.dataObject != null)
				&& ((session.dataObject instanceof IDataObject))) {
			session.dataObject.callbackFunc(null, 0, 1029);
			this.sessions.remove(session);
			releaseSession(session);
			key.cancel();
			return false;
		} else {
			return true;
		}

	}

	/**
	 * Every path that removes a session from the list ends here, so the channel is closed before
	 * the DataRequest is reset and returned to the pool.
	 */
	private void releaseSession(DataRequest session) {
		if (session.channel != null) {
			try {
				session.channel.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			session.channel = null;
		}
		session.reset();
		this.sessionPool.release(session);
	}

	/**
	 * Fails all sessions first, then cancels the given key and every key still left in the
	 * iterator, removing each from the selected set.
	 */
	private void clearKeys(Iterator<SelectionKey> iter,
			SelectionKey key) {
		failAllSessions();
		while (true) {
			key.cancel();
			if (!iter.hasNext()) {
				return;
			}
			key = iter.next();
			iter.remove();
		}
	}

	/**
	 * Restarts a session that stalled while reading: after clearing all response data it
	 * reconnects at once. It returns 1035 once three read retries are used, 1029 once connect
	 * retries reach three, and 1036 when the session should stay. With readRetries at 2, the next
	 * stall makes it 3 and returns 1035.
	 */
	private int resetSession(DataRequest session) {
		session.readRetries++;
		if (session.readRetries >= 3) {
			return 1035;
		}
		session.setState(0);
		session.requestText = null;
		if (session.channel != null) {
			try {
				session.channel.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			session.channel = null;
		}
		session.data = null;
		session.capacity = 0;
		session.length = 0;
		session.resized = 0;
		session.contentLength = 0;
		session.headerLength = 0;
		session.headerParsed = false;
		session.statusCode = 0;
		session.chunked = false;
		session.gzip = false;
		session.connectStartTime = 0L;
		session.lastActivityTime = SystemClock.elapsedRealtime();
		// Reconnecting here rather than in processAll means the session is already in state 1 when
		// this check returns.
		int state = resolveState(session, 0);
		if (state == 1029) {
			session.connectRetries++;
			if (session.connectRetries >= 3) {
				return state;
			}
		} else {
			// A reconnect that did not fail clears earlier connect failures, so only consecutive
			// ones count towards the limit of three.
			session.connectRetries = 0;
		}
		return 1036;
	}

	private Selector openSelector() throws IOException {
		try {
			// Emulators get IPv4 preferred before the selector and later sockets are created; a
			// failing check is logged and does not stop the selector from opening.
			if (EmulatorCheck.isEmulator()) {
				System.setProperty("java.net.preferIPv6Addresses", "false");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return Selector.open();
	}

	private void addSession(DataRequest session) {
		this.sessions.add(session);
	}

	/**
	 * Opens a non-blocking channel, starts the connect and registers it for connect readiness. It
	 * returns 3 for a missing session or URL and 1 once connecting. If the address is not resolved
	 * or an exception is thrown, it returns the isHttps value (0 or 1), which resolveState maps to
	 * 1029 for 0 and to a kept session for 1.
	 */
	private int connectSession(DataRequest session) {
		// starts as the scheme check (1 for https, 0 otherwise) and becomes 1 once connecting
		int result = isHttps(session);

		if (result < 0) {
			result = 3;
		} else {
			InetSocketAddress address = addressCache.resolve(
					session.getUrl().getHost(), session.port);

			if (address != null) {
				try {
					session.channel = SocketChannel.open();
					session.channel.configureBlocking(false);
					session.channel.connect(address);
					session.lastActivityTime = SystemClock.elapsedRealtime();
					// lastActivityTime drives the 15-second idle limit and connectStartTime the
					// 60-second overall limit in checkTimeout.
					session.connectStartTime = SystemClock.elapsedRealtime();
					session.startTime = session.connectStartTime;
					session.setState(1);
					if (selectorAvailable) {
						SelectionKey key = session.channel.register(
								selector, SelectionKey.OP_CONNECT);
						key.attach(session);

					}
					result = 1;
				} catch (Exception e) {
					// A failed connect forgets the cached address so a retry resolves the host
					// again.
					addressCache.invalidate(session.getUrl().getHost(), session.port);
					if (session.channel != null) {
						try {
							session.channel.close();
						} catch (IOException closeException) {
							closeException.printStackTrace();
						}
						session.channel = null;
					}
				}
			}
		}

		return result;
	}

	private int isHttps(DataRequest session) {
		if (session == null)
			return -1;
		if (session.url == null)
			return -1;
		// Compares the first six characters of the URL with the scheme prefix; a URL shorter than
		// six characters makes substring throw.
		int protocol = session.url.substring(0, 6).compareTo("https:");

		return (protocol == 0) ? 1 : 0;
	}

	/**
	 * Single pass over the received bytes that records where selected headers start and where the
	 * header block ends. A position of 0 means not found, which works because the status line
	 * always occupies offset 0. A later match of the same header overwrites an earlier one.
	 */
	private void parseHeaders(DataRequest session,
			ParseState parseState) {
		byte[] data = session.data;
		while (parseState.pos < session.length) {
			switch (data[parseState.pos]) {

			default:
				break;
			case 67:
				// Each matcher reads up to twelve bytes after pos, so the check keeps them inside
				// the received length.
				if (parseState.pos + 12 < session.length) {
					if (matchContentLength(session, parseState)) {
						parseState.contentLengthPos = parseState.pos;
					} else if (matchCacheControl(session, parseState)) {
						parseState.cacheControlPos = parseState.pos;
					} else if (matchCookie(session, parseState)) {
						parseState.cookiePos = parseState.pos;
						parseState.addOffset(parseState.pos + 8);
					} else if (matchContentEncoding(session,
							parseState)) {
						parseState.contentEncodingPos = parseState.pos;
					}
				}
				break;
			case 84:
				if (parseState.pos + 12 < session.length) {
					if (matchTransferEncoding(session, parseState)) {
						parseState.transferEncodingPos = parseState.pos;
					}
				}
				break;

			case 13:
				if ((parseState.pos + 3 <= session.length)
						&& (parseState.headerEndPos == 0)) {
					if (matchLfCrLf(session, parseState)) {
						parseState.headerEndPos = parseState.pos;
					}
				}
				break;
			}
			parseState.pos += 1;
		}
	}

	/**
	 * Builds the request text and sends it with a single write on the channel, returning false
	 * when there is no URL, no channel, or the write throws.
	 */
	private boolean writeRequest(DataRequest session) {
		SocketChannel channel = null;
		ByteBuffer sbuf = null;
		int requestSize = buildRequest(session);
		if (requestSize < 0) {
			return false;

		}
		channel = session.channel;
		if (channel == null)
			return false;

		byte[] requestBytes = session.requestText.getBytes();
		boolean state = false;
		// Spins until a pooled buffer is free; the buffer is returned before the method ends.
		while (true) {
			sbuf = this.bufferPool.acquire();
			if (sbuf != null)
				break;

		}
		((Buffer) sbuf).clear();
		sbuf.put(requestBytes);
		((Buffer) sbuf).flip();

		try {
			channel.write(sbuf);
			state = true;
		} catch (Exception e) {
		}

		((Buffer) sbuf).flip();

		this.bufferPool.release(sbuf);
		return state;
	}

	/**
	 * Returns 1 when the body is complete, -1 for a chunked body with fewer than seven bytes, else
	 * 0. With a 200-byte header and Content-Length 1000, completion needs at least 1200 bytes.
	 */
	private int checkBodyComplete(final DataRequest session) {
		int headerParsed = 0;
		// Header parsing is repeated on every read until the blank line ending the headers has
		// been seen.
		if (!session.headerParsed) {
			headerParsed = parseHeaderBlock(session);
			if (headerParsed < 0)
				return headerParsed;
		}

		if ((session.headerLength > 0) && (session.contentLength > 0)) {
			if (session.length >= (long) session.headerLength + session.contentLength)
				return 1;
		} else if (session.headerLength > 0 && session.length > session.headerLength
				&& session.chunked) {
			if (session.length < 7)
				return -1;
			// look for the terminating "\r\n0\r\n" chunk near the end
			for (int i = session.length - 7; i < session.length; ++i) {
				if (session.data[i] == 13 && session.data[i + 1] == 10
						&& session.data[i + 2] == 48
						&& session.data[i + 3] == 13
						&& session.data[i + 4] == 10) {
					return 1;
				}
			}
		}
		return headerParsed;
	}

	/**
	 * Reads the status code, then parses the header fields once a full line has arrived. The code
	 * comes from the three digit bytes at offsets 9 to 11 of the status line, so bytes 4, 0 and 4
	 * there give 100*4 + 10*0 + 4 = 404.
	 */
	private int parseHeaderBlock(final DataRequest session) {
		if (!session.headerParsed) {
			session.statusCode = 100 * (session.data[9] - 48)
					+ 10 * (session.data[10] - 48)
					+ (session.data[11] - 48);
			int lineEnd = 0;
			while (lineEnd < session.length) {
				if (session.data[lineEnd] == 13)
					break;
				++lineEnd;
			}
			// Without a complete first line nothing else is parsed and headerParsed stays false,
			// so the next read tries again.
			if (lineEnd == session.length)
				return 0;
			ParseState parseState = new ParseState();
			parseHeaders(session, parseState);
			if (parseState.contentLengthPos != 0) {
				parseContentLength(session, parseState);
			}
			if (parseState.transferEncodingPos != 0) {
				parseTransferEncoding(session, parseState);
			}
			if (parseState.cacheControlPos != 0) {
				parseCacheControl(session, parseState);
			}
			if (parseState.contentEncodingPos != 0) {
				parseContentEncoding(session, parseState);
			}
			if (parseState.cookiePos != 0) {
				parseCookie(session, parseState);
			}
			// headerEndPos is where the CR LF CR LF starts, so an end found at 150 gives a
			// 154-byte header and the body starts at 154.
			if (parseState.headerEndPos != 0) {
				session.headerLength = (parseState.headerEndPos + 4);
				session.headerParsed = true;
			}
		}

		return 0;
	}

	/**
	 * Fills the shared builder with a GET request line, Host, User-Agent, an optional Referer and
	 * Cookie, and a blank line, then stores it in session.requestText. Returns -1 for a missing
	 * session or URL, else 0.
	 */
	private int buildRequest(final DataRequest session) {
		if (session == null)
			return -1;
		if (session.url == null)
			return -1;

		// The query is taken from the parsed URL, and only appended when the raw URL contains a
		// question mark.
		int queryIndex = session.url.indexOf("?");
		if (requestBuilder.length() == 0) {
			requestBuilder.append("GET ");

		}
		if (queryIndex > -1) {

			requestBuilder.append(session.getUrl().getPath());
			requestBuilder.append("?");
			requestBuilder.append(session.getUrl().getQuery());
		} else {
			requestBuilder.append(session.getUrl().getPath());
		}
		requestBuilder.append(" HTTP/1.1\r\nHost: ");
		requestBuilder.append(session.getUrl().getHost());
		requestBuilder.append("\r\nUser-Agent: ");
		requestBuilder.append(HttpHeaders.getUserAgent());

		// The Referer header is added for one fixed host only.
		if (session.getUrl().getHost().equals("clicks.portal.example")) {
			requestBuilder.append("\r\nReferer: ");
			requestBuilder.append(HttpHeaders.getReferer());
		}
		String cookie = buildCookieHeader(session.dataObject);
		if (!TextUtils.isEmpty(cookie)) {
			requestBuilder.append(cookie);
		}
		requestBuilder.append("\r\n\r\n");
		session.requestText = requestBuilder.toString();
		// keep the leading "GET " for the next request
		requestBuilder.setLength(4);

		return 0;
	}

	/**
	 * Parses the Content-Length value that starts 16 bytes after the match position, reading
	 * decimal digits from right to left up to the CR. A value of 1234 gives 4 + 30 + 200 + 1000.
	 * More than ten digits or a result above Integer.MAX_VALUE sets -1, which appendBody later
	 * rejects.
	 */
	private void parseContentLength(final DataRequest session,
			final ParseState parseState) {
		int len = session.length;
		int valueStart = parseState.contentLengthPos + 16;
		if (valueStart < len) {
			int fieldIndex = valueStart;
			while (fieldIndex < len) {
				if (session.data[fieldIndex] == 13)
					break;
				++fieldIndex;
			}
			// Without a CR in the received data the length is left unchanged, for a later parse.
			if (fieldIndex != len) {
				long digitWeight = 1L;
				long fieldLen = 0L;
				boolean inRange = fieldIndex - valueStart <= 10;
				for (int j = fieldIndex - 1; inRange && j >= valueStart; --j) {
					fieldLen += digitWeight
							* (session.data[j] - 48);
					digitWeight *= 10L;
				}
				if (inRange && fieldLen >= 0L && fieldLen <= Integer.MAX_VALUE) {
					session.contentLength = (int) fieldLen;
				} else {
					session.contentLength = -1;
				}
			}
		}
	}

	/**
	 * Marks the body as chunked when the seven bytes 19 after the match position equal the fixed
	 * values below.
	 */
	private void parseTransferEncoding(final DataRequest session,
			final ParseState parseState) {
		int valueStart = parseState.transferEncodingPos + 19;
		if ((valueStart + 7 < session.length)
				&& (session.data[valueStart] == 99 && session.data[(valueStart + 1)] == 104
						&& session.data[(valueStart + 2)] == 117
						&& session.data[(valueStart + 3)] == 110
						&& session.data[(valueStart + 4)] == 107 && session.data[(valueStart + 5)] == 101)
						&& (session.data[(valueStart + 6)] == 100)) {
			session.chunked = true;
		}
	}

	/**
	 * Matchers compare bytes following pos with fixed values; callers ensure pos + 12 is below the
	 * received length.
	 */
	private boolean matchCacheControl(final DataRequest session,
			final ParseState parseState) {
		return (session.data[(parseState.pos + 1)] == 97
				&& session.data[(parseState.pos + 2)] == 99
				&& session.data[(parseState.pos + 3)] == 104
				&& session.data[(parseState.pos + 4)] == 101
				&& session.data[(parseState.pos + 5)] == 45
				&& session.data[(parseState.pos + 6)] == 67
				&& session.data[(parseState.pos + 7)] == 111
				&& session.data[(parseState.pos + 8)] == 110
				&& session.data[(parseState.pos + 9)] == 116
				&& session.data[(parseState.pos + 10)] == 114
				&& session.data[(parseState.pos + 11)] == 111 && session.data[(parseState.pos + 12)] == 108);
	}

	private boolean matchContentEncoding(final DataRequest session,
			final ParseState parseState) {
		return regionMatches(session.data, "Content-Encoding: ".getBytes(),
				parseState.pos, 0, 18);
	}

	/**
	 * pos holds a CR; a true result means the next three bytes complete the blank line that ends
	 * the headers.
	 */
	private boolean matchLfCrLf(final DataRequest session,
			final ParseState parseState) {
		return (session.data[(parseState.pos + 1)] == 10
				&& session.data[(parseState.pos + 2)] == 13 && session.data[(parseState.pos + 3)] == 10);
	}

	private boolean matchContentLength(final DataRequest session,
			final ParseState parseState) {
		return (session.data[(parseState.pos + 1)] == 111
				&& session.data[(parseState.pos + 2)] == 110
				&& session.data[(parseState.pos + 3)] == 116
				&& session.data[(parseState.pos + 4)] == 101
				&& session.data[(parseState.pos + 5)] == 110
				&& session.data[(parseState.pos + 6)] == 116
				&& session.data[(parseState.pos + 7)] == 45
				&& session.data[(parseState.pos + 8)] == 76
				&& session.data[(parseState.pos + 9)] == 101
				&& session.data[(parseState.pos + 10)] == 110
				&& session.data[(parseState.pos + 11)] == 103 && session.data[(parseState.pos + 12)] == 116);
	}

	/**
	 * Compares count bytes of first at firstOffset with second at secondOffset, returning false
	 * when either array is too short.
	 */
	private boolean regionMatches(final byte[] first,
			final byte[] second, int firstOffset,
			final int secondOffset, final int count) {
		if (first.length - firstOffset < count)
			return false;
		if (second.length - secondOffset < count)
			return false;
		for (int i = 0; i < count; ++i) {
			if (first[(firstOffset + i)] != second[(secondOffset + i)])
				return false;
		}
		return true;
	}

	private boolean matchTransferEncoding(final DataRequest session,
			final ParseState parseState) {
		return ((session.data[(parseState.pos + 1)] == 114
				&& session.data[(parseState.pos + 2)] == 97
				&& session.data[(parseState.pos + 3)] == 110
				&& session.data[(parseState.pos + 4)] == 115
				&& session.data[(parseState.pos + 5)] == 102
				&& session.data[(parseState.pos + 6)] == 101
				&& session.data[(parseState.pos + 7)] == 114
				&& session.data[(parseState.pos + 8)] == 45
				&& session.data[(parseState.pos + 9)] == 69
				&& session.data[(parseState.pos + 10)] == 110
				&& session.data[(parseState.pos + 11)] == 99 && session.data[(parseState.pos + 12)] == 111));
	}

	private boolean matchCookie(final DataRequest session,
			final ParseState parseState) {
		return (session.data[(parseState.pos + 1)] == 111
				&& session.data[(parseState.pos + 2)] == 111
				&& session.data[(parseState.pos + 3)] == 107
				&& session.data[(parseState.pos + 4)] == 105 && session.data[(parseState.pos + 5)] == 101);
	}

	private void parseCookie(final DataRequest session,
			final ParseState parseState) {
	}

	/**
	 * Sets gzip when the value after the 18-byte field name starts with gzip; buildResponse passes
	 * the flag on to HttpResponse.parse.
	 */
	private void parseContentEncoding(final DataRequest session,
			final ParseState parseState) {
		int valueStart = parseState.contentEncodingPos + 18;
		if (regionMatches(session.data, "gzip".getBytes(), valueStart, 0, 4)) {
			session.gzip = true;
		}
	}

	/**
	 * Returns an empty string without a cookie, so buildRequest appends nothing.
	 */
	private String buildCookieHeader(final IDataObject object) {
		StringBuilder builder = new StringBuilder();
		if ((object != null) && (object.getCookie() != null)) {
			builder.append("\r\nCookie: ");
			builder.append(object.getCookie());
		}
		return builder.toString();
	}

	/**
	 * Takes the digits between the last byte 61 and the CR of the Cache-Control line and passes
	 * them to the dataObject. For digit bytes 3, 6, 0, 0 the period is 0 + 0*10 + 6*100 + 3*1000 =
	 * 3600. Without a CR, or with no byte 61 after the value start, nothing is set.
	 */
	private void parseCacheControl(final DataRequest session,
			final ParseState parseState) {
		long period = 0L;
		int valueStart = parseState.cacheControlPos + 15;
		int equalsPos = valueStart;
		int pos;
		for (pos = valueStart; pos < session.length; ++pos) {
			if (session.data[pos] == 61) {
				equalsPos = pos;
			}
			if (session.data[pos] == 13) {
				break;
			}
		}
		if ((pos == session.length) || (equalsPos == valueStart)) {
			return;
		}
		pos -= 1;
		long digitWeight = 1L;
		while (pos > equalsPos) {
			period += digitWeight * (session.data[pos] - 48);
			digitWeight *= 10L;
			--pos;
		}
		if (session.dataObject != null) {
			session.dataObject.setCacheControl(period);
		}
	}

	/**
	 * The body starts at headerLength; for chunked responses decodeChunks has already compacted it
	 * and shortened length.
	 */
	private HttpResponse buildResponse(final DataRequest session)
			throws IOException {
		return HttpResponse.parse(session.data, session.headerLength,
				session.length - session.headerLength, session.gzip);
	}

	/**
	 * Appends count bytes from source to the session buffer, growing it as needed; returns 0, or
	 * 1025 for a null argument or an unacceptable size. The first call allocates bufferSize + 1
	 * bytes. The first growth sizes the array for the whole response, and later growths add
	 * bufferSize each time.
	 */
	private int appendBody(final DataRequest session,
			final ByteBuffer source, final int count) {
		if ((session == null) || (source == null))
			return 1025;
		if (session.capacity == 0) {
			session.data = new byte[bufferSize + 1];
			session.capacity = bufferSize;
			session.resized = 0;
		} else if ((session.length + count >= session.capacity)) {
			if (session.resized == 0) {
				// With count 8192, Content-Length 20000 and a 300-byte header this is 28493 bytes,
				// and capacity becomes 28492.
				long requiredLength = (long) count + session.contentLength
						+ session.headerLength + 1;
				// Negative lengths and responses of 5242880 bytes or more are refused.
				if ((session.contentLength <= -1)
						|| (requiredLength >= 5242880)) {
					Log.e(
							"NWTHREAD",
							"abnormal content length : "
									+ session.contentLength
									+ " "
									+ session.headerLength
									+ " "
									+ count
									+ " "
									+ session.url);

					return 1025;
				}
				int fixedContentLength = (int) requiredLength;
				byte[] temp = null;
				// Without a known length, such as for chunked bodies, the buffer jumps to 153600
				// bytes.
				if (session.contentLength == 0) {
					temp = new byte[153600];
					session.capacity = 153600;
				} else {
					temp = new byte[fixedContentLength];
					session.capacity = fixedContentLength - 1;
				}
				System.arraycopy(session.data, 0, temp, 0, session.length);
				session.data = temp;
				session.resized = 1;
			} else {
				byte[] byteData = new byte[session.length + bufferSize + 1];
				System.arraycopy(session.data, 0, byteData, 0,
						session.length);
				session.capacity = session.length + bufferSize;
				session.data = byteData;
			}
		}
		source.get(session.data, session.length, count);
		session.length += count;
		return 0;
	}

	/**
	 * Finds the header end if it is unknown, then for chunked bodies rewrites the chunks into one
	 * contiguous body after the headers. It returns false when no header end is found or a chunk
	 * size runs past the data. For 5 CR LF hello CR LF 0 CR LF after a 100-byte header, the five
	 * bytes move to offset 100, and contentLength becomes 5 and length 105.
	 */
	private boolean decodeChunks(final DataRequest session) {
		int i = 0;
		if (session.headerLength == 0) {
			i = 0;
			while (i + 4 < session.length) {
				if ((session.data[i] == 13)
						&& (session.data[(i + 1)] == 10)
						&& (session.data[(i + 2)] == 13)
						&& (session.data[(i + 3)] == 10))
					break;
				++i;
			}
			if (i >= session.length - 4) {
				return false;
			}
			session.headerLength = (i + 4);
		}
		if (session.chunked) {
			// compacts the chunk payloads in place right after the headers
			int readPos = session.headerLength;
			int writePos = session.headerLength;
			int bodyLength = 0;
			while (readPos < session.length) {
				int lineEnd = readPos;
				while (session.data[lineEnd] != 13) {
					++lineEnd;
					if (lineEnd >= session.length)
						break;
				}
				if (lineEnd >= session.length) {
					break;
				}
				int chunkSize = parseHex(session.data, readPos, lineEnd);
				lineEnd += 2;
				// Rejects a size that would read past the received bytes; lineEnd now points at
				// the chunk payload after its CR LF.
				if (chunkSize < 0 || chunkSize > session.length - lineEnd)
					return false;
				// The zero-size chunk ends the body; trailing bytes are dropped by shortening
				// length.
				if (chunkSize == 0) {
					session.contentLength = bodyLength;
					session.length = (session.headerLength + bodyLength);
					break;
				}
				// writePos never passes lineEnd, and System.arraycopy handles the overlapping copy
				// as if through a temporary array.
				System.arraycopy(session.data, lineEnd, session.data, writePos, chunkSize);
				writePos += chunkSize;
				bodyLength += chunkSize;
				// Skips the CR LF that follows each chunk's payload.
				readPos = lineEnd + chunkSize + 2;
			}
		}
		return true;
	}

	/**
	 * Reads hex digits from end - 1 back to start, so bytes 1 and A give 10 + 1*16 = 26. Any other
	 * byte adds nothing but still moves the weight up by 16.
	 */
	private int parseHex(final byte[] data, final int start,
			final int end) {
		int value = 0;
		int digitWeight = 1;
		for (int k = end - 1; k >= start; --k) {
			if ((data[k] >= 48) && (data[k] <= 57)) {
				value += digitWeight * (data[k] - 48);
			}
			if ((data[k] >= 97) && (data[k] <= 102)) {
				value += digitWeight * (data[k] - 97 + 10);
			}
			if ((data[k] >= 65) && (data[k] <= 70)) {
				value += digitWeight * (data[k] - 65 + 10);
			}
			digitWeight *= 16;
		}
		return value;
	}

	/**
	 * Empties the cancel queue, calling each object's callback on this thread with the live
	 * session list and zeros for length and code. Callers run it before picking up new requests,
	 * before handling each session and key, and before delivering a response.
	 */
	private void drainCancelQueue() {
		while (true) {
			IDataObject object = (IDataObject) cancelQueue.poll();
			if (object == null) {
				return;
			}
			object.callbackFunc(this.sessions, 0, 0);
		}
	}

	/**
	 * Positions found by parseHeaders in one scan, with 0 meaning not found; pos is the scan
	 * cursor.
	 */
	private class ParseState {
		public int contentLengthPos = 0;
		public int transferEncodingPos = 0;
		public int headerEndPos = 0;
		public int cacheControlPos = 0;
		public int cookiePos = 0;
		public int contentEncodingPos = 0;
		private ArrayList<Integer> offsets = null;
		public int pos = 0;

		public ParseState() {
			offsets = new ArrayList<>();
		}

		public void addOffset(int offset) {
			offsets.add(offset);
		}
	}

	/**
	 * Shared by every buildRequest call on this thread; after each request it is cut back to the
	 * leading GET and space, which the length check in buildRequest relies on.
	 */
	private final StringBuilder requestBuilder = new StringBuilder();
}
