/*
 * Maps each package name to one template string in an SQLite table keyed by package name. put()
 * stores or overwrites the pair, get() returns the template for one package, and
 * getAllPackageNames() lists every key. Errors are logged and turned into false, null or an empty
 * list.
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

public class XTDependent extends XDB{
	public static final String TAG = "xdb-dependent";
	public static final String TABLE_NAME = "dependent";
	public static final int DB_VERSION = 1;
	
	public static final String PACKAGE_NAME = "package_name";
	public static final String TEMPLATE  = "template";
	
	public XTDependent(Context ctx){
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
		db.execSQL("CREATE TABLE " + TABLE_NAME + "("
				+ PACKAGE_NAME	+ "\tTEXT PRIMARY KEY,"
				+ TEMPLATE		+ "\t\tTEXT"
			+ ")");
	}

	@Override
	protected void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(TAG, "Upgrade database[" + TABLE_NAME + "] from version "
				+ oldVersion + " to " + newVersion
				+ ", which will destroy all old data.");
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");
		onCreate(db);
	}
	
	
	/**
	 * Rejects a null package name or template before touching the database; otherwise replace
	 * overwrites any earlier template for the package and returns -1 only on failure.
	 */
	public boolean put(String packageName, String template){
		boolean success = false;
		if(packageName == null){
			Log.e(TAG, "put failed! packageName is null");
		}else if(template == null){
			Log.e(TAG, "put failed! template is null");
		}else{
			ContentValues values = new ContentValues();
			values.put(PACKAGE_NAME, packageName);
			values.put(TEMPLATE, template);
			long result = -1;
			try{
				SQLiteDatabase db = dbHelper.getWritableDatabase();
				result = db.replace(getName(), null, values);
			}catch(Exception e){
				Log.e(TAG, "put failed! ["
						+ PACKAGE_NAME + "=" + packageName
						+ ", " + TEMPLATE + "=" + template + "]", e);
			}
			if(result != -1){
				success = true;
			}
		}
		return success;
	}
	
	/**
	 * Returns null both when the package has no row and when the query fails.
	 */
	public String get(String packageName){
		String value = null;
		Cursor cursor = null;
		try{
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			cursor = db.query(TABLE_NAME, null, PACKAGE_NAME + "=?", new String[]{packageName}, null, null, null);
			if(cursor.moveToNext()){
				value = getString(cursor, TEMPLATE);
			}
		}catch(Exception e){
			Log.d(TAG, "get failed! ["
					+ PACKAGE_NAME + "=" + packageName + "]", e);
		}finally{
			if(cursor != null)
				cursor.close();
		}
		return value;
	}
	
	public List<String> getAllPackageNames(){
		List<String> result = new LinkedList<String>();
		Cursor cursor = null;
		try{
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			// Keys come back in the order SQLite returns them, with no sorting.
			cursor = db.query(TABLE_NAME, null, null, null, null, null, null);
			while(cursor.moveToNext()){
				String packageName = getString(cursor, PACKAGE_NAME);
				result.add(packageName);
			}
		}catch(Exception e){
			Log.d(TAG, "getAllPackageNames failed!", e);
		}finally{
			if(cursor != null)
				cursor.close();
		}
		return result;
	}
}
