/*
 * Checks that AppInfo.set copies the type, create time and short description from a record with
 * the same package but a different version and type.
 */
package com.sollevik.store;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AppInfoTest {

    @Test
    public void setCopiesTypeCreateTimeAndShortDescription() {
        AppInfo source = new AppInfo("com.example.zoo", "Zoo", null, 2, AppInfo.TYPE_HPK);
        source.setCreateTime(1000L);
        source.setShortDescription("Animals");
        // The target starts with another version code and TYPE_APK, so reading TYPE_HPK afterwards
        // shows that set overwrote the type.
        AppInfo target = new AppInfo("com.example.zoo", "Zoo", null, 1, AppInfo.TYPE_APK);
        target.set(source);
        assertEquals(AppInfo.TYPE_HPK, target.getType());
        assertEquals(1000L, target.getCreateTime());
        assertEquals("Animals", target.getShortDescription());
    }
}
