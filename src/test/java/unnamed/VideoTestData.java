package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.VideoView;

import com.telrovik.screenrecorder.Host;
import com.telrovik.screenrecorder.model.Video;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayer;

/**
 * Stored videos for the video tests, their player's view, and what their screens leave open.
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

    /** The VideoView among a player's views. */
    public static VideoView videoView(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            VideoView found = child instanceof VideoView ? (VideoView) child
                    : child instanceof ViewGroup ? videoView((ViewGroup) child) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Releases the player the video library keeps in static fields and takes the floating windows down. */
    public static void closePlayerAndWindows() {
        JCVideoPlayer.releaseAllVideos();
        JCVideoPlayer.setJcUserAction(null);
        FloatWindowManager.getInstance(RuntimeEnvironment.getApplication()).removeSuspension();
        ShadowLooper.idleMainLooper();
    }
}
