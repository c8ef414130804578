/*
 * Packs and unpacks values at bit granularity in a growable byte array. Each byte fills from its
 * least significant bit, and each value is written low bit first. Writes advance _bitpos and grow
 * the array as needed. flip() then sets the limit to the written length and rewinds, after which
 * the get methods read the same bits back in the same order. Strings carry a 2-bit tag that picks
 * an 8-, 16- or 24-bit byte count ahead of their UTF-8 bytes.
 */
package com.sollevik.core;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;

public class BitBuffer {
	public static final Charset ENCODING = Charset.forName("UTF-8");

	/**
	 * _bitpos is the next bit to read or write, _bitlimit is the count of readable bits set by
	 * flip or by the wrapping constructor, and _bitlength is the array size in bits.
	 */
	protected int _bitpos, _bitlimit;
	protected int _bitlength;
	protected byte[] _data;

	public BitBuffer(int capacity) {
		_data = new byte[capacity];
		_bitlength = capacity << 3;
		_bitlimit = 0;
		_bitpos = 0;
	}

	/**
	 * Keeps the given array itself rather than a copy, with all length bytes readable. Writes go
	 * into that array until growth replaces _data with a larger copy.
	 */
	public BitBuffer(byte[] bytes, int length) {
		_data = bytes;
		_bitlength = length << 3;
		_bitlimit = length << 3;
		_bitpos = 0;
	}

	public BitBuffer(byte[] bytes) {
		this(bytes, bytes.length);
	}

	public BitBuffer() {
		this(16);
	}

	public static BitBuffer wrap(byte[] bytes) {
		return new BitBuffer(bytes, bytes.length);
	}
	
	protected void ensureCapacity(int bits) {
		// Grows by half the current size plus the bytes the request needs, e.g. a 16-byte array
		// asked for 10 more bits becomes 24 + 2 = 26 bytes. The >= test also grows the array when
		// the request would exactly fill it.
		if(_bitpos + bits >= _bitlength) {
			int newCapacity = _data.length * 3 / 2 + ((bits + 7) >> 3);
			_data = Arrays.copyOf(_data, newCapacity);
			_bitlength = newCapacity << 3;
		}
	}

	public boolean hasBits(int bitlen) {
		return _bitpos + bitlen <= _bitlimit;
	}

	/**
	 * Call this between writing and reading. It marks everything written as readable and rewinds
	 * to bit 0.
	 */
	public void flip() {
		_bitlimit = _bitpos;
		_bitpos = 0;
	}

	public int limit() {
		// Rounds a partial last byte up, e.g. a 50-bit limit gives (50 + 7) >> 3 = 7 bytes.
		return (_bitlimit + 7) >> 3;
	}

	public int bitlimit() {
		return _bitlimit;
	}

	public int position() {
		return _bitpos;
	}

	public int position(int pos) {
		_bitpos = pos;
		return pos;
	}

	public void skip(int bits) {
		_bitpos += bits;
	}

	public void reset() {
		_bitpos = 0;
	}

	public void clear() {
		Arrays.fill(_data, (byte) 0);
		_bitlimit = 0;
		_bitpos = 0;
	}

	private void _bit(boolean v) {
		if(v)
			_data[_bitpos >> 3] |= (1 << (_bitpos & 7));
		else
			_data[_bitpos >> 3] &= ~(1 << (_bitpos & 7));
		_bitpos++;
	}

	private boolean _bit() {
		boolean z;
		if((_data[_bitpos >> 3] & (1 << (_bitpos & 7))) != 0) {
			z = true;
			_bitpos++;
		}
		else {
			_bitpos++;
			z = false;
		}
		return z;
	}

	public void bit(boolean v) {
		ensureCapacity(1);
		_bit(v);
	}

	public boolean bit() {
		return _bit();
	}

	public void bitput(byte[] bits, int offset, int len) {
		ensureCapacity(len);
		for(int i = 0; i < len; i++)
			_bit((bits[offset + i >> 3] & (1 << ((offset + i) & 7))) != 0);
	}

