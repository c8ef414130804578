/*
 * Saves one licence file per package under Market/ on external storage, named by the lower-cased
 * XTools.MD5 of the package name. A non-empty file that already exists is kept and never
 * overwritten, and a failed write is logged rather than thrown.
 */
package com.lorrotra.store.family.sdk;

import com.sollevik.core.Const;
import com.sollevik.core.Debug;
import com.sollevik.util.XTools;
import com.sollevik.util.XUtil;

import java.io.File;
import java.util.Locale;

public class SolleVikUtil
{
    private static String TAG = "SolleVikUtil";

    /**
     * Null arguments throw RuntimeException before any file access.
     */
    public static void updateLicence(String packageName, String licence) {
        if (packageName == null) {
            throw new RuntimeException("packageName can not be null!");
        }
        if (licence == null) {
            throw new RuntimeException("licence can not be null!");
        }
        // Locale.ENGLISH keeps the lower-casing independent of the device locale, so the same
        // package always maps to the same file name.
        String fileName = XTools.MD5(packageName).toLowerCase(Locale.ENGLISH);
        File file = XUtil.sdcard("Market/" + fileName);
        // The first saved licence wins; a zero-length file counts as absent and is rewritten.
        if (file.exists() && file.length() > 0L) {
            Debug.i(TAG, "licence already exist! [" + packageName + "]");
        }
        else {
            boolean result = XTools.save(file, licence, Const.UTF_8);
            if (!result)
                Debug.e(TAG, "write licence failed! [" + packageName + "]");
        }
    }
}
