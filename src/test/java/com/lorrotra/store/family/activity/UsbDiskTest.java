/*
 * Exercises moving downloaded packs to a USB disk and falling back when the disk goes away. A
 * marker file, named by an environment variable, makes stubs/bin/mount report a disk at the path
 * written inside it, so writing the marker, waiting for AppsMarket.hasUsbDevice, and deleting it
 * stand for plugging and pulling the disk. The tests press the title bar's move button or open
 * CopyActivity directly, confirm its dialog, and check which files reach the disk, what stays in
 * the local pack folder, and which message and storage mode follow. started drains Robolectric's
 * record of started activities until one matches.
 */
package com.lorrotra.store.family.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import com.lorrotra.store.family.AppsMarket;
import com.lorrotra.store.family.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowAlertDialog;

import testsupport.AppHost;

/** Title bar U盘课程 with a USB disk from stubs/bin/mount: moving the packs there, and pulling it. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class UsbDiskTest {

    /** stubs/bin/mount lists the folder this file names as a USB disk while the file exists. */
    private final File marker = new File(System.getenv("USB_DISK_MARKER"));

    @After
    public void pullDisk() {
        // Deleting the marker after every test keeps one test's disk from showing up in the next;
        // for a marker that is already gone, delete just returns false.
        marker.delete();
    }

    @Test
    public void noDisk() throws Exception {
        AppHost.start();
        Robolectric.buildActivity(MainAppActivity.class).setup().get().findViewById(R.id.move_data_usb).performClick();
        // With no marker written, the move button must open MessageActivity with the no-disk
        // message instead of CopyActivity.
        assertEquals("未识别到U盘！", started(MessageActivity.class.getName()).getStringExtra("message"));
    }

    @Test
    public void movePacksToTheDiskThenPullIt() throws Exception {
        final AppsMarket app = AppHost.start();
        AppHost.openDetail("com.example.hello").findViewById(R.id.app_detail_action_download).performClick();
        // Waiting for hello's VIEW intent makes sure its download has finished before the packs
        // are fetched.
        started(Intent.ACTION_VIEW);
        for (String pack : Arrays.asList("com.example.course", "com.example.lesson1")) {
            AppHost.openDetail(pack).findViewById(R.id.app_detail_action_download).performClick();
            assertTrue(AppHost.until(() -> app.isInstalled(pack), 30000));
        }
        File local = new File(AppsMarket.getSolleVikHpkDirectory());
        // This listing, taken before the move, is what the disk must hold afterwards.
        String[] packs = local.list();

        // The disk folder is made beside the marker, and the marker's content is the path that the
        // mount script reports.
        File disk = Files.createTempDirectory(marker.getParentFile().toPath(), "usb-disk").toFile();
        Files.write(marker.toPath(), disk.getPath().getBytes("UTF-8"));
        assertTrue(AppHost.until(() -> AppsMarket.hasUsbDevice, 30000));
        Robolectric.buildActivity(MainAppActivity.class).setup().get().findViewById(R.id.move_data_usb).performClick();
        final CopyActivity copy = Robolectric.buildActivity(CopyActivity.class, started(CopyActivity.class.getName())).setup().get();
        final List<String> texts = new ArrayList<String>();
        ((TextView) copy.findViewById(R.id.copy_text)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            public void afterTextChanged(Editable s) { texts.add(s.toString()); }
        });
        // Confirming the dialog starts the copy, and the activity finishing marks its end.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.until(copy::isFinishing, 10000));
        assertTrue(texts.toString(), texts.contains(packs.length + "/" + packs.length));
        String[] moved = new File(disk, "sollevik/hpk").list();
        Arrays.sort(packs);
        Arrays.sort(moved);
        assertArrayEquals(packs, moved);
        // A move, not a copy: the local folder must be empty afterwards and the store no longer on
        // the local path.
        assertEquals(0, local.list().length);
        assertFalse(app.isLocalPath());
        // the move dropped hello's record with its task: the page opens (it crashed on the missing task)
        AppHost.openDetail("com.example.hello").findViewById(R.id.app_detail_action_retry).performClick();
        started(Intent.ACTION_VIEW);

        // Pulling the disk must bring the disconnect message and switch the store back to the
        // local path.
        marker.delete();
        assertEquals("U盘连接失败，已为您切换为本地路径。", started(MessageActivity.class.getName()).getStringExtra("message"));
        assertTrue(AppHost.until(app::isLocalPath, 10000));
        // The detail page must still open after the switch, with its back text shown.
        assertTrue(AppHost.visibleText(AppHost.openDetail("com.example.hello").getWindow().getDecorView()).contains("返回"));
    }

    /** The move takes the folder's packs; a subfolder and other files stay where they are. */
    @Test
    public void moveLeavesWhatItDoesNotCopy() throws Exception {
        AppHost.start();
        File local = new File(AppsMarket.getSolleVikHpkDirectory());
        File saved = new File(local, "saved");
        saved.mkdirs();
        // Only this top-level pack is expected to move; the pack inside the subfolder and the text
        // file check that nothing else is taken.
        Files.copy(new File("stubs/store/files/course-1.0.obb").toPath(), new File(local, "com.example.course.obb").toPath());
        Files.copy(new File("stubs/store/files/lesson1-1.0.obb").toPath(), new File(saved, "com.example.lesson1.obb").toPath());
        Files.write(new File(local, "notes.txt").toPath(), "notes".getBytes("UTF-8"));

        File disk = Files.createTempDirectory(marker.getParentFile().toPath(), "usb-disk").toFile();
        Files.write(marker.toPath(), disk.getPath().getBytes("UTF-8"));
        assertTrue(AppHost.until(() -> AppsMarket.hasUsbDevice, 30000));
        // Opened directly rather than from the title bar, CopyActivity still shows the dialog,
        // which is confirmed the same way.
        final CopyActivity copy = Robolectric.buildActivity(CopyActivity.class).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.until(copy::isFinishing, 10000));
        assertArrayEquals(new String[] {"com.example.course.obb"}, new File(disk, "sollevik/hpk").list());
        String[] left = local.list();
        Arrays.sort(left);
        assertArrayEquals(new String[] {"notes.txt", "saved"}, left);
        assertTrue(new File(saved, "com.example.lesson1.obb").exists());
    }

    /** The next started activity of that class or action, within 30 s of app time. */
    private static Intent started(final String what) throws Exception {
        // A one-element array lets the lambda hand out the match, as captured locals must be
        // effectively final.
        final Intent[] found = new Intent[1];
        assertTrue(what, AppHost.until(() -> {
            // Every intent read here is consumed whether it matches or not, so earlier
            // non-matching starts are gone for later calls; a match is by action or by component
            // class name.
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                if (what.equals(i.getAction()) || (i.getComponent() != null && what.equals(i.getComponent().getClassName()))) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        }, 30000));
        return found[0];
    }
}
