/*
 * Inflates a store tile into a plain activity, binds it to a package and checks the text drawn by
 * its visible Arcs child. The tile is attached, detached and attached again before a REINSTALL
 * broadcast is sent through LocalBroadcastManager, and after that the bar must show the installing
 * string. The app then records a failed install and the tile is bound again, after which the bar
 * must show the failure message. AppHost.run follows each step before the next check.
 */
package com.lorrotra.store.family.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;

import com.lorrotra.store.family.AppsMarket;
import com.lorrotra.store.family.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowCanvas;

import testsupport.AppHost;

/** A store tile's progress bar. Its text is read off the legacy canvas's text history. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class ProgressBarFrameLayoutTest {

    /** A tile taken off the screen and put back shows a reinstall, then a failed install found on binding it again. */
    @Test
    public void tileShowsItsInstallAfterReattach() throws Exception {
        AppsMarket app = AppHost.start();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ViewGroup content = (ViewGroup) host.findViewById(android.R.id.content);
        // The tile is inflated against the content view but not attached, so its observer is added
        // before it is ever in a window.
        ProgressBarFrameLayout tile = (ProgressBarFrameLayout) host.getLayoutInflater().inflate(R.layout.store_app_slot, content, false);
        tile.addDownloadInfoObserverIfNecessary("com.example.apple");
        // The attach, remove and attach again below is the reattach case named by the test.
        content.addView(tile);
        AppHost.run(100);
        content.removeView(tile);
        content.addView(tile);
        AppHost.run(100);
        LocalBroadcastManager.getInstance(host).sendBroadcast(
                new Intent("com.sollevik.store.REINSTALL").putExtra("package_name", "com.example.apple"));
        AppHost.run(200);
        assertEquals(app.getString(R.string.installing), barText(tile));

        // The failure is recorded on the app first and the tile is bound afterwards; the test
        // expects the message to be picked up at that second binding.
        app.putInstallFailed("com.example.apple", "Install failed");
        tile.addDownloadInfoObserverIfNecessary("com.example.apple");
        AppHost.run(200);
        assertEquals("Install failed", barText(tile));
    }

    /** The text the tile's shown progress bar draws, or null without one. */
    private static String barText(ProgressBarFrameLayout tile) {
        for (int i = 0; i < tile.getChildCount(); i++) {
            if (tile.getChildAt(i) instanceof Arcs && tile.getChildAt(i).getVisibility() == View.VISIBLE) {
                Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
                tile.getChildAt(i).draw(canvas);
                ShadowCanvas shadow = shadowOf(canvas);
                return shadow.getDrawnTextEvent(shadow.getTextHistoryCount() - 1).text;
            }
        }
        return null;
    }
}
