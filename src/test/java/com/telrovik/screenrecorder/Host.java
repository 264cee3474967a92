package com.telrovik.screenrecorder;

import android.app.Activity;
import android.app.PendingIntent;
import android.compat.Compatibility;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import unnamed.CameraWindowManager;
import unnamed.CountdownManager;
import unnamed.DatabaseHelper;
import unnamed.DatabaseManager;
import unnamed.NotificationHelper;
import unnamed.OverlayManager;
import unnamed.FloatWindowManager;
import unnamed.RecorderManager;
import unnamed.ScreenRecorder;
import unnamed.ScreenShotManager;
import unnamed.VideoLoader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the device and OS give the app, played for tests: a fresh process, mounted storage, the
 * screen-capture grant, the encoder's output file and the media scanner with its MediaStore rows.
 */
public final class Host {

    /** Files the media scanner has seen; a row's id is its index + 1. */
    static final List<String> scanned = new ArrayList<>();

    private Host() {
    }

    /**
     * Static state as a fresh app process has it. Robolectric makes a new Application for each
     * test but keeps static fields: the app's singletons (holding the old Application, its
     * database and windows), the default event bus with its subscribers, the kept capture grant
     * and the file provider's roots.
     * Call it after the test has closed its screens.
     */
    public static void newProcess() {
        DatabaseHelper database = ReflectionHelpers.getStaticField(DatabaseHelper.class, "instance");
        if (database != null) {
            database.close();
        }
        for (Class<?> singleton : new Class<?>[]{RecorderManager.class, ScreenRecorder.class, ScreenShotManager.class,
                FloatWindowManager.class, CountdownManager.class, NotificationHelper.class, OverlayManager.class,
                CameraWindowManager.class, VideoLoader.class, DatabaseManager.class, DatabaseHelper.class}) {
            ReflectionHelpers.setStaticField(singleton, "instance", null);
        }
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        ReflectionHelpers.setField(ReflectionHelpers.getStaticField(RecorderManager.class, "projectionHolder"), "projection", null);
        ReflectionHelpers.setStaticField(RecorderManager.class, "resultCode", 0);
        ReflectionHelpers.setStaticField(RecorderManager.class, "permissionData", null);
        try {
            Compatibility.clearOverrides();
        } catch (IllegalStateException noneSet) {
            // no capture was granted
        }
    }

    /** External storage mounted with the given free space (and as much again in use). */
    public static void mountStorage(long availableMb) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        int blocks = (int) (availableMb * 1024 * 1024 / ShadowStatFs.BLOCK_SIZE);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 2 * blocks, blocks, blocks);
    }

    /** The user allows the screen capture that the activity asked for (request 1002). */
    public static void grantCapture(Activity activity) {
        Binder binder = new Binder();
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (proxy, method, args) -> {
                    if ("asBinder".equals(method.getName())) {
                        return binder;
                    }
                    if ("applyVirtualDisplayFlags".equals(method.getName())) {
                        return args[0];
                    }
                    Class<?> type = method.getReturnType();
                    return type == boolean.class ? Boolean.TRUE : type == int.class ? (Object) 0 : null;
                });
        binder.attachInterface(projection, IMediaProjection.class.getName());
        // Robolectric treats "projection needs a callback" as on whatever the target SDK.
        Compatibility.setOverrides(new Compatibility.ChangeConfig(Collections.<Long>emptySet(),
                Collections.singleton(269849258L)));
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent data = new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, binder);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, data);
    }

    /** The user refuses the screen capture. */
    public static void denyCapture(Activity activity) {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
    }

    /** Serves MediaStore rows for the scanned files. */
    public static void installMediaStore() {
        scanned.clear();
        Robolectric.setupContentProvider(MediaProvider.class, "media");
    }

    /** Copies a shipped test clip (clip1s.mp4, clip2s.mp4) to path. */
    public static File placeClip(String clip, String path) {
        File file = new File(path);
        file.getParentFile().mkdirs();
        try (InputStream in = Host.class.getResourceAsStream("/media/" + clip)) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return file;
    }

    /** Duration in ms of the longest track, read from the file. */
    public static long durationMs(String path) {
        try {
            Movie movie = MovieCreator.build(path);
            long ms = 0;
            for (Track track : movie.getTracks()) {
                ms = Math.max(ms, track.getDuration() * 1000 / track.getTrackMetaData().getTimescale());
            }
            return ms;
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    public static void assertDuration(long expectedMs, String path) {
        assertEquals(expectedMs, durationMs(path), 100);
    }

    /** The hardware encoder: each stopped clip is a real one-second MP4 at the path it was given. */
    @Implements(MediaRecorder.class)
    public static class Encoder extends ShadowMediaRecorder {
        @Implementation
        @Override
        protected void stop() {
            super.stop();
            placeClip("clip1s.mp4", getOutputPath());
        }
    }

    /** The system copies a PendingIntent's Intent; Robolectric keeps the caller's object, which later changes reach. */
    @Implements(PendingIntent.class)
    public static class PendingIntents extends ShadowPendingIntent {
        @Implementation
        protected static PendingIntent getBroadcast(Context context, int requestCode, Intent intent, int flags) {
            return ShadowPendingIntent.getBroadcast(context, requestCode, new Intent(intent), flags);
        }
    }

    /** The media scanner: files become MediaStore rows at once. */
    @Implements(MediaScannerConnection.class)
    public static class Scanner {
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                       MediaScannerConnection.OnScanCompletedListener callback) {
            for (String path : paths) {
                scanned.add(path);
                if (callback != null) {
                    callback.onScanCompleted(path, ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, scanned.size()));
                }
            }
        }
    }

    /** MediaStore rows of the scanned files: id, path, duration (videos only) and size read from the file. */
    public static class MediaProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA,
                    "duration", MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DATE_ADDED, MediaStore.MediaColumns.DATE_MODIFIED});
            // One row by id, or the collection's rows whose path is among the selection's values.
            String last = uri.getLastPathSegment();
            for (int id = 1; id <= scanned.size(); id++) {
                String path = scanned.get(id - 1);
                if (last.matches("\\d+") ? id == Integer.parseInt(last)
                        : selectionArgs == null || Arrays.asList(selectionArgs).contains(path)) {
                    File file = new File(path);
                    cursor.addRow(new Object[]{id, path, path.endsWith(".mp4") ? durationMs(path) : null, file.length(),
                            file.lastModified() / 1000, file.lastModified() / 1000});
                }
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "video/mp4";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
