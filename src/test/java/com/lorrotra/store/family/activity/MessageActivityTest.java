/*
 * Shows a message through Utils.showMessage and builds MessageActivity from the intent that call
 * started. It checks the title and text views. It also checks that the app's message-shown flag is
 * set while the screen is up and cleared once OK has finished it and it is destroyed.
 */
package com.lorrotra.store.family.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.lorrotra.store.family.AppsMarket;
import com.lorrotra.store.family.R;
import com.lorrotra.store.family.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import testsupport.AppHost;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class MessageActivityTest {

    @Test
    public void showsTheMessageUntilOk() throws Exception {
        AppsMarket app = AppHost.start();
        Utils.showMessage(app, "提示", "已更新完成");
        // showMessage only starts an intent, so the test takes it from the shadow and builds the
        // activity by hand.
        Intent intent = shadowOf(app).getNextStartedActivity();
        ActivityController<MessageActivity> controller = Robolectric.buildActivity(MessageActivity.class, intent).setup();
        MessageActivity activity = controller.get();
        assertEquals("提示", ((TextView) activity.findViewById(R.id.message_title)).getText().toString());
        assertEquals("已更新完成", ((TextView) activity.findViewById(R.id.message_text)).getText().toString());
        // The flag is already set once setup has run.
        assertTrue(app.isMsgShowed());

        activity.findViewById(R.id.message_ok).performClick();
        assertTrue(activity.isFinishing());
        // OK only finishes the screen; the flag is read after the full teardown.
        controller.pause().stop().destroy();
        assertFalse(app.isMsgShowed());
    }
}
