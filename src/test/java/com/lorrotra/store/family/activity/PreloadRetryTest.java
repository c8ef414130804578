/*
 * Runs the preload screen against a pack file that was damaged after its download. StandIn.start
 * serves the named catalogue, the system component is installed at the catalogue's version, and
 * the Engine pack is downloaded through the download manager and then cut to half its length.
 * Starting PreloadActivity must first report the damaged file and download it again, then report
 * completion and start MainAppActivity. The checks read started activities in the order
 * AppHost.nextStartedActivity hands them out, so the last two checks depend on their order.
 */
package com.lorrotra.store.family.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.lorrotra.store.family.AppsMarket;
import com.lorrotra.store.family.update.FUpdaterHelper;
import com.sollevik.store.AppInfo;

import java.io.RandomAccessFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import shine.download.XDownloadTask;
import testsupport.AppHost;
import testsupport.StandIn;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class PreloadRetryTest {

    @Test
    public void aDamagedPackIsDownloadedAgainAndTheUpdateCompletes() throws Exception {
        StandIn.start("catalog-preload.json");
        AppsMarket app = AppHost.start();
        // The system component is installed at the catalogue's version; the three packs are not.
        AppHost.installApk("com.SolleVik.SolleVikNewWorld", 1);
        // An earlier visit left the Engine pack downloaded; its file was cut short since.
        String url = AppInfo.parse(app.client().getDetail("com.sollevik.ed.Engine")).getDownloadUrl();
        // The task is kept final so the polling lambda below can read its state.
        final XDownloadTask earlier = app.getDownloadManager().lookup(
                FUpdaterHelper.download("com.sollevik.ed.Engine", 1, 1, url, "engine-1.0.obb"));
        // The file is only halved once the task reports state 4; AppHost.until polls the condition
        // for up to 10000 ms.
        assertTrue(AppHost.until(() -> earlier.state() == 4, 10000));
        try (RandomAccessFile file = new RandomAccessFile(earlier.getDestFilename(), "rw")) {
            // Halving gives a file shorter than the one downloaded, for example 1000 bytes become
            // 500, which the screen has to notice.
            file.setLength(file.length() / 2);
        }

        Robolectric.buildActivity(PreloadActivity.class,
                new Intent(app, PreloadActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).setup();
        assertEquals("下载文件不完整,正在重新下载！", AppHost.nextStartedActivity(15000).getStringExtra("message"));
        // The screen starts MainAppActivity, then the message; Robolectric hands the latest first.
        assertEquals("已更新完成，请点击确定！", AppHost.nextStartedActivity(30000).getStringExtra("message"));
        // A timeout of 0 is enough here, since this start was already recorded before the message
        // read just above.
        assertEquals(MainAppActivity.class.getName(), AppHost.nextStartedActivity(0).getComponent().getClassName());
    }
}
