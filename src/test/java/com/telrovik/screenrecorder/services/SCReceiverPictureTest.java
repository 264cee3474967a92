/*
 * SCReceiver is sent its picture broadcast once for each click key, and each effect is checked.
 * Keys 4 and 5 start PicturePreviewActivity with the same picture, key 6 starts a share of an
 * image, and key 7 deletes the picture's file and its row. Two screenshots exist before any
 * broadcast, so ending with exactly one row shows that only the targeted picture was deleted. Each
 * check of started intents, files or rows comes after receive, which drains the main looper that
 * delivers the broadcast.
 */
package com.telrovik.screenrecorder.services;

import android.app.Application;
import android.content.Intent;

import com.telrovik.screenrecorder.Host;
import com.telrovik.screenrecorder.model.Picture;
import com.telrovik.screenrecorder.ui.PicturePreviewActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.List;

import unnamed.DaoUtil;
import unnamed.PictureFixture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * SCReceiver's picture actions when their broadcast arrives: view (4 and 5), share (6),
 * delete (7, that picture only).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Scanner.class)
public class SCReceiverPictureTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // Runs after every test, whether it passed or failed.
        Host.newProcess();
    }

    @Test
    public void pictureBroadcastOpensSharesAndDeletes() throws Exception {
        Host.mountStorage(1000);
        Host.installMediaStore();
        // This screenshot is never sent in a broadcast; it is the control that must survive the
        // delete at key 7.
        Picture kept = PictureFixture.screenshot(app, "20240101_100000.jpg", 1000);
        Picture picture = PictureFixture.screenshot(app, "20240102_100000.jpg", 2000);

        // Each view key must start exactly one preview. Key 4 and then key 5 each take one started
        // intent, whose picture extra must carry the same uri.
        for (int view : new int[]{4, 5}) {
            receive(view, picture);
            Intent open = PictureFixture.nextStarted(PicturePreviewActivity.class);
            assertEquals(picture.uri, ((Picture) open.getParcelableExtra("picture")).uri);
        }

        receive(6, picture);
        Intent share = PictureFixture.nextIntent();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/*", share.getType());

        receive(7, picture);
        // The delete is checked both on disk and in the database: one remaining row whose uri is
        // kept.uri shows the other row was left alone.
        assertFalse(new File(picture.uri).exists());
        List<Picture> rows = DaoUtil.getPictures(app);
        assertEquals(1, rows.size());
        assertEquals(kept.uri, rows.get(0).uri);
    }

    private void receive(int key, Picture picture) {
        app.sendBroadcast(new Intent(app, SCReceiver.class).setAction("screen.record.ACTION_CHECK_IN_SHOT_PICTURE")
                .putExtra("notify_click_key", key).putExtra("picture", picture));
        // sendBroadcast only queues the delivery, so the main looper is idled to run SCReceiver
        // before the caller inspects intents, files or rows.
        ShadowLooper.idleMainLooper();
    }
}
