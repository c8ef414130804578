/*
 * Writes an AuthUser through an AuthManager on the application's content resolver and reads it
 * back. setAuthUser must report success, getAuthUser must return the uid, token and login time
 * that were written, and isLogin must be true. After clear, the user read back has state 0 and
 * isLogin is false.
 */
package com.sollevik.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AuthManagerTest {

    @Test
    public void storesReadsAndClearsTheSignedInUserThroughTheProvider() {
        AuthManager aum = new AuthManager(RuntimeEnvironment.getApplication().getContentResolver());
        AuthUser user = new AuthUser();
        user.setStoreId("ixtebex");
        user.setUid("u1");
        user.setToken("t1");
        // The state set here is 1 and clear leaves 0, and the test expects isLogin to follow that
        // change.
        user.setState(1);
        user.setLoginTime(1234L);
        assertTrue(aum.setAuthUser(user));

        AuthUser read = aum.getAuthUser();
        assertEquals("u1", read.getUid());
        assertEquals("t1", read.getToken());
        assertEquals(1234L, read.getLoginTime());
        assertTrue(aum.isLogin());

        aum.clear();
        // getAuthUser still returns an object after clear, not null, as the call made on its
        // result shows.
        assertEquals(0, aum.getAuthUser().getState());
        assertFalse(aum.isLogin());
    }
}
