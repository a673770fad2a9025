package com.nhn.android.data;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * At most count buffers of size bytes. acquire returns null while all of them are in use.
 */
public class BufferPool {
	private final int count;
	private final int size;
	private final ArrayList<ByteBuffer> free = new ArrayList<ByteBuffer>();
	private int created;

	public BufferPool(int count, int size) {
		this.count = count;
		this.size = size;
	}

	public synchronized ByteBuffer acquire() {
		if (!free.isEmpty()) {
			ByteBuffer buffer = free.remove(free.size() - 1);
			// clear only resets position and limit. The previous user's bytes stay until they are
			// overwritten.
			buffer.clear();
			return buffer;
		}
		if (created < count) {
			created++;
			return ByteBuffer.allocate(size);
		}
		// Callers must handle null, which means all count buffers are out.
		return null;
	}

	public synchronized void release(ByteBuffer buffer) {
		if (buffer != null && !free.contains(buffer)) {
			free.add(buffer);
		}
	}
}
