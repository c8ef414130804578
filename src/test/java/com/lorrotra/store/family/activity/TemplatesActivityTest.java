package com.lorrotra.store.family.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.lorrotra.store.family.AppsMarket;
import com.lorrotra.store.family.R;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import testsupport.AppHost;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class TemplatesActivityTest {

    @Test
    public void titleBarTemplatesListsTheNeededTemplateUntilItIsInstalled() throws Exception {
        final AppsMarket app = AppHost.start();
        // The store asks for a template when a pack that needs it is launched.
        final AppDetailActivity course = AppHost.openDetail("com.example.course");
        course.findViewById(R.id.app_detail_action_download).performClick();
        assertTrue(AppHost.until(() -> course.findViewById(R.id.app_detail_action_launch).isShown(), 15000));
        course.findViewById(R.id.app_detail_action_launch).performClick();

        MainAppActivity main = Robolectric.buildActivity(MainAppActivity.class).setup().get();
        shadowOf(app).clearNextStartedActivities();
        main.findViewById(R.id.button_templates).performClick();
        Intent screen = AppHost.nextStartedActivity(0);
        assertEquals(TemplatesActivity.class.getName(), screen.getComponent().getClassName());
        final TemplatesActivity templates = Robolectric.buildActivity(TemplatesActivity.class, screen).setup().get();
        assertTrue(AppHost.until(() -> AppHost.visibleText(templates.getWindow().getDecorView()).containsAll(Arrays.asList("Lesson Template", "已安装")), 15000));
        assertTrue(new File(AppsMarket.getSolleVikHpkDirectory(), "com.sollevik.ed.SolleVik.tpl.obb").exists());
    }
}
