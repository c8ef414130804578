/*
 * Checks the course update flow. Packs for a course and its lesson are installed at 1.0, the
 * detail page is opened with the catalogue's versionCode, and Update is pressed twice: the first
 * press queues an update task, and the second, once the task is past pending, starts
 * CourseUpdateActivity, which shows each pack's progress and finishes when done. The installed
 * files must then equal the 2.0 files byte for byte. installPack is shared with ChildApkUpdateTest
 * for setting up an installed pack.
 */
package com.lorrotra.store.family.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.lorrotra.store.family.AppsMarket;
import com.lorrotra.store.family.R;
import com.lorrotra.store.family.activity.AppDetailActivity;
import com.lorrotra.store.family.activity.CourseUpdateActivity;
import com.lorrotra.store.family.util.Utils;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import testsupport.AppHost;
import testsupport.StandIn;

/** The catalogue (catalog-newer.json) holds the course and its lesson at versionCode 2. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class CourseUpdateTest {

    @Test
    public void updateInstallsTheNewerCourseAndLessonPacks() throws Exception {
        StandIn.start("catalog-newer.json");
        final AppsMarket app = AppHost.start();
        File course = installPack(app, "com.example.course", "course-1.0.obb");
        File lesson = installPack(app, "com.example.lesson1", "lesson1-1.0.obb");

        // Opened as the All tab's tile opens it, with the catalogue's versionCode.
        Intent tile = new Intent(app, AppDetailActivity.class).putExtra("packageName", "com.example.course").putExtra("versionCode", 2);
        final AppDetailActivity detail = Robolectric.buildActivity(AppDetailActivity.class, tile).setup().get();
        assertTrue(AppHost.until(() -> detail.findViewById(R.id.loading_content).getVisibility() == View.GONE, 10000));
        View update = detail.findViewById(R.id.app_detail_action_update);
        assertTrue(update.isShown());
        update.performClick();
        // The first press queues the update; the page opens the progress screen once it downloads.
        assertTrue(AppHost.until(() -> app.getUpdateManager().lookup("com.example.course").getState() > FUpdateTask.STATE_PENDING, 10000));
        // The updater is kept before the second press so that its state can still be read after
        // the course is deleted.
        FUpdater courseUpdater = app.getUpdateManager().lookup("com.example.course").getUpdaters()[0];
        update.performClick();
        // A timeout of 0 expects the second press to have started the screen already.
        Intent screen = AppHost.nextStartedActivity(0);
        assertEquals(CourseUpdateActivity.class.getName(), screen.getComponent().getClassName());

        final CourseUpdateActivity activity = Robolectric.buildActivity(CourseUpdateActivity.class, screen).setup().get();
        assertTrue(AppHost.until(() -> AppHost.visibleText(activity.getWindow().getDecorView()).containsAll(Arrays.asList("Course...", "Lesson 1...")), 1000));
        assertTrue(AppHost.until(activity::isFinishing, 20000));
        // course holds the installed file's path from installPack, so this compares what the
        // update wrote over it.
        assertArrayEquals(Files.readAllBytes(new File("stubs/store/files/course-2.0.obb").toPath()), Files.readAllBytes(course.toPath()));
        assertArrayEquals(Files.readAllBytes(new File("stubs/store/files/lesson1-2.0.obb").toPath()), Files.readAllBytes(lesson.toPath()));
        assertTrue(app.isInstalled("com.example.course") && app.isInstalled("com.example.lesson1"));

        // A later removal of the course leaves its finished updater as it is.
        assertEquals(FUpdater.STATE_FINISH, courseUpdater.getState());
        // Deleting the course must not change the updater, which stays finished.
        app.deleteAppInfo("com.example.course");
        assertEquals(FUpdater.STATE_FINISH, courseUpdater.getState());
    }

    /** The device before the test: a pack downloaded into the pack folder and installed as the store installs it. */
    static File installPack(final AppsMarket app, final String pkg, String file) throws Exception {
        // The file is first copied under its own name, then installHpk installs it; the returned
        // path is the installed name, so course-1.0.obb ends up as com.example.course.obb.
        File download = new File(AppsMarket.getSolleVikHpkDirectory(), file);
        Files.copy(new File("stubs/store/files", file).toPath(), download.toPath());
        Utils.installHpk(app, pkg, download);
        assertTrue(AppHost.until(() -> app.isInstalled(pkg), 5000));
        return new File(AppsMarket.getSolleVikHpkDirectory(), pkg + ".obb");
    }
}
