/*
 * Drives the screenshot flow from end to end with native graphics. The flow starts with a press on
 * the float menu's fourth slot or on the notification's shot button, goes through the capture
 * prompt, and ends with a frame drawn into the mirrored surface. LatestImageOnce sits in the
 * host's ImageReader: it keeps the surface it hands out, and it gives up an image only after
 * capture() flags a posted frame, so the test decides when the screen has pixels. setUp registers
 * the service's binder before MainActivity is built, and tearDown takes down the activity, the
 * service and the floating window. Results are read from DaoUtil's Picture rows and from the
 * intents that were started.
 */
package unnamed;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.display.DisplayManagerGlobal;
import android.media.Image;
import android.media.ImageReader;
import android.view.Display;
import android.view.Surface;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.screen3recorder.me.R;
import com.telrovik.screenrecorder.Host;
import com.telrovik.screenrecorder.MainActivity;
import com.telrovik.screenrecorder.model.Picture;
import com.telrovik.screenrecorder.model.Video;
import com.telrovik.screenrecorder.services.ScreenRecordService;
import com.telrovik.screenrecorder.ui.RecordingCompletedActivity;
import com.telrovik.screenrecorder.ui.ScreenRecordPermissionPromptActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNativeImageReader;
import org.robolectric.shadows.ShadowSettings;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A screenshot from the float menu or the notification becomes an image file with the
 * screen's pixels, a Picture row, the completed screen and a refreshed Pictures tab.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ScreenshotTest.LatestImageOnce.class, Host.PendingIntents.class})
public class ScreenshotTest {

    /**
     * The host's ImageReader: the stock acquireLatestImage never returns under Robolectric, and
     * the next image is there only once the screen has posted a new frame.
     */
    @Implements(value = ImageReader.class, isInAndroidSdk = false, callNativeMethodsByDefault = true)
    public static class LatestImageOnce extends ShadowNativeImageReader {
        /** The surface the app mirrors the screen into. */
        static Surface surface;
        /**
         * Set by capture() after it posts a frame and cleared by each image handed out; it is
         * static and shared with the test, so setUp resets it for every test.
         */
        static boolean framePosted;
        @RealObject
        ImageReader reader;

        @Implementation
        protected Image acquireLatestImage() {
            // Returning null means no frame yet to the code under test; the flag is cleared before
            // the image is taken, so one posted frame serves one acquire and a later screenshot
            // must post its own.
            if (!framePosted) {
                return null;
            }
            framePosted = false;
            return reader.acquireNextImage();
        }

