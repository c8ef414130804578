/*
 * Checks that a template pack copied straight into the pack folder, with no download, is listed as
 * a template once FAppInfoManager reloads the installed apps. The listing is polled for up to 5000
 * ms of app time rather than read once, so the reload can finish after reloadInstalledApps
 * returns.
 */
package com.lorrotra.store.family.entity;

import static org.junit.Assert.assertTrue;

import com.lorrotra.store.family.AppsMarket;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import testsupport.AppHost;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class FAppInfoManagerTest {

    @Test
    public void aTemplatePackInThePackFolderIsListedAsATemplate() throws Exception {
        AppsMarket app = AppHost.start();
        Files.copy(new File("stubs/store/files/tpl-1.0.obb").toPath(),
                new File(AppsMarket.getSolleVikHpkDirectory(), "com.sollevik.ed.SolleVik.tpl.obb").toPath());
        final FAppInfoManager aim = app.getAppInfoManager();
        aim.reloadInstalledApps();
        assertTrue(AppHost.until(() -> aim.listTemplates().contains("com.sollevik.ed.SolleVik.tpl"), 5000));
    }
}
