package com.lorrotra.store.family.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lorrotra.store.family.R;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import testsupport.AppHost;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class MoreAppsActivityTest {

    @Test
    public void allTabShowsTheStoresApps() throws Exception {
        AppHost.start();
        final MoreAppsActivity activity = Robolectric.buildActivity(MoreAppsActivity.class).setup().get();
        activity.findViewById(R.id.radioAll).performClick();
        assertTrue(AppHost.until(() -> AppHost.visibleText(activity.getWindow().getDecorView()).contains("Paid App"), 10000));
        List<String> texts = AppHost.visibleText(activity.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Hello", "Course", "Paid App")));
        assertFalse(texts.contains("Lesson 1"));
    }
}
