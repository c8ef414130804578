/*
 * Keeps the package names recorded as purchased in one SQLite table, f_purchased, keyed by package
 * name and stamped with the time each row was written. It builds on XDB, which supplies dbHelper
 * and the getString and getLong cursor helpers, and it reports its table name and version so XDB
 * can create or upgrade the table. Each read or write opens the database through dbHelper, catches
 * any exception, logs it and falls back to false or an empty list rather than throwing.
 */
package com.sollevik.store.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.sollevik.core.Debug;
import com.sollevik.x.XDB;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class FTPurchased extends XDB {
	/** TAG */
	public static final String TAG = "xdb-purchased";
	/** 当前数据库版本 */
	public final static int DB_VERSION = 1;

	/***************************************************/
	/*********** f_purchased表字段 *************/
	/**************************************************/
	/** 数据表名称 */
	public final static String TABLE_NAME = "f_purchased";

	/*--------------表字段------------*/
	/** 包名 */
	public final static String PACKAGE_NAME = "package_name";
	/** 创建时间 */
	public final static String CREATE_TIME = "create_time";

	/**
	 * 构造
	 * 
	 * @param ctx
	 */
	public FTPurchased(Context ctx) {
		super(ctx);
	}

	/*
	 * (non-Javadoc)
	 * @see com.sollevik.x.XDB#getName()
	 */
	@Override
	public String getName() {
		return TABLE_NAME;
	}

	/*
	 * (non-Javadoc) 版本号
	 * @see com.sollevik.x.XDB#getVersion()
	 */
	@Override
	protected int getVersion() {
		return DB_VERSION;
	}

	/*
	 * (non-Javadoc) 创建自身的表
	 * @see com.sollevik.x.XDB#onCreate (android.database.sqlite.SQLiteDatabase)
	 */
	@Override
	protected void onCreate(SQLiteDatabase db) {
		// package_name is the primary key, so a package has at most one row; put relies on this to
		// overwrite a row instead of adding a second one.
		db.execSQL("CREATE TABLE " + TABLE_NAME + "("
				+ PACKAGE_NAME + "\tTEXT PRIMARY KEY,"
				+ CREATE_TIME + "\tINTEGER" + //
				")");
	}

	/*
	 * (non-Javadoc)
	 * @see com.sollevik.x.XDB#onUpgrade(android.database.sqlite.SQLiteDatabase,
	 * int, int)
	 */
	@Override
	protected void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(TAG, "Upgrade database[" + TABLE_NAME + "] from version " + oldVersion + " to "
				+ newVersion + ", which will destroy all old data.");
		// An upgrade keeps no data: the table is dropped and rebuilt empty, so every stored
		// purchase is lost when DB_VERSION rises.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");
		onCreate(db);
	}
	
	/**
	 * @note 
	 * 更新一个已购包名
	 * @param packageName
	 * 已购的包名
	 * @return
	 * 是否成功
	 */
	public boolean put(String packageName) {
		ContentValues cv = new ContentValues();
		cv.put(PACKAGE_NAME, packageName);
		cv.put(CREATE_TIME, System.currentTimeMillis());

		long result = -1;
		try {
			SQLiteDatabase db = this.dbHelper.getWritableDatabase();
			// replace removes any row with the same package name before inserting, so putting an
			// existing name refreshes its create_time. It returns the new row id, or -1 on
			// failure.
			result = db.replace(TABLE_NAME, null, cv);
		} catch (Exception e) {
			Log.e(TAG, "put purchased failed! packageName=" + packageName, e);
		}

		// An exception leaves result at -1, so both error paths return false.
		return result != -1 ? true : false;
	}
	
	/**
	 * @note 
	 * 从已购包名中移除
	 * @param packageName
	 * 被移除的包名
	 * @return
	 * 是否移除成功
	 */
	public boolean remove(String packageName) {
		long result = -1;

		try {
			SQLiteDatabase db = this.dbHelper.getWritableDatabase();
			result = db.delete(TABLE_NAME, PACKAGE_NAME + "=?", new String[] { packageName });
		} catch (Exception e) {
			Log.e(TAG, "remove purchased failed! packageName=" + packageName, e);
		}
		
		// delete returns the number of rows removed, so a package that was never stored gives 0
		// and false, as an error does.
		return (result <= 0) ? false : true;
	}
	
	/**
	 * @note 
	 * 从表中移除所有数据
	 * @return
	 */
	public boolean clear() {
		boolean result = false;
		try {
			SQLiteDatabase db = this.dbHelper.getWritableDatabase();
			// Clearing an already empty table also returns false, so false alone does not mean an
			// error occurred.
			result = (db.delete(TABLE_NAME, null, null) > 0);
		} catch (Exception e) {
			Log.e(TAG, "clear purchased failed!", e);
		}
		return result;
	}

	/**
	 * @note 
	 * 从数据库中获取所有已购的包名
	 * @return
	 * 已购包名集合
	 */
	public List<String> getPurchasedPackages() {
		List<String> result = new LinkedList<String>();
		Cursor cursor = null;

		try {
			SQLiteDatabase db = this.dbHelper.getReadableDatabase();
			// No ordering is requested, so the list follows the order in which SQLite returns
			// rows.
			cursor = db.query(TABLE_NAME, null, null, null, null, null, null);

			while (cursor.moveToNext()) {
				String packageName = getString(cursor, PACKAGE_NAME);
				result.add(packageName);
			}
		} catch (Exception e) {
			Log.d(TAG, "getPurchasedPackages failed!", e);
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return result;
	}

	/**
	 * @note 
	 * 显示所有数据
	 */
	public void dump() {
		String sql = "SELECT * FROM " + TABLE_NAME;
		Cursor cursor = null;
		try {
			SQLiteDatabase db = this.dbHelper.getReadableDatabase();
			// Each row goes both to the Android log and to Debug.log, with create_time shown as a
			// Date.
			cursor = db.rawQuery(sql, null);
			while (cursor.moveToNext()) {
				String name = getString(cursor, PACKAGE_NAME);
				long value = getLong(cursor, CREATE_TIME);
				Log.i(TAG, TABLE_NAME + "--[" + name + "]: [" + new Date(value) + "]");
				Debug.log(TABLE_NAME + "--[" + name + "]: [" + new Date(value) + "]");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

}
