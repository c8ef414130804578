/*
 * Checks that the store does not open its self-update screen when the catalogue lists it at the
 * version it already has. For 30 seconds of app time every started activity is consumed and
 * compared with SelfUpdateActivity; the until call must time out, so a single match fails the
 * test.
 */
package com.lorrotra.store.family.update;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.lorrotra.store.family.AppsMarket;
import com.lorrotra.store.family.activity.SelfUpdateActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import testsupport.AppHost;
import testsupport.StandIn;

/** The catalogue (catalog-self-current.json) holds com.lorrotra.store at the manifest's versionCode, 1. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class SelfUpdateCurrentVersionTest {

    @Test
    public void atTheSameVersionNothingOpens() throws Exception {
        StandIn.start("catalog-self-current.json");
        final AppsMarket app = AppHost.start();
        assertFalse(AppHost.until(() -> {
            Intent started = shadowOf(app).getNextStartedActivity();
            return started != null && SelfUpdateActivity.class.getName().equals(started.getComponent().getClassName());
        }, 30000));
    }
}
