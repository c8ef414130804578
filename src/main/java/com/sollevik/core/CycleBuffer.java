/*
 * Writers append at pos and readers consume from head, both wrapping to index 0 at capacity, while
 * length counts the unread bytes between them. Each put checks free space, and each get, peek or
 * skip checks that enough bytes are unread, throwing RuntimeException rather than overwriting or
 * reading past the data. Numeric puts split values into byte arrays in the same order the get and
 * peek decoders expect. Peeks read at an offset from head without consuming anything.
 */
package com.sollevik.core;

/**
 * Fixed-capacity ring buffer of bytes; multi-byte values are read big-endian.
 */
public class CycleBuffer {
	/**
	 * head is the index of the oldest unread byte and pos the index for the next write. They
	 * coincide both when empty and when full, so only length tells the two apart.
	 */
	private int head;
	private int pos;
	private int capacity;
	private byte[] data;
	private int length;
	
	public CycleBuffer(int capacity_) {
		this.capacity = capacity_;
		this.data = new byte[capacity];
		this.head = 0;
		this.length = 0;
	}
	
	public int size() {
		return length;
	}
	
	public int capacity() {
		return capacity;
	}
	
	public int head() {
		return head;
	}
	
	public int position() {
		return pos;
	}
	
	public String dump() {
		return "size=" + size() + ", capacity=" + capacity + ", head=" + head + ", position=" + pos;
	}
	
	public void put(byte[] src, int offset, int len) {
		if (src == null) {
			throw new RuntimeException("src is null!");
		}
		if (offset + len > src.length) {
			throw new RuntimeException("src out of range!");
		}
		if (length + len > capacity) {
			throw new RuntimeException("put overflow! " +
					"len=" + len +
					", length=" + length +
					", capacity=" + capacity);
		}

		// rsz is the room left before the array end. A longer write is split into a tail piece and
		// a wrapped piece, e.g. capacity 8, pos 6, len 4 copies 2 bytes to 6..7 and 2 to 0..1,
		// leaving pos at 2.
		int rsz = capacity - pos;
		if (rsz >= len) {
			System.arraycopy(src, offset, data, pos, len);
			// The modulo turns pos == capacity into 0 when a write ends exactly at the array end.
			pos = (pos + len) % capacity;
		} else {
			System.arraycopy(src, offset, data, pos, rsz);
			int lsz = len - rsz;
			System.arraycopy(src, offset + rsz, data, 0, lsz);
			pos = lsz;
		}
		length += len;
	}
	
	public void put(byte[] src) {
		put(src, 0, src.length);
	}
	
	public void put(byte v) {
		put(new byte[]{ v });
	}
	
	public void put(short v) {
		// High byte first, e.g. 0x1234 is stored as 0x12 then 0x34.
		put(new byte[]{ (byte) (v >> 8), (byte) v });
	}
	
