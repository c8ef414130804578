/*
 * Checks how a DownloadInfo reports a download to its observers and what happens when it ends.
 * download starts a transfer with Utils.downloadAndShowProgress, attaches an observer that records
 * each state change as a string, and waits until the last event starts with the expected text; the
 * tests pass type 0 for apk files and 1 for packs. The tests then check the installer intent for
 * an apk, that downloads without a usable file name get separate files, where a finished pack
 * lands, and that a failure is reported only once.
 */
package com.lorrotra.store.family.downloads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.lorrotra.store.family.AppsMarket;
import com.lorrotra.store.family.util.Utils;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import testsupport.AppHost;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class DownloadInfoTest {

    private static final String FILES = "http://pay.store.example/files/";

    /**
     * A copy-on-write list lets the polling lambda read the events while callbacks add to them,
     * without a ConcurrentModificationException.
     */
    private final List<String> events = new CopyOnWriteArrayList<String>();
    private final DownloadInfoObserver observer = new DownloadInfoObserver() {
        public void onWaitingForDownload() { events.add("waiting"); }
        public void onDownloadRunning() { events.add("running"); }
        public void onDownloadPaused() { events.add("paused"); }
        // Progress is not recorded, so the list holds only state changes and its size counts them.
        public void onDownloadProgressUpdate(long downloaded, long total) { }
        public void onDownloadSuccess(Uri file) { events.add("success " + file.getLastPathSegment()); }
        public void onCancelDownload() { events.add("cancel"); }
        public void onDownloadError() { events.add("error"); }
    };

    private AppsMarket app;

    @Before
    public void setUp() throws Exception {
        app = AppHost.start();
    }

    private DownloadInfo download(String pkg, String file, int type, String last) throws Exception {
        Utils.downloadAndShowProgress(app, FILES + file, null, pkg, pkg, file, 1, type);
        DownloadInfo di = app.getDownloadInfo(pkg);
        di.addObserver(observer);
        // The wait's result is not checked here; the assertion after it reports the last event
        // actually seen.
        AppHost.until(() -> !events.isEmpty() && events.get(events.size() - 1).startsWith(last), 10000);
        assertEquals(last, events.get(events.size() - 1));
        return di;
    }

    @Test
    public void reportsStatesAndInstallsACompletedApk() throws Exception {
        download("com.example.hello", "com.example.hello.apk", 0, "success com.example.hello.apk");
        assertFalse(events.toString(), events.contains("error"));
        Intent installer = AppHost.nextStartedActivity(5000);
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals("com.example.hello", installer.getStringExtra("sollevik.install.packageName"));

        // Installed after the download manager has dropped its task.
        app.getDownloadManager().remove(app.getDownloadInfo("com.example.hello").getDownloadId());
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.hello")));
        AppHost.run(100);
        assertNull(app.getDownloadInfo("com.example.hello"));
    }

    @Test
    public void downloadsWithoutAFileNameGetAFileEach() throws Exception {
        // A null name and a blank name are both treated as no name, and the two downloads must
        // still get different destination files.
        long hello = Utils.downloadAndShowProgress(app, FILES + "com.example.hello.apk", null, "com.example.hello", "com.example.hello", null, 1, 0);
        long companion = Utils.downloadAndShowProgress(app, FILES + "com.example.companion.apk", null, "com.example.companion", "com.example.companion", " ", 1, 0);
        assertNotEquals(app.getDownloadManager().lookup(hello).getDestFilename(), app.getDownloadManager().lookup(companion).getDestFilename());
    }

    @Test
    public void installsACompletedPackIntoTheHpkDirectory() throws Exception {
        download("com.example.course", "course-1.0.obb", 1, "success course-1.0.obb");
        final File installed = new File(AppsMarket.getSolleVikHpkDirectory(), "com.example.course.obb");
        // Both conditions are needed: the installed file must have content and the package must
        // have left the downloading list.
        assertTrue(AppHost.until(() -> installed.length() > 0 && !app.getDownloadingPackages().contains("com.example.course"), 5000));
        assertTrue(Utils.isHpkInstalled("com.example.course"));
    }

    @Test
    public void reportsAFailedDownloadOnce() throws Exception {
        DownloadInfo di = download("com.example.gone", "com.example.gone.apk", 0, "error");
        assertTrue(di.isFailed());
        // Two more seconds of app time pass, and the list must still hold only the single error
        // event.
        AppHost.run(2000);
        assertEquals(1, events.size());
    }
}
