/*
 * Reads and writes Video and Picture rows through DatabaseManager. getVideos and getPictures read
 * every row whose is_delete is 0 and map each row with cursorToVideo or cursorToPicture. Rows
 * whose file no longer exists are deleted from the table during the same scan, so listing also
 * prunes stale entries. insert picks insertVideo or insertPicture by the object's class; these
 * copy fields into ContentValues and report success when the insert id is not -1.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.telrovik.screenrecorder.model.Picture;
import com.telrovik.screenrecorder.model.Video;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DaoUtil {
   public static List<Video> getVideos(Context context) {
      List<Video> videos = new ArrayList<>();
      DatabaseManager db = DatabaseManager.getInstance(context);
      Cursor query = null;
      try {
         // Only rows whose is_delete is 0 are listed; a row flagged 1 is skipped without being
         // checked or removed.
         query = db.query("Video", null, "is_delete=?", new String[]{String.valueOf(0)}, null);
         // A null or empty cursor leaves the list empty.
         if (query != null && query.getCount() > 0) {
            for(query.moveToFirst(); !query.isAfterLast(); query.moveToNext()) {
               Video video = cursorToVideo(query);
               if (isVideoInvalid(video)) {
                  // The row is removed by video_id, the same column cursorToVideo reads id
                  // from.
                  db.delete("Video", "video_id=?", new String[]{String.valueOf(video.id)});
               } else {
                  // Only rows whose file exists reach the returned list, in cursor order.
                  videos.add(video);
               }
            }
         }
      } catch (Exception e) {
      }
      // Reached after success or after a swallowed exception. Any failure, such as a missing
      // column in cursorToVideo, ends the scan and returns the videos gathered so far.
      if (query != null) {
         query.close();
      }
      return videos;
   }

   public static List<Picture> getPictures(Context context) {
      List<Picture> pictures = new ArrayList<>();
      DatabaseManager db = DatabaseManager.getInstance(context);
      Cursor query = null;
      try {
         query = db.query("Picture", null, "is_delete=?", new String[]{String.valueOf(0)}, null);
         if (query != null && query.getCount() > 0) {
            for(query.moveToFirst(); !query.isAfterLast(); query.moveToNext()) {
               Picture picture = cursorToPicture(query);
               if (isPictureInvalid(picture)) {
                  // mediaId holds the row's _id (cursorToPicture), so the row is removed by _id.
                  db.delete("Picture", "_id=?", new String[]{String.valueOf(picture.mediaId)});
               } else {
                  pictures.add(picture);
               }
            }
         }
      } catch (Throwable e) {
      }
      // Unlike getVideos, this catches Throwable, so errors as well as exceptions end the scan
      // quietly with the pictures gathered so far.
      if (query != null) {
         query.close();
      }
      return pictures;
   }

   public static Picture cursorToPicture(Cursor cursor) {
      Picture picture = new Picture();
      // getColumnIndexOrThrow throws IllegalArgumentException when a column is absent, so the
      // cursor must carry all thirteen columns read here.
      picture.mediaId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
      picture.uri = cursor.getString(cursor.getColumnIndexOrThrow("url"));
      picture.displayName = cursor.getString(cursor.getColumnIndexOrThrow("display_name"));
      picture.size = cursor.getLong(cursor.getColumnIndexOrThrow("size"));
      picture.mimeType = cursor.getString(cursor.getColumnIndexOrThrow("mime_type"));
      picture.description = cursor.getString(cursor.getColumnIndexOrThrow("description"));
      picture.dateAdded = cursor.getLong(cursor.getColumnIndexOrThrow("date_added"));
      picture.dateModified = cursor.getLong(cursor.getColumnIndexOrThrow("date_modified"));
      picture.deleted = cursor.getInt(cursor.getColumnIndexOrThrow("is_delete"));
      picture.favorite = cursor.getInt(cursor.getColumnIndexOrThrow("favorite"));
      picture.extra1 = cursor.getString(cursor.getColumnIndexOrThrow("field_1"));
      picture.extra2 = cursor.getString(cursor.getColumnIndexOrThrow("field_2"));
      picture.extra3 = cursor.getString(cursor.getColumnIndexOrThrow("field_3"));
      return picture;
   }

   /**
    * Same as cursorToPicture for videos; id comes from the video_id column.
    */
   public static Video cursorToVideo(Cursor cursor) {
      Video video = new Video();
      video.id = cursor.getLong(cursor.getColumnIndexOrThrow("video_id"));
      video.path = cursor.getString(cursor.getColumnIndexOrThrow("url"));
      video.name = cursor.getString(cursor.getColumnIndexOrThrow("display_name"));
      video.mimeType = cursor.getString(cursor.getColumnIndexOrThrow("mime_type"));
      video.description = cursor.getString(cursor.getColumnIndexOrThrow("description"));
      video.size = cursor.getLong(cursor.getColumnIndexOrThrow("size"));
      video.duration = cursor.getInt(cursor.getColumnIndexOrThrow("duration"));
      video.dateAdded = cursor.getLong(cursor.getColumnIndexOrThrow("date_added"));
      video.dateModified = cursor.getLong(cursor.getColumnIndexOrThrow("date_modified"));
      video.deleted = cursor.getInt(cursor.getColumnIndexOrThrow("is_delete"));
      video.favorite = cursor.getInt(cursor.getColumnIndexOrThrow("favorite"));
      video.extra1 = cursor.getString(cursor.getColumnIndexOrThrow("field_1"));
      video.extra2 = cursor.getString(cursor.getColumnIndexOrThrow("field_2"));
      video.extra3 = cursor.getString(cursor.getColumnIndexOrThrow("field_3"));
      return video;
   }

   /**
    * Dispatch on runtime type: a Video goes to insertVideo, a Picture to insertPicture, and
    * anything else, including null, returns false without touching the database.
    */
   public static boolean insert(Context context, Object object) {
      if (object instanceof Video) {
         return insertVideo(context, (Video) object);
      }
      return object instanceof Picture ? insertPicture(context, (Picture) object) : false;
   }

   /**
    * True when at least one row was deleted; a selection that matches nothing gives false.
    */
   public static boolean deleteRecord(Context context, String tableName, String selection, String[] selectionArgs) {
      return DatabaseManager.getInstance(context).delete(tableName, selection, selectionArgs) > 0;
   }

   /**
    * True when at least one row was updated; false when whereClause matches no row.
    */
   public static boolean updateRecord(Context context, String tableName, ContentValues values, String whereClause, String[] whereArgs) {
      return DatabaseManager.getInstance(context).update(tableName, values, whereClause, whereArgs) > 0;
   }

   /**
    * A video is valid only if it is non-null, has a non-empty path and a file exists at that path.
    * Any exception while checking, such as a SecurityException from File.exists, counts as
    * invalid.
    */
   private static boolean isVideoInvalid(Video video) {
      boolean invalid = true;
      if (video == null) {
         return true;
      }
      try {
         // Example: path "/sdcard/a.mp4" whose file was removed gives exists() false, so getVideos
         // treats the row as invalid and deletes it.
         if (!TextUtils.isEmpty(video.path) && new File(video.path).exists()) {
            invalid = false;
         }
         return invalid;
      } catch (Exception e) {
         return true;
      }
   }

   /**
    * Same rule as isVideoInvalid, applied to the picture's uri, which is used here as a plain file
    * path.
    */
   private static boolean isPictureInvalid(Picture picture) {
      boolean invalid = true;
      if (picture == null) {
         return true;
      }
      try {
         if (!TextUtils.isEmpty(picture.uri) && new File(picture.uri).exists()) {
            invalid = false;
         }
         return invalid;
      } catch (Exception e) {
         return true;
      }
   }

   public static boolean insertPicture(Context context, Picture picture) {
      ContentValues values = new ContentValues();
      values.put("picture_id", Long.valueOf(picture.mediaId));
      values.put("url", picture.uri);
      values.put("display_name", picture.displayName);
      values.put("size", Long.valueOf(picture.size));
      values.put("mime_type", picture.mimeType);
      values.put("description", picture.description);
      values.put("date_added", Long.valueOf(picture.dateAdded));
      values.put("date_modified", Long.valueOf(picture.dateModified));
      values.put("is_delete", Integer.valueOf(picture.deleted));
      values.put("favorite", Integer.valueOf(picture.favorite));
      values.put("field_1", picture.extra1);
      values.put("field_2", picture.extra2);
      values.put("field_3", picture.extra3);
      // Starts at -1 so the result reads as failure unless insert returns a real row id.
      long pictureId = -1;
      try {
         pictureId = DatabaseManager.getInstance(context).insert("Picture", null, values);
         if (pictureId != -1) {
            Log.d("DaoUtil", "insert picture success");
         } else {
            Log.d("DaoUtil", "insert picture failed");
         }
      } catch (Exception e) {
         // An exception from the database is logged and reported as false rather than thrown to
         // the caller.
         e.printStackTrace();
         Log.d("DaoUtil", "insert picture failed");
         return false;
      }
      return pictureId != -1;
   }

   /**
    * Same as insertPicture for the Video table, adding duration and storing id in video_id.
    */
   public static boolean insertVideo(Context context, Video video) {
      ContentValues values = new ContentValues();
      values.put("video_id", Long.valueOf(video.id));
      values.put("url", video.path);
      values.put("display_name", video.name);
      values.put("mime_type", video.mimeType);
      values.put("description", video.description);
      values.put("size", Long.valueOf(video.size));
      values.put("duration", Integer.valueOf(video.duration));
      values.put("date_added", Long.valueOf(video.dateAdded));
      values.put("date_modified", Long.valueOf(video.dateModified));
      values.put("is_delete", Integer.valueOf(video.deleted));
      values.put("favorite", Integer.valueOf(video.favorite));
      values.put("field_1", video.extra1);
      values.put("field_2", video.extra2);
      values.put("field_3", video.extra3);
      long videoId = -1;
      try {
         videoId = DatabaseManager.getInstance(context).insert("Video", null, values);
         if (videoId != -1) {
            Log.d("DaoUtil", "insert video success");
         } else {
            Log.d("DaoUtil", "insert video failed");
         }
      } catch (Exception e) {
         e.printStackTrace();
         Log.d("DaoUtil", "insert video failed");
         return false;
      }
      return videoId != -1;
   }
}
