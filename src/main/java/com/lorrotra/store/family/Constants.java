/*
 * Shared constant strings used across the store: intent extra names, preference file names,
 * package and action names, a service endpoint and launcher argument keys.
 */
package com.lorrotra.store.family;

public class Constants {
    public static final boolean SILENT = false;

    /**
     * Extra keys for a package name and a result code, shared so that sender and receiver use the
     * same strings.
     */
    public static final String PACKAGE_NAME = "package_name";
    public static final String RESULT_CODE = "result_code";

    public static final String LAUNCHER_PACKAGE_NAME = "com.lorrotra.store";
    /**
     * Derived from LAUNCHER_PACKAGE_NAME plus ".updateicon", so changing the package name changes
     * this value too.
     */
    public static final String UPDATA_ICON = LAUNCHER_PACKAGE_NAME + ".updateicon";
    public static final String PREFERENCE_NAME = "sollevik_cloud_pref";

    public static final String SOLLEVIK_FAMILY_URL =  "http://pay.store.example/family/api";

    public static final String BLACK_LIST = "sollevik_black_list";

    public static final String TRACE_MAIN_FRAG = "SOLLEVIK_TRACE_MAIN_FRAG";
    public static final String TRACE_FRAG_NET = "SOLLEVIK_TRACE_FRAG_NET";

    public static final String SOLLEVIK_SERVICE = "com.sollevik.heyhaservice";
    public static final String SOLLEVIK_PREFERENCES = "sollevik_prefs";

    public static final String SOLLEVIK_LAUNCHER = "com.SolleVik.SolleVikNewWorld";
    public static final String SOLLEVIK_LAUNCHER_PATH = "path";
    public static final String SOLLEVIK_LAUNCHER_LOAD_PATH = "loadpath";
    public static final String SOLLEVIK_LAUNCHER_ARG = "packageName";
    public static final String SOLLEVIK_LAUNCHER_ONLYMAP = "onlymap";

    public static final String SOLLEVIK_UNINSTALL_COURSE_PACKAGE = "com.sollevik.uninstall.course_package";
    public static final String SOLLEVIK_UNINSTALL_COURSE_TYPE = "com.sollevik.uninstall.course_type";
}
