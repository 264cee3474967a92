/*
 * Reads Video entities from a content provider through the application context. loadVideo queries
 * a Uri with all columns, maps the first row with videoFromCursor and closes the cursor.
 * getInstance keeps one shared loader.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.telrovik.screenrecorder.model.Video;

public class VideoLoader {
    private volatile static VideoLoader instance;
    private Context context;

    private VideoLoader(Context context) {
        this.context = context;
    }

    /**
     * Returns null when the resolver or the cursor is null, or when there are no rows. Only the
     * first row is read.
     */
    public Video loadVideo(Uri uri) {
        Cursor cursor = query(uri, null, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                try {
                    return videoFromCursor(cursor);
                } finally {
                    cursor.close();
                }
            }
            cursor.close();
        }
        return null;
    }

    public static VideoLoader getInstance(Context context) {
        // Takes the class lock on every call, so creation happens once at the cost of locking on
        // each lookup.
        synchronized (VideoLoader.class) {
            if (instance == null) {
                instance = new VideoLoader(context.getApplicationContext());
            }
            return instance;
        }
    }

    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        ContentResolver contentResolver = context.getContentResolver();
        if (contentResolver != null) {
            return contentResolver.query(uri, projection, selection, selectionArgs, sortOrder);
        }
        return null;
    }

    /**
     * Reads the cursor's current row, which the caller must position. Every column is required,
     * because getColumnIndexOrThrow throws IllegalArgumentException when one such as duration is
     * absent.
     */
    public Video videoFromCursor(Cursor cursor) {
        Video entity = new Video();
        entity.id = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID));
        entity.path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
        entity.duration = cursor.getInt(cursor.getColumnIndexOrThrow("duration"));
        entity.size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE));
        entity.dateAdded = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_ADDED));
        entity.dateModified = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_MODIFIED));
        return entity;
    }
}
