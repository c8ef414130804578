/*
 * Growable byte array with a write end (count) and a separate read cursor (pos). put methods
 * append at count in big-endian order and grow the array as needed. get methods read at pos and
 * advance it. peek methods read at an absolute index and leave pos alone. Strings are a 4-byte
 * UTF-8 byte length followed by the bytes. Reads past count throw RuntimeException.
 */
package com.sollevik.core;

import java.nio.charset.Charset;

/**
 * 此版本为单线程的ByteBuffer实现, 结构类似于StringBuffer
 * 对应NIO的ByteBuffer
 * pos  => position
 * available => remaining
 * ensureSize => ensureCapacity
 * +putxxx => bulk transfers
 * -getxxx
 * -peekxxx 保持position
 */
public class XBuffer
{
    /**
     * The same charset encodes in put(String) and decodes in getString, so a written string reads
     * back unchanged.
     */
    private static final Charset CHARSET = Charset.forName("UTF-8");
    //
    private byte[] data;
    /**
     * Read cursor; every get and skip checks pos plus the length it reads against count before
     * moving it.
     */
    private int    pos;
    /**
     * Kept equal to data.length; ensureSize updates both together.
     */
    private int    capacity;
    /**
     * Write end: bytes 0..count-1 are the valid data, and every put appends here.
     */
    private int    count;


