/*
 * Exercises the title bar of MainAppActivity with the host app started. The update button must
 * open PreloadActivity. Six taps on the version label must turn debug on and bring up a console
 * window that draws task lines. The change-device button, with its dialog confirmed, must ask to
 * uninstall each installed driver package. The offline icon must follow connectivity broadcasts,
 * and its receivers must be gone after the activity is destroyed. Text is read from the legacy
 * shadow canvas, and network changes go in through the connectivity shadow followed by a sticky
 * broadcast.
 */
package com.lorrotra.store.family.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.WindowManager;

import com.lorrotra.store.family.AppsMarket;
import com.lorrotra.store.family.R;
import com.lorrotra.store.family.activity.MainAppActivity;
import com.lorrotra.store.family.activity.PreloadActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import testsupport.AppHost;

/** The title bar on the launcher screen. The console's lines are read off the legacy canvas's text history. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class TitleFragmentTest {

    /**
     * setup takes the activity through create, start and resume; clearing the queue afterwards
     * means later nextStartedActivity calls see only what a test's own clicks start.
     */
    private MainAppActivity openMainScreen(AppsMarket app) {
        MainAppActivity main = Robolectric.buildActivity(MainAppActivity.class).setup().get();
        shadowOf(app).clearNextStartedActivities(); // the device check's own screen
        return main;
    }

    @Test
    public void updateAllOpensThePreloadScreen() throws Exception {
        AppsMarket app = AppHost.start();
        openMainScreen(app).findViewById(R.id.button_update).performClick();
        // The first activity started after the click must be PreloadActivity; a null result would
        // fail here with a NullPointerException rather than an assertion.
        assertEquals(PreloadActivity.class.getName(), AppHost.nextStartedActivity(1000).getComponent().getClassName());
    }

    @Test
    public void sixTapsOnTheVersionTurnDebugOnAndTheConsoleShowsLines() throws Exception {
        AppsMarket app = AppHost.start();
        View version = openMainScreen(app).findViewById(R.id.show_version);
        // Five taps must leave debug off and the sixth must turn it on, which pins the threshold
        // at exactly six.
        for (int i = 0; i < 5; i++) {
            version.performClick();
        }
        assertFalse(app.isDebug());
        version.performClick();
        assertTrue(app.isDebug());
        WindowManager windows = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // The console is found among the views added to the window manager, not inside the
        // activity's own tree; get() throws if no Console was added.
        final View console = ((ShadowWindowManagerImpl) shadowOf(windows)).getViews().stream().filter(v -> v instanceof Console).findFirst().get();
        // The console is redrawn on each poll until one of its drawn texts contains the expected
        // phrase.
        assertTrue(AppHost.until(() -> drawnText(console).contains("download task info"), 3000));
    }

    @Test
    public void changeDeviceAsksToUninstallTheInstalledDrivers() throws Exception {
        AppsMarket app = AppHost.start();
        // Both driver packages are installed before the screen opens, so the uninstall requests
        // can cover both of them.
        AppHost.installApk("com.sollevik.heyhaservice", 0);
        AppHost.installApk("com.sollevik.heyhaservice.ob", 0);
        openMainScreen(app).findViewById(R.id.choose_device).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Set<String> asked = new HashSet<String>();
        // Takes started activities until none is returned and records each as action plus data;
        // the set makes the order and any repeats irrelevant.
        for (Intent started; (started = AppHost.nextStartedActivity(1000)) != null; ) {
            asked.add(started.getAction() + " " + started.getDataString());
        }
        // Exactly two ACTION_DELETE requests must appear, one for each package, and no other
        // started activity may be in the set.
        assertEquals(Set.of(Intent.ACTION_DELETE + " package:com.sollevik.heyhaservice",
                Intent.ACTION_DELETE + " package:com.sollevik.heyhaservice.ob"), asked);
    }

    @Test
    public void networkIconFollowsTheNetworkDroppingAndReturning() throws Exception {
        AppsMarket app = AppHost.start();
        ActivityController<MainAppActivity> main = Robolectric.buildActivity(MainAppActivity.class).setup();
        View bar = main.get().findViewById(R.id.offline_button);
        assertEquals(View.GONE, bar.getVisibility());

        // A null active network with EXTRA_NO_CONNECTIVITY set to true must show the icon; a
        // connected ethernet network must hide it again.
        setNetwork(app, null);
        assertEquals(View.VISIBLE, bar.getVisibility());
        setNetwork(app, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(View.GONE, bar.getVisibility());

        // Once destroyed, the activity must have left no receiver for either connectivity or RSSI
        // changes.
        main.pause().stop().destroy();
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)));
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(WifiManager.RSSI_CHANGED_ACTION)));
    }

    /** As the system does: the active network changes, then the sticky CONNECTIVITY_ACTION goes out. */
    private static void setNetwork(AppsMarket app, NetworkInfo network) throws Exception {
        // The active network is set before the broadcast goes out, so a receiver that queries the
        // connectivity manager sees the new state.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, network == null));
        AppHost.run(100);
    }

    /**
     * Returns every text drawn in one draw pass, in drawing order, taken from the legacy shadow
     * canvas.
     */
    private static List<String> drawnText(View view) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        ShadowCanvas shadow = shadowOf(canvas);
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < shadow.getTextHistoryCount(); i++) {
            texts.add(shadow.getDrawnTextEvent(i).text);
        }
        return texts;
    }
}
