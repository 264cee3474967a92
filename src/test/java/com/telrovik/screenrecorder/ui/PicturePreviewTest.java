/*
 * PicturePreviewActivity is opened the way the app opens it: SCReceiver gets the view broadcast,
 * and the activity is built from the intent that SCReceiver started. The tests then use the
 * screen's buttons. Each test starts with two screenshots, and shown is the newer one. The rename
 * checks read rows by index, 0 for other and 1 for shown, so they rely on DaoUtil.getPictures
 * keeping that order. Sharing and details are checked through the share intent and the text in the
 * details dialog. Rename and delete each go through a dialog and are checked against the rows
 * afterwards.
 */
package com.telrovik.screenrecorder.ui;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.screen3recorder.me.R;
import com.telrovik.screenrecorder.Host;
import com.telrovik.screenrecorder.model.Picture;
import com.telrovik.screenrecorder.services.SCReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import unnamed.DaoUtil;
import unnamed.FileUtil;
import unnamed.PictureFixture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The picture screen: opened by SCReceiver's view action, it shows the picture, shares it,
 * shows its details, renames it (refusing an empty name) and deletes it alone.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Scanner.class)
public class PicturePreviewTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The picture carried by the broadcast into the preview; rename and delete both act on it.
     */
    private Picture shown;
    /**
     * Created first and never targeted; each test that changes rows checks that it is unchanged.
     */
    private Picture other;
    private PicturePreviewActivity preview;

    @Before
    public void setUp() throws Exception {
        Host.mountStorage(1000);
        Host.installMediaStore();
        other = PictureFixture.screenshot(app, "20240101_100000.jpg", 1000);
        shown = PictureFixture.screenshot(app, "20240102_100000.jpg", 2000);
        // Sending the real broadcast, instead of building the intent by hand, gives the preview
        // exactly the extras that SCReceiver puts in.
        app.sendBroadcast(new Intent(app, SCReceiver.class).setAction("screen.record.ACTION_CHECK_IN_SHOT_PICTURE")
                .putExtra("notify_click_key", 4).putExtra("picture", shown));
        ShadowLooper.idleMainLooper();
        Intent open = PictureFixture.nextStarted(PicturePreviewActivity.class);
        // setup() takes the activity through create, start and resume, so its views exist before
        // the tests click them.
        preview = Robolectric.buildActivity(PicturePreviewActivity.class, open).setup().get();
    }

    @After
    public void tearDown() {
        Host.newProcess();
    }

    @Test
    public void showsSharesAndDetailsThePicture() {
        assertEquals(shown.displayName, text(preview.findViewById(R.id.pic_title)));

        preview.findViewById(R.id.pic_share).performClick();
        Intent share = PictureFixture.nextIntent();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/*", share.getType());

        preview.findViewById(R.id.pic_menu).performClick();
        Dialog details = ShadowDialog.getLatestDialog();
        // The labels are joined to their values without a space, for example "Size:" followed by
        // FileUtil.formatSize of the picture's size.
        assertEquals("Location:" + shown.uri, text(details.findViewById(R.id.tv_location)));
        assertEquals("Size:" + FileUtil.formatSize(shown.size), text(details.findViewById(R.id.tv_image_size)));
    }

    @Test
    public void renameRefusesAnEmptyNameThenChangesTheRow() {
        preview.findViewById(R.id.pic_rename).performClick();
        Dialog rename = ShadowDialog.getLatestDialog();
        EditText name = rename.findViewById(R.id.et_edit);
        // A name made only of spaces counts as empty. The toast shows empty_tip, the dialog stays
        // open, and row 1 keeps its old display name.
        name.setText("   ");
        rename.findViewById(R.id.confirm).performClick();
        assertEquals(app.getString(R.string.empty_tip), ShadowToast.getTextOfLatestToast());
        assertTrue(rename.isShowing());
        assertEquals(shown.displayName, DaoUtil.getPictures(app).get(1).displayName);

        // The same dialog and EditText are used again, which shows that the refusal left them
        // usable. Confirming "trip" closes the dialog and changes both the title and row 1.
        name.setText("trip");
        rename.findViewById(R.id.confirm).performClick();
        assertFalse(rename.isShowing());
        assertEquals("trip", text(preview.findViewById(R.id.pic_title)));
        List<Picture> rows = DaoUtil.getPictures(app);
        assertEquals(other.displayName, rows.get(0).displayName);
        assertEquals("trip", rows.get(1).displayName);
    }

    @Test
    public void deleteRemovesOnlyThisPicture() {
        preview.findViewById(R.id.pic_delete).performClick();
        // Only the ok button in the confirmation dialog performs the removal, and the activity
        // then finishes.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        assertTrue(preview.isFinishing());
        assertFalse(new File(shown.uri).exists());
        List<Picture> rows = DaoUtil.getPictures(app);
        assertEquals(1, rows.size());
        assertEquals(other.uri, rows.get(0).uri);
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }
}