	public void bitput(byte[] bits, int len) {
		bitput(bits, 0, len);
	}

	public void bitput(byte[] bits) {
		bitput(bits, 0, bits.length << 3);
	}

	public void bitget(byte[] bits, int offset, int len) {
		for(int i = 0; i < len; i++) {
			if(_bit())
				bits[offset + i >> 3] |= (1 << ((offset + i) & 7));
			else
				bits[offset + i >> 3] &= ~(1 << ((offset + i) & 7));
		}
	}

	public void bitget(byte[] bits, int len) {
		bitget(bits, 0, len);
	}

	public void bitget(byte[] bits) {
		bitget(bits, 0, bits.length << 3);
	}
	
	/**
	 * the position of src and dest will be changed!
	 */
	public static void bitscopy(BitBuffer src, BitBuffer dest, int length) {
		// Moves one bit per step through getBoolean and put(boolean), so dest grows as needed.
		for(int i = 0; i < length; i++)
			dest.put(src.getBoolean());
	}
	
	/**
	 * the position of src and dest will be changed!
	 */
	public static void bitscopy(BitBuffer src, int srcPos, BitBuffer dest, int destPos, int length) {
		src.position(srcPos);
		dest.position(destPos);
		bitscopy(src, dest, length);
	}

	public void put(long v, int bits) {
		assert bits <= 64 : "bits out of range 0 ~ 64!!!";
		ensureCapacity(bits);

		// Writes v starting from its bit 0 and keeps only the low bits requested, e.g. put(13, 4)
		// writes 1, 0, 1, 1. The i < 64 guard stops the shift at the width of a long when
		// assertions are off.
		for(int i = 0; i < bits && i < 64; i++) {
			if((v & (1L << i)) != 0)
				_data[_bitpos >> 3] |= (1 << (_bitpos & 7));
			else
				_data[_bitpos >> 3] &= ~(1 << (_bitpos & 7));
			_bitpos++;
		}
	}

	public void put(boolean v) {
		put(v ? 1L : 0L, 1);
	}

	public void put(byte v) {
		put(v, 8);
	}

	public void put(short v) {
		put(v, 16);
	}

	public void put(int v) {
		put(v, 32);
	}

	public void put(long v) {
		put(v, 64);
	}

	public void put(float v) {
		put(Float.floatToIntBits(v));
	}

	public void put(double v) {
		put(Double.doubleToLongBits(v));
	}

	public void put(String v) {
		// Null writes only the 2-bit tag 0. Otherwise tag 1, 2 or 3 picks the length width from
		// the UTF-8 byte count, e.g. 300 bytes gives tag 2 and then 300 in 16 bits. A string of
		// 2^24 bytes or more throws.
		if(v == null) {
			put(0L, 2);
		}
		else {
			byte[] vbs = v.getBytes(ENCODING);
			if(vbs.length < 256) {
				put(1L, 2);
				put(vbs.length, 8);
				if(!v.isEmpty()) put(vbs);
			}
			else if(vbs.length < 65536) {
				put(2L, 2);
				put(vbs.length, 16);
				put(vbs);
			}
			else if(vbs.length < (1 << 24)) {
				put(3L, 2);
				put(vbs.length, 24);
				put(vbs);
			}
			else throw new RuntimeException("the string is too big!");
		}
	}

	public long get(int bits) {
		long val = 0L;
		// Rebuilds the value low bit first, the inverse of put(long, int). The result is
		// zero-extended, so 8 bits written from a negative byte come back as 0 to 255.
		for(int i = 0; i < bits && i < 64; i++) {
			if((_data[_bitpos >> 3] & (1 << (_bitpos & 7))) != 0)
				val |= (1L << i);
			_bitpos++;
		}
		return val;
	}

	public byte getByte(int bits) {
		// Caps the width at 8 bits, and the cast restores the sign, e.g. 8 one-bits read as -1.
		return (byte) get(bits > 8 ? 8 : bits);
	}

