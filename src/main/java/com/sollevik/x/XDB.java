/*
 * Base class for SQLite-backed stores. Each subclass supplies a name, a version and table
 * creation, and the constructor builds one XDBHelper that opens the database and calls back into
 * onCreate/onUpgrade. Subclasses reach the database only through that helper. insertOrUpdate
 * performs a keyed upsert inside one transaction. The close overloads log failures instead of
 * throwing them, and the static getters read a named column from a Cursor with fallback values.
 */
package com.sollevik.x;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.sollevik.core.Debug;
import com.sollevik.util.XTools;

import java.io.Closeable;
import java.io.IOException;
import java.util.Arrays;

/**
 * <p>SQLite数据库封装工具类</p><br>
 *
 * <p>
 * 本工具最终目的是要在架构上实现对SQLite库统一管理，并简化数据库常规操作。<br>
 * 数据库的创建、升级都交由SQLiteOpenHelper处理,禁止重复创建SQLiteOpenHelper实例。<br>
 * getReadableDatabase()/getWritableDatabase()应在SQLiteOpenHelper<br>
 *　内部维护,禁止重复打开数据库。所有读写，若需要操作数据库，需要从dbHelper()中获取。<br>
 * <p>
 * 继承该工具类后必须重写抽象函数 onCreate()/getName()/getVersion()。<br>
 * 数据库升级操作可以通过重写onUpgrade()进行升级或创建，默认处理：直接删除旧表、创建新表。<br>
 * 统一的执行事务操作模式：<br>
 * <p/>
 * <pre>
 * SQLiteDatabase db = dbHelper().getWritableDatabase();
 *
 * try
 * {
 * 	 db.beginTransaction();
 *   ...
 *   db.setTransactionSuccessful();
 * }
 * catch(Exception e)
 * {
 *   ...
 * }
 * finally
 * {
 *   db.endTransaction();
 * }
 * </pre>
 *
 * insert()/update()/delete()/query() 等执行后返回结果比较少抛处异常，因此减少复杂度操作时
 * 建议不用try-catch(Exception),直接检查执行结果即可。
 * 
 */
public abstract class XDB {
	
	/**
	 * Passing this null as the where clause to SQLiteDatabase query, update or delete applies the
	 * call to every row.
	 */
	public static final String SELECT_ALL_ROWS = null;
	private static final String TAG = "xdb";
	
	// 创建数据库
	abstract protected void onCreate(SQLiteDatabase db);
	
	// 升级定义
	protected void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	{
		// Default upgrade drops the table whose name equals getName() and then rebuilds it through
		// onCreate, so every stored row is lost whatever the version gap.
		Debug.w(TAG, "Upgrade database[" + getName() + "] from version " + oldVersion + " to " + newVersion + ", which will destroy all old data.");
    	db.execSQL("DROP TABLE IF EXISTS " + getName() + ";");
        onCreate(db);
	}
	
	abstract protected String getName();
	abstract protected int getVersion();
	
	/**
	 * Created once per XDB in the constructor; all reads and writes get their SQLiteDatabase from
	 * it, and close() closes it.
	 */
	protected XDBHelper dbHelper;
	protected Context ctx;
	
	public XDB(Context ctx)
	{
		this.ctx = ctx;
		// The XDBHelper constructor calls getName() and getVersion(), so those overrides run
		// before subclass fields are initialized and must not rely on them.
		dbHelper = new XDBHelper(this);
	}
	
	protected XDBHelper dbHelper()
	{
		return dbHelper;
	}
	
