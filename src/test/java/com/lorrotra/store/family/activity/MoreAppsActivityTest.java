package com.lorrotra.store.family.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.lorrotra.store.family.AppsMarket;
import com.lorrotra.store.family.R;
import com.lorrotra.store.family.adapter.PurchasedAppsAdapter;
import com.sollevik.store.AppInfo;

import java.util.Arrays;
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
        for (int i = 1; i <= 61; i++) {
            AppHost.installLauncher("com.lorrotra.launcher" + i, "Launcher " + i, 1);
        }
        AppHost.start();
        final MoreAppsActivity activity = Robolectric.buildActivity(MoreAppsActivity.class).setup().get();
        final View screen = activity.getWindow().getDecorView();
        final TextView counter = (TextView) activity.findViewById(R.id.app_page);
        assertTrue(AppHost.until(() -> counter.getText().toString().equals("1/6"), 10000));
        ((ViewPager) activity.findViewById(R.id.more_apps_view_pager)).setCurrentItem(5);
        AppHost.run(500);
        assertEquals("6/6", counter.getText().toString());
        List<String> sixth = AppHost.visibleText(activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.more_apps_view_pager + ":5").getView());
        assertTrue(sixth.toString(), sixth.size() == 1 && sixth.get(0).startsWith("Launcher "));

        activity.findViewById(R.id.radioAll).performClick();
        assertTrue(AppHost.until(() -> AppHost.visibleText(screen).contains("Paid App"), 10000));
        List<String> texts = AppHost.visibleText(screen);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Hello", "Course", "Paid App")));
        assertFalse(texts.contains("Lesson 1"));
        assertFalse(texts.toString(), texts.stream().anyMatch(text -> text.startsWith("Launcher ")));
    }

    /**
     * My content also lists a purchase that is not installed; the purchased pager pages only the
     * entries it keeps; the closed screen no longer observes package changes.
     */
    @Test
    public void myContentListsPurchasedApps() throws Exception {
        AppsMarket app = AppHost.start();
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
        assertEquals(1, purchased.getCount());
        purchased.getItem(0);

        controller.pause().stop().destroy();
        assertEquals(observers, app.countObservers());
    }
}