    public XBuffer(int initCapacity){
        this.capacity = initCapacity;
        this.data  = new byte[this.capacity];
        this.count = 0;
        this.pos   = 0;
    }
    public XBuffer(){
        // The default start size is 17 bytes.
        this(16+1);
    }
    /**
     * The given array itself becomes the backing store, all of it counted as data and readable
     * from pos 0; the first put that needs room moves the data to a new array.
     */
    public XBuffer(byte[] data) {
        this.capacity = data.length;
        this.data = data;
        this.count = data.length;
        this.pos   = 0;
    }
    //
    public static XBuffer wrap(byte[] data) {
        return new XBuffer(data);
    }
    //
    public void reset() {
        // Keeps the array and its capacity; old bytes stay in place beyond count and are
        // overwritten by later puts.
        this.count = 0;
        this.pos   = 0;
    }
    public int size()     { return this.count; }     //已占用数据量
    public int capacity() { return this.capacity; } //缓冲区
    public int position() { return this.pos; }
    public int position(int pos) { return this.pos = pos; }
    //
    public int available(){ //剩余读入量
        // Returns 0 rather than a negative number when pos is at or past count.
        return (this.count < 1 || this.pos >= this.count) ? 0 : (this.count - this.pos);
    }
    public byte[] array() {
        // The array may be longer than size(), with valid bytes only up to count, and a later put
        // that grows the buffer replaces it.
        return this.data; //原始缓冲数据,慎用
    }
    public String toString() {
        return "[" + this.count + "/" + this.capacity + "," + this.pos + "]";
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    //helper
    public byte[] toBytes() //有效数据
    {
        // Copies exactly count bytes, ignoring pos and spare capacity.
        byte[] tmp = new byte[count];
        System.arraycopy(this.data, 0, tmp, 0, this.count);
        return tmp;
    }

    /**
     * The argument is the number of extra bytes needed, not a total. Below 1 MiB, growth adds that
     * amount plus a third of capacity; for example, capacity 17 and count 15 with a 4-byte put
     * gives 17+4+5=26. At or above 1 MiB, it adds that amount plus 64 KiB.
     */
    private void ensureSize(int minCapacity) {
        if(this.count + minCapacity > this.capacity) {
            int newCapacity = 0;
            //
            if(this.capacity < 0x100000) { //1M
                newCapacity = this.capacity + minCapacity + this.capacity/3;
            }
            else {
                newCapacity = this.capacity + minCapacity + 0x01_0000;
            }
            //
            byte[] newData = new byte[newCapacity];
            // Only the valid bytes are copied; spare bytes in the old array are dropped.
            System.arraycopy(this.data, 0, newData, 0, this.count);
            this.data  = newData;
            this.capacity  = newCapacity;
        }
    }


    //////////////////////////////////////////////////////////////////////////////////////////
/////////////////= SetterAccessor =////////////////////////////////////////////////////////
    public void put(byte[] src, int offset, int len) {
        this.ensureSize(len);
        // Writes always go to count, whatever pos is, so reading and appending can be mixed.
        System.arraycopy(src, offset, this.data, count, len);
        count += len;
    }
    public void put(byte[] src) {
        this.put(src, 0, src.length);
    }
    //
    public void put(boolean v)     { this.put((byte)(v ? 1 : 0)); }
    /**
     * A char is stored as its 2-byte UTF-16 unit through the short path, and getChar reverses it.
     */
    public void put(char v)        { this.put((short) v); }
    public void put(byte v)        {
        this.ensureSize(1);
        this.data[this.count++] = v;
    }
    public void put(short v) {
        this.ensureSize(2);
        // High byte first; for example, 0x1234 is written as 0x12, 0x34.
        this.data[this.count++] = (byte)((v >> 8) & 0xFF);
        this.data[this.count++] = (byte)((v >> 0) & 0xFF);
    }
    public void put(int v) {
        this.ensureSize(4);
        this.data[this.count++] = (byte)((v >> 24) & 0xFF);
        this.data[this.count++] = (byte)((v >> 16) & 0xFF);
        this.data[this.count++] = (byte)((v >>  8) & 0xFF);
        this.data[this.count++] = (byte)((v >>  0) & 0xFF);
    }
    //big-endian
    public void put(long v) {
        this.ensureSize(8);
        this.data[this.count++] = (byte)((v >> 56) & 0xFFL);
        this.data[this.count++] = (byte)((v >> 48) & 0xFFL);
        this.data[this.count++] = (byte)((v >> 40) & 0xFFL);
        this.data[this.count++] = (byte)((v >> 32) & 0xFFL);
        this.data[this.count++] = (byte)((v >> 24) & 0xFFL);
        this.data[this.count++] = (byte)((v >> 16) & 0xFFL);
        this.data[this.count++] = (byte)((v >>  8) & 0xFFL);
        this.data[this.count++] = (byte)((v >>  0) & 0xFFL);
    }
    //
    public void put(float v) {
        // The float's IEEE 754 bit pattern is stored as an int; getFloat rebuilds it from the same
        // 4 bytes.
        this.put(Float.floatToIntBits(v));
    }
    public void put(double v) {
        this.put(Double.doubleToLongBits(v));
    }
    public void put(String in)
    {
        if(in == null) {
            // Null is written as length 0, the same as an empty string, so getString returns ""
            // for both.
            put(0); //长度0
        }
        else{
            byte[] bytes = in.getBytes(CHARSET);
            // The prefix counts UTF-8 bytes, not chars; "é" is written as length 2 followed by 2
            // bytes.
            put(bytes.length);
            put(bytes);
        }
    }
/////////////////= GetterAccessor =////////////////////////////////////////////////////////
    public void get(byte[] dst, int offset, int len) {
        if(dst == null)           throw new RuntimeException("dst is null!");
        // All checks run before the copy, so on failure pos and dst are unchanged.
        if(offset + len > dst.length) throw new RuntimeException("dst out of range!");
        if(this.pos + len > this.count)  {
            throw new RuntimeException("get overflow! pos=" + this.pos + ", count=" + this.count + ", len=" + len);
        }
        System.arraycopy(this.data, this.pos, dst, offset, len);
        this.pos += len;
    }
    public void get(byte[] dst) {
        this.get(dst, 0, dst.length);
    }
    public byte get() {
        if(this.pos + 1 > this.count)  {
            throw new RuntimeException("get overflow! pos=" + this.pos + ", count=" + this.count + ", len=1");
        }
        return this.data[this.pos++];
    }
    //
    public boolean getBoolean() {
        // Only a byte of exactly 1 reads as true, which matches put(boolean); any other value
        // reads as false.
        return (this.get() == 1);
    }
    public char getChar() {
        return (char) (this.getShort());
    }
    public short getShort() {
        if(this.pos + 2 > this.count)  {
            throw new RuntimeException("get overflow! pos=" + this.pos + ", count=" + this.count + ", len=2");
        }
        int result = 0;
        // The 0xFF mask stops sign extension; without it, byte 0x80 would widen to -128 and set
        // every high bit.
        result |= ((this.data[this.pos++] & 0xFF) << 8);
        result |= ((this.data[this.pos++] & 0xFF) << 0);
        // The cast keeps the low 16 bits, so 0xFFFF reads back as -1.
        return (short) result;
    }
    public int getInt() {
        if(this.pos + 4 > this.count)  {
            throw new RuntimeException("get overflow! pos=" + this.pos + ", count=" + this.count + ", len=4");
        }
        int result = 0;
        result |= ((this.data[this.pos++] & 0xFF) << 24);
        result |= ((this.data[this.pos++] & 0xFF) << 16);
        result |= ((this.data[this.pos++] & 0xFF) << 8);
        result |= ((this.data[this.pos++] & 0xFF) << 0);
        return result;
    }
    public long getLong() {
        if(this.pos + 8 > this.count)  {
            throw new RuntimeException("get overflow! pos=" + this.pos + ", count=" + this.count + ", len=8");
        }
        long result = 0;
        // Masking with 0xFFL widens to long before the shift; an int shifted by 56 would only move
        // by 56 mod 32.
        result |= ((this.data[this.pos++] & 0xFFL) << 56);
        result |= ((this.data[this.pos++] & 0xFFL) << 48);
        result |= ((this.data[this.pos++] & 0xFFL) << 40);
        result |= ((this.data[this.pos++] & 0xFFL) << 32);
        result |= ((this.data[this.pos++] & 0xFFL) << 24);
        result |= ((this.data[this.pos++] & 0xFFL) << 16);
        result |= ((this.data[this.pos++] & 0xFFL) << 8);
        result |= ((this.data[this.pos++] & 0xFFL) << 0);
        return result;
    }
    //
    public float getFloat() {
        return Float.intBitsToFloat(this.getInt());
    }
    public double getDouble() {
        return Double.longBitsToDouble(this.getLong());
    }
    public String getString() {
        String out = "";
        // The length prefix is read first; zero or negative lengths give "" and consume only the 4
        // prefix bytes.
        int len = this.getInt();
        if(len > 0){
            byte[] tmp = new byte[len];
            this.get(tmp);
            out = new String(tmp, CHARSET);
        }
        return out;
    }
    /////////////////= PeekAccessor =////////////////////////////////////////////////////////
    /// 无副作用,不修改读取位置(索引)
    public void peek(int index, byte[] dst, int offset, int len) {
        if(dst == null)           throw new RuntimeException("dst is null!");
        if(offset + len > dst.length) throw new RuntimeException("dst out of range!");
        // Bounds are checked against count only, since peeks ignore pos.
        if(index + len > this.count)  {
            throw new RuntimeException("peek overflow! index=" + index + ", len=" + len +", count="+this.count);
        }
        System.arraycopy(this.data, index, dst, offset, len);
    }
    public void peek(int index, byte[] dst)  {
        this.peek(index, dst, 0, dst.length);
    }
    public byte peek(int index) {
        if(index + 1 > this.count)  {
            throw new RuntimeException("peek overflow! index=" + index +", count="+this.count);
        }
        return this.data[index];
    }
    public short peekShort(int index) {
        if(index + 2 > this.count)  {
            throw new RuntimeException("peekShort overflow! index=" + index +", count="+this.count);
        }
        int result = 0;
        // Same layout as getShort, but read from the absolute index without moving pos.
        result |= ((this.data[index+0] & 0xFF) << 8);
        result |= ((this.data[index+1] & 0xFF) << 0);
        return (short) result;
    }
    public int peekInt(int index) {
        if(index + 4 > this.count)  {
            throw new RuntimeException("peekInt overflow! index=" + index + ", count=" + this.count);
        }
        int result = 0;
        result |= ((this.data[index+0] & 0xFF) << 24);
        result |= ((this.data[index+1] & 0xFF) << 16);
        result |= ((this.data[index+2] & 0xFF) << 8);
        result |= ((this.data[index+3] & 0xFF) << 0);
        return result;
    }
    public long peekLong(int index) {
        if(index + 8 > this.count)  {
            throw new RuntimeException("peekLong overflow! index=" + index + ", count=" + this.count);
        }
        long result = 0;
        result |= ((this.data[index+0] & 0xFFL) << 56);
        result |= ((this.data[index+1] & 0xFFL) << 48);
        result |= ((this.data[index+2] & 0xFFL) << 40);
        result |= ((this.data[index+3] & 0xFFL) << 32);
        result |= ((this.data[index+4] & 0xFFL) << 24);
        result |= ((this.data[index+5] & 0xFFL) << 16);
        result |= ((this.data[index+6] & 0xFFL) << 8);
        result |= ((this.data[index+7] & 0xFFL) << 0);
        return result;
    }
    //////////////////////////////////////////////////////////////////////
    //= Skipper =//
    public void skip(int len) {
        // Uses the same overflow check as get, then moves pos without reading.
        if(this.pos + len > this.count)  {
            throw new RuntimeException("get overflow! pos=" + this.pos + ", count=" + this.count + ", len=" + len);
        }
        this.pos += len;
    }
    public void skip()
    {
        skip(1);
    }
}
