package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.telrovik.screenrecorder.model.Picture;

import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared by the picture tests: screenshots saved the way ScreenShotManager saves them, the
 * Pictures tab's list and started activities.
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

    /** The next started activity views the picture's file through a content Uri a viewer may read. */
    public static void assertViewIntent(Picture picture) throws IOException {
        Intent view = nextIntent();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/*", view.getType());
        assertEquals("content", view.getData().getScheme());
        assertEquals(new File(picture.uri).getName(), view.getData().getLastPathSegment());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (ParcelFileDescriptor file = RuntimeEnvironment.getApplication().getContentResolver().openFileDescriptor(view.getData(), "r")) {
            assertEquals(new File(picture.uri).length(), file.getStatSize());
        }
    }

    /** The next started activity, unwrapped from a chooser. */
    public static Intent nextIntent() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        return Intent.ACTION_CHOOSER.equals(intent.getAction())
                ? (Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
    }
}
