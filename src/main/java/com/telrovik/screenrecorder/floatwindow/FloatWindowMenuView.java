/*
 * Builds a floating menu of five icons on a PathMenuLayout arc and uses them to drive screen
 * recording, screenshots and a camera window. EventBus handlers keep the icons in step with
 * recorder state. The constructor inflates the layout and hooks its animation-end callback.
 * resetMenuItems must run before any icon exists, and register must run before the handlers
 * receive events. Clicks pass through a shared debounce, and the actions go to the RecorderManager
 * and FloatWindowManager singletons. After release, the null checks make handlers skip the cleared
 * views.
 */
package com.telrovik.screenrecorder.floatwindow;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.telrovik.screenrecorder.MainActivity;
import com.screen3recorder.me.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import unnamed.CountdownManager;
import unnamed.CameraWindowManager;
import unnamed.ToggleFlag;
import unnamed.RecordingCompletedEvent;
import unnamed.RecordingStopEvent;
import unnamed.BooleanHolder;
import unnamed.IntHolder;
import unnamed.ServiceConnectedEvent;
import unnamed.RecordingStartEvent;
import unnamed.CameraStateEvent;
import unnamed.CameraPermissionDeniedEvent;
import unnamed.ScreenShotSavedEvent;
import unnamed.FloatWindowManager;
import unnamed.PermissionUtils;
import unnamed.FileUtil;
import unnamed.AdsPrefs;
import unnamed.RecorderManager;
import unnamed.PreferenceHelper;
import unnamed.PermissionDeniedEvent;

public class FloatWindowMenuView extends FrameLayout {
    private static String tag = "FloatWindowMenuView";
    /**
     * Preference key for the time, in milliseconds, of the last click that got through. Every
     * wrapped listener shares it, so the debounce spans all menu items.
     */
    private static String preClickTimeKey = "pre_click_time";
    /**
     * Optional callback. Only the main page/stop item (index 1) and the ad item (index 4) report
     * their index to it.
     */
    private FloatWindowMenuView.FloatMenuItemListener menuListener;
    private PathMenuLayout pathMenuLayout;
    private ImageView recordIcon;
    private ImageView stopOrMainIcon;
    private ImageView cameraIcon;
    private ImageView screenshotIcon;
    private ImageView adIcon;
    private Context context;
    private AdsPrefs adsPrefs;
    /**
     * Default drawables in menu order. The position is the index used by bindIcon and the click
     * switch: 0 record, 1 main page/stop, 2 camera, 3 screenshot, 4 ad. addMenuItems sets index 2
     * from the camera drawable directly.
     */
    private static final int[] menuIcons = new int[]{
            R.drawable.suspension_recording_bg,
            R.drawable.suspension_main_page_bg,
            R.drawable.ic_suspension_camera_normal,
            R.drawable.suspension_shortscreen_bg,
            R.drawable.suspension_ad_bg};

