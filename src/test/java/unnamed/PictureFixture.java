package unnamed;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.telrovik.screenrecorder.model.Picture;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared by the picture tests: screenshots saved the way ScreenShotManager saves them, the
 * Pictures tab's list, started activities, and a fresh process state between tests.
 */
public final class PictureFixture {

    private PictureFixture() {
    }

    /** A JPEG in the app's screenshot folder and its Picture row (mediaId -1, as a screenshot's). */
    public static Picture screenshot(Context context, String fileName, long dateAdded) throws IOException {
        File file = new File(FileUtil.getScreenshotDir(context), fileName);
        ImageIO.write(new BufferedImage(32, 48, BufferedImage.TYPE_INT_RGB), "jpg", file);
        Picture picture = new Picture();
        picture.uri = file.getPath();
        picture.displayName = file.getName();
        picture.size = file.length();
        picture.dateAdded = dateAdded;
        DaoUtil.insertPicture(context, picture);
        return picture;
    }

    /**
     * The device's MediaStore, which has not indexed the app's screenshots: queries find no row
     * and deletes remove none.
     */
    public static void installMediaStore() {
        Robolectric.setupContentProvider(EmptyMediaStore.class, MediaStore.AUTHORITY);
    }

    public static class EmptyMediaStore extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return new MatrixCursor(new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA});
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The Pictures tab's list in the activity's views, or null. */
    public static ListView pictureList(Activity activity) {
        return find(activity.getWindow().getDecorView());
    }

    private static ListView find(View view) {
        if (view instanceof ListView && ((ListView) view).getAdapter() instanceof PictureListAdapter) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The next started activity of the given class, skipping others. */
    public static Intent nextStarted(Class<? extends Activity> type) {
        Intent intent;
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (intent != null && (intent.getComponent() == null
                || !type.getName().equals(intent.getComponent().getClassName())));
        assertNotNull("no " + type.getSimpleName() + " started", intent);
        return intent;
    }

    /** Forgets the activities started so far. */
    public static void clearStarted() {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
        }
    }

    /** The next started activity, unwrapped from a chooser. */
    public static Intent nextIntent() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        return Intent.ACTION_CHOOSER.equals(intent.getAction())
                ? (Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
    }

    /**
     * Process state outlives Robolectric's per-test Application: drops the app's singletons (they
     * hold the old Application, its database and windows) and the event bus with their
     * subscriptions.
     */
    public static void reset() throws Exception {
        PermissionChecker.getInstance(RuntimeEnvironment.getApplication()).removeSuspension();
        Field database = DatabaseHelper.class.getDeclaredField("instance");
        database.setAccessible(true);
        if (database.get(null) != null) {
            ((DatabaseHelper) database.get(null)).close();
        }
        for (Class<?> type : new Class<?>[]{RecorderManager.class, ScreenShotManager.class, PermissionChecker.class,
                NotificationHelper.class, DatabaseManager.class, DatabaseHelper.class, CountdownManager.class,
                OverlayManager.class, CameraWindowManager.class, ScreenRecorder.class}) {
            setStatic(type, "instance", null);
        }
        Field holder = RecorderManager.class.getDeclaredField("projectionHolder");
        holder.setAccessible(true);
        ((RecorderManager.MediaProjectionHolder) holder.get(null)).projection = null;
        setStatic(EventBus.class, "defaultInstance", null);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
