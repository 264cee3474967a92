/*
 * Runs the app's main screen. On creation it sets up the toolbar, a countdown dialog and possibly
 * one interstitial ad, places the home fragment, and either shows the floating window or a dialog
 * asking for overlay permission; it then makes sure the recording service is running. It talks to
 * other components through the default EventBus: it posts ToggleFlag on resume and pause and
 * CameraStateEvent after a camera request returns, and it reacts to CameraPermissionDeniedEvent
 * and FloatWindowClosedEvent. Runtime permission results go one by one to overridable hooks and
 * then, as whole arrays, to PermissionHelper. A static reference to the live activity is held from
 * onCreate until onDestroy.
 */
package com.telrovik.screenrecorder;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.AdError;
import com.facebook.ads.AdSettings;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.telrovik.screenrecorder.services.ScreenRecordService;
import com.screen3recorder.me.R;
import com.startapp.android.publish.adsCommon.Ad;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;
import com.startapp.android.publish.adsCommon.adListeners.AdDisplayListener;
import com.startapp.android.publish.adsCommon.adListeners.AdEventListener;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import pub.devrel.easypermissions.AppSettingsDialog;

import unnamed.CameraStateEvent;
import unnamed.CameraWindowManager;
import unnamed.FloatWindowClosedEvent;
import unnamed.MainFragment;
import unnamed.CameraPermissionDeniedEvent;
import unnamed.FloatWindowManager;
import unnamed.PermissionUtil;
import unnamed.PermissionUtils;
import unnamed.AdsPrefs;
import unnamed.PreferenceHelper;
import unnamed.AppUtils;
import unnamed.PermissionRequest;
import unnamed.PermissionHelper;
import unnamed.ToggleFlag;

public class MainActivity extends AppCompatActivity implements PermissionHelper.PermissionCallbacks {

    /**
     * Matched in onActivityResult to handle the return from the overlay permission flow.
     */
    private static final int OVERLAY_PERMISSION_REQ_CODE = 1000;
    /**
     * Used both to ask for the camera after a CameraPermissionDeniedEvent and to recognise that
     * request's return in onActivityResult.
     */
    private static final int ACTION_CAMERA = 199;
    /**
     * Ties openCamera, through its PermissionRequest annotation, to the camera permission request
     * it starts.
     */
    private static final int REQUEST_CAMERA = 123;

    private MainFragment homeFragment;
    private Toolbar toolbar;
    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null when no activity is
     * alive.
     */
    private static MainActivity instance;
    private AlertDialog overlayDialog;
    private AlertDialog countdownDialog;
    /**
     * Decides which ad network loadAds uses and supplies the Facebook placement id.
     */
    private AdsPrefs adConfig;
    private InterstitialAd facebookAd;
    private com.google.android.gms.ads.InterstitialAd admobAd;
    /**
     * Assigned only in loadStartAppAd and stays null while another network is used.
     */
    StartAppAd startAppAd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initToolbar();
        // Published only after the toolbar exists, so callers of getInstance can use
        // setToolbarTitle.
        instance = this;
        adConfig = new AdsPrefs(this);
        // Must come before loadAds, because the AdMob and Facebook loaders show this dialog at
        // once.
        initCountdownDialog();

        if (FloatWindowManager.getInstance(getApplicationContext()).isAdsEnabled()) {
            loadAds();
        }

        // Passing false stores show_splash as false in the fragment's arguments.
        addHomeFragment(false);

        // Without overlay permission the floating window is not shown. onResume repeats this
        // check, so returning from settings with the permission granted brings the window up.
        if (!PermissionUtil.checkOverlayPermission(this)) {
            showOverlayPermissionDialog();
        } else {
            FloatWindowManager.getInstance(getApplicationContext()).showSuspensionWindow();
        }

