/*
 * Runs the floating controls and the notification buttons end to end against the app's own
 * classes, with Robolectric shadows standing in for the OS and media side: Encoder records every
 * started MediaRecorder and can refuse a call or write nothing, while Host's shadows handle media
 * scanning and pending intents. setUp grants permissions, mounts storage, sets a zero countdown
 * and creates the ScreenRecordService whose binder bindService hands back. Each test then calls
 * openApp(), presses menu slots or notification buttons, and reads the outcome from menu icons,
 * the timer, the notification, started intents and DaoUtil. Results finished on worker threads are
 * waited for with awaitStarted() or settle().
 */
package com.telrovik.screenrecorder.floatwindow;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.screen3recorder.me.R;
import com.telrovik.screenrecorder.Host;
import com.telrovik.screenrecorder.MainActivity;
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
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import unnamed.DaoUtil;
import unnamed.FileUtil;
import unnamed.FloatWindowManager;
import unnamed.PreferenceHelper;
import unnamed.RecorderManager;
import unnamed.ScreenUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The floating controls and recording, as a user starts them: the floating button and its menu,
 * which FloatWindowManager put on screen when MainActivity opened, or a button of the service's
 * notification. The test plays the OS (service binding, capture grant), the encoder and the media
 * scanner, nothing of the app.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RecordFlowTest.Encoder.class, Host.Scanner.class, Host.PendingIntents.class})
public class RecordFlowTest {

