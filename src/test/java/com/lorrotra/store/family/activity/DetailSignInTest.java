/*
 * Stores a user id and token in the "sollevik.sdk" preferences, then opens a detail page so
 * sign-in is attempted against a refusing service. The stored uid must survive while the sdk
 * reports no login. The page must still show its name, download and back.
 */
package com.lorrotra.store.family.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lorrotra.store.family.AppsMarket;
import com.lorrotra.store.family.sdk.SolleVikSDK;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import testsupport.AppHost;

/** Nothing listens on the sign-in host's port 443 (stubs/hosts), so the service refuses. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class DetailSignInTest {

    @Test
    public void aRefusedSignInLeavesTheStoredUserSignedOutAndThePageWorking() throws Exception {
        AppsMarket app = AppHost.start();
        // Written with commit before the page opens, so the values are already stored when the
        // page starts.
        app.getSharedPreferences("sollevik.sdk", Context.MODE_PRIVATE).edit()
                .putString(SolleVikSDK.SDK_UID, "u1").putString(SolleVikSDK.SDK_TOKEN, "t1").commit();
        AppDetailActivity activity = AppHost.openDetail("com.example.hello");
        // Three seconds of run time let the refused connection fail before the state is read.
        AppHost.run(3000);
        assertEquals("u1", app.sdk.getUid());
        assertFalse(app.sdk.isLogin());
        List<String> texts = AppHost.visibleText(activity.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(List.of("Hello", "下载", "返回")));
    }
}