        @Implementation
        @Override
        protected Surface getSurface() {
            // Keeps the surface handed to the app so capture() can draw on the very surface the
            // screen is mirrored into; a later call overwrites it, so the last call wins.
            return surface = super.getSurface();
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<ScreenRecordService> service;
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() {
        // The static flag would otherwise survive from the previous test and serve a stale frame
        // at once.
        LatestImageOnce.framePosted = false;
        Host.mountStorage(1000);
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The OS runs the service MainActivity starts and hands its binder to whoever binds.
        service = Robolectric.buildService(ScreenRecordService.class).create();
        // Must come before MainActivity is built, so that a bind made during its setup receives
        // this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ScreenRecordService.class), service.get().onBind(null));
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs the work posted during activity setup before any test presses anything.
        ShadowLooper.idleMainLooper();
    }

    @After
    public void tearDown() {
        // The activity is torn down first, while the service it binds to still exists.
        main.pause().stop().destroy();
        service.destroy();
        // The floating window is held by a singleton, so it is removed here or it would carry over
        // into the next test.
        FloatWindowManager.getInstance(app).removeSuspension();
        Host.newProcess();
    }

    @Test
    public void floatMenuScreenshotSavesTheScreenAsAPicture() throws Exception {
        ViewGroup slots = FloatWindowManager.getInstance(app).getMenuView().findViewById(R.id.item_layout);
        // The fourth slot of the float menu is the screenshot action; the last test presses the
        // same index.
        slots.getChildAt(3).performClick();
        grantCapture();
        Picture picture = capture();

        // decodeFile would need java.io opened to Robolectric's native graphics; the bytes are the same.
        Bitmap saved = BitmapFactory.decodeStream(new ByteArrayInputStream(Files.readAllBytes(new File(picture.uri).toPath())));
        // The saved image is as wide as the screen, so the capture was not cropped or scaled down.
        assertEquals(ScreenUtils.getScreenWidth(app), saved.getWidth());
        // The point 20,20 lies inside the 48x48 red square that capture() draws at the top-left,
        // and the bottom-right point checks the blue fill, so both ends of the frame were saved.
        assertColor(Color.RED, saved.getPixel(20, 20));
        assertColor(Color.BLUE, saved.getPixel(saved.getWidth() - 20, saved.getHeight() - 20));
        assertEquals(new File(picture.uri).getName(), picture.displayName);
        // The completed screen is asked for with this picture and the Pictures tab lists it.
        Intent completed = PictureFixture.nextStarted(RecordingCompletedActivity.class);
        assertTrue(completed.getBooleanExtra("isPic", false));
        assertEquals(picture.uri, ((Picture) completed.getParcelableExtra("pic")).uri);
        // Exactly one picture exists, so one adapter row shows the Pictures tab was refreshed
        // after the save.
        assertEquals(1, PictureFixture.pictureList(main.get()).getAdapter().getCount());
    }

    @Test
    public void notificationScreenshotSavesAPicture() throws Exception {
        tapNotification(R.id.iv_shot);
        grantCapture();
        Picture picture = capture();

        // A non-empty file is enough here; the pixel content is checked by the float menu test.
        assertTrue(new File(picture.uri).length() > 0);
        assertEquals(picture.uri, ((Picture) PictureFixture.nextStarted(RecordingCompletedActivity.class).getParcelableExtra("pic")).uri);
    }

    @Test
    @Config(shadows = {Host.Encoder.class, Host.Scanner.class})
    public void withoutOverlaysTheNotificationRecordsAndShootsToBothCompletedScreens() throws Exception {
        // The user has not allowed overlays, so there is no floating button.
        FloatWindowManager.getInstance(app).removeSuspension();
        // Overlays are refused after the window is removed, so the notification is the only way
        // in.
        ShadowSettings.setCanDrawOverlays(false);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Host.installMediaStore();
        tapNotification(R.id.iv_recording_start);
        grantCapture();
        // The capture was allowed when the recording started, so the shot below calls no
        // grantCapture of its own.
        assertTrue(RecorderManager.getInstance(app).isRecording());

        tapNotification(R.id.iv_shot);
        Picture picture = capture();
        Intent shot = PictureFixture.nextStarted(RecordingCompletedActivity.class);
        assertEquals(picture.uri, ((Picture) shot.getParcelableExtra("pic")).uri);
        // Building the completed screen from this intent shows that it accepts the picture extra
        // rather than finishing at once.
        assertFalse(Robolectric.buildActivity(RecordingCompletedActivity.class, shot).setup().get().isFinishing());

        // After this tap a Video row and a second completed screen are expected; the row shows up
        // late, so the loop polls for up to 10 s of real time and idles the main looper on each
        // pass.
        tapNotification(R.id.iv_main);
        long deadline = System.currentTimeMillis() + 10000;
        while (DaoUtil.getVideos(app).isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // If the deadline passed with no row, get(0) throws and the test fails here.
        Video video = DaoUtil.getVideos(app).get(0);
        Intent recorded = PictureFixture.nextStarted(RecordingCompletedActivity.class);
        assertEquals(video.path, ((Video) recorded.getParcelableExtra("video")).path);
        assertFalse(Robolectric.buildActivity(RecordingCompletedActivity.class, recorded).setup().get().isFinishing());
    }

    @Test
    public void eachScreenshotWaitsForALateFrameAndLeavesNoMirrorBehind() throws Exception {
        ViewGroup slots = FloatWindowManager.getInstance(app).getMenuView().findViewById(R.id.item_layout);
        slots.getChildAt(3).performClick();
        grantCapture();
        // No frame comes: the first try and fifteen retries, 300 ms apart, then it fails.
        ShadowLooper.idleMainLooper(400 + 300 * 16, TimeUnit.MILLISECONDS);
        // The failed screenshot leaves no Picture row.
        assertTrue(DaoUtil.getPictures(app).isEmpty());

        Thread.sleep(300); // the menu ignores a second tap within 300 ms
        slots.getChildAt(3).performClick();
        // The frame comes only after the first try of this screenshot found none.
        ShadowLooper.idleMainLooper(400 + 300, TimeUnit.MILLISECONDS);
        capture();
        // Only the default display is left, so the virtual display made for each screenshot, the
        // failed one included, was released.
        assertArrayEquals("no mirror left behind", new int[]{Display.DEFAULT_DISPLAY}, DisplayManagerGlobal.getInstance().getDisplayIds());
    }

    /** A tap on a button of the service's ongoing notification (id 1000). */
    private void tapNotification(int id) {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The service posts its notification under id 1000.
        Notification notification = shadowOf(nm).getNotification(1000);
        // The notification's RemoteViews are inflated into a throwaway parent so its button can be
        // clicked as a user would; the looper idle afterwards runs what the click sends.
        notification.contentView.apply(app, new FrameLayout(app)).findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** After the user's press: the capture prompt opens and the user allows the capture. */
    private void grantCapture() {
        // Idles first so that the prompt start posted by the press is recorded before it is
        // fetched.
        ShadowLooper.idleMainLooper();
        Intent ask = PictureFixture.nextStarted(ScreenRecordPermissionPromptActivity.class);
        Activity prompt = Robolectric.buildActivity(ScreenRecordPermissionPromptActivity.class, ask).setup().get();
        prompt.findViewById(R.id.btn_confirm).performClick();
        Host.grantCapture(prompt);
        ShadowLooper.idleMainLooper();
    }

    /**
     * The screen (blue with a red corner) is mirrored into the app's surface, and the one saved
     * picture's row is returned.
     */
    private Picture capture() throws Exception {
        // 400 ms let the first capture attempt run; by then the app has asked for the reader's
        // surface, which LatestImageOnce.surface holds, and that attempt finds no frame.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        Canvas canvas = LatestImageOnce.surface.lockHardwareCanvas();
        canvas.drawColor(Color.BLUE);
        Paint red = new Paint();
        red.setColor(Color.RED);
        canvas.drawRect(0, 0, 48, 48, red);
        LatestImageOnce.surface.unlockCanvasAndPost(canvas);
        // The flag is set only after unlockCanvasAndPost has queued the frame, so acquireNextImage
        // has an image to return.
        LatestImageOnce.framePosted = true;

        // 300 ms reach the next retry, which now gets the frame.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        // Saving may finish outside the main looper, so real time is polled with short sleeps for
        // up to 10 s, and the looper is idled on each pass to run what the save posts.
        long deadline = System.currentTimeMillis() + 10000;
        List<Picture> pictures = DaoUtil.getPictures(app);
        while (pictures.isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            pictures = DaoUtil.getPictures(app);
        }
        // Exactly one row is required, so a repeated save fails the test.
        assertEquals(1, pictures.size());
        return pictures.get(0);
    }

    private static void assertColor(int expected, int actual) {
        // Sums the absolute differences of the red, green and blue channels and ignores alpha; for
        // example, expected 255,0,0 against 250,6,3 gives 5+6+3 = 14 < 30, which passes and leaves
        // room for small shifts in the saved pixels.
        int diff = Math.abs(Color.red(expected) - Color.red(actual)) + Math.abs(Color.green(expected) - Color.green(actual))
                + Math.abs(Color.blue(expected) - Color.blue(actual));
        assertTrue(String.format("expected #%08x, got #%08x", expected, actual), diff < 30);
    }
}
