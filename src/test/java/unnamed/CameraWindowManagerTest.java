/*
 * Tests the floating camera preview under Robolectric, with two cameras registered and overlay
 * drawing allowed in setUp. Each test opens MainActivity on its Settings page through
 * openSettingsSwitch. That helper stores the controller and the activity in fields, which tearDown
 * and assertCameraRequested then read. The window is found by scanning the views held by the
 * shadow WindowManager, so null means hidden. The touch helpers dispatch synthetic MotionEvents
 * and idle the main looper after each one, so the window's layout params reflect the gesture.
 * surfaceArrives calls the preview's surface callback directly; that call is what opens a camera
 * in these tests.
 */
package unnamed;

import android.Manifest;
import android.app.Application;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.SystemClock;
import android.support.v7.widget.SwitchCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.screen3recorder.me.R;
import com.telrovik.screenrecorder.Host;
import com.telrovik.screenrecorder.MainActivity;
import com.telrovik.screenrecorder.camera.CameraHandleLayout;
import com.telrovik.screenrecorder.camera.CameraOverlay;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The camera overlay: the settings switch and the float menu's camera slot show and hide
 * the preview window; it drags, resizes within its limits, switches camera and closes.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraWindowManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() {
        // The device's cameras: back (0) and front (1).
        for (int id = 0; id <= 1; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            // The loop id doubles as the facing value, which matches CameraInfo's
            // CAMERA_FACING_BACK (0) and CAMERA_FACING_FRONT (1).
            info.facing = id;
            info.orientation = id == 0 ? 90 : 270;
            ShadowCamera.addCameraInfo(id, info);
        }
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After
    public void tearDown() {
        // The overlay is hidden before the activity is destroyed, so its window and any open
        // camera go away first.
        CameraWindowManager.getInstance(app).hide();
        controller.pause().stop().destroy();
        FloatWindowManager.getInstance(app).removeSuspension();
        Host.newProcess();
    }

    @Test
    public void theSwitchShowsThePreviewAndTheCloseHandleClosesIt() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        SwitchCompat cameraSwitch = openSettingsSwitch();
        cameraSwitch.performClick();
        CameraOverlay window = cameraWindow();
        assertNotNull(window);
        Camera camera = surfaceArrives(window);
        // The preview opens the front camera, id 1, first.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(camera).isPreviewing());

        // Leaving the app and coming back keeps the window and the switch as they were.
        controller.pause().stop().start().resume();
        assertTrue(cameraSwitch.isChecked());
        assertNotNull(cameraWindow());

        // The tap brings up the window's handles before the close handle is used, the same way the
        // switch test checks that its handle is visible.
        tap(window, 30, 30);
        window.findViewById(R.id.close_handle).performClick();
        assertNull(cameraWindow());
        assertTrue(shadowOf(camera).isReleased());
        assertFalse(cameraSwitch.isChecked());
        // A default of true is passed, so reading false proves the preference was written when the
        // window closed.
        assertEquals(false, PreferenceHelper.getPreference(app, "pref_camera_opened", true));
    }

    @Test
    public void theFloatMenuCameraSlotTogglesTheWindowAndTheSwitchFollows() throws InterruptedException {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        SwitchCompat cameraSwitch = openSettingsSwitch();
        // Child 2 of the float menu's item row is the camera slot.
        View slot = ((ViewGroup) FloatWindowManager.getInstance(app).getMenuView().findViewById(R.id.item_layout)).getChildAt(2);
        slot.performClick();
        assertNotNull(cameraWindow());
        assertTrue(cameraSwitch.isChecked());
        // A default of false is passed, so reading true proves the slot wrote the preference.
        assertEquals(true, PreferenceHelper.getPreference(app, "pref_camera_opened", false));

        Thread.sleep(300); // the menu ignores a second tap within 300 ms
        slot.performClick();
        assertNull(cameraWindow());
        assertFalse(cameraSwitch.isChecked());
    }

    @Test
    public void withoutTheCameraPermissionBothWaysAskForIt() throws InterruptedException {
        SwitchCompat cameraSwitch = openSettingsSwitch();
        // The user has refused the camera once: the switch asks again (the first time it goes
        // straight to the window, whose camera then reports the error).
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        cameraSwitch.performClick();
        assertNull(cameraWindow());
        assertFalse(cameraSwitch.isChecked());
        // The settings switch asks with request code 9 and the float menu slot with 199. The two
        // codes let each assertion tell which path made the request.
        assertCameraRequested(9);

        View slot = ((ViewGroup) FloatWindowManager.getInstance(app).getMenuView().findViewById(R.id.item_layout)).getChildAt(2);
        slot.performClick();
        assertNull(cameraWindow());
        assertCameraRequested(199);
    }

    @Test
    public void theWindowDragsWithTheFingerPastA20PxSlop() {
        CameraOverlay window = showWindow();
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
        // The move to 25,25 is 15 px from the down point on each axis, inside the slop, so x stays
        // at 0.
        touch(window, MotionEvent.ACTION_DOWN, 10, 10);
        touch(window, MotionEvent.ACTION_MOVE, 25, 25);
        assertEquals(0, params.x);
        // This move is 60 px across and 80 px down from the down point, so x becomes 60 and y
        // becomes 80 less the status bar height.
        touch(window, MotionEvent.ACTION_MOVE, 70, 90);
        params = (WindowManager.LayoutParams) window.getLayoutParams();
        assertEquals(60, params.x);
        assertEquals(80 - ScreenUtils.getStatusBarHeight(app), params.y);
    }

    @Test
    public void theScaleHandleResizesWithinTheMinAndMaxSize() {
        int min = app.getResources().getDimensionPixelSize(R.dimen.sc_float_camera_window_size_min);
        int max = app.getResources().getDimensionPixelSize(R.dimen.sc_float_camera_window_size_max);
        CameraOverlay window = showWindow();
        tap(window, 30, 30);
        View scale = window.findViewById(R.id.scale_handle);

        // From 10 the drag steps to 30 and then to 410, far beyond the largest size, so both width
        // and height clamp to max.
        drag(scale, 10, 400);
        assertArrayEquals(new int[]{max, max}, size(window));

        tap(window, 30, 30);
        // Dragging by -400 steps to -10 and then to -390, which shrinks past the smallest size, so
        // both sides clamp to min.
        drag(scale, 10, -400);
        assertArrayEquals(new int[]{min, min}, size(window));
    }

    @Test
    public void theSwitchHandleReopensTheOtherCamera() {
        CameraOverlay window = showWindow();
        Camera front = surfaceArrives(window);
        tap(window, 30, 30);
        View switchHandle = window.findViewById(R.id.switch_handle);
        assertEquals(View.VISIBLE, switchHandle.getVisibility());

        // Each click releases the open camera and opens the other one, so the ids go 1, then 0,
        // then 1 again.
        switchHandle.performClick();
        assertTrue(shadowOf(front).isReleased());
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        switchHandle.performClick();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
    }

    private SwitchCompat openSettingsSwitch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        ((ViewGroup) ((ViewGroup) main.findViewById(R.id.indicator_tab)).getChildAt(0)).getChildAt(2).performClick();
        ShadowLooper.idleMainLooper();
        // The switch is looked up inside the settings row with id camera, since other rows may
        // hold a view with the same setting_switch id.
        return main.findViewById(R.id.camera).findViewById(R.id.setting_switch);
    }

    /** The window shown from the settings switch, with the camera permission granted. */
    private CameraOverlay showWindow() {
        // Permission is granted before the click, so the switch opens the window directly instead
        // of asking.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        openSettingsSwitch().performClick();
        ShadowLooper.idleMainLooper();
        return cameraWindow();
    }

    private void assertCameraRequested(int requestCode) {
        // Requests from the float menu slot are also recorded on the main activity, which is why
        // both paths are checked here.
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(requestCode, request.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.CAMERA), Arrays.asList(request.requestedPermissions));
    }

    /** The OS hands the preview its surface; returns the camera it opened. */
    private static Camera surfaceArrives(CameraOverlay window) {
        BaseCameraPreview preview = (BaseCameraPreview) ((CameraHandleLayout) window.getChildAt(0)).getTextureView().getSurfaceTextureListener();
        // The surface is given the window's current width and height; this callback is what opens
        // the camera and starts the preview.
        preview.onSurfaceTextureAvailable(new SurfaceTexture(0), window.getWidth(), window.getHeight());
        return preview.camera;
    }

    private static CameraOverlay cameraWindow() {
        // Every view added through the WindowManager is scanned, and the first CameraOverlay found
        // is returned.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(WindowManager.class))).getViews()) {
            if (view instanceof CameraOverlay) {
                return (CameraOverlay) view;
            }
        }
        return null;
    }

    private static int[] size(View window) {
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
        return new int[]{params.width, params.height};
    }

    private static void tap(View view, int x, int y) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
    }

    /** Down, a move past the slop, a move by distance, and up, all along the diagonal. */
    private static void drag(View view, int from, int distance) {
        // The first move goes 20 px in the direction of the drag so it clears the slop. For
        // example, a distance of -400 from 10 goes down at 10, moves to -10, then to -390.
        int step = distance > 0 ? 20 : -20;
        touch(view, MotionEvent.ACTION_DOWN, from, from);
        touch(view, MotionEvent.ACTION_MOVE, from + step, from + step);
        touch(view, MotionEvent.ACTION_MOVE, from + distance, from + distance);
        touch(view, MotionEvent.ACTION_UP, from + distance, from + distance);
    }

    private static void touch(View view, int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // MotionEvent.obtain takes the event from a pool, so it is recycled once dispatch has
        // finished.
        event.recycle();
        ShadowLooper.idleMainLooper(); // the next frame lays the windows out

    }
}
