/*
 * Checks that ColorTable.translate maps standard colour names to their usual RGB values, each with
 * full alpha 0xFF in the top byte.
 */
package com.sollevik.graphics;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ColorTableTest {

    @Test
    public void standardNamesTranslateToTheirCssValues() {
        // darkviolet is all lower case while the other names are mixed case, so the lookup must
        // not depend on letter case.
        assertEquals(0xFF9400D3, ColorTable.translate("darkviolet"));
        assertEquals(0xFF1E90FF, ColorTable.translate("DodgerBlue"));
        assertEquals(0xFFE0FFFF, ColorTable.translate("LightCyan"));
        assertEquals(0xFF7FFFD4, ColorTable.translate("Aquamarine"));
        assertEquals(0xFF66CDAA, ColorTable.translate("MediumAquamarine"));
        assertEquals(0xFF00FA9A, ColorTable.translate("MediumSpringGreen"));
        assertEquals(0xFFF5FFFA, ColorTable.translate("MintCream"));
        assertEquals(0xFF00FF7F, ColorTable.translate("SpringGreen"));
        assertEquals(0xFF6B8E23, ColorTable.translate("OliveDrab"));
        assertEquals(0xFFF5F5DC, ColorTable.translate("Beige"));
        assertEquals(0xFFEEE8AA, ColorTable.translate("PaleGoldenrod"));
        assertEquals(0xFFFFF8DC, ColorTable.translate("Cornsilk"));
        assertEquals(0xFFDEB887, ColorTable.translate("BurlyWood"));
    }
}
