/*
 * Keeps the set of bookmarked package names in an SQLite table keyed by package name, along with
 * the time each was added. addBookmark() and delBookmark() change the set, isMarked() tests
 * membership and getAllBookmarks() lists it. Each method catches its own exceptions, logs them and
 * answers false or an empty list.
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

public class XTBookmarks extends XDB {
	public static final String TAG = "xdb-bookmarks";
	public static final String TABLE_NAME = "bookmark";
	public static final int DB_VERSION = 1;
	
	public static final String PACKAGE_NAME = "package_name";
	public static final String CREATE_TIME = "create_time";
	
	public XTBookmarks(Context ctx) {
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
					+ PACKAGE_NAME + " TEXT PRIMARY KEY,"
					+ CREATE_TIME + " INTEGER"
				+ ")");
	}

	@Override
	protected void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(TAG, "Upgrade database[" + TABLE_NAME + "] from version "
				+ oldVersion + " to " + newVersion
				+ ", which will destroy all old data.");
		// A version change discards all bookmarks.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");
		onCreate(db);
	}
	
	/**
	 * 添加一个收藏
	 * 
	 * @param packageName
	 *            包名
	 */
    public boolean addBookmark(String packageName) {
        boolean success = false;
        if (packageName == null) {
            Log.e(TAG, "put failed! packageName is null");
        } else {
            ContentValues values = new ContentValues();
            values.put(PACKAGE_NAME, packageName);
            // create_time holds milliseconds since the epoch, taken from the device clock.
            values.put(CREATE_TIME, System.currentTimeMillis());
            long result = -1;
            try {
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                // replace inserts a row or, when the package is already bookmarked, replaces it,
                // so adding twice keeps one bookmark with the newer create_time; it returns -1 on
                // failure.
                result = db.replace(getName(), null, values);
            } catch (Exception e) {
                Log.e(TAG, "put failed! [" + PACKAGE_NAME + "="
                        + packageName + "]", e);
            }
            if (result != -1) {
                success = true;
            }
        }
        return success;
    }
    
    /**
     * 删除一个收藏.
     * @param packageName 被删除收藏应用的packageName
     * @return 删除成功返回true，删除失败返回false
     */
    public boolean delBookmark(String packageName) {
        boolean success = false;
        if (packageName == null) {
            Log.e(TAG, "delete bookmark failed! packageName is null");
        } else {
        	int numAffected = 0;
            try {
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                numAffected = db.delete(TABLE_NAME, 
                		PACKAGE_NAME + "=?", 
                		new String[]{packageName}
                );
            } catch (Exception e) {
                Log.e(TAG, "delete failed! [" + PACKAGE_NAME + "="
                        + packageName + "]", e);
            }
            // delete returns the number of rows removed; 0 means the package was not bookmarked or
            // the delete threw, and both give false.
            if (numAffected != 0) {
                success = true;
            }
        }
        return success;
    }
    
    /**
     * 查看应用是否已被收藏
     * @param packageName 被查应用的packageName
     * @return 已被收藏返回true，否则返回false
     */
    public boolean isMarked(String packageName){
    	boolean markMe = false;
    	Cursor cursor = null;
		try{
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			cursor =
				db.query(TABLE_NAME, 
						null, 
						PACKAGE_NAME + "=?", 
						new String[]{packageName}, 
						null,null,null
				);
			// Any matching row is enough, and the primary key allows at most one.
			if(cursor.moveToNext()){
				markMe = true;
			}
		}catch(Exception e){
			// Errors give false, so a failed lookup reads as not bookmarked.
			Log.d(TAG, "isMarked(" + packageName + ") : " + e.getMessage(), e);
		}finally{
			if(cursor != null)
				cursor.close();
		}
    	return markMe;
    }
    
    /**
     * 获取全部的收藏 packageName 列表。
     */
    public List<String> getAllBookmarks(){
    	List<String> result = new LinkedList<String>();
    	Cursor cursor = null;
    	try{
    		SQLiteDatabase db = dbHelper.getReadableDatabase();
			// No ORDER BY is given, so the list comes in whatever order SQLite returns, not
			// necessarily by create_time.
			cursor = db.query(TABLE_NAME, 
					null, 
					null, 
					null, 
					null,null,null
			);
			while(cursor.moveToNext()){
				String packageName = getString(cursor, PACKAGE_NAME);
				result.add(packageName);
			}
    	}catch(Exception e){
    		Log.d(TAG, "getAllBookmarks failed!", e);
    	}finally{
    		if(cursor != null)
    			cursor.close();
    	}
    	return result;
    }
}