	public short getShort(int bits) {
		return (short) get(bits > 16 ? 16 : bits);
	}

	public int getInt(int bits) {
		return (int) get(bits > 32 ? 32 : bits);
	}

	public long getLong(int bits) {
		return get(bits > 64 ? 64 : bits);
	}

	public boolean getBoolean() {
		return get(1) == 1L;
	}

	public byte getByte() {
		return (byte) get(8);
	}

	public short getShort() {
		return (short) get(16);
	}

	public int getInt() {
		return (int) get(32);
	}

	public long getLong() {
		return get(64);
	}

	public float getFloat() {
		return Float.intBitsToFloat(this.getInt());
	}

	public double getDouble() {
		return Double.longBitsToDouble(this.getLong());
	}

	public String getString() {
		String s;
		// Reads the tag written by put(String). Tag 0 yields null, and a zero length yields an
		// empty string without reading any bytes.
		int type = (int) get(2);
		if(type == 0)
			s = null;
		else {
			int len;
			if(type == 1)
				len = (int) get(8);
			else if(type == 2)
				len = (int) get(16);
			else if(type == 3)
				len = (int) get(24);
			else throw new RuntimeException("invalid string length!");
			if(len < 1)
				s = new String();
			else {
				byte[] vbs = new byte[len];
				get(vbs, 0, len);
				s = new String(vbs, ENCODING);
			}
		}
		return s;
	}

	public void put(byte[] bytes, int offset, int len) {
		// Reserves room for all len bytes up front. Each byte still goes through put(byte) as 8
		// bits, so it need not start on a byte boundary.
		ensureCapacity(len << 3);
		for(int i = 0; i < len; i++)
			put(bytes[offset + i]);
	}

	public void put(byte[] bytes, int len) {
		put(bytes, 0, len);
	}

	public void put(byte[] bytes) {
		put(bytes, 0, bytes.length);
	}

	public void get(byte[] out, int offset, int len) {
		for(int i = 0; i < len; i++)
			out[offset + i] = getByte();
	}

	public void get(byte[] bytes, int len) {
		get(bytes, 0, len);
	}

	public void get(byte[] bytes) {
		get(bytes, 0, bytes.length);
	}
	
	public byte[] array() {
		return _data;
	}

	public ByteBuffer getByteBuffer() {
		// Shares the array itself over the same rounded byte count as limit(), unlike toBytes,
		// which copies.
		return ByteBuffer.wrap(_data, 0, (_bitlimit + 7) >> 3);
	}

	public byte[] toBytes() {
		return Arrays.copyOf(_data, (_bitlimit + 7) >> 3);
	}

	@Override
	public String toString() {
		StringBuffer sb  = new StringBuffer();
		
		for(int i = 0; i < _bitlimit; i++) {
			if((_data[i >> 3] & (1 << (i & 7))) != 0)
				sb.append(1);
			else sb.append(0);
		}
		return sb.toString();
	}

	/**
	 * Writes 2 flag bits and six 8-bit fields, then flips to a 50-bit limit and reads them back.
	 * The final get(32) joins the bytes 93, 0, 89, 0 low byte first into 0x59005d.
	 */
	public static void main(final String[] args) {
		final BitBuffer bb = new BitBuffer(1024);
		bb.put(true);
		bb.put(false);
		bb.put((long)14, 8);
		bb.put((long)0, 8);
        bb.put((long)93, 8);
        bb.put((long)0, 8);
		bb.put((long)89, 8);
		bb.put((long)0, 8);
		bb.flip();
		System.out.println("bb.limit   : " + bb.limit());
		System.out.println("bb.limitBit: " + bb.bitlimit());
		System.out.println(bb.get(1));
		System.out.println(bb.get(1));
		System.out.println(Long.toHexString(bb.get(8)));
		System.out.println(Long.toHexString(bb.get(8)));
		System.out.println(Long.toHexString(bb.get(32)));
		System.out.println("------");
	}
}
