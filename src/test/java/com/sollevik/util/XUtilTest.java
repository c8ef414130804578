/*
 * Feeds XUtil.getUsbRoots a mount table much longer than a pipe buffer, and expects only the USB
 * disk path back within a time limit.
 */
package com.sollevik.util;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class XUtilTest {

    @Test
    public void getUsbRootsReadsAMountTableLongerThanAPipeBuffer() throws Exception {
        // stubs/bin/mount prints the marker's text as a USB disk line; its further lines come out
        // as more mounts, 2000 of them, well past one pipe buffer.
        File marker = new File(System.getenv("USB_DISK_MARKER"));
        // The first line is the only USB disk, so the 2000 tmpfs lines that follow must not appear
        // in the result.
        StringBuilder table = new StringBuilder("/mnt/media_rw/disk");
        for (int i = 0; i < 2000; i++) {
            table.append("\ntmpfs /mnt/asec/app").append(i).append(" tmpfs rw,relatime 0 0");
        }
        Files.write(marker.toPath(), table.toString().getBytes("UTF-8"));
        try {
            // A daemon thread with a timed get turns a call that never returns into a failed test
            // after 20 seconds, instead of a run that hangs and a JVM that cannot exit.
            FutureTask<List<String>> roots = new FutureTask<List<String>>(XUtil::getUsbRoots);
            Thread t = new Thread(roots);
            t.setDaemon(true);
            t.start();
            assertEquals(Collections.singletonList("/mnt/media_rw/disk"), roots.get(20, TimeUnit.SECONDS));
        } finally {
            // The marker is deleted in finally, so the table does not outlast this test, even when
            // it fails.
            marker.delete();
        }
    }
}
