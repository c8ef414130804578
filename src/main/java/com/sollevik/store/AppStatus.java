/*
 * Lifecycle states of an app; AppInfo starts at UNKNOWN.
 */
package com.sollevik.store;

public enum AppStatus {
    INSTALL_SUCCEEDED,
    INSTALL_FAILED,
    DELETE_SUCCEEDED,
    DELETE_FAILED,
    DOWNLOADING,
    UNKNOWN
}
