/*
 * Stores, for each package name, a list of child package names as one comma-joined text value.
 * getChildren() reads the text and splits it through parseChildren(), and setChildren() joins a
 * list and replaces the whole row. addChild() combines the two to append one name when it is not
 * already present.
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
 * 应用依赖
 */
public class XTChildren extends XDB {
	public final static String TAG = "xdb-children";
	public static final String TABLE_NAME = "children";
	public static final int DB_VERSION = 1;
	
	public static final String PACKAGE_NAME = "package_name";
	public static final String CHILDREN = "children";
	
	public XTChildren(Context ctx) {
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
				+ PACKAGE_NAME		+ "\tTEXT PRIMARY KEY,"
				+ CHILDREN			+ "\t\tTEXT"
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
	 * Reads the current list, appends child only if absent, and writes the whole list back; a
	 * package with no row starts from an empty list.
	 */
	public boolean addChild(String packageName, String child){
		List<String> children = getChildren(packageName);
		if(!children.contains(child)){
			children.add(child);
		}
		return setChildren(packageName, children);
	}
	
	/**
	 * Joins children with commas, so ["a", "b"] becomes "a,b" and an empty list becomes "".
	 * replace overwrites the whole row. Names must not contain commas, since reading splits on
	 * them.
	 */
	public boolean setChildren(String packageName, List<String> children){
		StringBuilder builder = new StringBuilder();
		int num = children.size();
		for(int i = 0 ; i < num ; ++i){
			if(i != 0){
				builder.append(",");
			}
			builder.append(children.get(i));
		}
		Log.d(TAG, "set children: [" + builder.toString() + "]");
		
		ContentValues values = new ContentValues();
		values.put(PACKAGE_NAME, packageName);
		values.put(CHILDREN, builder.toString());
		long result = -1;
		try{
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			result = db.replace(TABLE_NAME, null, values);
		}catch(Exception e){
			Log.e(TAG, "setChildren failed! packageName=" + packageName, e);
		}
		
		return result != -1;
	}
	
	/**
	 * 获取应用的下级
	 */
	public List<String> getChildren(String packageName){
		List<String> result = new LinkedList<String>();
		Cursor cursor = null;
		try{
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			cursor = db.query(TABLE_NAME, null, PACKAGE_NAME + "=?", 
					new String[]{ packageName }, null, null, null);
			// Only the first row is read. A missing row or a failed query leaves the empty list,
			// so callers never get null.
			if(cursor.moveToNext()){
				String children = getString(cursor, CHILDREN);
				result = parseChildren(children);
			}
		}catch(Exception e){
			Log.d(TAG, "getChildren failed!", e);
		}finally{
			if(cursor != null)
				cursor.close();
		}
		return result;
	}
	
	/**
	 * Splits on commas, trims each part, and drops blanks and repeats while keeping first-seen
	 * order; for example " a, ,b,a" gives [a, b].
	 */
	private List<String> parseChildren(String text){
		List<String> result = new LinkedList<String>();
		if(text != null && !text.isEmpty()){
			String[] arr = text.trim().split(",");
			for(String v : arr){
				if(v != null && !v.trim().isEmpty()){
					v = v.trim();
					if(!result.contains(v)){
						result.add(v);
					}
				}
			}
		}
		return result;
	}
}
