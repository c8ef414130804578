/*
 * Decodes an HTTP/1.1 chunked body from the wrapped stream, reading chunk headers on demand. read
 * asks nextChunk for a chunk with bytes left, then reads at most that many, so it never crosses a
 * chunk boundary. nextChunk parses each hexadecimal size line; on a zero size it consumes the
 * trailer lines up to the blank one and sets eof. The read, available and close methods share that
 * state; newSynchronized returns a stream whose methods lock on itself.
 */
package com.sollevik.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * HTTP/1.1 chunked传输解码; 读完最后一块及其trailer后返回-1, 不再读取连接上的后续数据
 */
public class ChunkedInputStream extends InputStream {

	private final InputStream in;
	private long remaining = 0;	// 当前块未读字节
	/**
	 * True once a header has been read, so each later header is preceded by reading the CRLF that
	 * ends the previous chunk's data.
	 */
	private boolean started = false;
	private boolean eof = false;

	public ChunkedInputStream(InputStream in) {
		this.in = in;
	}

	/**
	 * read, available, close均同步的解码流
	 */
	public static InputStream newSynchronized(InputStream in) {
		return new ChunkedInputStream(in) {
			@Override
			public synchronized int read() throws IOException {
				return super.read();
			}

			@Override
			public synchronized int read(byte[] b, int off, int len) throws IOException {
				return super.read(b, off, len);
			}

			@Override
			public synchronized int available() throws IOException {
				return super.available();
			}

			@Override
			public synchronized void close() throws IOException {
				super.close();
			}
		};
	}

	@Override
	public int read() throws IOException {
		byte[] b = new byte[1];
		return read(b, 0, 1) == -1 ? -1 : b[0] & 0xFF;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (len == 0) {
			return 0;
		}
		if (!nextChunk()) {
			return -1;
		}
		int n = in.read(b, off, (int) Math.min(len, remaining));
		if (n == -1) {
			throw new IOException("chunked stream ended unexpectedly");
		}
		remaining -= n;
		return n;
	}

	@Override
	public int available() throws IOException {
		if (eof) {
			return 0;
		}
		int n = in.available();
		if (remaining > 0) {
			return (int) Math.min(remaining, n);
		}
		// 块边界: 底层有数据时下一块头即可读
		return n > 0 ? 1 : 0;
	}

	@Override
	public void close() throws IOException {
		in.close();
	}

	/**
	 * 当前块读完时读取下一块的头, 最后一块之后返回false
	 */
	private boolean nextChunk() throws IOException {
		while (!eof && remaining == 0) {
			if (started) {
				readLine(); // 块数据后的CRLF
			}
			started = true;
			String line = readLine();
			int semi = line.indexOf(';');
			String size = (semi >= 0 ? line.substring(0, semi) : line).trim();
			try {
				// Chunk extensions after ';' are dropped first, so "1a;x=1" gives 26 bytes.
				remaining = Long.parseLong(size, 16);
			} catch (NumberFormatException e) {
				throw new IOException("bad chunk size: " + line);
			}
			if (remaining == 0) {
				while (!readLine().isEmpty()) {
					// trailer
				}
				eof = true;
			}
		}
		return !eof;
	}

	private String readLine() throws IOException {
		StringBuilder sb = new StringBuilder();
		int ch;
		// Ends at '\n' and drops every '\r', so both bare LF and CRLF line endings are accepted.
		while ((ch = in.read()) != '\n') {
			if (ch == -1) {
				throw new IOException("chunked stream ended unexpectedly");
			}
			if (ch != '\r') {
				sb.append((char) ch);
			}
		}
		return sb.toString();
	}
}
