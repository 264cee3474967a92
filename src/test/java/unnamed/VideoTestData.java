package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;

import com.telrovik.screenrecorder.Host;
import com.telrovik.screenrecorder.model.Video;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayer;

/**
 * Stored videos for the video tests, and the reset of the singletons
 * between them.
 */
public final class VideoTestData {

    private VideoTestData() {
    }

    /** A clip in the app's video folder, stored as a Video row through DaoUtil. */
    public static Video store(Context context, String clip, String name, long id) {
        Video video = new Video();
        video.id = id;
        video.path = FileUtil.getVideoDir(context) + name;
        video.name = name;
        video.size = Host.placeClip(clip, video.path).length();
        video.duration = (int) Host.durationMs(video.path);
        video.dateAdded = id;
        DaoUtil.insertVideo(context, video);
        return video;
    }

    /** The list laid out on a phone-sized screen, so its rows are child views. */
    public static ListView layOut(ListView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    /** A column of the video's row, null when there is no such row. */
    public static String column(Context context, Video video, String name) {
        Cursor cursor = DatabaseManager.getInstance(context).query("Video", null, "video_id=?", new String[]{String.valueOf(video.id)}, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndexOrThrow(name)) : null;
        } finally {
            cursor.close();
        }
    }

    /** The file a MediaStore uri stands for. */
    public static String pathOf(Context context, Uri uri) {
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)) : null;
        } finally {
            cursor.close();
        }
    }

    /** Drops the singletons that keep the last test's Application. */
    public static void reset() throws Exception {
        JCVideoPlayer.releaseAllVideos();
        JCVideoPlayer.setJcUserAction(null);
        PermissionChecker.getInstance(RuntimeEnvironment.getApplication()).removeSuspension();
        ShadowLooper.idleMainLooper();
        for (Class<?> type : new Class<?>[]{PermissionChecker.class, DatabaseManager.class, DatabaseHelper.class}) {
            Field field = type.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
    }
}
