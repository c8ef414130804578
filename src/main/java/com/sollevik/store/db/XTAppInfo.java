/*
 * Stores one row of app metadata per package name in an SQLite table managed through XDB, and
 * turns rows back into AppInfo objects. put() writes an AppInfo by updating the package's existing
 * row and falling back to an insert, while updateIcon() changes only the local icon column of a
 * row that already exists. get(), elements() and dump() read rows through parse() or by name,
 * closing each cursor in a finally block. Failures are logged and reported as false, null or an
 * empty list rather than thrown.
 */
package com.sollevik.store.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.sollevik.core.Debug;
import com.sollevik.store.AppInfo;
import com.sollevik.x.XDB;

import java.util.LinkedList;
import java.util.List;

public class XTAppInfo extends XDB {
	public static final String TAG = "xdb-appinfo";
	public static final String TABLE_NAME = "appinfo";
	/**
	 * Returned by getVersion(); when the version differs, onUpgrade below drops and recreates the
	 * table, so every stored row is lost.
	 */
	public static final int DB_VERSION = 1;
	
	/** 软件包名 */
	public static final String PACKAGE_NAME = "package_name";
	/** 软件名 */
	public static final String NAME = "name";
	/** 安装包类型：完整包or补丁包... */
	public static final String TYPE = "TYPE";
	/** 软件版本 */
	public static final String VERSION_CODE = "version_code";
	/** 应用商店id */
	public static final String STORE_ID = "store_id";
	/** 应用ID */
	public static final String ID = "id";
	/** 母应用ID */
	public static final String PARENT_ID = "parent_id";
	/** 开发者ID */
	public static final String DEVELOPER_ID = "developer_id";
	/** 开发者名称 */
	public static final String DEVELOPER_NAME = "developer_name";
	/** 安装包大小 */
	public static final String BYTE_SIZE = "byte_size";
	/** 应用价格 */
	public static final String PRICE = "price";
	/** 应用下载次数 */
	public static final String DISPLAY_COUNT = "display_count";
	/** 应用修改时间 */
	public static final String MODIFY_TIME = "modify_time";
	/** 应用简介 */
	public static final String DESCRIPTION = "description";
	/** 应用打分 */
	public static final String SCORE = "score";
	/** 文件名 */
	public static final String FILENAME = "filename";
	/** 包下载地址 */
	public static final String DOWNLOAD_URL = "download_url";
	/** 图标下载地址 */
	public static final String ICON_URL = "icon_url";
	/** 屏幕截图 */
	public static final String SCREENS = "screens";
	/** 本地保存的版本号 */
	public static final String LOCAL_VERSION_CODE = "local_version_code";
	/** 本地是否已经安装 */
	public static final String LOCAL_INSTALL = "local_install";
	/** 本地保存的图标地址 */
	public static final String LOCAL_ICON = "local_icon";
	
	
	public XTAppInfo(Context ctx){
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
		// PACKAGE_NAME is the primary key, so every write through put() updates the earlier row
		// for that package instead of adding a second one.
		db.execSQL("CREATE TABLE " + TABLE_NAME + "("
					+ PACKAGE_NAME + " TEXT PRIMARY KEY,"
					+ TYPE + " INTEGER,"
					+ NAME + " TEXT,"
					+ VERSION_CODE + " INTEGER,"
					+ STORE_ID + " TEXT,"
					+ ID + " TEXT,"
					+ PARENT_ID + " TEXT,"
					+ DEVELOPER_ID + " INTEGER,"
					+ DEVELOPER_NAME + " TEXT,"
					+ BYTE_SIZE + " INTEGER,"
					+ PRICE + " INTEGER,"
					+ DISPLAY_COUNT + " INTEGER,"
					+ MODIFY_TIME + " INTEGER,"
					+ DESCRIPTION + " TEXT,"
					+ SCORE + " REAL,"
					+ FILENAME + " TEXT,"
					+ DOWNLOAD_URL + " TEXT,"
					+ ICON_URL + " TEXT,"
					+ SCREENS + " TEXT,"
					+ LOCAL_VERSION_CODE + " INTEGER,"
					+ LOCAL_INSTALL + " INTEGER,"
					+ LOCAL_ICON + " TEXT"
				+ ")");
	}

