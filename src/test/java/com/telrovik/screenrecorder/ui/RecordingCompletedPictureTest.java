/*
 * RecordingCompletedActivity is opened in picture mode with the pic and isPic extras. The tests
 * check a bitmap thumbnail, a hidden trim button, the view and share intents, and a delete that
 * removes only this screenshot. MainActivity is built first and stays alive through each test.
 * After the delete, its picture list adapter must drop to one entry, which shows the open main
 * screen was updated and not just the database. tearDown closes MainActivity, removes the floating
 * window and then resets Host.
 */
package com.telrovik.screenrecorder.ui;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.screen3recorder.me.R;
import com.telrovik.screenrecorder.Host;
import com.telrovik.screenrecorder.MainActivity;
import com.telrovik.screenrecorder.model.Picture;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.util.List;

import unnamed.DaoUtil;
import unnamed.FloatWindowManager;
import unnamed.PictureFixture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The completed screen after a screenshot previews, opens and shares it,
 * and deletes only it although every screenshot's row has mediaId -1. The shot was taken from the
 * float menu, so the floating button is shown.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Scanner.class)
public class RecordingCompletedPictureTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> main;
    private Picture first;
    private Picture second;
    private RecordingCompletedActivity completed;

    @Before
    public void setUp() throws Exception {
        Host.mountStorage(1000);
        // Granted before MainActivity is built, because the floating window needs permission to
        // draw over other apps.
        ShadowSettings.setCanDrawOverlays(true);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // first is the control that the delete must leave; second is the screenshot the completed
        // screen shows and deletes.
        first = PictureFixture.screenshot(app, "20240101_100000.jpg", 1000);
        second = PictureFixture.screenshot(app, "20240101_100001.jpg", 2000);
        // As ScreenShotManager opens it for the second screenshot.
        Intent intent = new Intent(app, RecordingCompletedActivity.class).putExtra("pic", second).putExtra("isPic", true);
        completed = Robolectric.buildActivity(RecordingCompletedActivity.class, intent).setup().get();
        // Clears intents started during setup, so assertViewIntent and nextIntent see only what
        // the tests' clicks start.
        PictureFixture.clearStarted();
    }

    @After
    public void tearDown() {
        main.pause().stop().destroy();
        FloatWindowManager.getInstance(app).removeSuspension();
        Host.newProcess();
    }

    @Test
    public void previewsOpensAndSharesTheScreenshot() throws Exception {
        assertTrue(((ImageView) completed.findViewById(R.id.iv_video_thumb)).getDrawable() instanceof BitmapDrawable);
        // Trimming belongs to videos only, so picture mode hides iv_trim completely (GONE, not
        // INVISIBLE).
        assertEquals(View.GONE, completed.findViewById(R.id.iv_trim).getVisibility());

        completed.findViewById(R.id.iv_play).performClick();
        PictureFixture.assertViewIntent(second);

        completed.findViewById(R.id.iv_share).performClick();
        Intent share = PictureFixture.nextIntent();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/*", share.getType());
    }

    @Test
    public void deleteRemovesOnlyThisScreenshot() {
        completed.findViewById(R.id.iv_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        // The delete finishes on the main looper after the confirm click, so the looper is drained
        // before the file, the rows and MainActivity's list are checked.
        ShadowLooper.idleMainLooper();
        assertTrue(completed.isFinishing());
        assertFalse(new File(second.uri).exists());
        List<Picture> rows = DaoUtil.getPictures(app);
        assertEquals(1, rows.size());
        assertEquals(first.uri, rows.get(0).uri);
        // A count of 1 in MainActivity's list shows that the already-open main screen dropped the
        // deleted screenshot.
        assertEquals(1, PictureFixture.pictureList(main.get()).getAdapter().getCount());
    }
}
