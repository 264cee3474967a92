/*
 * Tests MainActivity's home screen with storage mounted and overlay drawing allowed. The first
 * test saves one picture row, then moves through the three tabs, checking the toolbar title and
 * the storage tip on each page. The second sets the banner preference to 1 and then to 2, and for
 * each checks that the ad container is gone and that a tab still switches pages. open() stores the
 * controller, and tearDown destroys whichever activity it holds.
 */
package unnamed;

import android.app.Application;
import android.os.Environment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static org.junit.Assert.assertEquals;

/**
 * Home: the tabs, the toolbar title with the counts following the page, the storage tip;
 * the ad banner leaves it usable.
 */
@RunWith(RobolectricTestRunner.class)
public class MainFragmentTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        // The storage tip later reads 500.00MB available of 1000.00MB total from this setup.
        Host.mountStorage(500);
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        FloatWindowManager.getInstance(app).removeSuspension();
        Host.newProcess();
    }

    @Test
    public void tabsSwitchPagesAndTheTitleFollowsWithCounts() throws IOException {
        File shot = new File(Environment.getExternalStorageDirectory(), "Pictures/shot.png");
        shot.getParentFile().mkdirs();
        // An empty file plus its row in the database gives the Pictures page a count of 1.
        new FileOutputStream(shot).close();
        Picture picture = new Picture();
        picture.uri = shot.getPath();
        DaoUtil.insertPicture(app, picture);

        MainActivity main = open();
        // The tab strip is the first child of indicator_tab, and its three children are the tabs
        // in page order.
        ViewGroup strip = (ViewGroup) ((ViewGroup) main.findViewById(R.id.indicator_tab)).getChildAt(0);
        assertEquals(3, strip.getChildCount());
        String[] titles = {"Videos", "Pictures", "Settings"};
        for (int i = 0; i < 3; i++) {
            assertEquals(titles[i], ((TextView) strip.getChildAt(i).findViewById(R.id.iv_tab)).getText().toString());
        }
        TextView tip = main.findViewById(R.id.tv_space_tip);
        assertEquals("Videos (0)", title(main));
        assertEquals("Available 500.00MB / Total 1000.00MB", tip.getText().toString());
        assertEquals(View.VISIBLE, tip.getVisibility());

        strip.getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Pictures (1)", title(main));
        assertEquals(View.VISIBLE, tip.getVisibility());

        strip.getChildAt(2).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Settings", title(main));
        // The storage tip is shown on the Videos and Pictures pages but hidden on Settings.
        assertEquals(View.GONE, tip.getVisibility());

        strip.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Videos (0)", title(main));
    }

    @Test
    public void aBannerWithNoAdFoldsAwayAndTheTabsStillWork() {
        for (int banner = 1; banner <= 2; banner++) {
            new AdsPrefs(app).setBannerAdsShow(banner);
            MainActivity main = open();
            View container = main.findViewById(R.id.native_ad_container);
            assertEquals("banner " + banner, View.GONE, container.getVisibility());
            ViewGroup strip = (ViewGroup) ((ViewGroup) main.findViewById(R.id.indicator_tab)).getChildAt(0);
            strip.getChildAt(2).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals("Settings", title(main));
            // The first activity is destroyed before the second is opened; the second is left for
            // tearDown, since controller then refers to it.
            if (banner == 1) {
                controller.pause().stop().destroy();
            }
        }
    }

    private MainActivity open() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    private static String title(MainActivity main) {
        return String.valueOf(((Toolbar) main.findViewById(R.id.toolbar)).getTitle());
    }
}