	@Override
	protected void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(TAG, "Upgrade database[" + TABLE_NAME + "] from version "
				+ oldVersion + " to " + newVersion
				+ ", which will destroy all old data.");
		// Dropping before calling onCreate is required, since CREATE TABLE without IF NOT EXISTS
		// would fail on an existing table.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");
		onCreate(db);
	}
	
	/**
	 * Sets only LOCAL_ICON on the row whose PACKAGE_NAME matches. It returns false both when no
	 * row matches and when the update throws, because affectNum stays 0 in either case. A later
	 * put() for the same package writes LOCAL_ICON again and replaces this value.
	 */
	public boolean updateIcon(String packageName, String local_icon){
		boolean success = true;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues args = new ContentValues();
		args.put(LOCAL_ICON, local_icon);
		int affectNum = 0;
		try{
			affectNum = db.update(TABLE_NAME, args, PACKAGE_NAME + "=?", new String[]{ packageName });
		}catch(Exception e){
			Log.e(TAG, "updateAppInfoIcon failed! packageName=" + packageName, e);
		}
		
		if(affectNum <= 0){
			success = false;
		}
		return success;
	}
	
	/**
	 * <pre>
	 * 当app为null时，操作失败
	 * 当app.getPackageName()为null时，数据无法插入到DataBase.
	 * 
	 * 策略：如果app中的值为空则不更新。
	 * 
	 * app字段：
	 * package_name, name, icon_url, version, type
	 * </pre>
	 */
    public boolean put(AppInfo app) {
        // success stays false unless the update or insert below yields something other than -1.
        boolean success = false;
        if (app == null) {
            Log.e(TAG, "putAppInfo failed! app is null");
        } else {
            ContentValues values = new ContentValues();
            // A null package name has no key to update on, so the row cannot be stored and put()
            // returns false.
            values.put(PACKAGE_NAME, app.getPackageName());
            // Name, type and version code are written on every call, so a null name or zero
            // version replaces the stored value, unlike the optional fields below.
            values.put(NAME, app.getName());
            values.put(TYPE, app.getType());
            values.put(VERSION_CODE, app.getVersionCode());
            // Each optional field is written only when it holds a value (non-null, or non-zero for
            // numbers), so an AppInfo carrying some fields leaves the others untouched in an
            // existing row; for example, a price of 0 can never overwrite a stored non-zero price.
            if (app.getStoreId() != null) {
                values.put(STORE_ID, app.getStoreId());
            }
            if (app.getId() != null) {
                values.put(ID, app.getId());
            }
            if (app.getParentId() != null) {
                values.put(PARENT_ID, app.getParentId());
            }
            if (app.getDeveloperId() != 0) {
                values.put(DEVELOPER_ID, app.getDeveloperId());
            }
            if (app.getDeveloperName() != null) {
                values.put(DEVELOPER_NAME, app.getDeveloperName());
            }
            if (app.getByteSize() != 0) {
                values.put(BYTE_SIZE, app.getByteSize());
            }
            if (app.getPrice() != 0) {
                values.put(PRICE, app.getPrice());
            }
            if (app.getDisplayCount() != 0) {
                values.put(DISPLAY_COUNT, app.getDisplayCount());
            }
            if (app.getModifyTime() != 0) {
                values.put(MODIFY_TIME, app.getModifyTime());
            }
            if (app.getDescription() != null) {
                values.put(DESCRIPTION, app.getDescription());
            }
            if (app.getScore() != 0) {
                values.put(SCORE, app.getScore());
            }
            if (app.getFileName() != null) {
                values.put(FILENAME, app.getFileName());
            }
            if (app.getDownloadUrl() != null) {
                values.put(DOWNLOAD_URL, app.getDownloadUrl());
            }
            if (app.getIconUrl() != null) {
                values.put(ICON_URL, app.getIconUrl());
            }
            // Screens use isEmpty instead of a null check, so whitespace-only text such as "  " is
            // also skipped.
            if(!isEmpty(app.getScreensString())){
            	values.put(SCREENS, app.getScreensString());
            }
            // The local columns are set on every put: the local version code follows the incoming
            // version code, the install flag goes back to 0 and LOCAL_ICON to the fixed string,
            // replacing any path saved by updateIcon().
            values.put(LOCAL_VERSION_CODE, app.getVersionCode());
            values.put(LOCAL_INSTALL, 0);
            values.put(LOCAL_ICON, "0000");
            
            
            long result = -1;
            try {
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                // An existing row for the package is updated, so any column left out of values
                // above keeps its old value; only when no row matches is a new one inserted. A
                // return of -1 or an exception means failure.
                result = db.update(TABLE_NAME, values, PACKAGE_NAME + "=?", new String[]{ app.getPackageName() });
                // update returns the number of matched rows, so 0 means the package has no row
                // yet; insert then returns the new row id, or -1 if it fails.
                if (result <= 0) {
                    result = db.insert(TABLE_NAME, null, values);
                }
            } catch (Exception e) {
                Log.e(TAG, "putAppInfo failed! packageName="
                        + app.getPackageName(), e);
            }
            // A positive update count or a row id both count as success.
            if (result != -1) {
                success = true;
            }
        }
        
        return success;
    }
    
    /**
     * Null and whitespace-only strings are treated alike; "  " counts as empty.
     */
    private boolean isEmpty(String str){
    	return str == null || str.trim().isEmpty();
    }
    
    /**
     * Returns the parsed row for packageName, or null when none exists or the query fails; the
     * loop keeps the last row, though the primary key allows at most one.
     */
    public AppInfo get(String packageName){
    	AppInfo appinfo = null;
		Cursor cursor = null;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			cursor = db.query(TABLE_NAME, null, PACKAGE_NAME + "=?",
					new String[] { packageName }, null, null, null);
			while (cursor.moveToNext()) {
				appinfo = parse(cursor);
			}
		} catch (Exception e) {
			Log.d(TAG, "getAppInfo failed!", e);
		}finally{
			if(cursor != null)
				cursor.close();
		}
    	return appinfo;
    }
    
    /**
     * 获取全部AppInfo对象
     */
    public List<AppInfo> elements(){
    	// Returns every row as an AppInfo in the order the query yields them. If parsing throws
    	// partway, the rows already added are still returned.
    	List<AppInfo> result = new LinkedList<AppInfo>();
    	Cursor cursor = null;
    	try{
    		SQLiteDatabase db = dbHelper.getReadableDatabase();
    		cursor = db.query(TABLE_NAME, null, SELECT_ALL_ROWS, new String[0], null, null, null);
    		while(cursor.moveToNext()){
    			AppInfo app = parse(cursor);
    			if(app != null){
    				result.add(app);
    			}
    		}
    	}catch(Exception e){
    		Log.d(TAG, "get all AppInfo failed!", e);
    	}finally{
    		if(cursor != null)
    			cursor.close();
    	}
    	return result;
    }
    
	/**
	 * Builds an AppInfo from the cursor's current row without moving the cursor. The five
	 * constructor values are set again by the setters below, together with every other column
	 * except LOCAL_VERSION_CODE, LOCAL_INSTALL and LOCAL_ICON, which are never read back.
	 */
	private AppInfo parse(Cursor cursor) {
		String packageName = getString(cursor, PACKAGE_NAME);
		String name = getString(cursor, NAME);
		String icon_url = getString(cursor, ICON_URL);
		int versionCode = getInt(cursor, VERSION_CODE);
		int type = getInt(cursor, TYPE);
		AppInfo app = new AppInfo(packageName, name, icon_url, versionCode, type);
		
		app.setPackageName(getString(cursor, PACKAGE_NAME));
		app.setName(getString(cursor, NAME));
		app.setType(getInt(cursor, TYPE));
		app.setVersionCode(getInt(cursor, VERSION_CODE));
		app.setStoreId(getString(cursor, STORE_ID));
		app.setId(getString(cursor, ID));
		app.setParentId(getString(cursor, PARENT_ID));
		app.setDeveloperId(getInt(cursor, DEVELOPER_ID));
		app.setDeveloperName(getString(cursor, DEVELOPER_NAME));
		// Byte size and modify time are read as long and score as float, matching their INTEGER
		// and REAL columns.
		app.setByteSize(getLong(cursor, BYTE_SIZE));
		app.setPrice(getInt(cursor, PRICE));
		app.setDisplayCount(getInt(cursor, DISPLAY_COUNT));
		app.setModifyTime(getLong(cursor, MODIFY_TIME));
		app.setDescription(getString(cursor, DESCRIPTION));
		app.setScore(getFloat(cursor, SCORE));
		app.setFileName(getString(cursor, FILENAME));
		app.setDownloadUrl(getString(cursor, DOWNLOAD_URL));
		app.setIconUrl(getString(cursor, ICON_URL));
		
		String screens = getString(cursor, SCREENS);
		// The stored SCREENS text is split on commas and each piece is added in order; for example
		// "a.png,b.png" gives two addScreen calls.
		if(screens != null && !screens.isEmpty()){
			String[] arr = screens.split(",");
			for(String v : arr){
				app.addScreen(v);
			}
		}
		return app;
	}
	
	/**
	 * Logs the NAME of every row to both the Android log and Debug.log; errors are logged and
	 * otherwise ignored.
	 */
	public void dump(){
		Cursor cursor = null;
		try{
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			cursor = db.query(TABLE_NAME, null, null,null,null,null,null);
			while(cursor.moveToNext()){
				String name = getString(cursor, NAME);
				Log.i(TAG, "appinfo--" + "[" + name + "]");
				Debug.log("appinfo--" + "[" + name + "]");
			}
		}catch(Exception e){
			Log.d(TAG, "getAppInfo failed!", e);
		}finally{
			if(cursor != null)
				cursor.close();
		}
	}
}
