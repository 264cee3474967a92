/*
 * Drives the editing flow end to end: one stored clip is listed by MainActivity, the first item of
 * its row menu starts TrimVideoActivity, and that activity is built from the captured intent. The
 * end seek bar is set to 500 and then 1000, with a save tap after each. The first tap only raises
 * a toast; the second starts a cut that the test waits on by polling. Both controllers are kept in
 * fields so tearDown can take them down, newest first.
 */
package com.telrovik.screenrecorder.ui;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;
import android.widget.SeekBar;

import com.screen3recorder.me.R;
import com.telrovik.screenrecorder.Host;
import com.telrovik.screenrecorder.MainActivity;
import com.telrovik.screenrecorder.model.Video;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import unnamed.VideoTestData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Editing: the row menu's Edit opens TrimVideoActivity, which cuts the chosen range into a
 * new MP4 that the Videos tab lists; a range under a second is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class TrimVideoActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> main;
    private ActivityController<TrimVideoActivity> trim;

    @After
    public void tearDown() {
        // The trim activity is built last, so it is taken down first, before the main activity it
        // was started from.
        trim.pause().stop().destroy();
        main.pause().stop().destroy();
        VideoTestData.closePlayerAndWindows();
        Host.newProcess();
    }

    @Test
    public void editCutsTheFirstSecondIntoANewVideoInTheList() throws Exception {
        Host.mountStorage(500);
        Video video = VideoTestData.store(app, "clip2s.mp4", "two.mp4", 1);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        ListView list = VideoTestData.layOut((ListView) main.get().findViewById(R.id.list_video_view));
        list.getChildAt(0).findViewById(R.id.iv_menu).performClick();
        // Item 0 of the row's popup is the entry that starts TrimVideoActivity, as the next
        // assertion checks.
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(0);
        Intent edit = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(TrimVideoActivity.class.getName(), edit.getComponent().getClassName());

        trim = Robolectric.buildActivity(TrimVideoActivity.class, edit).setup();
        SeekBar end = trim.get().findViewById(R.id.sb_trim_end);
        // With the start left where the screen opens it, an end of 500 gives a range shorter than
        // a second, so the save below only shows the invalid-range toast.
        end.setProgress(500);
        trim.get().findViewById(R.id.btn_trim_save).performClick();
        assertEquals(app.getString(R.string.trim_range_invalid), ShadowToast.getTextOfLatestToast());
        end.setProgress(1000);
        trim.get().findViewById(R.id.btn_trim_save).performClick();
        // The cut finishes later. The loop sleeps 20 ms and drains the main looper so posted
        // results arrive, until the activity finishes or 20 s have passed.
        long deadline = System.currentTimeMillis() + 20000;
        while (!trim.get().isFinishing() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(trim.get().isFinishing());

        // The new video joins the stored one, so the list and the toolbar count both read 2, and
        // the trimmed video sorts to position 0.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Videos (2)", String.valueOf(((Toolbar) main.get().findViewById(R.id.toolbar)).getTitle()));
        Video trimmed = (Video) list.getAdapter().getItem(0);
        assertNotEquals(video, trimmed);
        Host.assertDuration(1000, trimmed.path);
        assertEquals(1000, trimmed.duration, 100);
        // The source file keeps its own duration, so the cut wrote a separate file instead of
        // changing the clip.
        Host.assertDuration(video.duration, video.path);
    }
}
