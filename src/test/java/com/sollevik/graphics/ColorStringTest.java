/*
 * ColorString.Begin.valueOf reads a bracketed hex colour: six digits get alpha 0xFF, and with
 * eight digits the leading pair is kept as the alpha.
 */
package com.sollevik.graphics;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ColorStringTest {

    @Test
    public void sixHexDigitsAreOpaqueAndEightKeepTheirAlpha() {
        assertEquals(0xFFFF0000, ColorString.Begin.valueOf("[ff0000]").color);
        assertEquals(0x80FF0000, ColorString.Begin.valueOf("[80ff0000]").color);
    }
}
