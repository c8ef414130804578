/*
 * Stores a full AppInfo through XTAppInfo, then puts a second record for the same package with a
 * newer version code and no icon, description or size. Reading the package back must give the new
 * version code while keeping the description, byte size and icon URL that were stored first.
 */
package com.sollevik.store.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sollevik.store.AppInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class XTAppInfoTest {

    @Test
    public void putKeepsStoredFieldsThatTheNewRecordLeavesEmpty() {
        XTAppInfo db = new XTAppInfo(RuntimeEnvironment.getApplication());
        AppInfo full = new AppInfo("com.example.zoo", "Zoo", "http://127.0.0.1/zoo.png", 1, AppInfo.TYPE_APK);
        full.setDescription("Animals");
        full.setByteSize(2048L);
        assertTrue(db.put(full));

        // The second record leaves the icon null and the description and size unset, so this put
        // must merge with the stored row rather than replace it.
        assertTrue(db.put(new AppInfo("com.example.zoo", "Zoo", null, 2, AppInfo.TYPE_APK)));
        AppInfo read = db.get("com.example.zoo");
        assertEquals(2, read.getVersionCode());
        assertEquals("Animals", read.getDescription());
        assertEquals(2048L, read.getByteSize());
        assertEquals("http://127.0.0.1/zoo.png", read.getIconUrl());
    }
}
