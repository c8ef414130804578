/*
 * The sentinel value -1 marks an unset download id, byte size, version code or app type.
 */
package com.lorrotra.store.family;

public class Invalid {
    public static final long downloadId = -1;

    public static final long byteSize = -1;

    public static final int versionCode = -1;

    public static final int AppType = -1;
}
