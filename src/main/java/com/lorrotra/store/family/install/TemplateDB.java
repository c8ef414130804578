/*
 * Keeps Template objects as rows of one SQLite table keyed by package name, so update progress
 * outlasts the process. save writes every field with replace, inserting a row or overwriting the
 * row for the same package. find and elements read rows back through unpack, which fills a
 * Template built with its no-argument constructor. The column constants, onCreate, save and unpack
 * must stay in step, and any schema change also needs a higher getVersion, whose onUpgrade drops
 * the table and all its data.
 */
package com.lorrotra.store.family.install;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.sollevik.core.Debug;
import com.sollevik.x.XDB;

import java.util.LinkedList;
import java.util.List;

public class TemplateDB extends XDB {
    private static final String TAG = "TemplateDB";

    private static final String TABLE_NAME = "template_updater";

    /**
     * Primary key, so each package has at most one row.
     */
    public static final String PACKAGE_NAME = "package_name"; /* TEXT PRIMARY KEY */
    public static final String CUR_VERSION_CODE = "cur_version_code"; /* INTEGER */
    public static final String NAME = "name"; /* TEXT */
    public static final String DOWNLOAD_URL = "download_url"; /* TEXT */
    public static final String ICON_URL = "icon_url"; /* TEXT */
    public static final String VERSION_CODE = "version_code"; /* INTEGER */
    public static final String DOWNLOAD_ID = "download_id"; /* INTEGER */
    public static final String DST_FILENAME = "dst_filename"; /* TEXT */
    public static final String TOTAL_BYTES = "total_bytes"; /* INTEGER */
    public static final String CUR_BYTES = "cur_bytes"; /* INTEGER */
    public static final String STATE = "state"; /* INTEGER */
    public static final String FLAGS = "flags"; /* INTEGER */
    public static final String ERROR_MESSAGE = "error_message"; /* TEXT */

    public TemplateDB(Context ctx) {
        super(ctx);
    }

    @Override
    protected String getName() {
        return TABLE_NAME;
    }

    @Override
    protected int getVersion() {
        // Raising this number makes onUpgrade discard every saved template.
        return 2;
    }

    @Override
    protected void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_NAME + "(" + PACKAGE_NAME
                + " TEXT PRIMARY KEY," + CUR_VERSION_CODE + " INTEGER," + NAME
                + " TEXT," + DOWNLOAD_URL + " TEXT," + ICON_URL + " TEXT,"
                + VERSION_CODE + " INTEGER," + DOWNLOAD_ID + " INTEGER,"
                + DST_FILENAME + " TEXT," + TOTAL_BYTES + " INTEGER,"
                + CUR_BYTES + " INTEGER," + STATE + " INTEGER," + FLAGS
                + " INTEGER," + ERROR_MESSAGE + " TEXT" + ");");
    }

    @Override
    protected void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Debug.w(TAG, "db: Upgrade database[" + TABLE_NAME
                + "] from version " + oldVersion + " to " + newVersion
                + ", which will destroy all old data.");

        // No migration: old rows are dropped and the table is recreated empty.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");
        onCreate(db);
    }

    /**
     * Returns false when no writable database is available or replace reports -1. replace removes
     * any row with the same package name before inserting, so every save overwrites the whole row.
     */
    public boolean save(Template task) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (db != null) {
            ContentValues values = new ContentValues();

            values.put(PACKAGE_NAME, task.packageName);
            values.put(CUR_VERSION_CODE, task.curVersionCode);
            values.put(NAME, task.name);
            values.put(DOWNLOAD_URL, task.downloadUrl);
            values.put(ICON_URL, task.iconUrl);
            values.put(VERSION_CODE, task.versionCode);
            values.put(DOWNLOAD_ID, task.downloadId);
            values.put(DST_FILENAME, task.dstFilename);
            values.put(TOTAL_BYTES, task.totalBytes);
            values.put(CUR_BYTES, task.curBytes);
            values.put(STATE, task.state);
            values.put(FLAGS, task.flags);
            values.put(ERROR_MESSAGE, task.errorMessage);

            if (db.replace(TABLE_NAME, null, values) != -1) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the number of rows deleted, at most 1 because of the primary key, and 0 when no
     * database is available.
     */
    public int remove(String packageName) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        return (db != null) ? db.delete(TABLE_NAME, PACKAGE_NAME + "=?",
                new String[] { packageName }) : 0;
    }

    public int clear() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // The where clause "1" matches every row while still letting delete report how many it
        // removed.
        return (db != null) ? db.delete(TABLE_NAME, "1", null) : 0;
    }

    /**
     * Returns null when no database is available or no row matches; the finally block closes the
     * cursor even on the early return.
     */
    public Template find(String packageName) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        if (db != null) {
            Cursor cursor = db.query(TABLE_NAME, null, PACKAGE_NAME + "=?",
                    new String[] { packageName }, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    return unpack(cursor);
                }
            } finally {
                close(cursor);
            }
        }

        return null;
    }

    /**
     * Returns every saved template in cursor order: an empty list, not null, when there are no
     * rows or no database.
     */
    public List<Template> elements() {
        List<Template> result = new LinkedList<Template>();

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        if (db != null) {
            Cursor cursor = db.query(TABLE_NAME, null, null, null, null, null,
                    null);
            try {
                while (cursor.moveToNext()) {
                    Template task = unpack(cursor);
                    if (task != null) {
                        result.add(task);
                    }
                }
            } finally {
                close(cursor);
            }
        }

        return result;
    }

    /**
     * If reading a column throws, the error is logged and the Template comes back with the fields
     * read so far, the rest keeping their Template(null) values. errorCount is not stored, so a
     * restored template counts its errors from zero.
     */
    private Template unpack(Cursor cursor) {
        Template task = null;

        try {
            task = new Template();

            task.packageName = getString(cursor, PACKAGE_NAME);
            task.curVersionCode = getInt(cursor, CUR_VERSION_CODE);
            task.name = getString(cursor, NAME);
            task.downloadUrl = getString(cursor, DOWNLOAD_URL);
            task.iconUrl = getString(cursor, ICON_URL);
            task.versionCode = getInt(cursor, VERSION_CODE);
            task.downloadId = getLong(cursor, DOWNLOAD_ID);
            task.dstFilename = getString(cursor, DST_FILENAME);
            task.totalBytes = getLong(cursor, TOTAL_BYTES);
            task.curBytes = getLong(cursor, CUR_BYTES);
            task.state = getInt(cursor, STATE);
            task.flags = getInt(cursor, FLAGS);
            task.errorMessage = getString(cursor, ERROR_MESSAGE);
        } catch (Exception e) {
            Debug.e(TAG, "unpack TemplateInstaller failed!", e);
        }

        return task;
    }
}
