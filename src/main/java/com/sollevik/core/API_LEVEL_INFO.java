/*
 * Maps Android API levels to their code names and release platforms. It looks them up in a fixed
 * table whose index equals the level, and builds placeholder entries for levels the table does not
 * list.
 */
package com.sollevik.core;

public class API_LEVEL_INFO {
	/**
	 * Returns the info of the given API level; levels outside 1 ~ 21 get an UNKNOWN_ entry.
	 */
	public static API_LEVEL_INFO valueOf(int api_level) {
		// Slot 0 is a blank filler, so data[api_level] is a direct lookup. A listed level returns
		// the same shared instance on every call, while each unlisted level builds a new one, e.g.
		// 22 gives name and platform UNKNOWN_22.
		if(1 <= api_level && api_level <= 21) {
			return data[api_level];
		}
		return new API_LEVEL_INFO(api_level, "UNKNOWN_" + api_level, "UNKNOWN_" + api_level);
	}
	
	
	/**
	 * Each entry's position must equal its level. A new level is appended here and the bound 21 in
	 * valueOf is raised with it, or the new entry is never returned.
	 */
	private static final API_LEVEL_INFO[] data = {
		new API_LEVEL_INFO( 0, "",               ""),
		new API_LEVEL_INFO( 1, "BASE",           "Android 1.0"),
		new API_LEVEL_INFO( 2, "BASE_1_1",       "Android 1.1"),
		new API_LEVEL_INFO( 3, "CUPCAKE",        "Android 1.5"),
		new API_LEVEL_INFO( 4, "DONUT",          "Android 1.6"),
		new API_LEVEL_INFO( 5, "ECLAIR",         "Android 2.0"),
		new API_LEVEL_INFO( 6, "ECLAIR_0_1",     "Android 2.0.1"),
		new API_LEVEL_INFO( 7, "ECLAIR_MR1",     "Android 2.1.x"),
		new API_LEVEL_INFO( 8, "FROYO",          "Android 2.2.x"),
		new API_LEVEL_INFO( 9, "GINGERBREAD",    "Android 2.3,Android 2.3.1,Android 2.3.2"),
		new API_LEVEL_INFO(10, "GINGERBREAD_MR1","Android 2.3.3,Android 2.3.4"),
		new API_LEVEL_INFO(11, "HONEYCOMB",      "Android 3.0.x"),
		new API_LEVEL_INFO(12, "HONEYCOMB_MR1",  "Android 3.1.x"),
		new API_LEVEL_INFO(13, "HONEYCOMB_MR2",  "Android 3.2"),
		new API_LEVEL_INFO(14, "ICE_CREAM_SANDWICH",     "Android 4.0, 4.0.1, 4.0.2"),
		new API_LEVEL_INFO(15, "ICE_CREAM_SANDWICH_MR1", "Android 4.0.3, 4.0.4"),
		new API_LEVEL_INFO(16, "JELLY_BEAN",     "Android 4.1, 4.1.1"),
		new API_LEVEL_INFO(17, "JELLY_BEAN_MR1", "Android 4.2"),
		new API_LEVEL_INFO(18, "JELLY_BEAN_MR2", "Android 4.3"),
		new API_LEVEL_INFO(19, "KITKAT",         "Android 4.4"),
		new API_LEVEL_INFO(20, "KITKAT_WATCH",   "Android 4.4W"),
		new API_LEVEL_INFO(21, "LOLLIPOP",       "Android 5.0"),
	};
	
	
	/**
	 * Private, so entries come only from the table or from valueOf, and the final fields keep each
	 * one unchanged after creation.
	 */
	private API_LEVEL_INFO(int level, String name, String platform) {
		this.level = level;
		this.name = name;
		this.platform = platform;
	}
	
	/** The API level. */
	public final int    level;
	/** The version code name, such as LOLLIPOP. */
	public final String name;
	/** The android release platform, such as Android 5.0. */
	public final String platform;
}
