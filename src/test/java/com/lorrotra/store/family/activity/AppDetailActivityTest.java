/*
 * Opens the detail page of a free catalogue entry through AppHost and reads every visible string
 * from its window. It checks the name, the price label, the size and the developer line. It also
 * checks that download is offered while buy stays hidden.
 */
package com.lorrotra.store.family.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.lorrotra.store.family.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import testsupport.AppHost;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class AppDetailActivityTest {

    @Test
    public void showsOneAppsDetail() throws Exception {
        AppHost.start();
        AppDetailActivity activity = AppHost.openDetail("com.example.course");
        List<String> texts = AppHost.visibleText(activity.getWindow().getDecorView());
        // Passing texts.toString() as the message makes a failure print every string that was
        // found.
        assertTrue(texts.toString(), texts.containsAll(List.of("Course", "免费", "630 B", "开发者 : Example Studio")));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.app_detail_action_download).getVisibility());
        // A free entry hides buy; DetailBuyTest shows the paid entry showing it.
        assertEquals(View.GONE, activity.findViewById(R.id.app_detail_action_buy).getVisibility());
    }
}