    /**
     * Icons may be null before resetMenuItems builds them or after release() clears
     * them, hence the checks.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void showHideAdsIcon(ToggleFlag event) {
        if (event.enabled) {
            if (adIcon != null) {
                adIcon.setVisibility(View.VISIBLE);
            }
        } else {
            if (adIcon != null) {
                adIcon.setVisibility(View.GONE);
            }
        }
    }

    public FloatWindowMenuView(Context context) {
        super(context);

        this.context = context;
        adsPrefs = new AdsPrefs(this.context);
        inflateMenu();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void RecordingCompleted(RecordingCompletedEvent event) {
        Log.d(tag, "float --> RecordingCompleted()...");

        // Undoes the INVISIBLE that the record click sets on the float view when this preference
        // is on.
        if (((Boolean) PreferenceHelper.getPreference(context, "pref_hide_suspension_key", false))) {
            FloatWindowManager.getInstance(context).setFloatViewVisibility(View.VISIBLE);
        }

        // Tears down the service only while the recorder's enabled flag is set. The record and
        // screenshot clicks set that flag before binding.
        if (RecorderManager.getInstance(context).getEnabled()) {
            RecorderManager.getInstance(context).stopRecordService();
            RecorderManager.getInstance(context).unbindRecordService();
        }
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void ScreenShotCompleted(ScreenShotSavedEvent event) {
        Log.d(tag, "float --> RecordingCompleted()...");

        if (((Boolean) PreferenceHelper.getPreference(context, "pref_hide_suspension_key", false))) {
            FloatWindowManager.getInstance(context).setFloatViewVisibility(View.VISIBLE);
        }

        if (RecorderManager.getInstance(context).getEnabled()) {
            // This path detaches the record service rather than stopping it before unbinding.
            RecorderManager.getInstance(context).detachRecordService();
            RecorderManager.getInstance(context).unbindRecordService();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void RecordingError(PermissionDeniedEvent event) {
        Log.d(tag, "float --> RecordingError()...");

        if (recordIcon != null) {
            recordIcon.setImageResource(R.drawable.suspension_recording_bg);
            recordIcon.setVisibility(VISIBLE);
        }

        if (adIcon != null) {
            adIcon.setVisibility(VISIBLE);
        }

        if (stopOrMainIcon != null) {
            stopOrMainIcon.setImageResource(R.drawable.suspension_main_page_bg);
        }

        if (((Boolean) PreferenceHelper.getPreference(context, "pref_hide_suspension_key", false))) {
            FloatWindowManager.getInstance(context).setFloatViewVisibility(View.VISIBLE);
        }

        FloatMainView floatMainView = FloatWindowManager.getInstance(context).getFloatMainView();
        if (floatMainView != null) {
            floatMainView.hideRecordingTime();
        }

        if (RecorderManager.getInstance(context).getEnabled()) {
            RecorderManager.getInstance(context).stopRecordService();
            RecorderManager.getInstance(context).unbindRecordService();
        }
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void RecordingPause(BooleanHolder event) {
        if (recordIcon != null) {
            // A holder that is enabled shows the continue drawable; one that is disabled shows the
            // pause drawable.
            if (event.isEnabled()) {
                recordIcon.setImageResource(R.drawable.suspension_continue_recording_bg);
            } else {
                recordIcon.setImageResource(R.drawable.suspension_pause_bg);
            }
        }
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void RecordingPrepareReady(IntHolder event) {
        Log.d(tag, "float --> RecordingPrepareReady()...");

        // The values 0 and 1 are the numbers the record and screenshot clicks pass to
        // setRecordType; any other value does nothing. Type 0 goes through the countdown when
        // overlay permission is granted and otherwise starts recording at once. Type 1 hides the
        // main float view before taking the shot.
        if (event != null && RecorderManager.getInstance(context).getEnabled()) {
            switch (event.getValue()) {
                case 0:
                    if (FloatWindowManager.getInstance(context).hasOverlayPermission(context)) {
                        CountdownManager.getInstance(context).start();
                    } else {
                        RecorderManager.getInstance(context).startScreenRecord();
                    }
                    break;
                case 1:
                    FloatWindowManager.getInstance(context).getFloatMainView().setVisibility(INVISIBLE);
                    RecorderManager.getInstance(context).startScreenShot();
                    break;
            }
        }
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void RecordingServiceConnected(ServiceConnectedEvent event) {
        // Second step after bindRecordService: once the service connects, recording is prepared,
        // and RecordingPrepareReady then starts it. This step is skipped while the enabled flag is
        // clear.
        Log.d(tag, "float --> RecordingServiceConnected()...");

        if (RecorderManager.getInstance(context).getEnabled()) {
            RecorderManager.getInstance(context).prepareScreenRecord();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void RecordingStart(RecordingStartEvent event) {
        Log.d(tag, "float --> RecordingStart()...");
        if (recordIcon != null) {
            recordIcon.setImageResource(R.drawable.suspension_pause_bg);
            recordIcon.setVisibility(VISIBLE);
        }

        if (stopOrMainIcon != null) {
            stopOrMainIcon.setImageResource(R.drawable.suspension_stop_bg);
        }

        FloatMainView floatMainView = FloatWindowManager.getInstance(context).getFloatMainView();
        if (floatMainView != null) {
            floatMainView.showRecordingTime();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void RecordingStop(RecordingStopEvent event) {

        Log.d(tag, "float --> RecordingStop()...");
        if (recordIcon != null) {
            recordIcon.setImageResource(R.drawable.suspension_recording_bg);
            recordIcon.setVisibility(VISIBLE);
        }

        if (adIcon != null) {
            adIcon.setVisibility(VISIBLE);
        }

        if (stopOrMainIcon != null) {
            stopOrMainIcon.setImageResource(R.drawable.suspension_main_page_bg);
        }

        FloatMainView floatMainView = FloatWindowManager.getInstance(context).getFloatMainView();
        if (floatMainView != null) {
            floatMainView.hideRecordingTime();
        }
    }

    /**
     * Does nothing once release() has dropped the layout.
     */
    public void toggleMenu(boolean animate, int anchor) {
        if (pathMenuLayout != null) {
            pathMenuLayout.toggle(animate, anchor);
        }
    }

