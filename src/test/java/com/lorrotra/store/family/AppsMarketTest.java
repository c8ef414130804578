/*
 * Starts the application through AppHost and checks three things: that it is the instance
 * AppsMarket.getInstance returns, that its tickable manager drives a registered Tickable, and that
 * MainAppActivity builds through its full setup and contains the sollevik_mor view.
 */
package com.lorrotra.store.family;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lorrotra.store.family.activity.MainAppActivity;
import com.sollevik.core.Tickable;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import testsupport.AppHost;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class AppsMarketTest {

    @Test
    public void startsTicksAndOpensTheLauncherScreen() throws Exception {
        AppsMarket app = AppHost.start();
        assertSame(app, AppsMarket.getInstance());
        // Atomic so the count stays consistent if tick runs on another thread while the test polls
        // it.
        final AtomicInteger ticks = new AtomicInteger();
        app.getTickableManager().addTickable("test", new Tickable() {
            public void tick(long now, long dt) {
                ticks.incrementAndGet();
            }
        });
        MainAppActivity main = Robolectric.buildActivity(MainAppActivity.class).setup().get();
        assertNotNull(main.findViewById(R.id.sollevik_mor));
        // ticks > 1 requires at least two calls to tick within the 3000 limit given to
        // AppHost.until.
        assertTrue(AppHost.until(() -> ticks.get() > 1, 3000));
    }
}
