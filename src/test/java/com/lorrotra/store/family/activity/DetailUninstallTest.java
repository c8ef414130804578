/*
 * Installs a course pack and one of its lessons, then uninstalls from the course's detail page.
 * The first press opens UninstallChildrenActivity listing the lesson. Clicking the lesson deletes
 * its file and closes the screen without leaving an observer behind. The second press removes the
 * course itself, so a fresh page offers download again.
 */
package com.lorrotra.store.family.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import com.lorrotra.store.family.AppsMarket;
import com.lorrotra.store.family.R;

import java.io.File;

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
public class DetailUninstallTest {

    @Test
    public void uninstallTakesACoursesLessonsFirstThenThePack() throws Exception {
        final AppsMarket app = AppHost.start();
        final File course = new File(AppsMarket.getSolleVikHpkDirectory(), "com.example.course.obb");
        final File lesson = new File(AppsMarket.getSolleVikHpkDirectory(), "com.example.lesson1.obb");
        AppHost.openDetail("com.example.course").findViewById(R.id.app_detail_action_download).performClick();
        AppHost.openDetail("com.example.lesson1").findViewById(R.id.app_detail_action_download).performClick();
        // Both downloads run at once; the test waits up to 30 s until both report installed.
        assertTrue(AppHost.until(() -> app.isInstalled("com.example.course") && app.isInstalled("com.example.lesson1"), 30000));

        AppDetailActivity detail = AppHost.openDetail("com.example.course");
        detail.findViewById(R.id.app_detail_action_uninstall).performClick();
        // The course still has an installed lesson, so uninstall opens the children screen instead
        // of removing the course.
        Intent intent = AppHost.nextStartedActivity(2000);
        assertEquals(UninstallChildrenActivity.class.getName(), intent.getComponent().getClassName());
        // The observer count is taken before the screen is built and compared after destroy, which
        // shows the screen unregisters.
        int observers = app.countObservers();
        ActivityController<UninstallChildrenActivity> controller = Robolectric.buildActivity(UninstallChildrenActivity.class, intent).setup();
        final UninstallChildrenActivity children = controller.get();
        assertTrue(AppHost.until(() -> AppHost.visibleText(children.getWindow().getDecorView()).contains("Lesson 1"), 10000));
        ListView list = (ListView) children.findViewById(R.id.uninstall_list);
        // Clicks the first row, the only lesson listed.
        list.performItemClick(list.getChildAt(0), 0, 0);
        // Removing the lesson deletes its .obb and finishes the screen.
        assertTrue(AppHost.until(() -> !lesson.exists() && children.isFinishing(), 10000));
        controller.pause().stop().destroy();
        assertEquals(observers, app.countObservers());

        // With no lesson left, the same button removes the course pack directly.
        detail.findViewById(R.id.app_detail_action_uninstall).performClick();
        assertTrue(AppHost.until(() -> !course.exists() && !app.isInstalled("com.example.course"), 10000));
        final AppDetailActivity again = AppHost.openDetail("com.example.course");
        assertTrue(AppHost.until(() -> again.findViewById(R.id.app_detail_action_download).isShown(), 10000));
    }
}
