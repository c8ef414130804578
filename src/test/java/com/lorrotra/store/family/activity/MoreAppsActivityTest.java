/*
 * Covers MoreAppsActivity and its pages. The first test fills the My tab with 61 installed
 * launchers to get six pages, then switches to All. The second drives PagedAppsFragment and
 * InstalledFragment directly on a bare FragmentActivity, feeding results before, while and after
 * the view exists. The third adds a purchased app, checks which entries the purchased pager keeps,
 * and checks that destroy releases observers.
 */
package com.lorrotra.store.family.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.lorrotra.store.family.AppsMarket;
import com.lorrotra.store.family.R;
import com.lorrotra.store.family.adapter.PurchasedAppsAdapter;
import com.lorrotra.store.family.ui.InstalledFragment;
import com.lorrotra.store.family.ui.PagedAppsFragment;
import com.sollevik.store.AppInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import testsupport.AppHost;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class MoreAppsActivityTest {

    /** My content pages all 61 installed store launchers, then the All tab shows only the store's apps. */
    @Test
    public void allTabShowsTheStoresApps() throws Exception {
        // At twelve per page, 61 launchers make six pages: 5 × 12 = 60, and one launcher is left
        // for page six.
        for (int i = 1; i <= 61; i++) {
            AppHost.installLauncher("com.lorrotra.launcher" + i, "Launcher " + i, 1);
        }
        AppHost.start();
        final MoreAppsActivity activity = Robolectric.buildActivity(MoreAppsActivity.class).setup().get();
        final View screen = activity.getWindow().getDecorView();
        final TextView counter = (TextView) activity.findViewById(R.id.app_page);
        // The counter reads page/total, and 1/6 shows all 61 launchers have been paged.
        assertTrue(AppHost.until(() -> counter.getText().toString().equals("1/6"), 10000));
        ((ViewPager) activity.findViewById(R.id.more_apps_view_pager)).setCurrentItem(5);
        // Half a second of run time lets the pager settle on page six before the counter is read.
        AppHost.run(500);
        assertEquals("6/6", counter.getText().toString());
        // The pager adapter tags each page "android:switcher:<pager id>:<position>", which finds
        // page six's fragment.
        List<String> sixth = AppHost.visibleText(activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.more_apps_view_pager + ":5").getView());
        // The last page holds exactly one entry, a launcher.
        assertTrue(sixth.toString(), sixth.size() == 1 && sixth.get(0).startsWith("Launcher "));

        // The All tab shows only the catalogue's apps: no installed launcher, and not Lesson 1.
        activity.findViewById(R.id.radioAll).performClick();
        assertTrue(AppHost.until(() -> AppHost.visibleText(screen).contains("Paid App"), 10000));
        List<String> texts = AppHost.visibleText(screen);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Hello", "Course", "Paid App")));
        assertFalse(texts.contains("Lesson 1"));
        assertFalse(texts.toString(), texts.stream().anyMatch(text -> text.startsWith("Launcher ")));
    }

    /**
     * A page's result replaces its apps, and one that comes before the page's view or after the
     * page is gone is kept for its view or dropped; a page shows twelve apps at most, and a tile
     * left from a longer list opens nothing.
     */
    @Test
    public void pagesShowTheirLastEntries() throws Exception {
        AppsMarket app = AppHost.start();
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // This one result is fed to both fragments several times below.
        JSONObject three = app.client().getPaged(3, 1);
        PagedAppsFragment paged = new PagedAppsFragment();
        paged.setData(three);
        show(host, paged, true);
        // A second setData of the same result replaces the apps rather than adding to them, so
        // Hello appears once.
        paged.setData(three);
        assertEquals(1, Collections.frequency(AppHost.visibleText(paged.getView()), "Hello"));
        paged.setData(app.client().getPaged(1, 1));
        // The click follows a shorter result, and the test only needs it not to throw.
        paged.getView().findViewById(R.id.third_store_apps).performClick();
        show(host, paged, false);
        // The page is removed, so this result arrives with no view and must be dropped without
        // throwing.
        paged.setData(three);

        List<AppInfo> thirteen = new ArrayList<AppInfo>();
        for (int i = 1; i <= 13; i++) {
            // Thirteen apps, one more than a page holds.
            thirteen.add(new AppInfo("com.example.app" + i, "App " + i, null, 1, AppInfo.TYPE_APK));
        }
        InstalledFragment installed = new InstalledFragment();
        installed.setData(three);
        // The apps are filled before the view exists and shown once it is created, capped at
        // twelve.
        installed.fill(thirteen);
        show(host, installed, true);
        assertEquals(12, AppHost.visibleText(installed.getView()).stream().filter(text -> text.startsWith("App ")).count());
        // setData after fill replaces the thirteen apps with the catalogue's, so Hello appears.
        installed.setData(three);
        assertTrue(AppHost.visibleText(installed.getView()).contains("Hello"));
        // After the shorter result the sixth tile has no entry behind it, so clicking it starts no
        // activity.
        installed.getView().findViewById(R.id.sixth_store_apps).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
        show(host, installed, false);
        installed.setData(three);
    }

    /** Adds the page to the activity, or removes it. */
    private static void show(FragmentActivity host, Fragment page, boolean add) {
        if (add) {
            host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commit();
        } else {
            host.getSupportFragmentManager().beginTransaction().remove(page).commit();
        }
        // Runs the transaction now, so on return the page's view exists, or the page has been
        // removed.
        host.getSupportFragmentManager().executePendingTransactions();
    }

    /**
     * My content also lists a purchase that is not installed; the purchased pager pages only the
     * entries it keeps; the closed screen no longer observes package changes.
     */
    @Test
    public void myContentListsPurchasedApps() throws Exception {
        AppsMarket app = AppHost.start();
        // The paid app is registered from its detail and marked purchased without being installed.
        app.getAppInfoManager().add(AppInfo.parse(app.client().getDetail("com.example.paid")));
        app.getAppInfoManager().markAsPurchased("com.example.paid");
        int observers = app.countObservers();
        ActivityController<MoreAppsActivity> controller = Robolectric.buildActivity(MoreAppsActivity.class).setup();
        final MoreAppsActivity activity = controller.get();
        assertTrue(AppHost.until(() -> AppHost.visibleText(activity.getWindow().getDecorView()).contains("Paid App"), 10000));

        // The adapter's own list request stays unanswered (its task has no URL); the list is given.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        PurchasedAppsAdapter purchased = new PurchasedAppsAdapter(activity.getSupportFragmentManager(), activity);
        purchased.setData(new JSONObject("{\"obj\": [{\"packageName\": \"com.example.hello\", \"name\": \"Hello\", \"type\": 0},"
                + " {\"packageName\": \"com.example.unknown\", \"name\": \"No type\"}]}"));
        // Of the two entries, the second has no type and an unknown package and is not kept, so
        // there is one page.
        assertEquals(1, purchased.getCount());
        // Building the single page must not throw.
        purchased.getItem(0);

        controller.pause().stop().destroy();
        // After destroy the count is back to its earlier value, so the screen no longer observes
        // package changes.
        assertEquals(observers, app.countObservers());
    }
}
