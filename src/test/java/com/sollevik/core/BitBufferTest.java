/*
 * Checks that BitBuffer carries three whole bytes through bitput and bitget unchanged, with flip
 * called between writing and reading.
 */
package com.sollevik.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BitBufferTest {

    @Test
    public void bitputAndBitgetMoveAWholeArray() {
        BitBuffer bb = new BitBuffer(4);
        bb.bitput(new byte[] { 0x12, 0x34, 0x56 });
        // Three bytes move the position to 24, so position counts bits, not bytes.
        assertEquals(24, bb.position());
        bb.flip();
        byte[] out = new byte[3];
        bb.bitget(out);
        assertArrayEquals(new byte[] { 0x12, 0x34, 0x56 }, out);
    }
}
