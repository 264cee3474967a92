/*
 * Exercises the Videos list in MainActivity's views. Two clips are stored as Video rows before the
 * activity is built, and the tests then read the list's adapter, open a row's popup menu to rename
 * or delete, and check the refusals. Results are checked in three places: the list rows, the
 * toolbar title with its count, and the database row through VideoTestData.column. list() lays the
 * ListView out before each use, because menu() needs the rows as child views.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.request.Request;
import com.screen3recorder.me.R;
import com.telrovik.screenrecorder.Host;
import com.telrovik.screenrecorder.MainActivity;
import com.telrovik.screenrecorder.model.Video;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Videos tab as MainActivity shows it: list and title, the row menu's rename and
 * delete, and the checks on a missing file and an empty name.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoListFragmentTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private Video older;
    private Video newer;

    @Before
    public void setUp() {
        Host.mountStorage(500);
        Host.installMediaStore();
        ShadowSettings.setCanDrawOverlays(true);
        // The last argument serves as both id and dateAdded, so newer (2) is expected above older
        // (1); clip1s gives newer its one-second duration.
        older = VideoTestData.store(context, "clip2s.mp4", "first.mp4", 1);
        newer = VideoTestData.store(context, "clip1s.mp4", "second.mp4", 2);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        // The player and the floating windows live in static state, so they are released after
        // each test.
        VideoTestData.closePlayerAndWindows();
        Host.newProcess();
    }

    @Test
    public void tabListsStoredVideosNewestFirstWithCountInTitle() {
        assertEquals("Videos (2)", String.valueOf(((Toolbar) controller.get().findViewById(R.id.toolbar)).getTitle()));
        ListView list = list();
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        // Row 0 is the newer video, with its title shown without the .mp4 extension.
        assertEquals("second", text(row, R.id.tv_title));
        assertEquals("00:01", text(row, R.id.tv_time));
        assertEquals(FileUtil.formatSize(newer.size), text(row, R.id.tv_size));
        // The preview's tag holds a Glide Request, which shows that an image load was started for
        // the row.
        assertTrue(row.findViewById(R.id.iv_preview).getTag() instanceof Request);
        assertEquals("first", text(list.getAdapter().getView(1, null, list), R.id.tv_title));
    }

    @Test
    public void rowMenuRenamesAndDeletes() {
        // Row 1 is older; popup item 2 is rename, and item 1, used below, is delete.
        menu(1).performItemClick(2);
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.et_edit)).setText("holiday");
        rename.findViewById(R.id.confirm).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("holiday", text(list().getAdapter().getView(1, null, list()), R.id.tv_title));
        // Rename changes only the stored display name; the file keeps its path and still exists.
        assertEquals("holiday", VideoTestData.column(context, older, "display_name"));
        assertTrue(new File(older.path).exists());

        menu(1).performItemClick(1);
        // Delete asks for confirmation; after ok, the file and its database row are both gone and
        // the title count drops to 1.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(new File(older.path).exists());
        assertNull(VideoTestData.column(context, older, "display_name"));
        assertEquals(1, list().getAdapter().getCount());
        assertEquals("Videos (1)", String.valueOf(((Toolbar) controller.get().findViewById(R.id.toolbar)).getTitle()));
    }

    @Test
    public void missingFileAndEmptyNameAreRefused() {
        menu(0).performItemClick(2);
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.et_edit)).setText("   ");
        rename.findViewById(R.id.confirm).performClick();
        assertEquals(context.getString(R.string.empty_tip), ShadowToast.getTextOfLatestToast());
        assertTrue(rename.isShowing());
        assertEquals("second.mp4", VideoTestData.column(context, newer, "display_name"));
        rename.findViewById(R.id.exit).performClick();

        // The file behind row 0 disappears outside the app; tapping the row then starts no
        // activity, and the stale row is dropped from both the list and the database.
        new File(newer.path).delete();
        ListView list = list();
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals(context.getString(R.string.video_not_exist), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(1, list.getAdapter().getCount());
        assertNull(VideoTestData.column(context, newer, "display_name"));
    }

    private ListView list() {
        // Lays the list out on each call, so the rows exist as children even after an edit has
        // changed the list.
        return VideoTestData.layOut((ListView) controller.get().findViewById(R.id.list_video_view));
    }

    /** Opens the row menu of the row at position. */
    private ListPopupWindow menu(int position) {
        // position indexes the laid-out child views, which list() guarantees exist.
        list().getChildAt(position).findViewById(R.id.iv_menu).performClick();
        return ShadowListPopupWindow.getLatestListPopupWindow();
    }

    private static String text(View row, int id) {
        return String.valueOf(((TextView) row.findViewById(id)).getText());
    }

}
