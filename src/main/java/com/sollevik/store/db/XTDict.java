/*
 * Stores string values under unique string keys in one SQLite table reached through the inherited
 * dbHelper. put writes or overwrites a pair, get reads one value, and getAllKeys lists every key
 * in no defined order. Errors are caught and logged, so failure shows only in the return value:
 * false, null, or an empty or partial list.
 */
package com.sollevik.store.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.sollevik.x.XDB;

import java.util.LinkedList;
import java.util.List;

/**
 * 字典: key到value的映射. Version 1; an upgrade drops every stored value.
 */
public class XTDict extends XDB{
	public static final String TAG = "xdb-dict";
	public static final String TABLE_NAME = "dict";
	public static final int DB_VERSION = 1;

	public static final String KEY = "key";
	public static final String VALUE = "value";

	public XTDict(Context ctx){
		super(ctx);
	}

	@Override
	public String getName() {
		return TABLE_NAME;
	}

	@Override
	protected int getVersion() {
		return DB_VERSION;
	}

	@Override
	protected void onCreate(SQLiteDatabase db) {
		// The key is the primary key, so there is at most one row per key; this is why get reads
		// only the first row.
		db.execSQL("CREATE TABLE " + TABLE_NAME + "("
				+ KEY	+ "\tTEXT PRIMARY KEY,"
				+ VALUE	+ "\tTEXT"
			+ ")");
	}

	public boolean put(String key, String value){
		ContentValues values = new ContentValues();
		values.put(KEY, key);
		values.put(VALUE, value);
		try{
			// replace deletes any row with the same key before inserting, so a second put
			// overwrites the value. A result of -1 means the row was not written.
			return dbHelper.getWritableDatabase().replace(getName(), null, values) != -1;
		}catch(Exception e){
			Log.e(TAG, "put failed! [" + KEY + "=" + key + "]", e);
			return false;
		}
	}

	/**
	 * null if the key has no row
	 */
	public String get(String key){
		Cursor cursor = null;
		try{
			cursor = dbHelper.getReadableDatabase().query(TABLE_NAME, null, KEY + "=?", new String[]{key}, null, null, null);
			// null means no row, but the catch below also returns null, so a missing key and a
			// failed read look the same.
			return cursor.moveToNext() ? getString(cursor, VALUE) : null;
		}catch(Exception e){
			Log.d(TAG, "get failed! [" + KEY + "=" + key + "]", e);
			return null;
		}finally{
			close(cursor);
		}
	}

	public List<String> getAllKeys(){
		List<String> result = new LinkedList<String>();
		Cursor cursor = null;
		try{
			cursor = dbHelper.getReadableDatabase().query(TABLE_NAME, new String[]{KEY}, null, null, null, null, null);
			while(cursor.moveToNext()){
				result.add(getString(cursor, KEY));
			}
		}catch(Exception e){
			Log.d(TAG, "getAllKeys failed!", e);
		}finally{
			close(cursor);
		}
		return result;
	}
}
