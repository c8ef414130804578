/*
 * Persists download tasks in one SQLite table named xdownload, one row per task id, with the URL
 * column unique. save writes a full row with replace; remove and removeAll delete rows; elements
 * reads every row, in id order, back into XDownloadTask objects. Because getName returns the table
 * name, onUpgrade drops that table and recreates it, losing all stored tasks.
 */
package shine.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.sollevik.x.XDB;

import java.util.LinkedList;
import java.util.List;

/**
 * 下载信息存储数据库封装类
 */
public class XDownloadDatabase extends XDB implements XDownload
{
	/**
	 * Raising this value makes the helper call onUpgrade on existing databases, which wipes every
	 * stored row.
	 */
	public static final int DB_VERSION = 4;
	
	public static final String TABLE_NAME = "xdownload";
	public static final String ID = "id";
	public static final String URL = "url";
	public static final String DEST_FILENAME = "dest_filename";
	public static final String DESCRIPTION = "description";
	public static final String EXTRA = "extra";
	public static final String EXTRA_PACKAGE = "extra_package"; 
	public static final String STATE = "state";
	public static final String LENGTH = "length";
	public static final String CURRENT_BYTES = "cur_bytes";

	public XDownloadDatabase(Context ctx) {
		super(ctx);
	}

	@Override
	protected String getName() 
	{
		return TABLE_NAME;
	}

	@Override
	protected int getVersion() 
	{
		return DB_VERSION;
	}

	@Override
	protected void onCreate(SQLiteDatabase db) {
		// Because url is UNIQUE, the replace in save deletes any row that conflicts on id or url
		// before inserting, so saving a new id with an existing URL removes the older task's row.
		db.execSQL("CREATE TABLE " + TABLE_NAME + "("
				+ ID + " INTEGER PRIMARY KEY,"
				+ URL + " TEXT UNIQUE,"
				+ DEST_FILENAME + " TEXT,"
				+ DESCRIPTION + " TEXT,"
				+ EXTRA + " TEXT,"
				+ EXTRA_PACKAGE + " TEXT,"
				+ STATE + " INTEGER,"
				+ LENGTH + " INTEGER,"
				+ CURRENT_BYTES + " INTEGER"
				+ ")");
	}
	
	@Override
	protected void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(TAG, "Upgrade database[" + getName() + "] from version " + oldVersion + " to " + newVersion + ", which will destroy all old data.");
    	db.execSQL("DROP TABLE IF EXISTS " + getName() + ";");
        onCreate(db);
	}
	
	public boolean save(long id, String url, String destFileName, String description, String extra,
			String extraPackage, int state, long length, long curBytes) 
	{
		boolean ok = false;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if (db != null)
		{
			ContentValues values = new ContentValues();
			values.put(ID, id);
			values.put(URL, url);
			values.put(DEST_FILENAME, destFileName);
			values.put(DESCRIPTION, description);
			values.put(EXTRA, extra);
			values.put(EXTRA_PACKAGE, extraPackage);
			values.put(STATE, state);
			values.put(LENGTH, length);
			values.put(CURRENT_BYTES, curBytes);
			
			// replace returns the new row id, or -1 on error, which leaves ok false.
			long row = db.replace(TABLE_NAME, null, values);
			if (row != -1)
			{
				ok = true;
			}
		}
		
		return ok;
	}
	
	public int remove(long id)
	{
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if (db != null)
		{
			// Returns the number of rows deleted: 0 when no row has that id or the database could
			// not be opened.
			return db.delete(TABLE_NAME, ID + "=?", new String [] { String.valueOf(id) });
		}
		
		return 0;
	}
	
	public int removeAll()
	{
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if (db != null)
		{
			// A null where clause deletes every row and returns how many were removed.
			return db.delete(TABLE_NAME, null, null);
		}
		
		return 0;
	}

	public List<XDownloadTask> elements() 
	{
		List<XDownloadTask> results = new LinkedList<XDownloadTask>();
		
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		if (db != null)
		{
			// All columns of all rows, ordered by id ascending.
			Cursor cur = db.query(TABLE_NAME, null, null, null, null, null, "id");
			try
			{
				while (cur.moveToNext())
				{
					// Starts from a task built with null arguments and sets every stored field
					// from the row.
					XDownloadTask task = new XDownloadTask(null, null, null);
					task.setId(getLong(cur, ID));
					task.setUrl(getString(cur, URL));
					task.setDestFilename(getString(cur, DEST_FILENAME));
					task.setDescription(getString(cur, DESCRIPTION));
					task.setExtra(getString(cur, EXTRA));
					task.setExtraPackage(getString(cur, EXTRA_PACKAGE));
					// Columns absent from the row come back as 0 or null through the XDB getters.
					task.setState(getInt(cur, STATE));
					task.setTotalBytes(getLong(cur, LENGTH));
					task.setCurBytes(getLong(cur, CURRENT_BYTES));
					results.add(task);
				}
			}
			finally
			{
				// The cursor is closed even if building a task throws.
				cur.close();
			}
		}
		
		return results;
	}
}