	/**
	 * 判断对应行是否存在，存在则update，否则insert
	 * @param table 表名
	 * @param values 字段值
	 * @param keys 用于匹配记录的键字段，至少一个
	 * @return 操作结果，true=成功，false=失败
	 */
	protected boolean insertOrUpdate(String table, ContentValues values, String... keys)
	{
		// Rejects a blank table, empty values or an empty key list up front, returning false
		// without touching the database.
		if (table == null || table.trim().isEmpty()) return false;
		if (values == null || values.size() < 1)	 return false;
		if (keys == null || keys.length < 1)		 return false;
		
		// 获取条件内容
		StringBuilder where = new StringBuilder();
		String [] args = new String[keys.length];
		// Builds one equality test per key, joined with AND, taking each key's value from values;
		// keys {"id","url"} with id=3 and url="a" give "id=? AND url=?" and args ["3","a"].
		for (int i=0; i<keys.length; ++i)
		{
			if (where.length() > 0)	where.append(" AND ");
			where.append(keys[i] + "=?");			
			args[i] = values.getAsString(keys[i]);
			// A key missing from values, or holding null, aborts with false, because the row to
			// match cannot be identified.
			if (args[i] == null)
			{
				Debug.e(TAG, "insertOrUpdate(): expect [" + keys[i] + "] in values! table=" + table + ", keys=" + XTools.toString(Arrays.asList(keys)) + ", values=" + values.toString());
				return false;
			}
		}
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if (db == null)
		{
			Debug.e(TAG, "insertOrUpdate(): get writeable database[" + getName() + "] failed!");
			return false;
		}
		
		// 查询/更新记录
		Cursor cur = null;
		long valueId = -1;
		try
		{
			// The query and the write run in one transaction, so the existence check and the
			// update or insert commit together or are rolled back together.
			db.beginTransaction(); // 开启事务
			
			cur = db.query(table, null, where.toString(), args, null, null, null);
			if (cur.moveToFirst())
			{
				// The update row count is stored in valueId, so any count, including 0, makes the
				// method return true.
				int rows = db.update(table, values, where.toString(), args);
				valueId = rows;
			}
			else
			{
				valueId = db.insert(table, null, values);
			}
			// Without this call endTransaction rolls everything back, which is what happens when
			// an exception skips it.
			db.setTransactionSuccessful();
		}
		catch(Exception e)
		{
			Debug.e(TAG, "insertOrUpdate(): failed! table=" + table + ", keys=" + XTools.toString(Arrays.asList(keys)) + ", values=" + values.toString(), e);
		}
		finally
		{
			// The cursor is released before the transaction ends; both steps run whether or not
			// the try block threw.
			close(cur);
			db.endTransaction();
		}
		
		// True unless the insert returned -1 or an exception was thrown before valueId was
		// assigned.
		return valueId != -1;
	}
	
	/**
	 * Swallows IOException with a log entry so callers need not handle close failures.
	 */
	public void close(Closeable closeable) 
	{
		if (closeable != null) 
		{
           try 
           {
        	   closeable.close();
           }
           catch (IOException e) 
           {
       	       Debug.e(TAG, "close failed!");
           }
       }
	}
	
	/**
	 * Catches any exception from closing, not only IOException, and only logs it.
	 */
	public void close(Cursor cursor)
	{
		if (cursor != null)
		{
			try 
			{
				cursor.close();
			}
			catch(Exception e)
			{
				Debug.e(TAG, "close cursor failed!");
			}
		}
	}
	
	/**
	 * Closes the helper through the Closeable overload, which closes any database it opened.
	 */
	public void close()
	{
		close(dbHelper);
	}
	
	// 解析String值
	public static String getString(Cursor cur, String column)
	{
		// Returns null when the cursor or column name is null or the column is absent from the
		// result set.
		if (cur != null && column != null)
		{
			int index = cur.getColumnIndex(column);
			if (index != -1)
			{
				return cur.getString(index);
			}
		}
		return null;
	}
	
	// 解析int值
	public static int getInt(Cursor cur, String column)
	{
		// The 0 fallback cannot be told apart from a stored 0; the long, float and double readers
		// below fall back the same way.
		if (cur != null && column != null)
		{
			int index = cur.getColumnIndex(column);
			if (index != -1)
			{
				return cur.getInt(index);
			}
		}
		return 0;
	}
	
	// 解析long值
	public static long getLong(Cursor cur, String column)
	{
		if (cur != null && column != null)
		{
			int index = cur.getColumnIndex(column);
			if (index != -1)
			{
				return cur.getLong(index);
			}
		}
		return 0;
	}
	
	// 解析float值
	public static float getFloat(Cursor cur, String column)
	{
		if (cur != null && column != null)
		{
			int index = cur.getColumnIndex(column);
			if (index != -1)
			{
				return cur.getFloat(index);
			}
		}
		return 0;
	}
	
	// 解析double值
	public static double getDouble(Cursor cur, String column)
	{
		if (cur != null && column != null)
		{
			int index = cur.getColumnIndex(column);
			if (index != -1)
			{
				return cur.getDouble(index);
			}
		}
		return 0;
	}
	
	// 解析byte[]
	public static byte[] getBytes(Cursor cur, String column)
	{
		if (cur != null && column != null)
		{
			int index = cur.getColumnIndex(column);
			if (index != -1)
			{
				return cur.getBlob(index);
			}
		}
		return null;
	}
}
