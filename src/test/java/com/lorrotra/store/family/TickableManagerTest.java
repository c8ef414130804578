/*
 * Checks that a heartbeat pass survives a tickable that removes itself and registers a new one
 * while the pass is running. The entries after it still tick in that pass, and the newcomer first
 * ticks in the next pass.
 */
package com.lorrotra.store.family;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.sollevik.core.Tickable;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TickableManagerTest {

    @Test
    public void aTickableThatRemovesItselfAndAddsAnotherLeavesTheRestOfThePassTicking() {
        final TickableManager manager = new TickableManager();
        final AtomicInteger others = new AtomicInteger();
        final AtomicInteger added = new AtomicInteger();
        // "a" comes before "b" in the map's order.
        manager.addTickable("a", new Tickable() {
            public void tick(long now, long dt) {
                manager.removeTickable("a");
                manager.addTickable("c", new Tickable() {
                    public void tick(long now, long dt) {
                        added.incrementAndGet();
                    }
                });
            }
        });
        manager.addTickable("b", new Tickable() {
            public void tick(long now, long dt) {
                others.incrementAndGet();
            }
        });
        // First pass: a removes itself and registers c, and b is still reached, so others becomes
        // 1.
        manager.heartbeat(0, 10);
        assertEquals(1, others.get());
        // Second pass: a is gone, so only b and c remain to tick.
        manager.heartbeat(10, 10);
        assertEquals(2, others.get());
        // After two passes added is 1, so c ticked in only one of them and was not run in the pass
        // that registered it.
        assertEquals(1, added.get());
    }
}
