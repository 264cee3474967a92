/*
 * Drives MainActivity under Robolectric and checks what opening it does: it starts
 * ScreenRecordService, puts the home fragment in the container, and then either shows the
 * overlay-permission dialog or adds one floating button window of overlay type. Each test opens
 * the activity through open(), which keeps the controller so tearDown can pause, stop and destroy
 * it. tearDown also removes the floating windows from the shared FloatWindowManager and calls
 * Host.newProcess(), and setUp mounts storage through Host before every test. Tests that depend on
 * the overlay permission set it before open(), because the activity acts on it during setup.
 */
package com.telrovik.screenrecorder;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.screen3recorder.me.R;
import com.telrovik.screenrecorder.floatwindow.FloatMainView;
import com.telrovik.screenrecorder.services.ScreenRecordService;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

import unnamed.AdsPrefs;
import unnamed.FloatWindowManager;
import unnamed.PreferenceHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen: the record service starts, the overlay permission is asked
 * for or the floating button is shown, and the interstitial type picks the ad SDK whose waiting
 * dialog closes when no ad comes.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by open(); a test that closes the activity itself sets it back to null, so tearDown does
     * not destroy it a second time.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        // Mounts storage through Host before each test, so every opening starts from the same
        // storage state.
        Host.mountStorage(500);
    }

    @After
    public void tearDown() {
        // Skipped when no activity was opened or the test already destroyed it.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // FloatWindowManager is reached through getInstance, so its windows outlive one test
        // unless they are removed here; Host.newProcess then resets state before the next test.
        FloatWindowManager.getInstance(app).removeSuspension();
        Host.newProcess();
    }

    @Test
    public void openingStartsTheRecordServiceAndShowsTheHomeFragment() {
        MainActivity main = open();
        // getNextStartedService returns the earliest recorded service start, so the record service
        // has to be the first service the activity starts.
        assertEquals(ScreenRecordService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof unnamed.MainFragment);
    }

    @Test
    public void withoutOverlayPermissionTheDialogOpensTheOverlaySettings() {
        // Set before open(), since the permission is checked while the activity is set up.
        ShadowSettings.setCanDrawOverlays(false);
        MainActivity main = open();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(R.string.request_permission_overlay_dialog_title),
                ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());
        // While permission is missing, no floating button window is added.
        assertTrue(floatButtons().isEmpty());

        // The grant button closes the dialog and then starts the overlay settings screen for a
        // result, with request code 1000 and this app's package as the data URI.
        dialog.findViewById(R.id.tv_grant).performClick();
        assertFalse(dialog.isShowing());
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(1000, request.requestCode);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.getAction());
        assertEquals("package:com.screen3recorder.me", request.intent.getDataString());

        // The user allows overlays and comes back.
        ShadowSettings.setCanDrawOverlays(true);
        // The button appears even though the result is RESULT_CANCELED, so what counts is the
        // permission check on return, not the result code.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals(1, floatButtons().size());
    }

    @Test
    public void withOverlayPermissionTheFloatingButtonIsShownOnEveryResume() {
        ShadowSettings.setCanDrawOverlays(true);
        open();
        assertEquals(1, floatButtons().size());
        // With overlays allowed, no permission dialog is ever shown.
        assertEquals(null, ShadowDialog.getLatestDialog());

        // Removing the button and cycling pause and resume shows that every resume adds it again,
        // not only the first opening.
        FloatWindowManager.getInstance(app).removeSuspension();
        controller.pause().resume();
        assertEquals(1, floatButtons().size());

        // Hidden by the user's setting: a resume does not bring it back.
        PreferenceHelper.putPreference(app, "pref_hide_suspension_key", true);
        FloatWindowManager.getInstance(app).removeSuspension();
        controller.pause().resume();
        assertTrue(floatButtons().isEmpty());
    }

    @Test
    public void eachInterstitialTypeAsksItsSdkAndTheWaitingDialogCloses() {
        ShadowSettings.setCanDrawOverlays(true);
        // failureLogs[type] is the one log tag expected after opening with that interstitial type;
        // type 2 expects neither tag.
        String[] failureLogs = {"StartAppBug", "AdmobBug", null};
        for (int type = 0; type <= 2; type++) {
            new AdsPrefs(app).setInterstitialAdsShow(type);
            // Dialogs and logs are reset on each pass, so the latest dialog and any logged tags
            // belong to this opening only.
            ShadowDialog.reset();
            ShadowLog.clear();
            open();
            Dialog waiting = ShadowDialog.getLatestDialog();
            // Type 0 shows no waiting dialog; types 1 and 2 show exactly one, which must already
            // be closed because no ad arrives.
            if (type == 0) {
                assertEquals("StartApp shows no waiting dialog", null, waiting);
            } else {
                assertEquals(1, ShadowDialog.getShownDialogs().size());
                assertFalse("type " + type, waiting.isShowing());
            }
            for (String tag : new String[]{"StartAppBug", "AdmobBug"}) {
                // For type 1 the expected tag is the second one, so logs must exist under it and
                // none under the first; for type 2 both must be empty.
                assertEquals("type " + type + " " + tag, tag.equals(failureLogs[type]), !ShadowLog.getLogsForTag(tag).isEmpty());
            }
            // Closed here and nulled, so the next pass's open() starts a fresh activity and
            // tearDown skips this one.
            controller.pause().stop().destroy();
            controller = null;
        }
    }

    private MainActivity open() {
        // setup() runs create, start, postCreate, resume and visible, so each check sees the state
        // after the first resume.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /** The floating buttons among the overlay windows. */
    private static List<View> floatButtons() {
        List<View> found = new ArrayList<>();
        // The shadowed window manager keeps every view added to it; only FloatMainView views whose
        // window type is the application overlay count, so dialogs and other windows are left out.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(WindowManager.class))).getViews()) {
            if (view instanceof FloatMainView
                    && ((WindowManager.LayoutParams) view.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
                found.add(view);
            }
        }
        return found;
    }
}
