/*
 * RecordingCompletedActivity is opened for a saved video and tested for sharing, full-screen
 * playback over the floating button, hand-off to TrimVideoActivity, closing, and deleting both the
 * file and its media-store row. setUp shows the floating window before opening the screen, so
 * playback can be checked against that view's visibility. open() may replace the completed
 * controller partway through a test. tearDown destroys only the current controller, so a test that
 * reopens the screen must destroy the previous one itself. A missing file is checked on both
 * sides: the completed screen refuses to start the trimmer, and TrimVideoActivity, opened
 * directly, shows the same toast and finishes.
 */
package com.telrovik.screenrecorder.ui;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.screen3recorder.me.R;
import com.telrovik.screenrecorder.Host;
import com.telrovik.screenrecorder.model.Video;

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
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayer;
import unnamed.FloatWindowManager;
import unnamed.VideoTestData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The screen shown when a recording is saved plays, shares, trims, deletes and
 * closes. It opens over the floating button, as after a recording from the float menu.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Scanner.class)
public class RecordingCompletedVideoTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private Video video;
    private ActivityController<RecordingCompletedActivity> completed;

    @Before
    public void setUp() {
        Host.mountStorage(500);
        Host.installMediaStore();
        FloatWindowManager.getInstance(app).showSuspensionWindow();
        // video supplies the path and model that the tests compare against the share stream, the
        // player's path and the trim extra.
        video = VideoTestData.store(app, "clip1s.mp4", "recording.mp4", 1);
        completed = open();
    }

    @After
    public void tearDown() {
        completed.pause().stop().destroy();
        VideoTestData.closePlayerAndWindows();
        Host.newProcess();
    }

    /** As ScreenRecordService opens it for a saved recording. */
    private ActivityController<RecordingCompletedActivity> open() {
        Intent intent = new Intent(app, RecordingCompletedActivity.class).putExtra("video", video);
        return Robolectric.buildActivity(RecordingCompletedActivity.class, intent).setup();
    }

    @Test
    public void shareSendsTheVideo() {
        completed.get().findViewById(R.id.iv_share).performClick();
        // The share goes through a chooser, so the real ACTION_SEND intent is the EXTRA_INTENT of
        // the started activity. Its stream uri is resolved back to a file path and compared with
        // video.path.
        Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("video/*", share.getType());
        assertEquals(video.path, VideoTestData.pathOf(app, (Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)));
    }

    @Test
    public void playShowsTheFullScreenPlayerWhileTheFloatingButtonHides() {
        // Fetched before play, so the same view can be seen going INVISIBLE during playback and
        // VISIBLE again on completion.
        View floating = FloatWindowManager.getInstance(app).getFloatMainView();
        completed.get().findViewById(R.id.iv_play).performClick();
        Dialog fullscreen = ShadowDialog.getLatestDialog();
        VideoView surface = VideoTestData.videoView((ViewGroup) fullscreen.getWindow().getDecorView());
        assertEquals(video.path, shadowOf(surface).getVideoPath());
        assertEquals(View.INVISIBLE, floating.getVisibility());

        // Calling the completion listener directly ends playback without decoding anything. The
        // floating button must then be VISIBLE again, and backPress must report that it handled
        // the press by closing the full-screen dialog.
        shadowOf(surface).getOnCompletionListener().onCompletion(null);
        assertEquals(View.VISIBLE, floating.getVisibility());
        assertTrue(JCVideoPlayer.backPress());
        assertFalse(fullscreen.isShowing());
    }

    @Test
    public void trimOpensTheTrimmerCloseFinishesAndDeleteRemovesFileAndRow() {
        completed.get().findViewById(R.id.iv_trim).performClick();
        Intent trim = shadowOf(completed.get()).getNextStartedActivity();
        assertEquals(TrimVideoActivity.class.getName(), trim.getComponent().getClassName());
        assertEquals(video, trim.getParcelableExtra("video"));
        completed.get().findViewById(R.id.iv_close).performClick();
        assertTrue(completed.get().isFinishing());

        // A finishing activity cannot be used again, so it is destroyed and a fresh one is opened
        // for the delete half of the test.
        completed.pause().stop().destroy();
        completed = open();
        completed.get().findViewById(R.id.iv_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        // The delete finishes on the main looper after ok, so the looper is drained first. A null
        // display_name then shows the media-store row is gone.
        ShadowLooper.idleMainLooper();
        assertFalse(new File(video.path).exists());
        assertNull(VideoTestData.column(app, video, "display_name"));
        assertTrue(completed.get().isFinishing());
    }

    @Test
    public void aMissingFileIsNotTrimmed() {
        // Only the file is removed, and the stored row and model stay intact. The file's absence
        // alone must therefore produce video_not_exist.
        new File(video.path).delete();
        completed.get().findViewById(R.id.iv_trim).performClick();
        assertEquals(app.getString(R.string.video_not_exist), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(completed.get()).getNextStartedActivity());

        // Reset so that the toast checked next can only come from TrimVideoActivity.
        ShadowToast.reset();
        Intent intent = new Intent(app, TrimVideoActivity.class).putExtra("video", video);
        ActivityController<TrimVideoActivity> trim = Robolectric.buildActivity(TrimVideoActivity.class, intent).setup();
        assertEquals(app.getString(R.string.video_not_exist), ShadowToast.getTextOfLatestToast());
        assertTrue(trim.get().isFinishing());
        // Destroyed here because tearDown only cleans up the completed controller.
        trim.destroy();
    }
}
