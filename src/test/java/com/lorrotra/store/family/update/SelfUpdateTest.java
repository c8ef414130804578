/*
 * Drives the store's self-update from start to end under Robolectric. StandIn is started with a
 * catalogue and the app host is started. The shadow package manager is then given signatures for
 * the installed store and for the archive at the path the download is expected to write. The first
 * test waits for the self-update screen, builds it, and then waits for an ACTION_VIEW installer
 * intent on the downloaded file, whose size must match the stub apk. The second test first gives
 * the archive a different signature, waits until the updater is downloading again, and then swaps
 * in the matching signature and expects the installer.
 */
package com.lorrotra.store.family.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;

import com.lorrotra.store.family.AppsMarket;
import com.lorrotra.store.family.activity.SelfUpdateActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowPackageManager;

import testsupport.AppHost;
import testsupport.StandIn;

/** The catalogue (catalog-self-update.json) holds com.lorrotra.store at versionCode 2; the manifest's is 1. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class SelfUpdateTest {

    @Test
    public void aHigherVersionIsDownloadedCheckedAndHandedToTheInstaller() throws Exception {
        StandIn.start("catalog-self-update.json");
        AppsMarket app = AppHost.start();
        // The device's part, which Robolectric cannot read from the files: the installed store
        // and the apk the store is about to download carry the same signature.
        Signature signature = new Signature("30820122300d06092a864886f70d01010105000382010f00");
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        // The installed store's package info is changed in place, so its signature is the same
        // object that the archive below carries.
        pm.getInternalMutablePackageInfo("com.lorrotra.store").signatures = new Signature[] {signature};
        // The expected download path is the download directory plus the package name, a dash, the
        // catalogue's version code 2 and .apk.
        File apk = new File(AppsMarket.getSolleVikDownloadDirectory(), "com.lorrotra.store-2.apk");
        PackageInfo archive = new PackageInfo();
        archive.packageName = "com.lorrotra.store";
        archive.signatures = new Signature[] {signature};
        // The archive info is registered under this exact path, so a download written under any
        // other name would get none of it.
        pm.setPackageArchiveInfo(apk.getPath(), archive);

        // The first activity the app starts must be the self-update screen.
        Intent screen = AppHost.nextStartedActivity(20000);
        assertNotNull(screen);
        assertEquals(SelfUpdateActivity.class.getName(), screen.getComponent().getClassName());
        // The screen is built from the captured intent, so it receives whatever extras the app put
        // on that intent.
        SelfUpdateActivity activity = Robolectric.buildActivity(SelfUpdateActivity.class, screen).setup().get();

        // With the screen set up, the next started activity must be the installer; up to 30000 is
        // allowed for the download and the check.
        Intent installer = AppHost.nextStartedActivity(30000);
        assertNotNull(installer);
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals(Uri.fromFile(apk), installer.getData());
        assertEquals("com.lorrotra.store", installer.getStringExtra("sollevik.install.packageName"));
        // A length equal to the stub apk's shows that the whole file was written, not just a part
        // of it.
        assertEquals(new File("stubs/store/files/com.lorrotra.store-2.apk").length(), apk.length());
        // The screen must finish itself once it has handed the file to the installer.
        assertTrue(AppHost.until(activity::isFinishing, 5000));
    }

    @Test
    public void aDownloadThatFailsTheCheckIsDownloadedAndCheckedAgain() throws Exception {
        StandIn.start("catalog-self-update.json");
        AppsMarket app = AppHost.start();
        Signature signature = new Signature("30820122300d06092a864886f70d01010105000382010f00");
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.getInternalMutablePackageInfo("com.lorrotra.store").signatures = new Signature[] {signature};
        File apk = new File(AppsMarket.getSolleVikDownloadDirectory(), "com.lorrotra.store-2.apk");
        PackageInfo archive = new PackageInfo();
        archive.packageName = "com.lorrotra.store";
        // This signature differs from the installed store's, so the first downloaded file fails
        // the check.
        archive.signatures = new Signature[] {new Signature("30820122300d06092a864886f70d01010105000382010f01")};
        pm.setPackageArchiveInfo(apk.getPath(), archive);

        // The first download, signed by another key, fails the check and is downloaded again.
        final FSelfUpdater updater = app.getSelfUpdater();
        // STATE_DOWNLOAD together with a non-null target file name is taken as the sign that the
        // second download is under way.
        assertTrue(AppHost.until(() -> updater.getState() == FSelfUpdater.STATE_DOWNLOAD && updater.getDstFilename() != null, 60000));
        // Only from here does the archive carry the matching signature, so only the retried
        // download can pass the check.
        archive.signatures = new Signature[] {signature};
        pm.setPackageArchiveInfo(apk.getPath(), archive);
        // Everything started so far is dropped, so the next activity taken is the one that follows
        // the retry.
        shadowOf(app).clearNextStartedActivities();

        Intent installer = AppHost.nextStartedActivity(60000);
        assertNotNull(installer);
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals(Uri.fromFile(apk), installer.getData());
    }
}
