/*
 * Checks the Settings tab of MainActivity in three ways. Each row's description shows the stored
 * preference; a pick in a row's dialog writes the preference through PreferenceHelper and updates
 * that text; and a stored frame rate reaches the MediaRecorder of the next recording. openSettings
 * builds MainActivity and switches to the third tab, and every test calls it, so controller is
 * always set for tearDown. serviceController is set only by the recording test. Rows are read
 * through selected() and switchOf(), which look up fixed child ids inside a row view.
 */
package unnamed;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Looper;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import com.screen3recorder.me.R;
import com.telrovik.screenrecorder.Host;
import com.telrovik.screenrecorder.MainActivity;
import com.telrovik.screenrecorder.services.ScreenRecordService;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Settings: each row shows its stored value, its dialog stores the choice, and the next
 * recording is configured with it.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingFragmentTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private ServiceController<ScreenRecordService> serviceController;

    @Before
    public void setUp() {
        // The storage size given here is what the location row reports as "(500.00MB free)" in
        // rowsShowTheStoredValues.
        Host.mountStorage(500);
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        // Only the frame-rate test starts the service; its notification is cancelled before the
        // service is destroyed.
        if (serviceController != null) {
            NotificationHelper.getInstance(app).cancelNotification();
            serviceController.destroy();
        }
        // The floating window belongs to a singleton, so it is removed here or it would leak into
        // the next test.
        FloatWindowManager.getInstance(app).removeSuspension();
        Host.newProcess();
    }

    @Test
    public void aChosenFrameRateIsStoredShownAndRecordedWith() {
        MainActivity main = openSettings();
        View row = main.findViewById(R.id.frame_rate);
        // Nothing is stored yet, so the row shows the default with its suffix.
        assertEquals("30fps (default)", selected(row));
        row.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.rb_frame_60).performClick();
        // The choice is kept when the dialog is shut with its close button, and the dialog is no
        // longer showing.
        dialog.findViewById(R.id.iv_close).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("60fps", selected(row));
        // The lookup default of 30 differs from the expected 60, so the assertion fails if nothing
        // was stored.
        assertEquals(60, PreferenceHelper.getPreference(app, "pref_video_frame_key", 30));

        // The next recording, from the float menu's record slot; the OS binds the service and
        // the user allows the capture.
        serviceController = Robolectric.buildService(ScreenRecordService.class).create();
        ScreenRecordService service = serviceController.get();
        // Registered before the press, so the bind made for the recording receives this service's
        // binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ScreenRecordService.class), service.onBind(null));
        ViewGroup slots = FloatWindowManager.getInstance(app).getMenuView().findViewById(R.id.item_layout);
        // Slot 0 of the float menu starts a recording; the press leads to the capture prompt
        // rather than to recording at once.
        slots.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        Intent prompt = shadowOf(app).getNextStartedActivity();
        assertEquals(ScreenRecordPermissionPromptActivity.class.getName(), prompt.getComponent().getClassName());
        // Permissions are granted after the prompt was asked for and before its confirm button is
        // pressed.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity promptActivity = Robolectric.buildActivity(ScreenRecordPermissionPromptActivity.class, prompt).setup().get();
        promptActivity.findViewById(R.id.btn_confirm).performClick();
        Host.grantCapture(promptActivity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4)); // the 3 s countdown
        assertTrue(service.isStarted());
        // The recorder is read from the singleton's private field, and its shadow reports the
        // frame rate it was given.
        MediaRecorder recorder = ReflectionHelpers.getField(ScreenRecorder.getInstance(app), "recorder");
        assertEquals(60, ((ShadowMediaRecorder) shadowOf(recorder)).getVideoFrameRate());
    }

    @Test
    public void rowsShowTheStoredValues() {
        // These values are stored before the activity is built, so the rows are filled from them
        // when the tab opens; 8 * 1024 * 1024 = 8388608 shows as 8Mbps, and a countdown of 0 shows
        // as None.
        PreferenceHelper.putPreference(app, "pref_video_resolution_width_key", 480);
        PreferenceHelper.putPreference(app, "pref_video_quality_key", 8 * 1024 * 1024);
        PreferenceHelper.putPreference(app, "pref_video_frame_key", 25);
        PreferenceHelper.putPreference(app, "pref_count_down_key", 0);
        PreferenceHelper.putPreference(app, "pref_enable_audio_key", false);
        PreferenceHelper.putPreference(app, "pref_hide_suspension_key", true);
        MainActivity main = openSettings();
        assertEquals("480P", selected(main.findViewById(R.id.resolution)));
        assertEquals("8Mbps", selected(main.findViewById(R.id.quality)));
        assertEquals("25fps", selected(main.findViewById(R.id.frame_rate)));
        assertEquals("None", selected(main.findViewById(R.id.count_down)));
        assertFalse(switchOf(main, R.id.audio).isChecked());
        assertTrue(switchOf(main, R.id.hide_suspension).isChecked());
        // This comes from the 500 passed to Host.mountStorage in setUp.
        assertEquals("(500.00MB free)", selected(main.findViewById(R.id.location)));
    }

    @Test
    public void theFirstResolutionComesFromTheScreenAndEachDialogRowMapsToASize() {
        MainActivity main = openSettings();
        View row = main.findViewById(R.id.resolution);
        // The screen's long side (470 px) is no row of its own: 720x1280 is stored.
        assertEquals("720P", selected(row));
        assertEquals(1280, PreferenceHelper.getPreference(app, "pref_video_resolution_height_key", 0));

        // Each entry holds a radio id, a width and a height in dialog order, so the index i is
        // also the value expected under the selected-item key.
        int[][] rows = {{R.id.rb_resolution_1080, 1080, 1920}, {R.id.rb_resolution_720, 720, 1280},
                {R.id.rb_resolution_540, 540, 960}, {R.id.rb_resolution_480, 480, 854},
                {R.id.rb_resolution_360, 360, 640}, {R.id.rb_resolution_240, 240, 320}};
        row.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog opens on the row stored from the screen, 720.
        assertTrue(((RadioButton) dialog.findViewById(R.id.rb_resolution_720)).isChecked());
        for (int i = 0; i < rows.length; i++) {
            // All clicks go to the same dialog in turn, so a pick does not close it, and each
            // click overwrites the previous width, height and index.
            dialog.findViewById(rows[i][0]).performClick();
            assertEquals(rows[i][1] + "P", selected(row));
            assertEquals(rows[i][1], PreferenceHelper.getPreference(app, "pref_video_resolution_width_key", 0));
            assertEquals(rows[i][2], PreferenceHelper.getPreference(app, "pref_video_resolution_height_key", 0));
            assertEquals(i, PreferenceHelper.getPreference(app, "pref_video_resolution_selected_item_key", -1));
        }
        row.performClick();
        // After the last pick, 240x320 at index 5 is stored; the check reads the dialog object
        // from the first opening.
        assertTrue("reopened on the stored row", ((RadioButton) dialog.findViewById(R.id.rb_resolution_240)).isChecked());
    }

    @Test
    public void countdownQualityAndTheSwitchesStoreTheChoice() {
        MainActivity main = openSettings();
        View countDown = main.findViewById(R.id.count_down);
        countDown.performClick();
        // The result is read back through the latest dialog without reopening the row, so the
        // click on rb_10 reaches the same dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.rb_none).performClick();
        assertEquals("None", selected(countDown));
        // The lookup default of 3 is neither stored value, so each assertion needs a real write.
        assertEquals(0, PreferenceHelper.getPreference(app, "pref_count_down_key", 3));
        ShadowDialog.getLatestDialog().findViewById(R.id.rb_10).performClick();
        assertEquals("10s", selected(countDown));
        assertEquals(10, PreferenceHelper.getPreference(app, "pref_count_down_key", 3));

        View quality = main.findViewById(R.id.quality);
        assertEquals("5Mbps (default)", selected(quality));
        quality.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.rb_quality_12).performClick();
        assertEquals("12Mbps", selected(quality));
        // 12 * 1024 * 1024 = 12582912 is stored for the row shown as 12Mbps.
        assertEquals(12 * 1024 * 1024, PreferenceHelper.getPreference(app, "pref_video_quality_key", 0));

        switchOf(main, R.id.audio).performClick();
        switchOf(main, R.id.hide_suspension).performClick();
        // After one click each, audio is stored off and hiding on; the lookup defaults are the
        // opposite values, so a key that was never written fails.
        assertEquals(false, PreferenceHelper.getPreference(app, "pref_enable_audio_key", true));
        assertEquals(true, PreferenceHelper.getPreference(app, "pref_hide_suspension_key", false));
    }

    @Test
    public void rateAndShareOpenTheStorePageAndTheShareSheet() {
        MainActivity main = openSettings();
        // The same store page is expected both as the rate link and as the shared text.
        String storePage = "https://play.google.com/store/apps/details?id=com.screen3recorder.me";
        main.findViewById(R.id.rate).performClick();
        Intent rate = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals(storePage, rate.getDataString());

        main.findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        // Sharing goes through a chooser that wraps a SEND intent, and that intent carries the
        // page as its text.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(storePage, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    private MainActivity openSettings() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        ((ViewGroup) ((ViewGroup) main.findViewById(R.id.indicator_tab)).getChildAt(0)).getChildAt(2).performClick();
        // Runs the tab switch so the settings rows exist before tests look them up.
        ShadowLooper.idleMainLooper();
        return main;
    }

    private static SwitchCompat switchOf(MainActivity main, int row) {
        // Each switch row holds its switch under the shared setting_switch id, so the row id picks
        // which switch is returned.
        return main.findViewById(row).findViewById(R.id.setting_switch);
    }

    private static String selected(View row) {
        // Every choice row reports its current value in tv_selected_desc, and the tests compare
        // that text.
        return ((TextView) row.findViewById(R.id.tv_selected_desc)).getText().toString();
    }
}
