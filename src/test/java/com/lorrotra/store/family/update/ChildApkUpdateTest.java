/*
 * Checks that opening an installed course's detail page updates its companion apk when the
 * catalogue holds a newer one. The course pack is set up with CourseUpdateTest.installPack and the
 * companion is installed at versionCode 1. The first activity started afterwards must be the
 * installer's VIEW intent for the companion, with a downloaded file named after its package.
 */
package com.lorrotra.store.family.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import com.lorrotra.store.family.AppsMarket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import testsupport.AppHost;
import testsupport.StandIn;

/**
 * The catalogue (catalog-newer.json) holds the course's companion apk at versionCode 2. A class
 * of its own: the store checks a course's children once per process.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class ChildApkUpdateTest {

    @Test
    public void openingAnInstalledCourseUpdatesItsOlderChildApk() throws Exception {
        StandIn.start("catalog-newer.json");
        AppsMarket app = AppHost.start();
        CourseUpdateTest.installPack(app, "com.example.course", "course-2.0.obb");
        AppHost.installApk("com.example.companion", 1);

        AppHost.openDetail("com.example.course");
        // Up to 15000 ms of app time are allowed for the companion to download and its installer
        // to start.
        Intent installer = AppHost.nextStartedActivity(15000);
        assertNotNull(installer);
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("com.example.companion", installer.getStringExtra("sollevik.install.packageName"));
        assertEquals("com.example.companion.apk", installer.getData().getLastPathSegment());
    }
}
