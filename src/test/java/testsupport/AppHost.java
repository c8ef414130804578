package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;

import com.lorrotra.store.family.AppsMarket;
import com.lorrotra.store.family.receiver.PackageChangeReceiver;

import com.sollevik.core.Ticker;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;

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
        StandIn.start();
        endPrevious();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowChoreographer.setPaused(true);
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

    /** Ends the previous test's store as a device ends its process: its main loop and downloads stop. */
    private static void endPrevious() throws Exception {
        AppsMarket previous = AppsMarket.getInstance();
        if (previous != null) {
            Field loop = AppsMarket.class.getDeclaredField("mMainLoop");
            loop.setAccessible(true);
            ((Ticker) loop.get(previous)).shutdown();
            previous.getDownloadManager().close();
        }
    }

    public static void run(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 50) {
            step();
        }
    }

    /** Runs the clock until the condition holds, for at most ms of app time. */
    public static boolean until(Callable<Boolean> condition, long ms) throws Exception {
        for (long t = 0; t < ms; t += 50) {
            if (condition.call()) {
                return true;
            }
            step();
        }
        return condition.call();
    }

    private static void step() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        Thread.sleep(10);
    }
}
