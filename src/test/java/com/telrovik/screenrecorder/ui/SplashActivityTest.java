/*
 * SplashActivity is run against a local HTTPS mock of the ad-config service, and its start flow is
 * checked. Setup makes one certificate and puts it in a PKCS12 trust store named through JVM
 * system properties. The mock server is served with that same certificate on the loopback address
 * at the standard HTTPS port. Each test enqueues the server's reply only after the splash exists,
 * then polls until the start button shows. An answered config must reach AdsPrefs, and after a
 * dropped connection entry into MainActivity must still open once the request ends.
 */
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
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import unnamed.AdsPrefs;
import unnamed.ApiClientHolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Start: the splash asks the ad-config service over HTTPS (played by a mock server at
 * api.example whose certificate the device trusts), stores what it answers and unlocks entry into
 * MainActivity either way.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private MockWebServer server;

    @Before
    public void startConfigService() throws Exception {
        // The subject alternative name must match the host the client connects to, or hostname
        // verification fails during the TLS handshake.
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("api.example").build();
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        // Loading with null creates an empty key store, so the only trusted entry in it is this
        // certificate.
        trusted.load(null, null);
        trusted.setCertificateEntry("api.example", certificate.certificate());
        File store = File.createTempFile("trusted", ".p12");
        // The file only has to last while this JVM runs.
        store.deleteOnExit();
        try (OutputStream out = new FileOutputStream(store)) {
            trusted.store(out, "trusted".toCharArray());
        }
        // These properties are read when the default trust manager is first set up, so they are
        // set before any client is built.
        System.setProperty("javax.net.ssl.trustStore", store.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "trusted");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        // A fresh process builds its client against this trust.
        ReflectionHelpers.setStaticField(ApiClientHolder.class, "apiService", null);
        server = new MockWebServer();
        // false makes the server answer HTTPS directly instead of acting as a tunnelling proxy.
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
        server.start(InetAddress.getByName("127.0.0.1"), 443);
    }

    @After
    public void stopConfigService() throws Exception {
        server.shutdown();
    }

    @Test
    public void answeredConfigIsStoredAndStartButtonOpensMain() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals("Version 1.0", ((TextView) splash.findViewById(R.id.txt_version_app)).getText().toString());
        // The server has no queued reply yet, so the request cannot finish and the start button
        // must still be GONE.
        assertEquals("locked until the service answers", View.GONE, splash.findViewById(R.id.btn_start_app).getVisibility());

        // Going by the assertions below, tag1 and tag2 become the banner and interstitial ids, and
        // tag3 and tag4 become the banner and interstitial show values (2 and 1).
        server.enqueue(new MockResponse().setBody("{\"tag1\":\"banner-42\",\"tag2\":\"inter-7\",\"tag3\":2,\"tag4\":1}"));
        View start = awaitUnlocked(splash);
        // Waits up to 5 seconds for the recorded request; a non-null TLS version shows it arrived
        // over TLS.
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertNotNull("asked over TLS", request.getTlsVersion());
        assertEquals("/s0/api/Services/Appios/admodios_new?package=com.screen3recorder.me", request.getPath());
        AdsPrefs prefs = new AdsPrefs(splash);
        assertEquals("banner-42", prefs.getFbBannerId());
        assertEquals("inter-7", prefs.getFbInterstitialId());
        assertEquals(2, prefs.getBannerAdsShow());
        assertEquals(1, prefs.getInterstitialAdsShow());

        // The start button both launches MainActivity and finishes the splash.
        start.performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void failedConfigStillUnlocksAndATapEnters() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        View mainView = splash.findViewById(R.id.view_main);
        // A tap while the request is still pending must not start anything.
        tap(mainView);
        assertEquals("no entry while the request runs", null, shadowOf(splash).getNextStartedActivity());

        // The service drops the connection without an answer.
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START));
        awaitUnlocked(splash);
        assertEquals(View.GONE, splash.findViewById(R.id.progressBar).getVisibility());
        // After the failure, AdsPrefs reports an interstitial show value of 3 even though no
        // answer set it.
        assertEquals(3, new AdsPrefs(splash).getInterstitialAdsShow());
        tap(mainView);
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    private static View awaitUnlocked(SplashActivity splash) throws InterruptedException {
        View start = splash.findViewById(R.id.btn_start_app);
        // Polls in 10 ms steps for up to 10 seconds. The network call runs off the main thread,
        // and idling the main looper each round runs whatever it posts back to the UI.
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
        // Only ACTION_DOWN is sent, at 10,10 inside the view, so entry is shown to open on touch
        // down without a following ACTION_UP.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
    }
}
