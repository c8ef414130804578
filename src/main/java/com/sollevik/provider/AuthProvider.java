/*
 * Serves the login record from a SQLite file holding one table with a single row whose _id is 0,
 * seeded with state 0. Query, insert, update and delete ignore the URI and the caller's selection
 * and act on that row through the fixed whereClause and whereArgs. Insert and delete are carried
 * out as updates, and delete only resets state. The URI matcher is consulted only by getType.
 */
package com.sollevik.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

public class AuthProvider extends ContentProvider {

	private static final String TAG = "provider-auth";

	private static final String DATABASE_NAME = "auth.bin"; // 数据库名称
	/**
	 * Raising this runs onUpgrade on existing installs, which drops every stored value.
	 */
	private static final int DATABASE_VERSION = 4; // 数据库版本号(常用作数据库更新依据)

	private static final int CODE_USER = 2;

	private static final int CODE_STATE = 1;

	private static final int CODE_SET = 3;

	private static final int CODE_CLEAR = 4;

	/**
	 * SET and CLEAR are registered, but getType has no case for them and returns null.
	 */
	private static final UriMatcher sURLMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		sURLMatcher.addURI("com.sollevik.store.auth", "state", CODE_STATE);
		sURLMatcher.addURI("com.sollevik.store.auth", "user", CODE_USER);
		sURLMatcher.addURI("com.sollevik.store.auth", "set", CODE_SET);
		sURLMatcher.addURI("com.sollevik.store.auth", "clear", CODE_CLEAR);
	}

	private DatabaseHelper dbHelper;

	private static final String TABLE_NAME = "user";

	/**
	 * Together with whereArgs, this pins every statement to the row with _id 0.
	 */
	private static final String whereClause = "_id=?";

	private static final String[] whereArgs = new String[]{"0"};


	private static class DatabaseHelper extends SQLiteOpenHelper {
		// 带全部参数的构造函数，此构造函数必不可少
		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			StringBuilder s = new StringBuilder();
			s.append("create table " + TABLE_NAME + "(");
			s.append("\t_id INTEGER PRIMARY KEY,");
			s.append("\tstore_id TEXT,");
			s.append("\tversion_type TEXT,");
			s.append("\tuid TEXT,");
			s.append("\ttoken TEXT,");
			s.append("\tusername TEXT,");
			s.append("\tdevice TEXT,");
			s.append("\tmobile TEXT,");
			s.append("\temail TEXT,");
			s.append("\tstate INTEGER,");
			s.append("\tlogin_time INTEGER,");
			s.append("\ts_sid TEXT,");
			s.append("\ts_app_id TEXT,");
			s.append("\ts_token_id TEXT,");
			s.append("\ts_k_mac TEXT,");
			s.append("\ts_k_sn TEXT,");
			s.append("\ts_garten_id TEXT,");
			s.append("\ts_garten_name TEXT,");
			s.append("\ts_class_id TEXT,");
			s.append("\ts_class_name TEXT,");
			s.append("\ts_fpp_api_key TEXT,");
			s.append("\ts_fpp_api_secret TEXT,");
			s.append("\ts_fpp_api_url TEXT,");
			s.append("\tusb_path TEXT");
			s.append(");");
			db.execSQL(s.toString());

			db.execSQL("INSERT INTO " + TABLE_NAME
					+ "(_id,state) VALUES(0,0)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Drops the whole table on any version change and rebuilds it; the reseeded row has
			// state 0, so the stored user is logged out.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
			Log.w(TAG, "Upgrade database from version " + oldVersion + " to "
					+ newVersion + ", which will destroy all old data.");
			onCreate(db);
		}
	}

	@Override
	public boolean onCreate() {
		// SQLiteOpenHelper opens the file lazily on the first get*Database call, so creating the
		// provider does no disk work.
		dbHelper = new DatabaseHelper(getContext());
		return (dbHelper == null) ? false : true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
						String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

		qb.setTables(TABLE_NAME);

		SQLiteDatabase db = dbHelper.getReadableDatabase();

		// Projection, selection, arguments and sort order are all ignored; the result always holds
		// every column of row 0, or nothing if that row is gone.
		return qb.query(db, null, whereClause, whereArgs, null, null,
				null);
	}

	@Override
	public String getType(Uri uri) {
		String type = null;

		switch (sURLMatcher.match(uri)) {
			case CODE_STATE:
				type = "vnd.android.cursor.item/boolean";
				break;
			case CODE_USER:
				type = "vnd.android.cursor.item/com.sollevik.store.auth.user";
				break;
		}
		return type;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Updates row 0 in place instead of adding a row and returns the URI it was given
		// unchanged.
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if (db == null) {
			throw new RuntimeException("Failed to getWritableDatabase()");
		}
		db.update(TABLE_NAME, values, whereClause, whereArgs);
		return uri;
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		int count = 0;

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if (db != null) {

			ContentValues values = new ContentValues();
			values.put("state", 0);

			db.update(TABLE_NAME, values, whereClause, AuthProvider.whereArgs);
			count = 1;
		}
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
					  String[] selectionArgs) {
		int count = 0;

		SQLiteDatabase db = dbHelper.getWritableDatabase();

		if (db != null) {

			count += db.update(TABLE_NAME, values, whereClause, whereArgs);

		}
		return count;
	}
}
