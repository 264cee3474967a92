/*
 * Tests the Pictures tab with two screenshots saved through PictureFixture, with dateAdded 1000
 * and 2000. setUp opens MainActivity on page 1 and finds the list whose adapter is
 * PictureListAdapter. It then clears the activities started so far, so each test's next intent
 * comes from its own taps. The menu helper opens a row's popup and taps one item; title idles the
 * looper and then reads a row's title. The last two tests go to DaoUtil and the database directly.
 */
package unnamed;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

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

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Pictures tab: two screenshots listed newest first, opened, shared, and through the
 * row's popup menu opened, renamed and deleted.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Scanner.class)
public class PicturesTabTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> main;
    private Picture older;
    private Picture newer;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        Host.mountStorage(1000);
        Host.installMediaStore();
        older = PictureFixture.screenshot(app, "20240101_100000.jpg", 1000);
        // The larger dateAdded puts this screenshot first, so it is row 0 in the list.
        newer = PictureFixture.screenshot(app, "20240102_100000.jpg", 2000);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        ((ViewPager) main.get().findViewById(R.id.viewpager)).setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        list = PictureFixture.pictureList(main.get());
        PictureFixture.clearStarted();
    }

    @After
    public void tearDown() {
        main.pause().stop().destroy();
        FloatWindowManager.getInstance(app).removeSuspension();
        Host.newProcess();
    }

    @Test
    public void listsOpensAndSharesPictures() throws Exception {
        assertEquals(2, list.getAdapter().getCount());
        // Titles are the file names without the .jpg extension.
        assertEquals("20240102_100000", title(0));
        assertEquals("20240101_100000", title(1));

        list.performItemClick(list.getChildAt(0), 0, 0);
        PictureFixture.assertViewIntent(newer);

        // Row 1 holds the older picture; only the presence of its stream is checked here, not its
        // path.
        list.getChildAt(1).findViewById(R.id.iv_share).performClick();
        Intent share = PictureFixture.nextIntent();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/*", share.getType());
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void popupMenuOpensRenamesAndDeletes() throws Exception {
        menu(0, 0);
        PictureFixture.assertViewIntent(newer);

        menu(0, 2);
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.et_edit)).setText("holiday");
        rename.findViewById(R.id.confirm).performClick();
        ShadowLooper.idleMainLooper();
        List<Picture> rows = DaoUtil.getPictures(app);
        // Only the renamed row changes; the other keeps its original display name.
        assertEquals("holiday", row(rows, newer).displayName);
        assertEquals(older.displayName, row(rows, older).displayName);
        assertEquals("holiday", title(0));

        menu(0, 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        ShadowLooper.idleMainLooper();
        // Deleting removes both the file and the database row, and the list drops to one item.
        assertFalse(new File(newer.uri).exists());
        assertTrue(new File(older.uri).exists());
        rows = DaoUtil.getPictures(app);
        assertEquals(1, rows.size());
        assertEquals(older.uri, rows.get(0).uri);
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void rowsReadTwiceAreTheSamePictures() {
        // The set still has 2 entries after two reads only if rows read separately are equal and
        // share a hash code.
        Set<Picture> pictures = new HashSet<>(DaoUtil.getPictures(app));
        pictures.addAll(DaoUtil.getPictures(app));
        assertEquals(2, pictures.size());
    }

    @Test
    public void aPictureWhoseFileIsGoneLeavesTheTable() {
        new File(older.uri).delete();
        // The file of the older row is gone, so this read returns only the other picture. The raw
        // query that follows shows the table itself is down to one row as well.
        assertEquals(1, DaoUtil.getPictures(app).size());
        Cursor rows = DatabaseManager.getInstance(app).query("Picture", null, null, null, null);
        assertEquals(1, rows.getCount());
        rows.close();
    }

    /** Opens the row's popup menu and taps an item (0 Open, 1 Delete, 2 Rename). */
    private void menu(int position, int item) {
        list.getChildAt(position).findViewById(R.id.iv_menu).performClick();
        ListPopupWindow popup = shadowOf(app).getLatestListPopupWindow();
        assertTrue(popup.isShowing());
        // The view at the same index is passed with the position and id, so the popup's item
        // listener sees a normal tap.
        popup.getListView().performItemClick(popup.getListView().getChildAt(item), item, item);
        ShadowLooper.idleMainLooper();
    }

    private String title(int position) {
        // Idling first lets a rename or delete rebind the list rows before the text is read.
        ShadowLooper.idleMainLooper();
        View row = list.getChildAt(position);
        return ((TextView) row.findViewById(R.id.tv_title)).getText().toString();
    }

    private static Picture row(List<Picture> rows, Picture picture) {
        for (Picture row : rows) {
            if (row.uri.equals(picture.uri)) {
                return row;
            }
        }
        // Throwing AssertionError fails the test and names the path that had no row.
        throw new AssertionError("no row for " + picture.uri);
    }
}
