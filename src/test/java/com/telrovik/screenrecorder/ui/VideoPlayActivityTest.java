/*
 * Tests VideoPlayActivity as it is opened by a tap on the first row of the Videos tab. setUp
 * stores two clips, the second with the larger last argument, builds MainActivity, taps row 0, and
 * builds the player activity from the intent that tap started. Both tests work on that activity
 * through the play field. One plays the tapped video and switches to the other from the list under
 * the header. The other shares and deletes the playing video and checks that the remaining one
 * takes its place. tearDown destroys the player, then main, then resets shared state through Host.
 */
package com.telrovik.screenrecorder.ui;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.screen3recorder.me.R;
import com.telrovik.screenrecorder.Host;
import com.telrovik.screenrecorder.MainActivity;
import com.telrovik.screenrecorder.helper.VideoPlayer;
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
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;

import unnamed.VideoTestData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.VideoTestData.videoView;

/**
 * Playing: a tap in the Videos tab opens VideoPlayActivity on that video with the others
 * below; its header shares and deletes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Scanner.class)
public class VideoPlayActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> main;
    private ActivityController<VideoPlayActivity> play;
    private Video older;
    private Video newer;

    @Before
    public void setUp() {
        Host.mountStorage(500);
        Host.installMediaStore();
        older = VideoTestData.store(app, "clip2s.mp4", "first.mp4", 1);
        // This clip, stored with the larger last argument, is the one at row 0, as the path
        // checked in the first test shows.
        newer = VideoTestData.store(app, "clip1s.mp4", "second.mp4", 2);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        ListView list = VideoTestData.layOut((ListView) main.get().findViewById(R.id.list_video_view));
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(VideoPlayActivity.class.getName(), intent.getComponent().getClassName());
        play = Robolectric.buildActivity(VideoPlayActivity.class, intent).setup();
    }

    @After
    public void tearDown() {
        play.pause().stop().destroy();
        main.pause().stop().destroy();
        VideoTestData.closePlayerAndWindows();
        Host.newProcess();
    }

    @Test
    public void tapInTheTabPlaysThatVideoWithTheOthersBelow() {
        VideoPlayer player = play.get().findViewById(R.id.jc_video);
        // Clicking the player starts playback; the shadow VideoView then reports the path it was
        // given and the START state.
        player.performClick();
        assertEquals(newer.path, shadowOf(videoView(player)).getVideoPath());
        assertEquals(ShadowVideoView.START, shadowOf(videoView(player)).getCurrentVideoState());

        ListView others = VideoTestData.layOut((ListView) play.get().findViewById(R.id.vp_list));
        // Once the header views are subtracted, one item is left: the list below shows only the
        // video that is not playing.
        assertEquals(1, others.getAdapter().getCount() - others.getHeaderViewsCount());
        // The item clicked is the other video, first.mp4, which the header name then confirms.
        others.performItemClick(others.getChildAt(1), 1, 1);
        assertEquals("first.mp4", ((TextView) play.get().findViewById(R.id.vp_video_name)).getText().toString());
        player.performClick();
        assertEquals(older.path, shadowOf(videoView(player)).getVideoPath());
        assertEquals(ShadowVideoView.START, shadowOf(videoView(player)).getCurrentVideoState());
    }

    @Test
    public void headerSharesAndDeletesTheVideo() {
        play.get().findViewById(R.id.vp_video_share).performClick();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        // The share goes out wrapped in a chooser, so the actual ACTION_SEND intent is read from
        // its EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("video/*", share.getType());
        // The stream is a content Uri; VideoTestData.pathOf maps it back to a file path so it can
        // be compared with the stored one.
        assertEquals(newer.path, VideoTestData.pathOf(app, (Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)));

        play.get().findViewById(R.id.vp_video_delete).performClick();
        // Delete asks first. The dialog's ok button confirms it, and idling the main looper lets
        // the posted updates reach the views.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(new File(newer.path).exists());
        // The media store entry is gone as well as the file, so the display_name lookup comes back
        // null.
        assertEquals(null, VideoTestData.column(app, newer, "display_name"));
        // Once the playing video is deleted, the header moves on to the remaining video.
        assertEquals("first.mp4", ((TextView) play.get().findViewById(R.id.vp_video_name)).getText().toString());
        assertTrue(new File(older.path).exists());
    }
}
