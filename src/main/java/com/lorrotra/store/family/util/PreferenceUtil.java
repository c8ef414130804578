/*
 * Static helpers that read and write one private SharedPreferences file, named by PREFERENCE,
 * through the application context, plus a getter for any other named file. The string and int
 * setters and removeData write with commit, which saves synchronously before returning. A null
 * context turns setters and removeData into no-ops and makes the getters return null or the given
 * default. CURR_CHAN and START_TIME are key names offered to callers.
 */
package com.lorrotra.store.family.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceUtil {
	
	public static final String CURR_CHAN = "c_ch";
	public static final String START_TIME = "start_time";
	
	private static final String PREFERENCE = "ocloud_preference";

	/**
	 * 获取本地保存的SharedPreferences
	 */
	public static SharedPreferences getSelfPreferences(Context context) {
		// Unlike the data methods, this does no null check: a null context throws
		// NullPointerException.
		return context.getApplicationContext().getSharedPreferences(PREFERENCE,
				Context.MODE_PRIVATE);
	}

	/**
	 * 获取指定名称的SharedPreferences
	 */
	public static SharedPreferences getPreferences(Context context,
			String preferencesname) {
		// Opens any named private preferences file, separate from the one the data methods use.
		return context.getApplicationContext().getSharedPreferences(
				preferencesname, Context.MODE_PRIVATE);
	}

	/**
	 * 保存数据用String的形式
	 */
	public static void setStringData(Context context, String data, String key) {
		if (context != null) {
			SharedPreferences sh = context.getApplicationContext()
					.getSharedPreferences(PREFERENCE,
							android.content.Context.MODE_PRIVATE);
			SharedPreferences.Editor ed = sh.edit();
			ed.putString(key, data);
			ed.commit();
		}
	}

	/**
	 * 获取数据用String的形式
	 */
	public static String getStringData(Context context, String key) {
		String ret = null;
		if (context != null) {
			SharedPreferences sh = context.getApplicationContext()
					.getSharedPreferences(PREFERENCE,
							android.content.Context.MODE_PRIVATE);
			// Returns null both for a missing key and for a null context.
			ret = sh.getString(key, null);
		}
		return ret;
	}

	/**
	 * 保存数据用int的形式
	 */
	public static void setIntData(Context context, int data, String key) {
		if (context != null) {
			SharedPreferences sh = context.getApplicationContext()
					.getSharedPreferences(PREFERENCE,
							android.content.Context.MODE_PRIVATE);
			SharedPreferences.Editor ed = sh.edit();
			ed.putInt(key, data);
			ed.commit();
		}
	}

	/**
	 * 获取数据用int的形式
	 */
	public static int getIntData(Context context, int defaultValue, String key) {
		if (context != null) {
			SharedPreferences sh = context.getApplicationContext()
					.getSharedPreferences(PREFERENCE,
							android.content.Context.MODE_PRIVATE);
			// defaultValue is returned when the key is absent as well as when context is null.
			return sh.getInt(key, defaultValue);
		} else {
			return defaultValue;
		}
	}

	/**
	 * 移除数据
	 */
	public static void removeData(Context context, String key) {
		if (context != null) {
			SharedPreferences sh = context.getApplicationContext()
					.getSharedPreferences(PREFERENCE,
							android.content.Context.MODE_PRIVATE);
			SharedPreferences.Editor ed = sh.edit();
			ed.remove(key);
			ed.commit();
		}
	}
}
