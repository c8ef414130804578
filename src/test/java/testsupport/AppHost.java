/*
 * Sets up and drives the store app under Robolectric for tests. start must come first in each
 * test: it ends the previous test's store, marks storage mounted, pauses frames, creates the
 * manifest Application and registers the package receiver with a full filter. After that, run and
 * until, and the helpers built on until, advance the main looper in 50 ms steps with a short real
 * sleep, so the app's background threads keep pace with the paused clock. The package helpers
 * write to the system context's package manager, which the app shares.
 */
package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityThread;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorrotra.store.family.AppsMarket;
import com.lorrotra.store.family.R;
import com.lorrotra.store.family.activity.AppDetailActivity;
import com.lorrotra.store.family.receiver.PackageChangeReceiver;

import com.sollevik.core.Ticker;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * The device's part for the store under Robolectric: mounted storage, frames that wait for the
 * clock (the launcher's banner animates forever), and a clock that advances in small steps while
 * the app's own threads (MainLoop, downloads) run for real and read it.
 */
public final class AppHost {

    private AppHost() {
    }

    /** Starts the stand-in store once, then the Application from the manifest (tests use @LazyApplication). */
    public static AppsMarket start() throws Exception {
        // Only the first call in a JVM starts the server process; later calls return at once.
        StandIn.start();
        // This runs before getApplication below, which creates the new Application under lazy
        // loading. So the old store is stopped and its static directory reset before the new one
        // exists.
        endPrevious();
        // Reports external storage as mounted, as on a device with storage in place.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowChoreographer.setPaused(true);
        // The cast fails if the manifest names any other Application class.
        AppsMarket app = (AppsMarket) RuntimeEnvironment.getApplication();
        // Robolectric registers manifest receivers with their actions only; a device matches the
        // whole filter, whose data scheme the package broadcasts (package:<name>) need.
        IntentFilter packages = new IntentFilter();
        packages.addAction(Intent.ACTION_PACKAGE_ADDED);
        packages.addAction(Intent.ACTION_PACKAGE_REMOVED);
        packages.addAction("com.sollevik.store.INSTALL_SUCCESS");
        packages.addAction("com.sollevik.store.UNINSTALL_SUCCESS");
        packages.addDataScheme("package");
        app.registerReceiver(new PackageChangeReceiver(), packages);
        return app;
    }

    /**
     * Ends the previous test's store as a device ends its process: its main loop and downloads
     * stop, and the next one finds its storage directory anew (this test's own storage).
     */
    private static void endPrevious() throws Exception {
        AppsMarket previous = AppsMarket.getInstance();
        if (previous != null) {
            // Reflection ties this code to the private field names mMainLoop and
            // sSolleVikDirectory; renaming either in AppsMarket makes it throw
            // NoSuchFieldException.
            Field loop = AppsMarket.class.getDeclaredField("mMainLoop");
            loop.setAccessible(true);
            ((Ticker) loop.get(previous)).shutdown();
            // The old download manager is closed as well, so its work ends with the old store.
            previous.getDownloadManager().close();
        }
        Field dir = AppsMarket.class.getDeclaredField("sSolleVikDirectory");
        dir.setAccessible(true);
        // A null target sets the static field, and null makes the next store work out its
        // directory again.
        dir.set(null, null);
    }

    /**
     * Advances ms of app time in 50 ms steps, rounding up: run(5000) takes 100 steps, and run(30)
     * takes one.
     */
    public static void run(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 50) {
            step();
        }
    }

    /** Runs the clock until the condition holds, for at most ms of app time. */
    public static boolean until(Callable<Boolean> condition, long ms) throws Exception {
        // The condition is checked before each step and once more after the last. A condition that
        // already holds costs no time, one met on the final step still counts, and false means it
        // never held.
        for (long t = 0; t < ms; t += 50) {
            if (condition.call()) {
                return true;
            }
            step();
        }
        return condition.call();
    }

    /** The next activity the app asks to start (an installer, say), within ms of app time; null if none. */
    public static Intent nextStartedActivity(long ms) throws Exception {
        final Intent[] started = new Intent[1];
        // The array lets the lambda hand back the intent. Each check takes the next started
        // activity off Robolectric's queue, so any intent seen here is consumed.
        until(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, ms);
        return started[0];
    }

    /** Opens a package's detail page and waits for its detail to load from the store. */
    public static AppDetailActivity openDetail(String packageName) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppDetailActivity.class).putExtra("packageName", packageName);
        // setup takes the activity through create, start and resume until it is visible.
        final AppDetailActivity activity = Robolectric.buildActivity(AppDetailActivity.class, intent).setup().get();
        // The loading view turning GONE is the sign the detail has loaded; 10000 ms of app time is
        // 200 steps.
        if (!until(() -> activity.findViewById(R.id.loading_content).getVisibility() == View.GONE, 10000)) {
            throw new AssertionError("the detail of " + packageName + " did not load");
        }
        return activity;
    }

    /** Installs an apk at versionCode on the device, before or after start(). */
    public static void installApk(String packageName, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        devicePackages().installPackage(info);
    }

    /** Gives a package an activity <package>.Main that its launch intent starts, before or after start(). */
    public static void addLaunchActivity(String packageName) {
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        // IfNotPresent lets this be called twice for the same package without adding a duplicate.
        devicePackages().addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // Makes a MAIN/LAUNCHER intent aimed at the package resolve to this activity.
        devicePackages().addIntentFilterForActivity(main, launcher);
    }

    /**
     * Installs a package with a launcher activity (label, versionCode) on the device, as it was
     * before the store started: call it before start().
     */
    public static void installLauncher(String packageName, String label, int versionCode) {
        installApk(packageName, versionCode);
        ResolveInfo launcher = new ResolveInfo();
        launcher.nonLocalizedLabel = label;
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = packageName;
        launcher.activityInfo.name = packageName + ".Main";
        // Registered against a bare MAIN/LAUNCHER intent, so a query for every launcher lists this
        // package under label.
        devicePackages().addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), launcher);
    }

    /** The device's package manager: the system context's, which the Application's shares, also before it is created. */
    private static ShadowPackageManager devicePackages() {
        // Going through the system context works before the Application exists. The cast is needed
        // because getActivityThread returns Object.
        return shadowOf(((Context) ((ActivityThread) RuntimeEnvironment.getActivityThread()).getSystemContext()).getPackageManager());
    }

    /** The text of every shown TextView (buttons included) under the view, in layout order. */
    public static List<String> visibleText(View view) {
        List<String> texts = new ArrayList<String>();
        // isShown also requires every ancestor to be visible and attached; views with empty text
        // are left out.
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        // Each parent comes before its children, depth first, which gives the list its layout
        // order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(visibleText(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    private static void step() throws InterruptedException {
        // Runs the main-looper tasks due within the next 50 ms of clock, frames included; the 10
        // ms real sleep then lets the app's own threads catch up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        Thread.sleep(10);
    }
}
