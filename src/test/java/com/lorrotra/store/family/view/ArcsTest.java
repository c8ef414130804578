/*
 * Checks that Arcs draws at its new size after a second layout. It is measured, laid out and drawn
 * at 100 px, then again at 200 px, and a pixel near the far corner of the larger bitmap must carry
 * the background's alpha.
 */
package com.lorrotra.store.family.view;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ArcsTest {

    /** Laid out again larger, the ring's background covers the new size. */
    @Test
    public void drawsAtItsNewSize() {
        Arcs arcs = new Arcs(RuntimeEnvironment.getApplication());
        draw(arcs, 100);
        // Pixel (195, 195) lies outside the first 100 px square, so an alpha of 0x99 there shows
        // the background was sized to 200 and not kept at 100.
        assertEquals(0x99, Color.alpha(draw(arcs, 200).getPixel(195, 195)));
    }

    /**
     * Measures with EXACTLY specs, lays out from the origin and draws onto a new, fully
     * transparent ARGB bitmap of the same size, so any alpha read back comes from the view.
     */
    private static Bitmap draw(Arcs arcs, int size) {
        arcs.measure(MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY));
        arcs.layout(0, 0, size, size);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        arcs.draw(new Canvas(bitmap));
        return bitmap;
    }
}
