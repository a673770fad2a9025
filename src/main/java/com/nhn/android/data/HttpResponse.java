package com.nhn.android.data;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * A received HTTP answer: the raw bytes with the headers, read as a stream over the body only.
 */
public class HttpResponse extends InputStream {
	public int length;
	public int bodyIndex;
	private final byte[] data;
	private int pos;

	public HttpResponse(byte[] data, int bodyIndex, int length) {
		this.data = data;
		this.bodyIndex = bodyIndex;
		this.length = length;
		this.pos = bodyIndex;
	}

	/**
	 * Wraps the body of length bytes that starts at bodyIndex. A gzip body is inflated, and the
	 * result keeps the header bytes in front of it.
	 */
	public static HttpResponse parse(byte[] data, int bodyIndex, int length, boolean gzip) throws IOException {
		if (!gzip) {
			return new HttpResponse(data, bodyIndex, length);
		}
		// The buffer is sized for the headers plus twice the compressed body, and it grows if the
		// body inflates further.
		ByteArrayOutputStream out = new ByteArrayOutputStream(bodyIndex + length * 2);
		// Header bytes are copied first, so bodyIndex still points at the body in the inflated
		// array.
		out.write(data, 0, bodyIndex);
		GZIPInputStream in = new GZIPInputStream(new HttpResponse(data, bodyIndex, length));
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		in.close();
		byte[] inflated = out.toByteArray();
		return new HttpResponse(inflated, bodyIndex, inflated.length - bodyIndex);
	}

	public byte[] getData() {
		return data;
	}

	@Override
	public int read() {
		// & 0xff turns a byte such as -1 into 255, so -1 only ever means end of stream.
		return pos < bodyIndex + length ? data[pos++] & 0xff : -1;
	}

	@Override
	public int read(byte[] buffer, int offset, int count) {
		int left = bodyIndex + length - pos;
		// A zero-length read returns 0 even at the end, as InputStream requires.
		if (count == 0) {
			return 0;
		}
		if (left <= 0) {
			return -1;
		}
		count = Math.min(count, left);
		System.arraycopy(data, pos, buffer, offset, count);
		pos += count;
		return count;
	}

	@Override
	public int available() {
		return bodyIndex + length - pos;
	}
}
