/*
 * Keeps one TagInfo per package name and version code in a SQLite table. put copies a TagInfo's
 * fields into a row and hands it, with the two key column names, to the inherited insertOrUpdate.
 * get and elements both go through query, which rebuilds a TagInfo from each matching row. A read
 * failure is logged and leaves an empty or partial list, and get then answers null.
 */
package com.sollevik.store.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.sollevik.store.TagInfo;
import com.sollevik.x.XDB;

import java.util.LinkedList;
import java.util.List;

/**
 * 标签: 每个(包名, 版本号)一行TagInfo. Version 1; an upgrade drops every stored tag.
 */
public class XTag extends XDB{
	public static final String TAG = "xdb-tag";
	public static final String TABLE_NAME = "tag";
	public static final int DB_VERSION = 1;

	public static final String PACKAGE_NAME = "package_name";
	public static final String VERSION_CODE = "version_code";
	public static final String ID = "id";
	public static final String TOTAL = "total";
	public static final String DESCRIPTION = "description";
	public static final String CREATE_TIME = "create_time";
	public static final String MODIFY_TIME = "modify_time";

	public XTag(Context ctx){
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
		// The composite primary key allows many versions per package but only one row for each
		// pair.
		db.execSQL("CREATE TABLE " + TABLE_NAME + "("
				+ PACKAGE_NAME	+ "\tTEXT,"
				+ VERSION_CODE	+ "\tINTEGER,"
				+ ID			+ "\tTEXT,"
				+ TOTAL			+ "\tINTEGER,"
				+ DESCRIPTION	+ "\tTEXT,"
				+ CREATE_TIME	+ "\tINTEGER,"
				+ MODIFY_TIME	+ "\tINTEGER,"
				+ "PRIMARY KEY(" + PACKAGE_NAME + "," + VERSION_CODE + ")"
			+ ")");
	}

	public boolean put(TagInfo tag){
		ContentValues values = new ContentValues();
		values.put(PACKAGE_NAME, tag.getmPackageName());
		values.put(VERSION_CODE, tag.getMversionCode());
		values.put(ID, tag.getmId());
		values.put(TOTAL, tag.getMtotal());
		values.put(DESCRIPTION, tag.getmDescription());
		values.put(CREATE_TIME, tag.getmCreateTime());
		values.put(MODIFY_TIME, tag.getmModifyTime());
		return insertOrUpdate(TABLE_NAME, values, PACKAGE_NAME, VERSION_CODE);
	}

	/**
	 * null if the package has no tag at that version
	 */
	public TagInfo get(String packageName, int versionCode){
		// Selection args are strings, so the version code is passed as text; the column's INTEGER
		// affinity makes SQLite compare it as a number. The primary key leaves at most one match.
		List<TagInfo> list = query(PACKAGE_NAME + "=? AND " + VERSION_CODE + "=?", packageName, String.valueOf(versionCode));
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * Every stored version of the package, in no defined order, since the query has no ORDER BY.
	 */
	public List<TagInfo> elements(String packageName){
		return query(PACKAGE_NAME + "=?", packageName);
	}

	private List<TagInfo> query(String selection, String... args){
		List<TagInfo> result = new LinkedList<TagInfo>();
		Cursor cursor = null;
		try{
			cursor = dbHelper.getReadableDatabase().query(TABLE_NAME, null, selection, args, null, null, null);
			while(cursor.moveToNext()){
				// The constructor takes the two key columns; the remaining fields are copied
				// through setters.
				TagInfo tag = new TagInfo(getString(cursor, PACKAGE_NAME), getInt(cursor, VERSION_CODE));
				tag.setmId(getString(cursor, ID));
				tag.setMtotal(getInt(cursor, TOTAL));
				tag.setmDescription(getString(cursor, DESCRIPTION));
				tag.setmCreateTime(getLong(cursor, CREATE_TIME));
				tag.setmModifyTime(getLong(cursor, MODIFY_TIME));
				result.add(tag);
			}
		}catch(Exception e){
			Log.d(TAG, "query failed! " + selection, e);
		}finally{
			close(cursor);
		}
		return result;
	}
}
