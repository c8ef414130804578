/*
 * Checks that an available update shows on the store's tiles and detail pages. Three launchers are
 * installed at versionCode 1 against a catalogue at 2. The store launcher's update is found at
 * start. Apple's update is only registered by pressing Update on its detail page, and the test
 * then waits for a later check, set off from Berry's page, to redraw Apple's tile. Last, a package
 * added while the store runs and absent from the catalogue gets an update task when opened with a
 * higher versionCode. The helpers find tiles by their visible label and read the resource each
 * corner image came from.
 */
package com.lorrotra.store.family.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrotra.store.family.AppsMarket;
import com.lorrotra.store.family.R;
import com.lorrotra.store.family.view.ProgressBarFrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import testsupport.AppHost;
import testsupport.StandIn;

/** Apps installed at versionCode 1, the catalogue (stubs/store/catalog-updates.json) at 2. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class UpdateCornerTest {

    @Test
    public void installedAppsShowTheirUpdate() throws Exception {
        StandIn.start("catalog-updates.json");
        AppHost.installLauncher("com.lorrotra.star", "Star", 1);
        AppHost.installLauncher("com.example.apple", "Apple", 1);
        AppHost.installLauncher("com.example.berry", "Berry", 1);
        final AppsMarket app = AppHost.start();
        // The store launcher is checked from the start: its detail page, opened without the tile's
        // versionCode (as the launcher screen opens it), offers Update, and its tile has the corner.
        assertTrue(AppHost.until(() -> app.hasNewVersion("com.lorrotra.star"), 10000));
        assertEquals(View.VISIBLE, AppHost.openDetail("com.lorrotra.star").findViewById(R.id.app_detail_action_update).getVisibility());
        MoreAppsActivity activity = Robolectric.buildActivity(MoreAppsActivity.class).setup().get();
        final View screen = activity.getWindow().getDecorView();
        // The All tab lists every installed launcher, and waiting for Berry's tile gives the list
        // time to be drawn before any tile is read.
        activity.findViewById(R.id.radioAll).performClick();
        assertTrue(AppHost.until(() -> tile(screen, "Berry") != null, 10000));
        assertEquals(R.drawable.corner_update, corner(tile(screen, "Star")));

        // Apple's update, found after its tile was drawn, reaches the tile with the next check's refresh.
        assertNotEquals(R.drawable.corner_update, corner(tile(screen, "Apple")));
        // openFrom waits for the page to finish loading, so the click reaches an Update button
        // whose visibility is already settled.
        openFrom(tile(screen, "Apple")).findViewById(R.id.app_detail_action_update).performClick();
        assertTrue(AppHost.until(() -> app.hasNewVersion("com.example.apple"), 10000));
        openFrom(tile(screen, "Berry")).findViewById(R.id.app_detail_action_update).performClick();
        // Apple's corner only changes on a refresh after its update is known, so this wait fails
        // if the tile is never redrawn.
        assertTrue(AppHost.until(() -> corner(tile(screen, "Apple")) == R.drawable.corner_update, 10000));

        // An app installed while the store runs and missing from the catalogue (its detail fails),
        // opened with a newer versionCode: Update registers its update.
        AppHost.installApk("com.example.local", 1);
        // Without a launch activity the package would not have a launcher entry like the others;
        // the broadcast then tells the running store about the new package.
        AppHost.addLaunchActivity("com.example.local");
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.local")));
        // Waiting on isInstalled makes sure the broadcast was handled before the detail page is
        // opened.
        assertTrue(AppHost.until(() -> app.isInstalled("com.example.local"), 5000));
        Intent local = new Intent(RuntimeEnvironment.getApplication(), AppDetailActivity.class)
                .putExtra("packageName", "com.example.local").putExtra("versionCode", 2);
        final AppDetailActivity detail = Robolectric.buildActivity(AppDetailActivity.class, local).setup().get();
        // loading_content turning GONE marks the page as loaded, and only then is the Update
        // button's visibility read.
        assertTrue(AppHost.until(() -> detail.findViewById(R.id.loading_content).getVisibility() == View.GONE, 10000));
        View update = detail.findViewById(R.id.app_detail_action_update);
        assertEquals(View.VISIBLE, update.getVisibility());
        update.performClick();
        // The press must leave a task in the update manager under the package name, even though
        // the catalogue has no detail for it.
        assertNotNull(app.getUpdateManager().lookup("com.example.local"));
    }

    /** The shown tile labelled so, or null. */
    private static ProgressBarFrameLayout tile(View view, String label) {
        // A TextView matches only when it is shown and its text equals the label exactly; the walk
        // then climbs its parents and returns the first ProgressBarFrameLayout it meets.
        if (view instanceof TextView && view.isShown() && label.equals(((TextView) view).getText().toString())) {
            for (View v = view; v.getParent() instanceof View; v = (View) v.getParent()) {
                if (v instanceof ProgressBarFrameLayout) {
                    return (ProgressBarFrameLayout) v;
                }
            }
        }
        // Children are searched depth first and in order, so the first shown match wins; for a
        // view that is not a ViewGroup the loop ends at once and null is returned.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ProgressBarFrameLayout found = tile(((ViewGroup) view).getChildAt(i), label);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The drawable of the tile's shown corner, or 0. */
    private static int corner(ProgressBarFrameLayout tile) {
        ImageView corner = (ImageView) tile.findViewById(R.id.icon_installed);
        // getCreatedFromResId is the resource id Robolectric recorded for the drawable, so the
        // result compares directly with R.drawable ids; a hidden corner gives 0, which no resource
        // id equals.
        return corner.isShown() ? shadowOf(corner.getDrawable()).getCreatedFromResId() : 0;
    }

    /** Clicks the tile and opens the detail page it starts, once loaded. */
    private static AppDetailActivity openFrom(ProgressBarFrameLayout tile) throws Exception {
        tile.performClick();
        Intent intent;
        // Started intents are taken in turn, and any without a component or for another class is
        // dropped, until the detail page's intent comes up.
        do {
            intent = AppHost.nextStartedActivity(5000);
        } while (intent.getComponent() == null || !intent.getComponent().getClassName().equals(AppDetailActivity.class.getName()));
        final AppDetailActivity detail = Robolectric.buildActivity(AppDetailActivity.class, intent).setup().get();
        assertTrue(AppHost.until(() -> detail.findViewById(R.id.loading_content).getVisibility() == View.GONE, 10000));
        return detail;
    }
}
