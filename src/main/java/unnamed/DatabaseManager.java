/*
 * Wraps one shared writable SQLite database in query, insert, update and delete calls. Each call
 * catches any exception and reports failure through its return value instead. The single instance
 * opens the database through DatabaseHelper when it is first built, so that first call may do disk
 * work and run table creation.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseManager {

	private static volatile DatabaseManager instance;
	private Context context;
	private SQLiteOpenHelper helper;
	private SQLiteDatabase database;

	private DatabaseManager(Context context) {
		this.context = context;
		helper = DatabaseHelper.getInstance(context);
		// Opened once here and kept for the life of the instance; no method here reopens it.
		database = helper.getWritableDatabase();
	}

	public static DatabaseManager getInstance(Context context) {
		if (instance == null) {
			synchronized (DatabaseManager.class) {
				if (instance == null) {
					instance = new DatabaseManager(context.getApplicationContext());
				}
			}
		}

		return instance;
	}

	/**
	 * Returns null if the query throws, so callers must check for null and must close any cursor
	 * they get.
	 */
	public Cursor query(String tableName, String[] columns, String selection, String[] selectionArgs,
	                    String sortOrder) {
		Cursor cursor = null;
		try {
			cursor = database.query(tableName, columns, selection, selectionArgs, null, null, sortOrder);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return cursor;
	}

	public int delete(String tableName, String whereClause, String[] whereArgs) {
		int delCount = 0;
		try {
			delCount = database.delete(tableName, whereClause, whereArgs);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return delCount;
	}

	/**
	 * Returns the new row ID, or -1 when SQLite reports failure or an exception is caught.
	 */
	public long insert(String tableName, String nullColumnHack, ContentValues values) {
		long row = -1;
		try {
			row = database.insert(tableName, nullColumnHack, values);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return row;
	}

	/**
	 * Returns -1 on an exception, which callers can tell apart from 0 rows matched; delete returns
	 * 0 in both cases.
	 */
	public int update(String tableName, ContentValues values, String whereClause, String[] whereArgs) {
		int updateCount = -1;
		try {
			updateCount = database.update(tableName, values, whereClause, whereArgs);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return updateCount;
	}

}
