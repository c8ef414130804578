/*
 * Checks CharsetUtil's guessers on two inputs. The ISO-8859-1 bytes of café end in a single high
 * byte with nothing after it, which none of the four multi-byte guessers may accept, and toString
 * must still give café back. The Big5 bytes of a short Chinese text must be recognised as Big5.
 */
package com.sollevik.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.Charset;

import org.junit.Test;

public class CharsetUtilTest {

    @Test
    public void aHighByteAtTheEndIsNoMultiByteCharacter() {
        byte[] cafe = "café".getBytes(Charset.forName("ISO-8859-1"));
        assertFalse(CharsetUtil.isUTF8(cafe));
        assertFalse(CharsetUtil.isGBK(cafe));
        assertFalse(CharsetUtil.isGB2312(cafe));
        assertFalse(CharsetUtil.isBig5(cafe));
        assertEquals("café", CharsetUtil.toString(cafe));
    }

    @Test
    public void big5TextWithUpperTrailBytesIsBig5() {
        assertTrue(CharsetUtil.isBig5("中文".getBytes(Charset.forName("Big5"))));
    }
}