    /**
     * Forwards the arc angles and anchor to the layout. It does nothing after release.
     */
    public void setArc(float startAngle, float endAngle, int anchor) {
        if (pathMenuLayout != null) {
            pathMenuLayout.setArc(startAngle, endAngle, anchor);
        }
    }

    /**
     * Debounce keyed on the stored timestamp. Example: with 10000 stored, a click at 10200 gives
     * 200, so it is dropped and the stamp stays unchanged. A click at 10300 passes and stores
     * 10300. A stored 0 yields a huge duration, so the first click passes. A duration of exactly 0
     * ms is not treated as a repeat.
     */
    private View.OnClickListener wrapClickListener(final View.OnClickListener listener) {
        return new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                long preClickTime = (long) PreferenceHelper.getPreference(context, preClickTimeKey, 0L);
                long duration = System.currentTimeMillis() - preClickTime;
                // Ignore clicks that follow the previous one within 300 ms
                if (duration != 0L && duration < 300L) {
                    Log.d(tag, "------ click duration...");
                } else {

                    PreferenceHelper.putPreference(context, preClickTimeKey, System.currentTimeMillis());
                    if (listener != null) {
                        listener.onClick(v);
                    }
                }
            }
        };
    }

    /**
     * Keeps a field reference for each index so the event handlers can restyle the icons later. An
     * index outside 0..4 keeps no reference.
     */
    private void bindIcon(ImageView icon, int index) {
        switch (index) {
            case 0: // recording
                recordIcon = icon;
                break;
            case 1: // main page
                stopOrMainIcon = icon;
                break;
            case 2: // camera
                cameraIcon = icon;
                break;
            case 3: // screenshot
                screenshotIcon = icon;
                break;
            case 4: // ads
                adIcon = icon;
        }
    }

    /**
     * Rebuilds every item. It clears the layout, then creates one ImageView per resource and picks
     * its starting drawable from the recording state. Each icon is stored through bindIcon and
     * added through setClickListener. After release, icons are still created and bound to the
     * fields, but they are never added, because setClickListener needs the layout.
     */
    private void addMenuItems(int[] menuIconResIds) {
        if (pathMenuLayout != null) {
            pathMenuLayout.removeAllViews();
        }

        int len = menuIconResIds.length;
        for (int i = 0; i < len; i++) {
            final int index = i;
            ImageView icon = new ImageView(context);
            if (index == 2) {
                icon.setImageResource(R.drawable.ic_suspension_camera_normal);
            } else {
                icon.setImageResource(menuIconResIds[i]);
            }

            // A menu rebuilt mid-recording starts with the pause and stop drawables, matching what
            // RecordingStart sets.
            if (RecorderManager.getInstance(context).isRecording()) {
                switch (i) {
                    case 0: // recording
                        icon.setImageResource(R.drawable.suspension_pause_bg);
                        break;
                    case 1: // main page
                        icon.setImageResource(R.drawable.suspension_stop_bg);
                        break;
                    default:
                        break;
                }
            }

            bindIcon(icon, index);
            setClickListener(icon, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (index) {
                        case 0: // recording
                            // Needs a mounted SD card and getAvailableSize() above 100 MiB. Exactly
                            // 100 MiB is refused and the overlay is dismissed.
                            if (!FileUtil.isSdCardMounted() || FileUtil.getAvailableSize() / (1024 * 1024) <= 100) {
                                // no storage or not enough space
                                RecorderManager.getInstance(context).dismissOverlay(context);
                            } else {
                                // Start path: set type 0, set the enabled flag and bind the
                                // service. Recording then continues through
                                // RecordingServiceConnected and RecordingPrepareReady.
                                if (!RecorderManager.getInstance(context).isRecording()) {
                                    Log.d(tag, "click start_or_pause  ------->  start screen record");
                                    RecorderManager.getInstance(context).setRecordType(0);
                                    RecorderManager.getInstance(context).setEnabled(true);
                                    RecorderManager.getInstance(context).bindRecordService(context);
                                    if (((Boolean) PreferenceHelper.getPreference(context, "pref_hide_suspension_key", false))) {
                                        FloatWindowManager.getInstance(context).setFloatViewVisibility(View.INVISIBLE);
                                    }
                                } else {
                                    Log.d(tag, "click start_or_pause  ------->  recording");
                                    // While recording, this button toggles between pause and
                                    // resume, following the recorder's paused state.
                                    if (RecorderManager.getInstance(context).isRecording()) {
                                        if (RecorderManager.getInstance(context).isRecordingPaused()) {
                                            RecorderManager.getInstance(context).resumeRecord();
                                        } else {
                                            RecorderManager.getInstance(context).pauseScreenRecord();
                                        }
                                    } else {
                                        if (recordIcon != null) {
                                            recordIcon.setVisibility(INVISIBLE);
                                        }
                                    }
                                }
                            }
                            break;
                        case 1: // main page
                            // While recording, this item acts as stop: it hides the timer and
                            // stops the recording. Otherwise it opens MainActivity with start_mode
                            // 1, and FLAG_ACTIVITY_NEW_TASK lets that start work from a
                            // non-activity context. Both paths then report index 1 if a listener
                            // is set.
                            if (RecorderManager.getInstance(context).isRecording()) {
                                Log.d(tag, "index = 1 --------------------------------- recording");
                                FloatMainView floatMainView = FloatWindowManager.getInstance(context).getFloatMainView();
                                if (floatMainView != null) {
                                    floatMainView.hideRecordingTime();
                                }
                                RecorderManager.getInstance(context).stopScreenRecord();
                                if (menuListener == null) {
                                    return;
                                }
                                menuListener.onItemClick(index);
                            } else {
                                Intent intent = new Intent();
                                intent.setClass(context, MainActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra("start_mode", 1);
                                context.startActivity(intent);

                                if (menuListener == null) {
                                    return;
                                }
                                menuListener.onItemClick(index);
                            }
                            break;
                        case 2: // camera
                            // Without the camera permission, this posts a denial event, shows a
                            // toast and returns, leaving the window and icon unchanged.
                            if (!PermissionUtils.hasPermissions(context, new String[]{Manifest.permission.CAMERA})) {
                                EventBus.getDefault().post(new CameraPermissionDeniedEvent());
                                Toast.makeText(context, context.getString(R.string.permission_prompt_explain_camera), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            CameraWindowManager cameraWindowManager = CameraWindowManager.getInstance(context);
                            boolean isShowing = cameraWindowManager.isShowing();
                            // Toggles the camera window, posts the new state and swaps the
                            // drawable on the captured icon rather than the cameraIcon field. It
                            // also stores the state under pref_camera_opened.
                            if (isShowing) {
                                cameraWindowManager.hide();
                                CameraStateEvent cameraStateEvent = new CameraStateEvent();
                                cameraStateEvent.enabled = false;
                                EventBus.getDefault().post(cameraStateEvent);
                                icon.setImageResource(R.drawable.ic_suspension_camera_normal);
                                PreferenceHelper.putPreference(context, "pref_camera_opened", false);
                            } else {
                                cameraWindowManager.show();
                                CameraStateEvent cameraStateEvent = new CameraStateEvent();
                                cameraStateEvent.enabled = true;
                                EventBus.getDefault().post(cameraStateEvent);
                                icon.setImageResource(R.drawable.ic_suspension_camera_pressed);
                                PreferenceHelper.putPreference(context, "pref_camera_opened", true);
                            }
                            break;
                        case 3: // screenshot
                            // While recording, the shot is taken on the running service after the
                            // main float view is hidden. Otherwise only the mount check runs, not
                            // the free-space check of the record item, and the service is bound
                            // with type 1 so the shot follows via RecordingPrepareReady.
                            if (RecorderManager.getInstance(context).isRecording()) {
                                FloatMainView floatMainView = FloatWindowManager.getInstance(context).getFloatMainView();
                                floatMainView.setVisibility(INVISIBLE);

                                RecorderManager.getInstance(context).startScreenShot();
                            } else {
                                if (!FileUtil.isSdCardMounted()) {
                                    Toast.makeText(context, context.getString(R.string.main_sd_not_exist), Toast.LENGTH_SHORT).show();
                                    return;
                                }

                                RecorderManager.getInstance(context).setRecordType(1);
                                RecorderManager.getInstance(context).setEnabled(true);
                                RecorderManager.getInstance(context).bindRecordService(context);
                            }
                            break;
                        // Reached for index 4, the ad item, which only reports its index to the
                        // listener.
                        default:
                            if (menuListener == null) {
                                return;
                            }
                            menuListener.onItemClick(index);
                            break;
                    }
                }
            });
        }
    }

    /**
     * Adding the view to the arc happens here, not in addMenuItems. A menu item is therefore shown
     * only if it passes through this method, and after release neither the add nor the listener
     * happens.
     */
    public void setClickListener(View v, View.OnClickListener listener) {
        if (pathMenuLayout != null) {
            pathMenuLayout.addView(v);
            v.setClickable(true);
            v.setOnClickListener(wrapClickListener(listener));
        }
    }

    public boolean isMenuOpen() {
        if (pathMenuLayout != null) {
            return pathMenuLayout.isOpen();
        } else {
            return false;
        }
    }

    /**
     * Detaches the animation-end listener and drops the layout and every icon reference. After
     * this, toggleMenu, setArc and setMenuVisibility do nothing, and isMenuOpen returns false.
     * EventBus registration is not touched, so unregister must still be called.
     */
    public void release() {

        if (pathMenuLayout != null) {
            pathMenuLayout.setOnListenerAllAnimationsEnd(null);
            pathMenuLayout = null;
        }

        recordIcon = null;
        cameraIcon = null;
        stopOrMainIcon = null;
        screenshotIcon = null;
        adIcon = null;
    }

    public void register() {
        // Must be called before any @Subscribe handler runs. greenrobot EventBus throws if the
        // same object is registered twice.
        EventBus.getDefault().register(this);
    }

    public void unregister() {
        EventBus.getDefault().unregister(this);
    }

    private void inflateMenu() {
        LayoutInflater.from(context).inflate(R.layout.float_menu_view, this);
        pathMenuLayout = (PathMenuLayout) findViewById(R.id.item_layout);
        // toggle flips the open state before animating, so at the end of a closing animation
        // isMenuOpen is false. The arc and the whole menu view are then hidden, while the end of
        // an opening animation leaves both visible.
        pathMenuLayout.setOnListenerAllAnimationsEnd(new PathMenuLayout.AnimationsEndListener() {
            @Override
            public void onAllAnimationsEnd() {
                if (!isMenuOpen()) {
                    pathMenuLayout.setVisibility(View.INVISIBLE);

                    final FloatWindowMenuView menuView = FloatWindowManager.getInstance(context).getMenuView();
                    if (menuView != null) {
                        menuView.setVisibility(GONE);
                    }
                }
            }
        });
    }

    public void resetMenuItems() {
        // Must be called after construction, because no icons exist until then. Calling it again
        // replaces all items.
        addMenuItems(menuIcons);
    }

    public void setFloatMenuItemListener(FloatMenuItemListener listener) {

        this.menuListener = listener;
    }

    public void setMenuVisibility(int visibility) {
        // Affects only the arc layout, not this FrameLayout; the animation-end callback hides that
        // separately.
        if (pathMenuLayout != null) {
            pathMenuLayout.setVisibility(visibility);
        }
    }

    public interface FloatMenuItemListener {
        void onItemClick(int index);
    }
}
