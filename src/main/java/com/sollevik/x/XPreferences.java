/*
 * Stores every value as a string in a private SharedPreferences file and parses it back on read.
 * Each typed getter returns the default when the key is absent or parsing throws, logging the
 * failure. All writers share one editor created in the constructor, are synchronized on this
 * instance, and commit after each change, returning this for chaining.
 */
package com.sollevik.x;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * shared preferences接口封装，所有值均以字符串形式存储
 */
public class XPreferences {
	
	public static final String TAG = "prefs";
	
	private SharedPreferences preferences;
	/**
	 * One editor reused by every write; the synchronized writers keep concurrent puts on this
	 * instance from interleaving on it.
	 */
	private SharedPreferences.Editor editor;
	
	public XPreferences(Context context, String name) {
		preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
		editor = preferences.edit();
	}
	
	public boolean contains(String key) {
		return preferences.contains(key);
	}
	
	public boolean getBoolean(String key, boolean def) {
		boolean ret = def; 
		if (preferences.contains(key)) {
			try {
				// Boolean.parseBoolean does not throw: stored "yes" gives false, since only "true"
				// in any case gives true, so the default is not used here.
				ret = Boolean.parseBoolean(preferences.getString(key, String.valueOf(def)));
			} catch(Exception e) {
				Log.e(TAG, "getBoolean failed!", e);
			}
		}
		return ret;
	}
	
	public int getInt(String key, int def) {
		int ret = def; 
		if (preferences.contains(key)) {
			try {
				// Text that is not an integer, such as "1.5" written by put(float), throws
				// NumberFormatException and yields def.
				ret = Integer.parseInt(preferences.getString(key, String.valueOf(def)));
			} catch(Exception e) {
				Log.e(TAG, "getInt failed!", e);
			}
		}
		return ret;
	}
	
	public long getLong(String key, long def) {
		long ret = def; 
		if (preferences.contains(key)) {
			try {
				ret = Long.parseLong(preferences.getString(key, String.valueOf(def)));
			} catch(Exception e) {
				Log.e(TAG, "getLong failed!", e);
			}
		}
		return ret;
	}
	
	public float getFloat(String key, float def) {
		float ret = def; 
		if (preferences.contains(key)) {
			try {
				ret = Float.parseFloat(preferences.getString(key, String.valueOf(def)));
			} catch(Exception e) {
				Log.e(TAG, "getFloat failed!", e);
			}
		}
		return ret;
	}
	
	public double getDouble(String key, double def) {
		double ret = def; 
		if (preferences.contains(key)) {
			try {
				ret = Double.parseDouble(preferences.getString(key, String.valueOf(def)));
			} catch(Exception e) {
				Log.e(TAG, "getDouble failed!", e);
			}
		}
		return ret;
	}
	
	public String getString(String key, String def) {
		String ret = def; 
		if (preferences.contains(key)) {
			try {
				// If the key holds a non-string value written elsewhere, getString throws
				// ClassCastException and def is returned.
				ret = preferences.getString(key, def);
			} catch(Exception e) {
				ret = def;
				Log.e(TAG, "getString failed!", e);
			}
		}
		return ret;
	}
	
	public synchronized XPreferences put(String key, boolean value) {
		editor.putString(key, String.valueOf(value));
		// commit writes synchronously; its boolean result is ignored, so a failed write is not
		// reported.
		editor.commit();
		return this;
	}
	
	public synchronized XPreferences put(String key, int value) {
		editor.putString(key, String.valueOf(value));
		editor.commit();
		return this;
	}
	
	public synchronized XPreferences put(String key, long value) {
		editor.putString(key, String.valueOf(value));
		editor.commit();
		return this;
	}
	
	public synchronized XPreferences put(String key, float value) {
		editor.putString(key, String.valueOf(value));
		editor.commit();
		return this;
	}
	
	public synchronized XPreferences put(String key, double value) {
		editor.putString(key, String.valueOf(value));
		editor.commit();
		return this;
	}
	
	public synchronized XPreferences put(String key, String value) {
		editor.putString(key, value);
		editor.commit();
		return this;
	}
	
	public synchronized XPreferences remove(String key) {
		// Skips the commit when the key is already absent.
		if (preferences.contains(key)) {
			editor.remove(key);
			editor.commit();
		}
		return this;
	}
	
	public synchronized XPreferences clear() {
		// Removes every key in this preferences file, including keys written by other code using
		// the same name.
		editor.clear();
		editor.commit();
		return this;
	}
}
