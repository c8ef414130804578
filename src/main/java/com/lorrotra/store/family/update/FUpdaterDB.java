/*
 * Stores update tasks in a SQLite table keyed by package name, one row per task. The row holds the
 * task's scalar fields and a blob of its updaters. save writes or replaces a row. find and
 * elements rebuild tasks, unpacking capacity updaters one after another from the blob. A change in
 * the schema version drops the table and all saved tasks.
 */
package com.lorrotra.store.family.update;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.sollevik.core.Debug;
import com.sollevik.core.XBuffer;
import com.sollevik.x.XDB;

import java.util.LinkedList;
import java.util.List;

public class FUpdaterDB extends XDB implements FUpdate
{
	private static final String TABLE_NAME = "f_updater";
	
	public static final String INDEX = "index_";
	
	
	public FUpdaterDB(Context context)
	{
		super(context);
	}
	
	
	@Override
	protected String getName()
	{
		return TABLE_NAME;
	}
	
	
	@Override
	protected int getVersion()
	{
		// When this number is raised, onUpgrade runs on existing installs, which recreates the
		// table empty.
		return 2;
	}
	
	
	public static final String PACKAGE_NAME = "package_name";
	public static final String TYPE = "type";
	public static final String STATE = "state";
	public static final String FLAGS = "flags";
	public static final String CAPACITY = "capacity";
	public static final String UPDATERS = "updaters";
	
	@Override
	protected void onCreate(SQLiteDatabase db)
	{
		final String command =
			"CREATE TABLE "+TABLE_NAME+"("+
				PACKAGE_NAME+" TEXT PRIMARY KEY,"+
				TYPE+" INTEGER,"+
				STATE+" INTEGER,"+
				FLAGS+" INTEGER,"+
				CAPACITY+" INTEGER,"+
				INDEX+" INTEGER,"+
				UPDATERS+" BLOB"+
			");";
		
		db.execSQL(command);
	}
	
	
	@Override
	protected void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		Debug.w("FUPDATE", "db: Upgrade database["+TABLE_NAME+"] from version " + oldVersion + " to " + newVersion + ", which will destroy all old data.");
		
		String command = "DROP TABLE IF EXISTS "+TABLE_NAME+";";
		db.execSQL(command);
		
		onCreate(db);
	}
	
	
	/**
	 * Because package_name is the primary key, replace overwrites any row that already exists for
	 * the same package. It returns true only when the database reports a row id other than -1.
	 */
	public boolean save(final FUpdateTask record)
	{
		SQLiteDatabase db = this.dbHelper.getWritableDatabase();
		if (db != null) {
			ContentValues values = new ContentValues();
			values.put(PACKAGE_NAME, record.packageName);
			values.put(TYPE, record.type);
			values.put(STATE, record.state);
			values.put(FLAGS, record.flags);
		 	values.put(CAPACITY, record.capacity);
		 	values.put(INDEX, record.index);
		 	values.put(UPDATERS, record.getUpdatesBytes());
		 	
		 	long id = db.replace(TABLE_NAME, null, values);
		 	if (id != -1) {
		 		return true;
		 	}
		}
		
		return false;
	}
	
	
	/**
	 * Returns the number of rows deleted, which is 0 or 1 because of the key. It also returns 0
	 * when no database is available.
	 */
	public int remove(String packageName)
	{
		SQLiteDatabase db = this.dbHelper.getWritableDatabase();
		if (db != null) {
			return db.delete(TABLE_NAME, PACKAGE_NAME+"=?", new String[] { packageName });
		}
		return 0;
	}
	
	
	public int clear()
	{
		SQLiteDatabase db = this.dbHelper.getWritableDatabase();
		if (db != null) {
			// The "1" where clause matches every row, so the call returns the number of rows
			// deleted.
			return db.delete(TABLE_NAME, "1", null);
		}
		return 0;
	}
	
	
	/**
	 * Returns null when no row has this package name. updaters stays null when capacity is 0.
	 */
	public FUpdateTask find(String packageName)
	{
		SQLiteDatabase db = this.dbHelper.getReadableDatabase();
		if (db != null) {
			Cursor cursor = db.query(TABLE_NAME, null, PACKAGE_NAME+"=?", new String[] { packageName }, null, null, null);
			try {
				if (cursor != null && cursor.moveToFirst()) {
					FUpdateTask result = new FUpdateTask(null, 0);
					result.packageName = getString(cursor, PACKAGE_NAME);
					result.type = getInt(cursor, TYPE);
					result.state = getInt(cursor, STATE);
					result.flags = getInt(cursor, FLAGS);
					result.capacity = getInt(cursor, CAPACITY);
					result.index = getInt(cursor, INDEX);
				
					result.updaters = null;
					if (result.capacity > 0) {
						result.updaters = new FUpdater[result.capacity];
					
						byte[] data = getBytes(cursor, UPDATERS);
						XBuffer buf = XBuffer.wrap(data);
					
						for (int i = 0; i < result.capacity; ++i) {
							// The constructor arguments are placeholders: unpack overwrites
							// packageName and type with the stored values.
							result.updaters[i] = new FUpdater(packageName, 0);
							result.updaters[i].unpack(buf);
						}
					}
				
					return result;
				}
			} finally {
				close(cursor);
			}
		}
		
		return null;
	}
	
	
	/**
	 * Returns an empty list when the table is empty or there is no database. Rows come in the
	 * order the database returns them.
	 */
	public List<FUpdateTask> elements()
	{
		List<FUpdateTask> result = new LinkedList<FUpdateTask>();
		
		SQLiteDatabase db = this.dbHelper.getReadableDatabase();		
		if (db != null) {
			Cursor cursor = db.query(TABLE_NAME, null, null, null, null, null, null);	//无需排序
			try {
				while (cursor.moveToNext()) {
					final FUpdateTask info = new FUpdateTask(null, 0);
					info.packageName = getString(cursor, PACKAGE_NAME);
					info.type = getInt(cursor, TYPE);
					info.state = getInt(cursor, STATE);
					info.flags = getInt(cursor, FLAGS);
					info.capacity = getInt(cursor, CAPACITY);
					info.index = getInt(cursor, INDEX);
				
					info.updaters = null;
					if (info.capacity > 0) {
						info.updaters = new FUpdater[info.capacity];
					
						byte[] data = getBytes(cursor, UPDATERS);
						XBuffer buf = XBuffer.wrap(data);
					
						for (int i = 0; i < info.capacity; ++i) {
							info.updaters[i] = new FUpdater(null, 0);
							info.updaters[i].unpack(buf);
						}
					}
				
					result.add(info);
				}
			} finally {
				close(cursor);
			}
		}
		
		return result;
	}
	
}
