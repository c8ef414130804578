/*
 * Checks two XTools string helpers: joining path parts with exactly one slash between them, and
 * writing byte sizes in steps of 1024.
 */
package com.sollevik.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class XToolsTest {

    @Test
    public void pathJoinsWithOneSlashAndFallsBackToTheChild() {
        assertEquals("sollevik/hpk", XTools.path(null, "sollevik/hpk"));
        assertEquals("/sdcard/sollevik/hpk", XTools.path("/sdcard", "/sollevik/hpk"));
        assertEquals("/sdcard/sollevik", XTools.path("/sdcard/", "sollevik"));
    }

    @Test
    public void toHRSizeCountsIn1024s() {
        assertEquals("-1B", XTools.toHRSize(-1));
        assertEquals("1023B", XTools.toHRSize(1023));
        // 1536 * 1024 = 1572864 bytes, which is 1536 KB and so 1.5 MB, shown with two decimals.
        assertEquals("1.50MB", XTools.toHRSize(1536 * 1024));
    }
}
