package com.telrovik.screenrecorder.ui;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.screen3recorder.me.R;
import com.telrovik.screenrecorder.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.net.InetAddress;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;
import unnamed.AdsPrefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 1, start: the splash asks the ad-config service (played by a mock server at api.example),
 * stores what it answers and unlocks entry into MainActivity either way.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private MockWebServer server;

    @Before
    public void startConfigService() throws Exception {
        server = new MockWebServer();
        server.start(InetAddress.getByName("127.0.0.1"), 80);
    }

    @After
    public void stopConfigService() throws Exception {
        server.shutdown();
    }

    @Test
    public void answeredConfigIsStoredAndStartButtonOpensMain() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals("Version 1.0", ((TextView) splash.findViewById(R.id.txt_version_app)).getText().toString());
        assertEquals("locked until the service answers", View.GONE, splash.findViewById(R.id.btn_start_app).getVisibility());

        server.enqueue(new MockResponse().setBody("{\"tag1\":\"banner-42\",\"tag2\":\"inter-7\",\"tag3\":2,\"tag4\":1}"));
        View start = awaitUnlocked(splash);
        assertEquals("/s0/api/Services/Appios/admodios_new?package=com.screen3recorder.me",
                server.takeRequest(5, TimeUnit.SECONDS).getPath());
        AdsPrefs prefs = new AdsPrefs(splash);
        assertEquals("banner-42", prefs.getFbBannerId());
        assertEquals("inter-7", prefs.getFbInterstitialId());
        assertEquals(2, prefs.getBannerAdsShow());
        assertEquals(1, prefs.getInterstitialAdsShow());

        start.performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void failedConfigStillUnlocksAndATapEnters() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        View mainView = splash.findViewById(R.id.view_main);
        tap(mainView);
        assertEquals("no entry while the request runs", null, shadowOf(splash).getNextStartedActivity());

        // The service drops the connection without an answer.
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START));
        awaitUnlocked(splash);
        assertEquals(View.GONE, splash.findViewById(R.id.progressBar).getVisibility());
        assertEquals(3, new AdsPrefs(splash).getInterstitialAdsShow());
        tap(mainView);
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    private static View awaitUnlocked(SplashActivity splash) throws InterruptedException {
        View start = splash.findViewById(R.id.btn_start_app);
        long deadline = System.currentTimeMillis() + 10000;
        while (start.getVisibility() != View.VISIBLE && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("start button shown", View.VISIBLE, start.getVisibility());
        return start;
    }

    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
    }
}
