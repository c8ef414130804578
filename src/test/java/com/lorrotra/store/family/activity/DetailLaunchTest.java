/*
 * Launches from detail pages. An installed apk starts its own component directly. A downloaded
 * pack first starts a dependency message and installs its missing template; the next launch starts
 * the world app with the pack's name and directory. Finally the main screen's templates button
 * opens TemplatesActivity, which lists that template as installed and stops being ticked once
 * closed and destroyed.
 */
package com.lorrotra.store.family.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import com.lorrotra.store.family.AppsMarket;
import com.lorrotra.store.family.R;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import testsupport.AppHost;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class DetailLaunchTest {

    @Test
    public void launchStartsAnApkAndAPackOnceItsTemplateIsInstalled() throws Exception {
        // Both packages get launch activities before start: the apk to be launched, and the world
        // app that runs packs.
        AppHost.addLaunchActivity("com.example.hello");
        AppHost.addLaunchActivity("com.SolleVik.SolleVikNewWorld");
        final AppsMarket app = AppHost.start();
        final AppDetailActivity hello = AppHost.openDetail("com.example.hello");
        // The launch button is not shown right away, so the test polls for it.
        assertTrue(AppHost.until(() -> hello.findViewById(R.id.app_detail_action_launch).isShown(), 10000));
        hello.findViewById(R.id.app_detail_action_launch).performClick();
        assertEquals(new ComponentName("com.example.hello", "com.example.hello.Main"), AppHost.nextStartedActivity(2000).getComponent());

        final AppDetailActivity course = AppHost.openDetail("com.example.course");
        course.findViewById(R.id.app_detail_action_download).performClick();
        assertTrue(AppHost.until(() -> course.findViewById(R.id.app_detail_action_launch).isShown(), 15000));
        course.findViewById(R.id.app_detail_action_launch).performClick();
        // The first launch of the pack does not start it. Instead it starts a screen titled 模板依赖,
        // and the template download follows.
        assertEquals("模板依赖", AppHost.nextStartedActivity(2000).getStringExtra("title"));
        final File template = new File(AppsMarket.getSolleVikHpkDirectory(), "com.sollevik.ed.SolleVik.tpl.obb");
        // The template counts as ready only when its .obb exists and the template manager reports
        // it installed.
        assertTrue(AppHost.until(() -> template.exists() && app.getTemplateManager().lookup("com.sollevik.ed.SolleVik.tpl").isInstalled(), 15000));

        course.findViewById(R.id.app_detail_action_launch).performClick();
        // With the template in place, the same button starts the world app, which gets the pack's
        // package name and the pack directory as extras.
        Intent world = AppHost.nextStartedActivity(2000);
        assertEquals("com.SolleVik.SolleVikNewWorld", world.getComponent().getPackageName());
        assertEquals("com.example.course", world.getStringExtra("packageName"));
        assertEquals(AppsMarket.getSolleVikHpkDirectory(), world.getStringExtra("path"));

        // The title bar's 模板 lists the template that the pack asked for, installed.
        MainAppActivity main = Robolectric.buildActivity(MainAppActivity.class).setup().get();
        // Discards every intent started so far, including any from the main screen's setup, so the
        // next one read comes from the templates button.
        shadowOf(app).clearNextStartedActivities();
        main.findViewById(R.id.button_templates).performClick();
        // The button only starts an intent, so the test builds TemplatesActivity itself from that
        // same intent.
        Intent screen = AppHost.nextStartedActivity(0);
        assertEquals(TemplatesActivity.class.getName(), screen.getComponent().getClassName());
        ActivityController<TemplatesActivity> controller = Robolectric.buildActivity(TemplatesActivity.class, screen).setup();
        final TemplatesActivity templates = controller.get();
        assertTrue(AppHost.until(() -> AppHost.visibleText(templates.getWindow().getDecorView()).containsAll(List.of("Lesson Template", "已安装")), 15000));
        // OK closes it, and the closed screen is no longer refreshed.
        templates.findViewById(R.id.tpl_ok).performClick();
        controller.pause().stop().destroy();
        // A null result means no tickable is left under "TemplatesActivity" after destroy.
        assertNull(app.getTickableManager().removeTickable("TemplatesActivity"));
    }
}
