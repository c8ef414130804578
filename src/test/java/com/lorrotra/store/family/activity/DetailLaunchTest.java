package com.lorrotra.store.family.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityThread;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.lorrotra.store.family.AppsMarket;
import com.lorrotra.store.family.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowPackageManager;

import testsupport.AppHost;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class DetailLaunchTest {

    @Test
    public void launchStartsAnApkAndAPackOnceItsTemplateIsInstalled() throws Exception {
        installOnDevice("com.example.hello");
        installOnDevice("com.SolleVik.SolleVikNewWorld");
        final AppsMarket app = AppHost.start();
        final AppDetailActivity hello = AppHost.openDetail("com.example.hello");
        assertTrue(AppHost.until(() -> hello.findViewById(R.id.app_detail_action_launch).isShown(), 10000));
        hello.findViewById(R.id.app_detail_action_launch).performClick();
        assertEquals(new ComponentName("com.example.hello", "com.example.hello.Main"), AppHost.nextStartedActivity(2000).getComponent());

        final AppDetailActivity course = AppHost.openDetail("com.example.course");
        course.findViewById(R.id.app_detail_action_download).performClick();
        assertTrue(AppHost.until(() -> course.findViewById(R.id.app_detail_action_launch).isShown(), 15000));
        course.findViewById(R.id.app_detail_action_launch).performClick();
        assertEquals("模板依赖", AppHost.nextStartedActivity(2000).getStringExtra("title"));
        final File template = new File(AppsMarket.getSolleVikHpkDirectory(), "com.sollevik.ed.SolleVik.tpl.obb");
        assertTrue(AppHost.until(() -> template.exists() && app.getTemplateManager().lookup("com.sollevik.ed.SolleVik.tpl").isInstalled(), 15000));

        course.findViewById(R.id.app_detail_action_launch).performClick();
        Intent world = AppHost.nextStartedActivity(2000);
        assertEquals("com.SolleVik.SolleVikNewWorld", world.getComponent().getPackageName());
        assertEquals("com.example.course", world.getStringExtra("packageName"));
        assertEquals(AppsMarket.getSolleVikHpkDirectory(), world.getStringExtra("path"));
    }

    /** A package with a launcher activity on the device, before the store starts. */
    private static void installOnDevice(String packageName) {
        ShadowPackageManager pm = shadowOf(((Context) ((ActivityThread) RuntimeEnvironment.getActivityThread()).getSystemContext()).getPackageManager());
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, launcher);
    }
}
