/*
 * Creates the local SQLite database that holds picture and video records, and builds both tables
 * the first time the database is opened. A single shared helper is handed out through getInstance,
 * and DatabaseManager uses it to open the writable database.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseHelper extends SQLiteOpenHelper {
	private static final String TAG = "DatabaseHelper";

	/**
	 * Volatile so that the double-checked lock in getInstance hands a fully built helper to other
	 * threads.
	 */
	private static volatile DatabaseHelper instance;

	private static final String NAME = "ScreenDB";
	private static final int VERSION = 1;
	private static final String CREATE_TABLE_PICTURE = "CREATE TABLE Picture (_id INTEGER PRIMARY KEY AUTOINCREMENT,picture_id TEXT,url TEXT,display_name TEXT,size INTEGER,mime_type TEXT,description TEXT,date_added INTEGER,date_modified INTEGER,is_delete INTEGER,favorite INTEGER,field_1 TEXT,field_2 TEXT,field_3 TEXT );";
	private static final String CREATE_TABLE_VIDEO = "CREATE TABLE Video (_id INTEGER PRIMARY KEY AUTOINCREMENT,video_id TEXT,url TEXT,display_name TEXT,mime_type TEXT,description TEXT,size INTEGER,duration INTEGER,date_added INTEGER,date_modified INTEGER,is_delete INTEGER,favorite INTEGER,field_1 TEXT,field_2 TEXT,field_3 TEXT );";

	public DatabaseHelper(Context context) {
		super(context, NAME, null, VERSION);
	}

	/**
	 * Only the first caller's context is kept; every later call returns that same helper, whatever
	 * context it passes.
	 */
	protected static DatabaseHelper getInstance(Context context) {
		if (instance == null) {
			synchronized (DatabaseHelper.class) {
				if (instance == null) {
					instance = new DatabaseHelper(context);
				}
			}
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		Log.d(TAG, "onCreate()");
		// SQLiteOpenHelper calls this only when the database file is first created, so both tables
		// exist before any query runs.
		database.execSQL(CREATE_TABLE_VIDEO);
		database.execSQL(CREATE_TABLE_PICTURE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d(TAG, "onUpgrade() oldVersion = " + oldVersion + "  newVersion = " + newVersion);
	}
}