    private Application app;
    private ServiceController<ScreenRecordService> service;
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Encoder's fields are static, so they are cleared here; otherwise clips, writesNothing or
        // an armed failure from one test would carry into the next.
        Encoder.clips.clear();
        Encoder.writesNothing = false;
        Encoder.fails = null;
        ShadowSettings.setCanDrawOverlays(true);
        Host.mountStorage(1000);
        Host.installMediaStore();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The user's countdown setting: none (the countdown has its own test).
        PreferenceHelper.putPreference(app, "pref_count_down_key", 0);
        // The OS's part: the service it creates and the binder it hands to bindService.
        service = Robolectric.buildService(ScreenRecordService.class).create();
        // bindService for an intent equal to this one delivers this binder, so the app talks to
        // the same service instance the test created and later destroys.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, ScreenRecordService.class),
                new ComponentName(app, ScreenRecordService.class), service.get().onBind(null));
    }

    @After
    public void tearDown() {
        // Windows go first, then the activity and the service; idling runs whatever those steps
        // posted before Host.newProcess resets shared state.
        FloatWindowManager.getInstance(app).removeSuspension();
        if (main != null) {
            main.pause().stop().destroy();
        }
        service.destroy();
        ShadowLooper.idleMainLooper();
        Host.newProcess();
    }

    // ---- jobs ----

    @Test
    public void floatButtonSnapsToTheNearEdgeAndATapOpensTheMenu() {
        openApp();
        FloatMainView button = FloatWindowManager.getInstance(app).getFloatMainView();
        // A move from (10,10) to (60,200) drags the button and shows the close target with its
        // normal icon.
        touch(button, MotionEvent.ACTION_DOWN, 10, 10);
        touch(button, MotionEvent.ACTION_MOVE, 60, 200);
        assertEquals(View.VISIBLE, FloatWindowManager.getInstance(app).getHiddenView().getVisibility());
        assertEquals(R.drawable.ic_suspension_time_normal, closeTargetIcon());
        touch(button, MotionEvent.ACTION_UP, 60, 200);
        // Released at x=60, the window ends at x=0, on the left edge, and the close target is
        // hidden again.
        assertEquals("snapped to the left edge", 0, windowOf(button).x);
        assertEquals(View.GONE, FloatWindowManager.getInstance(app).getHiddenView().getVisibility());

        // Down and up only 2 px apart count as a tap rather than a drag, and the tap opens the
        // menu.
        touch(button, MotionEvent.ACTION_DOWN, 10, 10);
        touch(button, MotionEvent.ACTION_UP, 12, 12);
        FloatWindowMenuView menu = FloatWindowManager.getInstance(app).getMenuView();
        assertTrue(menu.isMenuOpen());
        assertEquals(View.VISIBLE, menu.getVisibility());
    }

    @Test
    public void droppingTheButtonOnTheCloseTargetClosesWindowsServiceAndMainScreen() {
        openApp();
        FloatMainView button = FloatWindowManager.getInstance(app).getFloatMainView();
        touch(button, MotionEvent.ACTION_DOWN, 0, 0);
        // Hovering over the close target switches it to the pressed icon; releasing there removes
        // the button, finishes MainActivity and ends the service and its notification.
        touchCloseTarget(button, MotionEvent.ACTION_MOVE);
        assertEquals(R.drawable.ic_suspension_time_pressed, closeTargetIcon());
        touchCloseTarget(button, MotionEvent.ACTION_UP);

        assertFalse(button.isAttachedToWindow());
        assertTrue(main.get().isFinishing());
        assertWindowsNotificationAndServiceGone();
    }

    @Test
    public void recordThenStopSavesOneVideoAndShowsIt() throws Exception {
        openApp();
        // Before recording, slots 3 and 4 show the suspension_shortscreen_bg and suspension_ad_bg
        // icons.
        assertEquals(R.drawable.suspension_shortscreen_bg, iconOf(3));
        assertEquals(R.drawable.suspension_ad_bg, iconOf(4));
        startFromFloatMenu();
        assertTrue(RecorderManager.getInstance(app).isRecording());
        // While recording, slot 0 becomes pause and slot 1 becomes stop, and the timer is shown.
        assertEquals(R.drawable.suspension_pause_bg, iconOf(0));
        assertEquals(R.drawable.suspension_stop_bg, iconOf(1));
        assertEquals(View.VISIBLE, timer().getVisibility());
        CharSequence shown = timer().getText();
        // Two seconds of looper time change the timer text, so the timer runs on the main looper's
        // clock.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertNotEquals("the timer counts", shown, timer().getText());

        // The completed screen is started after work on worker threads, hence awaitStarted rather
        // than a single idle.
        tap(slot(1));
        Intent completed = awaitStarted(RecordingCompletedActivity.class);

        List<Video> videos = DaoUtil.getVideos(app);
        assertEquals(1, videos.size());
        // The video passed to the completed screen has the same path as the one DaoUtil stored.
        assertEquals(videos.get(0).path, ((Video) completed.getParcelableExtra("video")).path);
        assertTrue(new File(videos.get(0).path).isFile());
        assertEquals(R.drawable.suspension_recording_bg, iconOf(0));
        assertEquals(View.GONE, timer().getVisibility());
    }

    @Test
    public void pauseAndResumeRecordTwoClipsThatStopMergesIntoOneVideo() throws Exception {
        openApp();
        startFromFloatMenu();
        RecorderManager recorder = RecorderManager.getInstance(app);
        assertFalse(recorder.isRecordingPaused());

        // Slot 0 pauses; while paused, three seconds of looper time leave the timer text
        // unchanged.
        tap(slot(0));
        assertTrue(recorder.isRecordingPaused());
        assertEquals(R.drawable.suspension_continue_recording_bg, iconOf(0));
        CharSequence shown = timer().getText();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals("the timer holds while paused", shown, timer().getText());

        // The second tap on slot 0 resumes and brings back the pause icon.
        tap(slot(0));
        assertTrue(recorder.isRecording());
        assertFalse(recorder.isRecordingPaused());
        assertEquals(R.drawable.suspension_pause_bg, iconOf(0));

        tap(slot(1));
        Video video = awaitStarted(RecordingCompletedActivity.class).getParcelableExtra("video");

        // Each successful encoder start is one clip, so pause and resume give two, written to
        // different paths and deleted once merged.
        assertEquals(2, Encoder.clips.size());
        assertNotEquals(Encoder.clips.get(0).getOutputPath(), Encoder.clips.get(1).getOutputPath());
        assertFalse("clips are removed after the merge", new File(Encoder.clips.get(0).getOutputPath()).exists());
        // clip1s.mp4 is copied into the cache only to measure one clip's length; the merged video
        // must last twice that.
        long clipMs = Host.durationMs(Host.placeClip("clip1s.mp4", app.getCacheDir() + "/clip.mp4").getPath());
        Host.assertDuration(2 * clipMs, video.path);
        assertEquals(1, DaoUtil.getVideos(app).size());
    }

    @Test
    public void countdownWaitsTheStoredSecondsBeforeRecording() throws Exception {
        openApp();
        // The countdown is set after openApp and before the tap, so it is read when recording is
        // requested.
        PreferenceHelper.putPreference(app, "pref_count_down_key", 2);
        tap(slot(0));
        grantCapture();

        // After 1.9 s of looper time nothing is recording yet; 0.3 s more, 2.2 s in all, passes
        // the 2-second countdown and recording has begun.
        ShadowLooper.idleMainLooper(1900, TimeUnit.MILLISECONDS);
        assertFalse(RecorderManager.getInstance(app).isRecording());
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertTrue(RecorderManager.getInstance(app).isRecording());
        // With 0 (setUp) every other test records at once after the grant.
    }

    @Test
    public void notificationButtonsStartPauseResumeAndStop() throws Exception {
        openApp();
        // In the notification, iv_recording_start starts a recording and then toggles pause and
        // continue, while iv_main turns into stop.
        tapNotification(R.id.iv_recording_start);
        grantCapture();
        RecorderManager recorder = RecorderManager.getInstance(app);
        assertTrue(recorder.isRecording());
        assertEquals(R.drawable.notification_recording_pause_selector, notificationIcon(R.id.iv_recording_start));
        assertEquals(R.drawable.notification_recording_stop_selector, notificationIcon(R.id.iv_main));

        tapNotification(R.id.iv_recording_start);
        assertTrue(recorder.isRecordingPaused());
        assertEquals(R.drawable.notification_continue_recording_selector, notificationIcon(R.id.iv_recording_start));
        tapNotification(R.id.iv_recording_start);
        assertFalse(recorder.isRecordingPaused());

        tapNotification(R.id.iv_main);
        Video video = awaitStarted(RecordingCompletedActivity.class).getParcelableExtra("video");
        // Pausing and resuming from the notification also yields two clips, merged into the single
        // stored video.
        assertEquals(2, Encoder.clips.size());
        assertEquals(video.path, DaoUtil.getVideos(app).get(0).path);
        assertFalse(recorder.isRecording());
        // After the stop, the start button shows the start icon again.
        assertEquals(R.drawable.notification_recording_start_selector, notificationIcon(R.id.iv_recording_start));
    }

    @Test
    public void notificationMainPageOpensTheAppAndCloseEndsEverything() throws Exception {
        openApp();
        tapNotification(R.id.iv_main);
        // Outside a recording, iv_main opens MainActivity with start_mode set to 1.
        assertEquals(1, nextStarted(MainActivity.class).getIntExtra("start_mode", 0));

        // iv_close removes the windows, cancels the notification and stops the service.
        tapNotification(R.id.iv_close);
        assertWindowsNotificationAndServiceGone();
    }

    @Test
    public void lowStorageRefusesToStartAndStopsARunningRecording() throws Exception {
        openApp();
        // With storage set to 99 through Host, neither the menu nor the notification opens the
        // capture prompt, so nothing records.
        Host.mountStorage(99);
        tap(slot(0));
        assertNull("no capture prompt", nextStarted(ScreenRecordPermissionPromptActivity.class));
        tapNotification(R.id.iv_recording_start);
        assertNull("none from the notification either", nextStarted(ScreenRecordPermissionPromptActivity.class));
        assertFalse(RecorderManager.getInstance(app).isRecording());

        // Storage is raised to start a recording and then dropped while it runs; the next periodic
        // check stops it and saves the video as a user stop would.
        Host.mountStorage(1000);
        startFromFloatMenu();
        Host.mountStorage(99);
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS); // the service checks every 10 s
        Video video = awaitStarted(RecordingCompletedActivity.class).getParcelableExtra("video");

        assertFalse(RecorderManager.getInstance(app).isRecording());
        assertEquals(video.path, DaoUtil.getVideos(app).get(0).path);
        assertEquals(R.drawable.suspension_recording_bg, iconOf(0));
    }

    // ---- rules these rest on ----

    @Test
    @Config(qualifiers = "w360dp-h780dp-xxhdpi")
    public void settingsReachTheRecorderAtTheNextRecording() throws Exception {
        // The qualifiers give a 360x780 dp screen at xxhdpi, three pixels per dp, which is the
        // 1080x2340 px shape the requested size is fitted to.
        openApp();
        PreferenceHelper.putPreference(app, "pref_video_resolution_width_key", 720);
        PreferenceHelper.putPreference(app, "pref_video_resolution_height_key", 1280);
        PreferenceHelper.putPreference(app, "pref_video_quality_key", 8 * 1024 * 1024);
        PreferenceHelper.putPreference(app, "pref_video_frame_key", 60);
        PreferenceHelper.putPreference(app, "pref_enable_audio_key", false);
        startFromFloatMenu();

        ShadowMediaRecorder clip = Encoder.clips.get(0);
        // 720x1280 stretched to the 1080x2340 screen's shape, rounded up to a multiple of 16.
        assertEquals(720, clip.getVideoWidth());
        // 720 × 2340 / 1080 = 1560, and the next multiple of 16 up from 1560 is 98 × 16 = 1568.
        assertEquals(1568, clip.getVideoHeight());
        assertEquals(8 * 1024 * 1024, clip.getVideoEncodingBitRate());
        assertEquals(60, clip.getVideoFrameRate());
        assertEquals(MediaRecorder.VideoSource.SURFACE, clip.getVideoSource());
        // With audio off, the shadow's audio source stays at its default of 0.
        assertEquals("no audio source set", 0, clip.getAudioSource());

        tap(slot(1));
        awaitStarted(RecordingCompletedActivity.class);
        // Audio is switched on only after the first recording has ended; clip 1 had no audio
        // source and clip 2 uses the microphone, so the setting is read for each recording.
        PreferenceHelper.putPreference(app, "pref_enable_audio_key", true);
        tap(slot(0)); // the grant is kept: no prompt this time
        assertEquals(MediaRecorder.AudioSource.MIC, Encoder.clips.get(1).getAudioSource());
    }

    @Test
    public void deniedCaptureLeavesTheMenuIdleAndReadyToAskAgain() throws Exception {
        openApp();
        tap(slot(0));
        // The prompt is confirmed, but Host then reports the capture as denied.
        Activity prompt = promptActivity();
        prompt.findViewById(R.id.btn_confirm).performClick();
        Host.denyCapture(prompt);
        ShadowLooper.idleMainLooper();

        // A denial leaves the menu on its idle icon with the timer hidden, and an unbind is
        // recorded for the service connection.
        assertFalse(RecorderManager.getInstance(app).isRecording());
        assertEquals(R.drawable.suspension_recording_bg, iconOf(0));
        assertEquals(View.GONE, timer().getVisibility());
        assertFalse("the service is let go", shadowOf(app).getUnboundServiceConnections().isEmpty());

        // Pressing record again opens the prompt anew, and a grant this time starts recording.
        tap(slot(0));
        grantCapture();
        assertTrue(RecorderManager.getInstance(app).isRecording());
    }

    @Test
    public void stopWithNoClipWrittenSavesNothing() throws Exception {
        openApp();
        // With writesNothing, each stop deletes the clip's file, so there is nothing to merge.
        Encoder.writesNothing = true;
        startFromFloatMenu();
        tap(slot(1));
        // settle() is used because no activity start arrives to end an awaitStarted wait.
        settle();

        // No completed screen and no stored video, and the menu returns to idle.
        assertNull(nextStarted(RecordingCompletedActivity.class));
        assertTrue(DaoUtil.getVideos(app).isEmpty());
        assertFalse(RecorderManager.getInstance(app).isRecording());
        assertEquals(R.drawable.suspension_recording_bg, iconOf(0));
    }

    @Test
    public void whileRecordingTheCloseTargetDoesNotTakeTheButton() throws Exception {
        openApp();
        startFromFloatMenu();
        FloatMainView button = FloatWindowManager.getInstance(app).getFloatMainView();
        // During a recording, dropping the button on the close target leaves it attached and the
        // recording running.
        touch(button, MotionEvent.ACTION_DOWN, 0, 0);
        touchCloseTarget(button, MotionEvent.ACTION_MOVE);
        touchCloseTarget(button, MotionEvent.ACTION_UP);

        assertTrue(button.isAttachedToWindow());
        assertTrue(RecorderManager.getInstance(app).isRecording());
    }

    @Test
    public void aClipThatFailsToStopOnPauseIsAnError() throws Exception {
        openApp();
        startFromFloatMenu();
        // Armed after the start, so only the pause's stop of the first clip throws; the menu then
        // returns to idle instead of showing the paused icon.
        Encoder.fails = "stop";
        tap(slot(0));
        assertEquals("idle again, not paused", R.drawable.suspension_recording_bg, iconOf(0));
    }

    @Test
    public void aClipThatFailsToStartOnResumeIsAnError() throws Exception {
        openApp();
        startFromFloatMenu();
        tap(slot(0));
        // Armed after the pause, so the new clip's start throws on resume, and the menu returns to
        // idle.
        Encoder.fails = "start";
        tap(slot(0));
        assertEquals("idle again, not recording", R.drawable.suspension_recording_bg, iconOf(0));
    }

    @Test
    public void aRefusedSizeFallsBackToTheCameraProfileStillRecordingTheClip() throws Exception {
        // A back camera with a QUALITY_HIGH 1920x1080 profile is registered so that a camera
        // profile exists to fall back on.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH, ShadowCamcorderProfile.createProfile(
                0, CamcorderProfile.QUALITY_HIGH, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
                8000000, 30, 1920, 1080, MediaRecorder.AudioEncoder.AAC, 128000, 48000, 2));
        // The first prepare throws; the recording still begins, and since clips only holds
        // encoders that started, clips.get(0) is the fallback clip, written under FileUtil's temp
        // dir.
        Encoder.fails = "prepare";
        openApp();
        startFromFloatMenu();
        assertTrue(Encoder.clips.get(0).getOutputPath().startsWith(FileUtil.getTempDir(app)));

        tap(slot(1));
        Video video = awaitStarted(RecordingCompletedActivity.class).getParcelableExtra("video");
        assertTrue(new File(video.path).isFile());
    }

    @Test
    public void aReversedArcOpensItsIconsToWhereItLaysThemOut() {
        openApp();
        // The menu opens with the app; laid out over the reversed arc, its icons stand here.
        PathMenuLayout arc = FloatWindowManager.getInstance(app).getMenuView().findViewById(R.id.item_layout);
        // The menu is already open after openApp; setArc lays its icons out on the reversed arc,
        // and their left and top after idling are stored as targets.
        assertTrue(arc.isOpen());
        arc.setArc(270, 90, 5);
        ShadowLooper.idleMainLooper();
        int[] laidOut = new int[2 * arc.getChildCount()];
        for (int i = 0; i < arc.getChildCount(); i++) {
            laidOut[2 * i] = arc.getChildAt(i).getLeft();
            laidOut[2 * i + 1] = arc.getChildAt(i).getTop();
        }

        // Closing and reopening gives each icon a fresh opening animation to check.
        arc.toggle(false, 5);
        ShadowLooper.idleMainLooper();
        arc.toggle(true, 5);
        for (int i = 0; i < arc.getChildCount(); i++) {
            View icon = arc.getChildAt(i);
            Animation opening = icon.getAnimation();
            // The animation is evaluated at 60000 ms, far past its end, so the transformation
            // holds its final translation.
            opening.initialize(icon.getWidth(), icon.getHeight(), arc.getWidth(), arc.getHeight());
            opening.setStartTime(0);
            Transformation end = new Transformation();
            opening.getTransformation(60000, end);
            float[] matrix = new float[9];
            end.getMatrix().getValues(matrix);
            // Matrix values 2 and 5 are the x and y translation; added to the icon's own position,
            // they must land within 1 px of where layout put it.
            assertEquals(laidOut[2 * i], icon.getLeft() + matrix[2], 1);
            assertEquals(laidOut[2 * i + 1], icon.getTop() + matrix[5], 1);
        }
    }

    // ---- the user's moves ----

    /** The user opens the app: MainActivity starts the service and shows the floating windows. */
    private void openApp() {
        // setup() brings MainActivity to resumed, and idling lets posted work finish before tests
        // read the floating windows.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
    }

    /** Record slot, then the capture prompt the app opens is confirmed and allowed. */
    private void startFromFloatMenu() throws InterruptedException {
        tap(slot(0));
        grantCapture();
    }

    /** The icon in a slot of the float menu (0 record / pause, 1 main page / stop). */
    private View slot(int index) {
        // Slots are item_layout's children by index, so changing the child order changes which
        // control each test presses.
        ViewGroup items = FloatWindowManager.getInstance(app).getMenuView().findViewById(R.id.item_layout);
        return items.getChildAt(index);
    }

    private int iconOf(int slot) {
        // getCreatedFromResId gives the drawable resource the slot currently shows, which is how
        // tests read the menu's state.
        return shadowOf(((ImageView) slot(slot)).getDrawable()).getCreatedFromResId();
    }

    private int closeTargetIcon() {
        ImageView icon = FloatWindowManager.getInstance(app).getHiddenView().findViewById(R.id.iv_hide);
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    private TextView timer() {
        return FloatWindowManager.getInstance(app).getFloatMainView().findViewById(R.id.tv_time);
    }

    /** A finger on the floating button, at screen coordinates. */
    private static void touch(View view, int action, float x, float y) {
        // Down and event times are both 0 and meta state is 0; each event goes straight to the
        // view and is recycled after dispatch.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        // Idling runs whatever the button posted in response to the event before the test checks
        // it.
        ShadowLooper.idleMainLooper();
    }

    /** The finger over the close target, which sits below the status bar. */
    private void touchCloseTarget(View button, int action) {
        WindowManager.LayoutParams target = windowOf(FloatWindowManager.getInstance(app).getHiddenView());
        // The target window's x and y, plus the status bar height, put the finger over the target.
        touch(button, action, target.x, target.y + ScreenUtils.getStatusBarHeight(app));
    }

    private static WindowManager.LayoutParams windowOf(View view) {
        return (WindowManager.LayoutParams) view.getLayoutParams();
    }

    /** A user's tap: the menu ignores taps within 300 ms of the previous one. */
    private static void tap(View view) throws InterruptedException {
        // 310 ms of wall time passes the 300 ms limit, so taps one after another are not dropped.
        Thread.sleep(310);
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** A tap on a button of the service's ongoing notification (id 1000). */
    private void tapNotification(int id) {
        // Idling afterwards lets the service handle the button and update the notification.
        notification().findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private int notificationIcon(int id) {
        return shadowOf(((ImageView) notification().findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private View notification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Each call inflates the current content view of notification 1000 anew, so a read after a
        // tap sees the updated buttons and icons.
        return shadowOf(manager).getNotification(1000).contentView.apply(app, new FrameLayout(app));
    }

    private void grantCapture() {
        Activity prompt = promptActivity();
        prompt.findViewById(R.id.btn_confirm).performClick();
        // Confirming the prompt asks for capture, and Host.grantCapture answers as the OS does
        // when the user allows it.
        Host.grantCapture(prompt);
        ShadowLooper.idleMainLooper();
    }

    private Activity promptActivity() {
        Intent intent = nextStarted(ScreenRecordPermissionPromptActivity.class);
        assertTrue("capture prompt opened", intent != null);
        // Robolectric only records the start, so the prompt activity is built here from the
        // recorded intent.
        return Robolectric.buildActivity(ScreenRecordPermissionPromptActivity.class, intent).setup().get();
    }

    private void assertWindowsNotificationAndServiceGone() {
        assertNull(FloatWindowManager.getInstance(app).getFloatMainView());
        // A stop of ScreenRecordService must be the next recorded service stop.
        assertEquals(ScreenRecordService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(manager).getNotification(1000));
    }

    // ---- waiting for the app ----

    /** The next activity of that class the app started, or null. */
    private Intent nextStarted(Class<? extends Activity> type) {
        Intent intent;
        // Each call consumes recorded starts and skips intents of other classes, so a start
        // skipped here is gone for later calls.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                return intent;
            }
        }
        return null;
    }

    /** Runs the main looper until the app starts that activity (the merge runs on worker threads). */
    private Intent awaitStarted(Class<? extends Activity> type) throws InterruptedException {
        // Ten seconds of wall time, because the merge and save run off the main thread and post
        // back to it.
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper();
            Intent intent = nextStarted(type);
            if (intent != null) {
                return intent;
            }
            Thread.sleep(10);
        }
        // Reached when the deadline passes without the app starting that activity.
        throw new AssertionError(type.getSimpleName() + " not started");
    }

    /** Lets the worker threads finish what a stop handed them. */
    private static void settle() throws InterruptedException {
        // Fifty turns of 10 ms, about half a second of wall time, with the looper run after each
        // sleep.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
    }

    /** The encoder as Host.Encoder plays it; it also keeps every clip it recorded and can write nothing. */
    @Implements(MediaRecorder.class)
    public static class Encoder extends Host.Encoder {
        /**
         * Every encoder that started, in start order, so index 0 is the first recorded clip.
         */
        static final List<ShadowMediaRecorder> clips = new ArrayList<>();
        static boolean writesNothing;
        /** The next call of this name ("prepare", "start" or "stop") throws, as a refusing encoder does. */
        static String fails;

        /**
         * fails is cleared before throwing, so only the next call with that name fails and later
         * ones succeed.
         */
        private static void failOn(String call) {
            if (call.equals(fails)) {
                fails = null;
                throw new IllegalStateException("encoder refused " + call);
            }
        }

        @Implementation
        @Override
        protected void prepare() {
            failOn("prepare");
            super.prepare();
        }

        @Implementation
        @Override
        protected void start() {
            failOn("start");
            super.start();
            // Added only after a successful start, so a clip whose start throws is never counted.
            clips.add(this);
        }

        @Implementation
        @Override
        protected void stop() {
            failOn("stop");
            super.stop();
            if (writesNothing) {
                // Deleting the output after stop leaves the clip with nothing written.
                new File(getOutputPath()).delete();
            }
        }
    }
}
