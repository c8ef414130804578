/*
 * Downloads an apk and then a pack from their detail pages. The apk ends in an ACTION_VIEW intent
 * to the installer that carries its package name in an extra. The pack ends as a non-empty .obb in
 * the pack directory, and the app then reports it installed.
 */
package com.lorrotra.store.family.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.lorrotra.store.family.AppsMarket;
import com.lorrotra.store.family.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import testsupport.AppHost;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class DetailDownloadTest {

    @Test
    public void downloadBringsAnApkAndAPackToTheirInstall() throws Exception {
        final AppsMarket app = AppHost.start();
        AppHost.openDetail("com.example.hello").findViewById(R.id.app_detail_action_download).performClick();
        // Up to 15 s for the apk download to finish and hand off to the installer.
        Intent installer = AppHost.nextStartedActivity(15000);
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("com.example.hello", installer.getStringExtra("sollevik.install.packageName"));

        AppHost.openDetail("com.example.course").findViewById(R.id.app_detail_action_download).performClick();
        final File pack = new File(AppsMarket.getSolleVikHpkDirectory(), "com.example.course.obb");
        // A pack starts no installer screen, so success is polled: the .obb must have content and
        // isInstalled must agree, within 30 s.
        assertTrue(AppHost.until(() -> pack.length() > 0 && app.isInstalled("com.example.course"), 30000));
    }
}