        startRecordService();
        // Registered last and unregistered in onDestroy. The Subscribe methods below run on the
        // main thread because of ThreadMode.MAIN.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    private void startRecordService() {
        // The check stops a second startService call, since this runs from both onCreate and
        // onResume.
        if (!AppUtils.isRecordServiceRunning(getApplicationContext())) {
            Intent i = new Intent(this, ScreenRecordService.class);
            startService(i);
        }
    }

    public void setToolbarTitle(String title) {
        // Null until initToolbar runs in onCreate.
        if (toolbar != null) {
            toolbar.setTitle(title);
        }
    }

    /**
     * Empty hook called from onPermissionResult; a subclass can override it to react to the audio
     * result.
     */
    protected void onRecordAudioPermission(boolean granted) {
    }

    protected void onStoragePermission(boolean granted) {
    }

    protected void onNetworkPermission(boolean granted) {
    }

    @PermissionRequest(requestCode = REQUEST_CAMERA)
    public void openCamera() {
        PermissionHelper.requestPermissions(this, this.getString(R.string.rationale_camera), REQUEST_CAMERA, new String[]{Manifest.permission.CAMERA});
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both branches need API 23 or later; on older versions any result is ignored.
        if (requestCode == OVERLAY_PERMISSION_REQ_CODE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The result code is not trusted; the permission is checked again because the user may
            // come back without granting it.
            if (!PermissionUtil.checkOverlayPermission(this)) {
                Toast.makeText(getApplicationContext(), "Permission denied by user", Toast.LENGTH_SHORT).show();
            } else {
                FloatWindowManager.getInstance(getApplicationContext()).showSuspensionWindow();
            }
        } else if (requestCode == ACTION_CAMERA && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            CameraWindowManager cameraWindowManager = CameraWindowManager.getInstance(getApplicationContext());
            // Each return flips the camera window. If it is showing it is hidden and enabled=false
            // is posted; otherwise it is shown and enabled=true is posted.
            if (cameraWindowManager.isShowing()) {
                cameraWindowManager.hide();

                CameraStateEvent event = new CameraStateEvent();
                event.enabled = false;
                EventBus.getDefault().post(event);
            } else {
                cameraWindowManager.show();

                CameraStateEvent event = new CameraStateEvent();
                event.enabled = true;
                EventBus.getDefault().post(event);
            }
        }
    }

    private void showOverlayPermissionDialog() {
        // Built once and kept; later calls only show the same dialog again.
        if (overlayDialog == null) {
            View customView = View.inflate(getApplicationContext(), R.layout.permission_request, null);
            // If inflation gives nothing, no dialog is built or shown.
            if (customView == null) return;
            TextView tvTitle = customView.findViewById(R.id.tv_title);
            TextView tvDesc = customView.findViewById(R.id.tv_desc);
            TextView tvActionGrant = customView.findViewById(R.id.tv_grant);
            tvTitle.setText(getString(R.string.request_permission_overlay_dialog_title));
            tvDesc.setText(getString(R.string.request_permission_overlay_dialog_des));
            tvActionGrant.setText(getString(R.string.request_permission_overlay_dialog_grant));
            tvActionGrant.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog is closed before settings open so it is not left behind that
                    // screen.
                    overlayDialog.cancel();
                    PermissionUtils.openOverlaySettings(MainActivity.this);
                }
            });
            overlayDialog = PermissionUtils.createOverlayDialog(this, customView);
            // Returning false leaves every key, including back, to the dialog's default handling.
            overlayDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    return false;
                }
            });
        }

        overlayDialog.show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void RequestCameraPermission(CameraPermissionDeniedEvent event) {
        // Reuses ACTION_CAMERA so the later onActivityResult toggles the camera window.
        PermissionUtils.requestPermissions(this, ACTION_CAMERA, new String[]{Manifest.permission.CAMERA});
    }

    private void initToolbar() {
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.main_video_page);
        setSupportActionBar(toolbar);
        // The navigation button simply closes this activity.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onResume() {
        if (!PermissionUtil.checkOverlayPermission(this)) {
            showOverlayPermissionDialog();
        } else {
            // The preference defaults to false, so the floating window shows unless the user hid
            // it. The value is cast to Boolean.
            boolean hideSuspension = (Boolean) PreferenceHelper.getPreference(getApplicationContext(), "pref_hide_suspension_key", false);
            if (!hideSuspension) {
                FloatWindowManager.getInstance(getApplicationContext()).showSuspensionWindow();
            }
        }

        startRecordService();

        // enabled=true is posted here and enabled=false in onPause, so subscribers can follow
        // whether this screen is resumed.
        ToggleFlag event = new ToggleFlag();
        event.enabled = true;
        EventBus.getDefault().post(event);
        super.onResume();
    }

    public static MainActivity getInstance() {
        // May return null before onCreate or after onDestroy.
        return instance;
    }

    @Override
    public void onDestroy() {
        if (instance != null) {
            instance = null;
        }

        // Unregistering before super matches the register call at the end of onCreate.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        ToggleFlag event = new ToggleFlag();
        event.enabled = false;
        EventBus.getDefault().post(event);
        super.onPause();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void finishActivity(FloatWindowClosedEvent event) {
        // Closing the floating window elsewhere also closes this screen.
        finish();
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // The settings dialog appears only when at least one permission was permanently denied;
        // ordinary denials do nothing here.
        if (PermissionHelper.somePermissionsPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this)
                    .build()
                    .show();
        }
    }

    private void addHomeFragment(boolean showSplashAd) {
        homeFragment = new MainFragment();
        Bundle extras = new Bundle();
        extras.putBoolean("show_splash", showSplashAd);
        homeFragment.setArguments(extras);
        // replace removes whatever fragment the container held, so calling this again leaves one
        // home fragment.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, homeFragment).commit();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Taking the shorter length keeps indexes in range. With two permissions and one result,
        // only the first permission is reported.
        int size = Math.min(permissions.length, grantResults.length);
        for (int i = 0; i < size; i++) {
            onPermissionResult(requestCode, permissions[i], grantResults[i] == PackageManager.PERMISSION_GRANTED);
        }

        // Runs after the per-permission hooks, with the full arrays.
        PermissionHelper.handlePermissionResult(requestCode, permissions, grantResults, this);
    }

    /**
     * The four checks are independent, and a permission name can match at most one. A denial
     * triggers the hook and a short toast. FOREGROUND_SERVICE shares the network hook and message.
     */
    protected void onPermissionResult(int requestCode, String perm, boolean granted) {
        if (Manifest.permission.RECORD_AUDIO.equals(perm)) {
            onRecordAudioPermission(granted);
            if (!granted) {
                Toast.makeText(this, R.string.permission_audio, Toast.LENGTH_SHORT).show();
            }
        }

        if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(perm)) {
            onStoragePermission(granted);
            if (!granted) {
                Toast.makeText(this, R.string.permission_ext_storage, Toast.LENGTH_SHORT).show();
            }
        }

        if (Manifest.permission.INTERNET.equals(perm)) {
            onNetworkPermission(granted);
            if (!granted) {
                Toast.makeText(this, R.string.permission_network, Toast.LENGTH_SHORT).show();
            }
        }

        if (Manifest.permission.FOREGROUND_SERVICE.equals(perm)) {
            onNetworkPermission(granted);
            if (!granted) {
                Toast.makeText(this, R.string.permission_network, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void initCountdownDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.view_dialog_countdown, null);
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        // Not cancelable, so back and outside taps can't close it; only hideCountdownDialog does.
        dialog.setCancelable(false);
        dialog.setView(view);
        countdownDialog = dialog.create();
        // A transparent background leaves only the inflated layout visible.
        countdownDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * Null check keeps callers safe if initialization did not run.
     */
    private void showCountdownDialog() {
        if (countdownDialog != null) {
            countdownDialog.show();
        }
    }

    private void hideCountdownDialog() {
        // Dismisses only when visible, so the load-failure and load-success callbacks can both
        // call it freely.
        if (countdownDialog != null && countdownDialog.isShowing()) {
            countdownDialog.dismiss();
        }
    }

    // 0 = StartApp, 1 = AdMob, 2 = Facebook
    private void loadAds() {
        // Any value other than 0, 1 or 2 loads no ad and shows no countdown.
        int adsType = adConfig.getInterstitialAdsShow();
        if (adsType == 0) {
            loadStartAppAd();
        } else if (adsType == 1) {
            loadAdmobAd();
        } else if (adsType == 2) {
            loadFacebookAd();
        }
    }

    public void loadStartAppAd() {
        // The SDK is initialized on every call, and its splash ad is turned off before the
        // interstitial is created.
        StartAppSDK.init(this, "YOUR_STARTAPP_APP_ID", false);
        StartAppAd.disableSplash();
        startAppAd = new StartAppAd(MainActivity.this);
        startAppAd.loadAd(new AdEventListener() {
            @Override
            public void onReceiveAd(Ad ad) {
                // The ad is shown as soon as it arrives. The display callbacks below are empty, so
                // nothing follows its closing.
                startAppAd.showAd(new AdDisplayListener() {
                    @Override
                    public void adHidden(Ad ad) {

                    }

                    @Override
                    public void adDisplayed(Ad ad) {

                    }

                    @Override
                    public void adClicked(Ad ad) {

                    }

                    @Override
                    public void adNotDisplayed(Ad ad) {

                    }
                }); // show the ad
            }

            @Override
            public void onFailedToReceiveAd(Ad ad) {
                // A failed load is only logged; nothing is shown.
                Log.e("StartAppBug", ad.getErrorMessage());
            }
        });
    }

    private void loadFacebookAd() {
        // The countdown covers the wait; it is hidden in onError or onAdLoaded.
        showCountdownDialog();
        // An earlier ad object is destroyed before the field is replaced.
        if (facebookAd != null) {
            facebookAd.destroy();
        }

        facebookAd = new InterstitialAd(this, adConfig.getFbInterstitialId());
        AdSettings.addTestDevice("YOUR_FACEBOOK_TEST_DEVICE_ID");
        facebookAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onError(com.facebook.ads.Ad ad, AdError adError) {
                // A failed ad is destroyed at once, and the countdown is removed so the screen is
                // usable.
                facebookAd.destroy();
                hideCountdownDialog();
            }

            @Override
            public void onAdLoaded(com.facebook.ads.Ad ad) {
                // The countdown is hidden first so it does not cover the interstitial.
                hideCountdownDialog();
                facebookAd.show();
            }

            @Override
            public void onAdClicked(com.facebook.ads.Ad ad) {

            }

            @Override
            public void onLoggingImpression(com.facebook.ads.Ad ad) {

            }

            @Override
            public void onInterstitialDisplayed(com.facebook.ads.Ad ad) {

            }

            @Override
            public void onInterstitialDismissed(com.facebook.ads.Ad ad) {

            }
        });
        facebookAd.loadAd();
    }

    private void loadAdmobAd() {
        showCountdownDialog();
        // Initializes the SDK with the app id from resources before the ad object is built.
        MobileAds.initialize(this, getString(R.string.admob_app_id));
        admobAd = new com.google.android.gms.ads.InterstitialAd(this);
        admobAd.setAdUnitId(getString(R.string.admob_unitid_intertistial));
        admobAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                hideCountdownDialog();
                admobAd.show();
            }

            @Override
            public void onAdClosed() {
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // On failure the code is logged and the countdown removed; no retry is made.
                Log.e("AdmobBug", "errorCode: " + errorCode);
                super.onAdFailedToLoad(errorCode);
                hideCountdownDialog();
            }
        });

        // Sends the request only once the listener is set, so the load callbacks are not missed.
        requestAdmobAd();
    }

    private void requestAdmobAd() {
        // Skips a new request while one is in progress or an ad is already loaded, which avoids
        // duplicate loads.
        if (!admobAd.isLoading() && !admobAd.isLoaded()) {
            AdRequest admobRequest = new AdRequest.Builder()
                    .addTestDevice("YOUR_ADMOB_TEST_DEVICE_ID_1")
                    .addTestDevice("YOUR_ADMOB_TEST_DEVICE_ID_2")
                    .addTestDevice("YOUR_ADMOB_TEST_DEVICE_ID_3")
                    .addTestDevice("YOUR_ADMOB_TEST_DEVICE_ID_4")
                    .build();

            admobAd.loadAd(admobRequest);
        }
    }
}
