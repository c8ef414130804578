/*
 * Checks Trigger(200, 100): 200 of elapsed time does not fire and the next 100 does. While paused,
 * 100 does not fire, and after resume 100 fires again without the first delay being waited for
 * again.
 */
package com.sollevik.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TriggerTest {

    @Test
    public void pauseStopsFiringAndResumeGoesOnWithoutTheDelay() {
        Trigger tri = new Trigger(200, 100);
        assertFalse(tri.test(200));
        assertTrue(tri.test(100));
        tri.pause();
        assertFalse(tri.test(100));
        tri.resume();
        assertTrue(tri.test(100));
    }
}
