/*
 * Bridges SQLiteOpenHelper to an XDB: it opens a database file named getName() plus ".bin" at
 * getVersion(), and forwards the create and upgrade callbacks to that XDB.
 */
package com.sollevik.x;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.Closeable;

/**
 * <p>SQLite open helper类,内部封装SQLiteOpenHelper</p><br>
 *
 * <p>
 * onCreate()一般是创建数据表,onUpgrade()处理数据库升级动作,决
 * 定旧数据转化成新的数据,这一般由数据库改版引起。onCreate()/onUpgrade()
 * 由XDB重写实现.<br>
 * 
 * @see XDB
 */
public final class XDBHelper extends SQLiteOpenHelper implements Closeable
{
	XDB xdb;
	
	public XDBHelper(XDB xdb)
	{
		// Runs during the XDB constructor, so the subclass's getName() and getVersion() are called
		// before its own fields are set.
		super(xdb.ctx, xdb.getName() + ".bin", null, xdb.getVersion());
		this.xdb = xdb;
	}

	@Override
	public void onCreate(SQLiteDatabase db) 
	{
		xdb.onCreate(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	{
		xdb.onUpgrade(db, oldVersion, newVersion);
	}
	
	@Override
	public void close()
	{
		super.close();
	}
	
}
