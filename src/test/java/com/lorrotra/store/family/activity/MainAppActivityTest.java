/*
 * Drives MainAppActivity against a catalogue, using helpers that place apks and pack files. One
 * test clicks tiles and checks which screen or app each one starts. The other builds the screen
 * again after each step as the device gains a camera, apks and packs. The device check goes from
 * CheckDeviceActivity, to PreloadActivity, to starting the service with no screen at all.
 */
package com.lorrotra.store.family.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.lorrotra.store.family.AppsMarket;
import com.lorrotra.store.family.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import testsupport.AppHost;
import testsupport.StandIn;

/** The launcher screen against catalog-main.json: its tiles, and the device check it runs when it opens. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class MainAppActivityTest {

    @Test
    public void tilesOpenTheDetailTheStayTunedScreenOrTheInstalledApp() throws Exception {
        StandIn.start("catalog-main.json");
        AppsMarket app = AppHost.start();
        // The sports launcher is installed before the screen is built, so its tile launches it
        // instead of opening a page.
        install("com.lorrotra.SolleVikSportsLauncherF", 1);
        MainAppActivity main = Robolectric.buildActivity(MainAppActivity.class).setup().get();
        shadowOf(app).clearNextStartedActivities(); // the device check's own screen

        // A catalogue app that is not installed opens its detail page, named in the packageName
        // extra.
        main.findViewById(R.id.sollevik_zoo).performClick();
        Intent detail = AppHost.nextStartedActivity(10000);
        assertEquals(AppDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("com.lorrotra.SolleVikZoo", detail.getStringExtra("packageName"));

        // This tile opens stayActivity rather than a detail page.
        main.findViewById(R.id.sollevik_buloo).performClick();
        assertEquals(stayActivity.class.getName(), AppHost.nextStartedActivity(10000).getComponent().getClassName());

        // An installed app's tile starts the app's own Main component.
        main.findViewById(R.id.sollevik_sports).performClick();
        assertEquals(new ComponentName("com.lorrotra.SolleVikSportsLauncherF", "com.lorrotra.SolleVikSportsLauncherF.Main"),
                AppHost.nextStartedActivity(1000).getComponent());
    }

    @Test
    public void deviceCheckAsksForTheCameraThenTheComponentsThenStartsTheService() throws Exception {
        StandIn.start("catalog-main.json");
        AppsMarket app = AppHost.start();
        Robolectric.buildActivity(MainAppActivity.class).setup();
        // With nothing connected or installed, the device check opens CheckDeviceActivity.
        assertEquals(CheckDeviceActivity.class.getName(), AppHost.nextStartedActivity(1000).getComponent().getClassName());

        UsbDevice camera = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1d27, 1536, 0, 0, 0, "camera", "motion camera", "1.0",
                new UsbConfiguration[0], null, false, false, false, false, false).build(new IUsbSerialReader.Default());
        // The second argument grants permission for the device, so the camera counts as connected
        // and usable.
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(camera, true);
        install("com.sollevik.heyhaservice", 1);
        install("com.SolleVik.SolleVikNewWorld", 1);
        installPack("launcher-1.0.obb", "com.sollevik.ed.SolleVik.Launcher");
        installPack("engine-1.0.obb", "com.sollevik.ed.Engine");
        // Camera, service apk, world app, launcher and engine packs are present but the common
        // pack is not, so the check stops at PreloadActivity.
        Robolectric.buildActivity(MainAppActivity.class).setup();
        assertEquals(PreloadActivity.class.getName(), AppHost.nextStartedActivity(10000).getComponent().getClassName());

        installPack("common-1.0.obb", "com.sollevik.ed.common");
        // Old started services are cleared so the next one read comes from this build.
        shadowOf(app).clearStartedServices();
        Robolectric.buildActivity(MainAppActivity.class).setup();
        final Intent[] service = new Intent[1];
        // The one-element array lets the lambda keep the service it polled, since a lambda cannot
        // assign a local variable.
        assertTrue(AppHost.until(() -> (service[0] = shadowOf(app).getNextStartedService()) != null, 10000));
        assertEquals("com.sollevik.heyhaservice.MainService", service[0].getAction());
        // Once everything is present, the check starts the service and no activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** An installed apk with a launcher activity, as the device's package manager has it. */
    private static void install(String packageName, int versionCode) {
        AppHost.installApk(packageName, versionCode);
        // The launch activity lets a tile click start the app rather than its detail page.
        AppHost.addLaunchActivity(packageName);
    }

    /** An installed pack: the catalogue's file in the store's pack folder. */
    private static void installPack(String file, String packageName) throws Exception {
        // Files.copy without options fails if the target exists, so each pack can be placed only
        // once per test.
        Files.copy(new File("stubs/store/files", file).toPath(), new File(AppsMarket.getSolleVikHpkDirectory(), packageName + ".obb").toPath());
    }
}