	public void put(int v) {
		put(new byte[]{ (byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v });
	}
	
	public void put(long v) {
		put(new byte[]{ (byte) (v >> 56), (byte) (v >> 48), (byte) (v >> 40), (byte) (v >> 32),
				(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v });
	}
	
	public void put(float v) {
		put(Float.floatToIntBits(v));
	}
	
	public void put(double v) {
		put(Double.doubleToLongBits(v));
	}
	
	public void putStr(String in) throws Exception {
	     // Uses the platform default charset and writes no length, so the reader must pass the
	     // byte count to getStr, which decodes with that same default.
	     byte[] bytes = in.getBytes();
	     put(bytes);
	}

	public void get(byte[] dst, int offset, int len) {
		if (dst == null) {
			throw new RuntimeException("dst is null!");
		}
		if ((offset + len) > dst.length) {
			throw new RuntimeException("dst out of range!");
		}
		if (length < len) {
			throw new RuntimeException("get overflow! " +
				"len=" + len + 
				", length=" + length + 
				", capacity=" + capacity);
		}
		
		// Reads wrap the same way as put, with head in place of pos.
		int rsz = capacity - head;
		if (rsz >= len) {
			System.arraycopy(data, head, dst, offset, len);
			head = (head + len) % capacity;
		} else {
			System.arraycopy(data, head, dst, offset, rsz);
			int lsz = len - rsz;
			System.arraycopy(data, 0, dst, offset + rsz, lsz);
			head = lsz;
		}
		length -= len;
	}
	
	public void get(byte[] dst) {
		get(dst, 0, dst.length);
	}
	
	public byte get() {
		if (length < 1) {
			throw new RuntimeException("get overflow! " +
				"length=" + length + 
				", capacity=" + capacity);
		}
		byte result = data[head];
		head = (head + 1) % capacity;
		length -= 1;
		return result;
	}
	
	public short getShort() {
		// Java evaluates operands left to right, so the first get() supplies the high byte. The &
		// 0xFF drops sign extension, e.g. bytes 0xFF, 0x01 give 0xFF01.
		int result = ((get() & 0xFF) << 8) | (get() & 0xFF);
		return (short)result;
	}

	public int getInt() {
		int result = ((get() & 0xFF) << 24) | ((get() & 0xFF) << 16)
				   | ((get() & 0xFF) <<  8) | ((get() & 0xFF));
		return result;
	}

	public long getLong() {
		// Each byte is widened to long before shifting, since an int shift count is taken mod 32
		// and would lose the upper bytes.
		long result = (((long)get() & 0xFF) << 56) | (((long)get() & 0xFF) << 48)
					| (((long)get() & 0xFF) << 40) | (((long)get() & 0xFF) << 32)
					| (((long)get() & 0xFF) << 24) | (((long)get() & 0xFF) << 16)
					| (((long)get() & 0xFF) <<  8) | (((long)get() & 0xFF));
		return result;
	}
	
	public float getFloat() {
		return Float.intBitsToFloat(this.getInt());
	}

	public double getDouble() {
		return Double.longBitsToDouble(this.getLong());
	}
	
	public String getStr(int len) throws Exception {
		byte[] bytes = new byte[len];
		get(bytes);
		return new String(bytes);
	}
	
	public void peek(int index, byte[] dst, int offset, int len) {
		if (dst == null) {
			throw new RuntimeException("dst is null!");
		}
		if ((offset + len) > dst.length) {
			throw new RuntimeException("dst out of range!");
		}
		if (length < (index + len)) {
			throw new RuntimeException("peek overflow! " + 
				"index=" + index +
				", len=" + len + 
				", length=" + length + 
				", capacity=" + capacity);
		}
		// index counts from head, so index 0 is the byte get would return next. The check above
		// ensures index + len bytes are unread, and head and length stay unchanged.
		int head_ = (head + index) % capacity;
		int rsz = capacity - head_;
		if (rsz >= len) {
			System.arraycopy(data, head_, dst, offset, len);
		} else {
			System.arraycopy(data, head_, dst, offset, rsz);
			int lsz = len - rsz;
			System.arraycopy(data, 0, dst, offset + rsz, lsz);
		}
	}
	
	public void peek(int index, byte[] dst) {
		peek(index, dst, 0, dst.length);
	}
	
	public byte peek(int index) {
		if (length < (index + 1)) {
			throw new RuntimeException("peek overflow! " +
				"index=" + index + 
				", length=" + length + 
				", capacity=" + capacity);
		}
		int offset = (head + index) % capacity;
		return data[offset];
	}
	
	public short peekShort(int index) {
		// Built from single-byte peeks, each one checked, in the same high-byte-first order as
		// getShort.
		int result = ((peek(index + 0)&0xFF) << 8)
				   | ((peek(index + 1)&0xFF));
		return (short)result;
	}

	public int peekInt(int index) {
		int result = ((peek(index + 0)&0xFF) << 24) | ((peek(index + 1)&0xFF) << 16)
				   | ((peek(index + 2)&0xFF) <<  8) | ((peek(index + 3)&0xFF));
		return result;
	}

	public long peekLong(int index) {
		long result = (((long)peek(index + 0)&0xFF) << 56) | (((long)peek(index + 1)&0xFF) << 48)
					| (((long)peek(index + 2)&0xFF) << 40) | (((long)peek(index + 3)&0xFF) << 32)
					| (((long)peek(index + 4)&0xFF) << 24) | (((long)peek(index + 5)&0xFF) << 16)
					| (((long)peek(index + 6)&0xFF) <<  8) | (((long)peek(index + 7)&0xFF));
		return result;
	}

	public void skip(int len) {
		if (length < len) {
			throw new RuntimeException("get overflow! " +
				"len=" + len + 
				", length=" + length + 
				", capacity=" + capacity);
		}
		
		// Moves head just as get would, wrapping past the array end, but copies nothing.
		int rsz = capacity - head;
		if (rsz >= len) {
			head = (head + len) % capacity;
		} else {
			int lsz = len - rsz;
			head = lsz;
		}
		length -= len;
	}

	public void skip() {
		skip(1);
	}
}
