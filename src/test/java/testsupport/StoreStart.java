/*
 * Boots the store's launcher screen under Robolectric for a manual look. AppHost.start creates the
 * Application, the package manager picks the app's own launcher activity, and AppHost.run lets
 * five seconds of app time pass before the screen is read. The decor view's visible texts and any
 * activities the app asked to start are printed to standard output. The decor is then drawn into a
 * bitmap saved as PNG.
 */
package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.lorrotra.store.family.AppsMarket;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/**
 * Starts the store in its host, Robolectric, as a TV box would: the stand-in store server, the
 * Application from the manifest, then the launcher activity, with the main loop running for some
 * seconds. Prints the visible text of the screen and writes target/store-screen.png. Not a test:
 * README's start command runs it by name.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class StoreStart {

    @Test
    public void start() throws Exception {
        AppsMarket app = AppHost.start();
        // setPackage limits the query to the store's own launcher activity.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // get(0) takes the first match and throws IndexOutOfBoundsException if there is none.
        ResolveInfo info = app.getPackageManager().queryIntentActivities(launcher, 0).get(0);
        launcher.setClassName(app, info.activityInfo.name);
        // The class is loaded by the name given in the manifest and must extend Activity.
        Activity screen = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), launcher).setup().get();
        // 5000 ms of app time is 100 steps of 50 ms.
        AppHost.run(5000);

        View decor = screen.getWindow().getDecorView();
        System.out.println("== " + screen.getClass().getSimpleName() + " (" + decor.getWidth() + "x" + decor.getHeight() + ")");
        for (String text : AppHost.visibleText(decor)) {
            System.out.println(text);
        }
        // Drains the whole queue of started intents and prints each one.
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            System.out.println("== asked to start: " + started);
        }
        // The bitmap matches the laid-out decor size; with the mdpi qualifier, one dp is one
        // pixel.
        Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        // The NATIVE graphics mode makes this draw produce real pixels.
        decor.draw(new Canvas(shot));
        File png = new File("target/store-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 is ignored.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: " + png);
    }
}
