/*
 * A Ticker subclass whose every tick forwards the current time and the elapsed delta to the app's
 * heartbeat.
 */
package com.lorrotra.store.family;

import com.sollevik.core.Ticker;

public class MainLoop extends Ticker {

    public static final String TAG = "main-loop";

    private AppsMarket app;

    public MainLoop(AppsMarket app) {
        super(true);
        this.app = app;
    }

    @Override
    public void tick(long now, long dt) throws Exception {
        app.heartbeat(now, dt);
    }
}
