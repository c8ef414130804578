/*
 * Downloads an apk from its detail page until the installer intent appears, then registers a
 * template download. It then presses the main screen's clear button. The test expects a
 * confirmation message screen, and it expects the download record, the apk file and the template
 * record to all be gone.
 */
package com.lorrotra.store.family.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.lorrotra.store.family.AppsMarket;
import com.lorrotra.store.family.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import testsupport.AppHost;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class ClearDownloadsTest {

    @Test
    public void clearingDeletesTheFinishedDownload() throws Exception {
        AppsMarket app = AppHost.start();
        AppHost.openDetail("com.example.hello").findViewById(R.id.app_detail_action_download).performClick();
        // The installer intent's data points at the downloaded file, which locates the apk to
        // check before and after clearing. The 30 s wait covers the whole download.
        Intent installer = AppHost.nextStartedActivity(30000);
        File apk = new File(installer.getData().getPath());
        assertTrue(apk.exists());
        // A template record is added so that clearing is shown to cover templates as well as app
        // downloads.
        app.getTemplateManager().addTemplateDownload("com.sollevik.ed.SolleVik.tpl");

        Robolectric.buildActivity(MainAppActivity.class).setup().get().findViewById(R.id.button_clear_download).performClick();
        // Clearing reports through a started activity whose "message" extra carries the text.
        assertEquals("All download info were cleared!", AppHost.nextStartedActivity(1000).getStringExtra("message"));
        assertNull(app.getDownloadInfo("com.example.hello"));
        assertFalse(apk.exists());
        assertNull(app.getTemplateManager().lookup("com.sollevik.ed.SolleVik.tpl"));
    }
}
