/*
 * Creates and versions a single SQLite table, paged, whose rows are an integer _id and a text data
 * column; it defines no methods to read or write them.
 */
package com.sollevik.store.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.sollevik.x.XDB;

/**
 * 分页数据. Version 1; an upgrade drops every stored page.
 */
public class XTPaged extends XDB{
	public static final String TABLE_NAME = "paged";
	public static final int DB_VERSION = 1;

	public XTPaged(Context ctx){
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
		db.execSQL("CREATE TABLE " + TABLE_NAME + "(_id INTEGER PRIMARY KEY, data TEXT)");
	}
}
