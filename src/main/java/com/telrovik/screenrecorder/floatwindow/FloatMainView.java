/*
 * Runs the floating recorder icon, a view in its own system window. The icon follows the finger,
 * snaps to one of eight edge positions on release, and after a pause tucks partly past that edge
 * and fades. A tap toggles a menu window placed around the icon with an arc chosen by position.
 * Dragging onto the close target while nothing records stops the recording service, and the
 * release then closes the overlay. All delayed work, the one-second recording tick included, runs
 * on one TimeHandler. Every window change goes through updateLayoutSafely.
 */
package com.telrovik.screenrecorder.floatwindow;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.telrovik.screenrecorder.services.ScreenRecordService;
import com.screen3recorder.me.R;

import org.greenrobot.eventbus.EventBus;
import unnamed.FloatWindowClosedEvent;
import unnamed.NotificationHelper;
import unnamed.FloatWindowManager;
import unnamed.RecorderManager;
import unnamed.ScreenUtils;
import unnamed.PlaybackUtils;

public class FloatMainView extends FrameLayout {
    private static boolean FLAG_LAUNCH_RECORDER = true;
    private FloatWindowManager floatManager;
    private Context context;
    private WindowManager windowManager;

    /**
     * hiddenView is the close target: shown during a drag, placed by closeParams and hit-tested in
     * onTouchEvent.
     */
    private FloatViewHiden hiddenView;
    private WindowManager.LayoutParams closeParams;
    private WindowManager.LayoutParams menuParams;
    private WindowManager.LayoutParams mainParams;
    private FloatWindowMenuView menuView;

    // 1-3: top edge (left, middle, right), 4: left edge, 6: right edge, 7-9: bottom edge (left, middle, right)
    private int position = 6;
    /**
     * Selects which set of fractions computeSnapPosition uses; only onConfigurationChanged updates
     * it, so it starts true whatever the real orientation.
     */
    private boolean portrait = true;
    /**
     * Limits the close-target vibration to once per visit and, while false, stops the icon from
     * following the finger.
     */
    private boolean canVibrate = true;
    private TextView timeView;
    private TimeHandler timeHandler = new TimeHandler();
    private ImageView iconView;
    private int screenWidth;
    private int screenHeight;
    /**
     * centerX and bottomBound are the x and y of the close-target box passed to isTouchInside:
     * (screenWidth - 56dp) / 2 and screenHeight - 156dp.
     */
    private int centerX;
    private int bottomBound;
    private int recordMillis = 0;
    /**
     * dragged is set by any move past the 20 px threshold and blocks tap-to-open on release;
     * inCloseArea holds whether the last move ended over the close target while nothing was
     * recording.
     */
    private boolean dragged = false;
    private boolean hiddenAtEdge = false;
    private boolean inCloseArea = false;
    // whether the menu is shown to the user
    private boolean menuShown = false;
    /**
     * Both runnables are posted on timeHandler, so removeCallbacks there cancels them.
     */
    protected Runnable hideRunnable = new HideIconRunnable();
    protected Runnable fadeRunnable = new FadeRunnable();

    /**
     * Declared layout sizes of the main layout, read once in the constructor and used as the
     * icon's box in the close-target test.
     */
    public int viewWidth;
    public int viewHeight;

    /**
     * rawX/rawY are the finger in screen pixels with rawY below the status bar; downX/downY are
     * the press point inside the view, so raw minus down is the window position that keeps that
     * point under the finger.
     */
    private float rawX;
    private float rawY;
    private float downX;
    private float downY;

    /**
     * setWindowParams must be called before the posted runnable runs: placeMenu reads
     * mainParams directly and throws if it is still null.
     */
    public FloatMainView(Context context) {
        super(context);
        this.context = context;
        this.floatManager = FloatWindowManager.getInstance(this.context);
        this.windowManager = floatManager.getWindowManager();
        this.hiddenView = floatManager.getHiddenView();
        this.menuView = floatManager.getMenuView();
        menuParams = floatManager.createLayoutParams(1);
        LayoutInflater.from(this.context).inflate(R.layout.float_view_main, this);
        View view = findViewById(R.id.ll_main);
        viewWidth = view.getLayoutParams().width;
        viewHeight = view.getLayoutParams().height;
        iconView = (ImageView) findViewById(R.id.iv_main);
        iconView.setVisibility(View.VISIBLE);
        timeView = (TextView) findViewById(R.id.tv_time);
        timeView.setVisibility(View.GONE);
        resetIconAlpha();
        screenWidth = ScreenUtils.getScreenWidth(context);
        screenHeight = ScreenUtils.getScreenHeight(context);
        closeParams = floatManager.createLayoutParams(2);
        centerX = (screenWidth - ScreenUtils.dp2px(context, 56)) / 2;
        bottomBound = screenHeight - ScreenUtils.dp2px(this.context, 156);
        // The first auto-hide is posted here with 3000 ms even though the menu is opened just
        // below; when it runs, it closes that menu.
        timeHandler.postDelayed(hideRunnable, 3000);
        // Deferred to menuView's queue, this opens the menu once on creation; each call to
        // toggleMenu in this class is paired with a flip of menuShown to keep the two in step.
        menuView.post(new Runnable() {
            public void run() {
                menuView.resetMenuItems();
                menuView.setMenuVisibility(View.VISIBLE);
                menuView.setVisibility(View.VISIBLE);
                menuView.toggleMenu(true, getPosition());
                setMenuShown(true);
                updateLayoutSafely(floatManager.getFloatMainView(), mainParams);
                placeMenu();
            }
        });
    }

    /**
     * Built with the default Handler constructor, so it runs on the looper of the thread that
     * creates the view.
     */
    class TimeHandler extends Handler {
        public void handleMessage(Message message) {
            super.handleMessage(message);

            // Only message 0 is a tick. Each tick adds 1000 to recordMillis and always reposts
            // the next tick. While recording is paused the chain keeps running, but the count and
            // the text stay unchanged.
            if (message.what != 0)
                return;

            if (timeView != null && !RecorderManager.getInstance(context).isRecordingPaused()) {
                setRecordMillis(getRecordMillis() + 1000);
                timeView.setText(PlaybackUtils.formatDuration(getRecordMillis()));
            }
            timeHandler.sendEmptyMessageDelayed(0, 1000);
        }
    }

    /**
     * Returns the value just assigned.
     */
    boolean setMenuShown(boolean b) {
        return menuShown = b;
    }

    int setRecordMillis(int i) {
        return recordMillis = i;
    }

    int getRecordMillis() {
        return recordMillis;
    }

    class FadeRunnable implements Runnable {
        public void run() {
            // 128 of 255 is about half opacity; resetIconAlpha restores 255 on the next press.
            iconView.setImageAlpha(128);
        }
    }

    class HideIconRunnable implements Runnable {
        public void run() {
            // Posted by the constructor and by scheduleHide; a press removes it and the fade, so
            // the icon stays put while touched.
            offsetIntoEdge();
            // Fade the icon shortly after it has been tucked into the edge
            timeHandler.postDelayed(fadeRunnable, 2000);
            // Hide the menu
            if (menuShown) {
                setMenuShown(false);
                menuView.toggleMenu(true, getPosition());
            }
        }
    }

    /**
     * Updates the layout managed by the floating view manager.  Similar in
     * functionality to WindowManager#updateViewLayout(), but will add the view to
     * the window if it isn't already.
     *
     * @param v      the view to update the layout for
     * @param params the new layout parameters for the view
     */
    private void updateLayoutSafely(View v, WindowManager.LayoutParams params) {
        // Null params skip the update quietly, so calls made before setWindowParams are dropped
        // instead of failing.
        if (v == null || params == null) return;
        try {
            windowManager.updateViewLayout(v, params);
        } catch (Exception e) {
            // Reached when updateViewLayout throws, for example because the view is not attached;
            // an exception from the add or the second update propagates.
            windowManager.addView(v, params);
            windowManager.updateViewLayout(v, params);
        }
    }

    /**
     * Snaps the icon to the screen edge of the current position.
     */
    public void applyPosition() {
        if (floatManager.getFloatMainView() == null) return;
        // Only the coordinate facing the chosen edge changes and the other keeps its drag value,
        // so the icon slides straight to the edge; position 6 on a 1080 px screen with a 120 px
        // icon sets x to 960. Position 5 and unknown values change neither.
        switch (position) {
            case 1:
                mainParams.y = 0;
                break;
            case 2:
                mainParams.y = 0;
                break;
            case 3:
                mainParams.y = 0;
                break;
            case 4:
                mainParams.x = 0;
                break;
            case 6:
                mainParams.x = screenWidth - iconView.getWidth();
                break;
            case 7:
                mainParams.y = screenHeight - iconView.getHeight();
                break;
            case 8:
                mainParams.y = screenHeight - iconView.getHeight();
                break;
            case 9:
                mainParams.y = screenHeight - iconView.getHeight();
                break;
        }
        // Update the layout
        updateLayoutSafely(floatManager.getFloatMainView(), mainParams);
        // Each snap restarts the auto-hide countdown.
        scheduleHide();
    }

    /**
     * Shows the recording time view, counting from zero, and hides the
     * static icon.
     */
    public void showRecordingTime() {
        // The first tick is sent at once and adds 1000 before displaying, so the text starts at
        // one second's worth and then grows each second.
        if (timeHandler != null) {
            iconView.setVisibility(View.INVISIBLE);
            recordMillis = 0;
            timeView.setVisibility(View.VISIBLE);
            timeHandler.sendEmptyMessage(0);
            Log.d("FloatMainView", "refreshRecordingTime  send msg...");
        }
    }

    /**
     * Shows the static icon and hides and resets the recording time view,
     * stopping the handler callback to update the recording time.
     */
    public void hideRecordingTime() {
        Log.d("FloatMainView", "removeRecordingTime  enter...");
        // Removing the pending tick ends the chain, since each tick continues only by reposting
        // itself.
        if (timeHandler != null && timeHandler.hasMessages(0)) {
            timeHandler.removeMessages(0);
        }
        if (timeView != null) {
            timeView.setText("");
            timeView.setVisibility(View.GONE);
        }
        recordMillis = 0;
        iconView.setVisibility(View.VISIBLE);
    }

    private void vibrateAndRecenter() {
        // canVibrate goes false here, and onTouchEvent stops moving the icon while it is false, so
        // the icon stays over the target until the finger leaves it.
        if (canVibrate) {
            canVibrate = false;
            Vibrator vibrator = (Vibrator) context
                    .getSystemService(Context.VIBRATOR_SERVICE);
            long[] pattern = {500, 100}; // Pause 500ms, Vibrate 100ms
            // A repeat index of -1 plays the pattern once.
            vibrator.vibrate(pattern, -1);
            timeHandler.postDelayed(new Runnable() {

                public void run() {
                    // Re-center the icon view
                    mainParams.x = (ScreenUtils.getScreenWidth(context) - ScreenUtils.dp2px(context, 50F)) / 2;
                    mainParams.y = ScreenUtils.getScreenHeight(context) - ScreenUtils.dp2px(context, 154F);
                    updateLayoutSafely(floatManager.getFloatMainView(), mainParams);
                }
            }, 500L);
        }
    }

    /**
     * Updates the position of the icon view according to the user's touch event.
     */
    private void moveToTouch() {
        // Example: finger at raw (700, 900) below the status bar, pressed 30, 40 into the view,
        // puts the window at (670, 860) before clamping.
        mainParams.x = (int) (rawX - downX);
        mainParams.y = (int) (rawY - downY);
        clampToScreen();
        updateLayoutSafely(floatManager.getFloatMainView(), mainParams);
    }

    private void resetIconAlpha() {
        // ImageView.setAlpha(int) is the pre-API-16 form of setImageAlpha; both take 0 to 255.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            iconView.setImageAlpha(255 /* 100% */);
        } else {
            iconView.setAlpha(255);
        }
    }

    private void placeMenu() {
        // Each case lines the menu window up with the icon on the same edge or corner and gives
        // setArc its range of angles; for example, position 2 centres the menu on the icon, so
        // icon x 500, icon width 100 and menu width 400 give 500 + 50 - 200 = 350.
        switch (position) {
            case 1:
                menuParams.x = mainParams.x;
                menuParams.y = mainParams.y;
                menuView.setArc(0, 90, position);
                break;

            case 2:
                menuParams.x = mainParams.x + iconView.getWidth() / 2 - menuView.getWidth() / 2;
                menuParams.y = mainParams.y;
                menuView.setArc(0, 180, position);
                break;

            case 3:
                menuParams.x = mainParams.x - menuView.getWidth() + iconView.getWidth();
                menuParams.y = mainParams.y;
                menuView.setArc(90, 180, position);
                break;

            case 4:
                menuParams.x = mainParams.x + ScreenUtils.dp2px(context, 5);
                menuParams.y = mainParams.y + iconView.getHeight() / 2 - menuView.getHeight() / 2;
                menuView.setArc(270, 270 + 180, position);
                break;

            case 6:
                // Before the menu view has been measured its width is 0, so x is taken as
                // screenWidth - 385 instead.
                menuParams.x = menuView.getWidth() == 0 ?
                        screenWidth - 385
                        : mainParams.x - menuView.getWidth() + iconView.getWidth();
                menuParams.y = mainParams.y + iconView.getHeight() / 2 - menuView.getHeight() / 2;
                menuView.setArc(90, 270, position);
                break;

            case 9:
                menuParams.x = mainParams.x - menuView.getWidth() + iconView.getWidth();
                menuParams.y = mainParams.y - menuView.getHeight() + iconView.getHeight();
                menuView.setArc(180, 270, position);
                break;

            case 7:
                menuParams.x = mainParams.x;
                menuParams.y = mainParams.y - menuView.getHeight() + iconView.getHeight();
                menuView.setArc(270, 360, position);
                break;

            case 8:
                menuParams.x = mainParams.x + iconView.getWidth() / 2 - menuView.getWidth() / 2;
                menuParams.y = mainParams.y - menuView.getHeight() + iconView.getHeight();
                menuView.setArc(180, 360, position);
                break;

            // Position 5 only changes the arc and keeps the last menu coordinates.
            case 5:
                menuView.setArc(0, 360, position);
                break;
        }
        // Recomputed on every call, so it follows menuShown at the time of placement.
        menuParams.dimAmount = (menuShown ? 0.4f : 0.0f);
        updateLayoutSafely(menuView, menuParams);
    }

    private void clampToScreen() {
        // Keeps x in [0, screenWidth - icon width] and y in [0, screenHeight - icon height];
        // before layout the icon size is 0 and the whole screen is allowed.
        if (mainParams.x >= screenWidth - iconView.getWidth()) {
            mainParams.x = screenWidth - iconView.getWidth();
        } else if (mainParams.x < 0) {
            mainParams.x = 0;
        }
        if (mainParams.y > screenHeight - iconView.getHeight()) {
            mainParams.y = screenHeight - iconView.getHeight();
        } else if (mainParams.y < 0) {
            mainParams.y = 0;
        }
    }

    /**
     * Returns the current position.
     *
     * @return the position of the view
     */
    public int getPosition() {
        return position;
    }

    /**
     * Reposts the runnable that tucks the icon into the screen edge.
     */
    private void scheduleHide() {
        // Removing first keeps a single hide pending; while the menu shows, the wait is 5000 ms
        // instead of 3000.
        if (floatManager.getFloatMainView() != null && timeHandler != null) {
            timeHandler.removeCallbacks(hideRunnable);
            if (menuShown) {
                timeHandler.postDelayed(hideRunnable, 5000);
            } else {
                timeHandler.postDelayed(hideRunnable, 3000);
            }
        }
    }

    /**
     * Calculates the position the icon should snap against.
     */
    private void computeSnapPosition() {
        // The window's top-left corner, not the icon's centre, is compared with the screen
        // fractions.
        int viewX = mainParams.x;
        int viewY = mainParams.y;
        // Landscape uses a top band y < h/5 and a bottom band y > 5h/7, with corners past 5w/6 on
        // the right and before w/7 on the left; anything between the bands snaps to side edge 4 or
        // 6.
        if (!portrait) {
            if (viewX > screenWidth / 2) { //the right area
                if (viewY < screenHeight / 5) {
                    if (viewX < screenWidth * 5 / 6) {
                        position = 2;
                    } else {
                        position = 3;
                    }
                } else if (viewY < screenHeight / 5 || viewY > screenHeight * 5 / 7) {
                    if (viewX < screenWidth * 5 / 6) {
                        position = 8;
                    } else {
                        position = 9;
                    }
                } else {
                    position = 6;
                }
            } else { //the left side
                if (viewY < screenHeight / 5) {
                    if (viewX < screenWidth / 7) {
                        position = 1;
                    } else {
                        position = 2;
                    }
                } else if (viewY < screenHeight / 5 || viewY > screenHeight * 5 / 7) {
                    if (viewX < screenWidth / 7) {
                        position = 7;
                    } else {
                        position = 8;
                    }
                } else {
                    position = 4;
                }
            }
        } else {
            // Portrait bands are y < h/7 and y > 4h/5, with corners past 2w/3 or before w/3. At
            // 1080 x 1920 a window at (900, 100) is right of 540, above 274 and past 720, so it
            // gets 3; one at (100, 1700) is left, below 1536 and before 360, so it gets 7.
            if (viewX > screenWidth / 2) { //the right area
                if (viewY < screenHeight / 7) {
                    if (viewX < screenWidth * 2 / 3) {
                        position = 2;
                    } else {
                        position = 3;
                    }
                } else if (viewY < screenHeight / 7 || viewY > screenHeight * 4 / 5) {
                    if (viewX < screenWidth * 2 / 3) {
                        position = 8;
                    } else {
                        position = 9;
                    }
                } else {
                    position = 6;
                }
            } else { //the left side
                if (viewY < screenHeight / 7) {
                    if (viewX < screenWidth / 3) {
                        position = 1;
                    } else {
                        position = 2;
                    }
                } else if (viewY < screenHeight / 7 || viewY > screenHeight * 4 / 5) {
                    if (viewX < screenWidth / 3) {
                        position = 7;
                    } else {
                        position = 8;
                    }
                } else {
                    position = 4;
                }
            }
        }
    }

    /**
     * Pushes the icon 25dp past its edge: top positions set y to -25dp, bottom ones set y to
     * screenHeight - icon height + 25dp, left sets x to -25dp and right sets x to screenWidth -
     * icon width + 25dp. Position 5 keeps its place.
     */
    private void offsetIntoEdge() {
        if (position == 1) {
            mainParams.y = ScreenUtils.dp2px(context, -25);
        } else if (position == 4) {
            mainParams.x = ScreenUtils.dp2px(context, -25);
        } else if (position == 7) {
            mainParams.y = screenHeight - iconView.getHeight() + ScreenUtils.dp2px(context, 25);
        } else if (position == 3) {
            mainParams.y = ScreenUtils.dp2px(context, -25);
        } else if (position == 6) {
            mainParams.x = screenWidth - iconView.getWidth() + ScreenUtils.dp2px(context, 25);
        } else if (position == 9) {
            mainParams.y = screenHeight - iconView.getHeight() + ScreenUtils.dp2px(context, 25);
        } else if (position == 2) {
            mainParams.y = ScreenUtils.dp2px(context, -25);
        } else if (position == 8) {
            mainParams.y = screenHeight - iconView.getHeight() + ScreenUtils.dp2px(context, 25);
        }
        // With the menu shown, the icon window's dim amount is cleared.
        if (menuShown) {
            mainParams.dimAmount = 0;
        }
        updateLayoutSafely(floatManager.getFloatMainView(), mainParams);
        hiddenAtEdge = true;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            //change vertical/landscape
            if (newConfig != null) {
                // Screen size, centerX and bottomBound are refreshed only for landscape and
                // portrait; other orientation values keep the old ones but still reposition below.
                switch (newConfig.orientation) {
                    case Configuration.ORIENTATION_LANDSCAPE:
                        portrait = false;
                        screenWidth = ScreenUtils.getScreenWidth(context);
                        screenHeight = ScreenUtils.getScreenHeight(context);
                        centerX = (screenWidth - ScreenUtils.dp2px(context, 56)) / 2;
                        bottomBound = screenHeight - ScreenUtils.dp2px(context, 156F);
                        break;
                    case Configuration.ORIENTATION_PORTRAIT:
                        portrait = true;
                        screenWidth = ScreenUtils.getScreenWidth(context);
                        screenHeight = ScreenUtils.getScreenHeight(context);
                        centerX = (screenWidth - ScreenUtils.dp2px(context, 56)) / 2;
                        bottomBound = screenHeight - ScreenUtils.dp2px(context, 156F);
                        break;
                }
                //update the position for snapping
                position = 6;
                // After any configuration change the icon goes to the right edge at three quarters
                // of the screen height less the vertical inset; applyPosition then sets x and
                // restarts the auto-hide.
                mainParams.y = screenHeight * 3 / 4 - ScreenUtils.getVerticalInset(context);
                applyPosition();
                placeMenu();

                //re-place the close target
                closeParams.x = (screenWidth - ScreenUtils.dp2px(context, 56)) / 2;
                closeParams.y = screenHeight - ScreenUtils.dp2px(context, 120);
                updateLayoutSafely(hiddenView, closeParams);
            }
        } catch (Exception e) {
            // Any failure above, such as mainParams still being null, is printed and not rethrown.
            e.printStackTrace();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        rawX = event.getRawX();
        // rawY is measured below the status bar; moveToTouch turns rawX/rawY minus the press point
        // into window coordinates.
        rawY = event.getRawY() - ScreenUtils.getStatusBarHeight(context);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Postpone the runnable to hide the icon
                timeHandler.removeCallbacks(hideRunnable);
                timeHandler.removeCallbacks(fadeRunnable);
                // Each press re-enables following and vibration and clears dragged, so every
                // gesture starts fresh.
                dragged = false;
                canVibrate = true;
                downX = event.getX();
                downY = event.getY();
                resetIconAlpha();
                break;
            case MotionEvent.ACTION_MOVE:
                // Only moves more than 20 px from the press on either axis count; smaller ones
                // change nothing.
                if ((downY - event.getY() > 20)
                        || (downY - event.getY() < -20)
                        || (downX - event.getX() > 20)
                        || (downX - event.getX() < -20)) {
                    dragged = true;
                    if (menuShown) { //if the menu is shown, hide it
                        menuShown = false;
                        menuView.toggleMenu(true, position);
                    }
                    // canVibrate is false after a vibration over the close target, which freezes
                    // the icon there until the finger leaves.
                    if (canVibrate) {
                        moveToTouch();
                    }
                    // Show the hiddenView window on drag if nothing is being recorded
                    if ((floatManager.getHiddenView().getVisibility() == View.GONE) && !RecorderManager.getInstance(context).isRecording()) {
                        floatManager.getHiddenView().setVisibility(View.VISIBLE);
                    }
                    // Check whether the icon is over the close target
                    if (isTouchInside(centerX, bottomBound,
                            hiddenView.getWidth(), hiddenView.getHeight(),
                            mainParams.x, mainParams.y, viewWidth, viewHeight)) {
                        // We can't close if we're currently recording
                        if (!RecorderManager.getInstance(context).isRecording()) {
                            // These steps run again on every move that stays over the target; only
                            // the vibration is limited by canVibrate. Returning true ends handling
                            // of this event.
                            inCloseArea = true;
                            floatManager.getHiddenView().updateIcon(true);
                            NotificationHelper.getInstance(context).cancelNotification();
                            context.stopService(new Intent(context, ScreenRecordService.class));
                            vibrateAndRecenter();
                            EventBus.getDefault().post(new FloatWindowClosedEvent());
                            return true;
                        }
                        // While recording, the target neither arms the close nor clears
                        // inCloseArea.
                        return false;
                    } else {
                        canVibrate = true;
                        inCloseArea = false;
                    }
                } else {
                    break;
                }
                break;

            case MotionEvent.ACTION_UP:
                // The close target is hidden on every release.
                hiddenView.setVisibility(View.GONE);
                // inCloseArea holds the value from the last move, so the release closes the window
                // whenever that move ended over the target while nothing was recording.
                if (inCloseArea) { //close the overlay
                    floatManager.removeSuspension();
                } else {
                    // Snapping runs on every release that does not close, tap or drag, before
                    // applyPosition moves the window.
                    computeSnapPosition();
                    // A release back within 20 px of the press counts as a tap; a tap after a drag
                    // can still close an open menu but never opens one, because dragged stays set.
                    if ((downY - event.getY() > 20) || (downY - event.getY() < -20) ||
                            (downX - event.getX() > 20) || (downX - event.getX() < -20)) {
                        downX = 0;
                        downY = 0;
                    } else {
                        if (menuShown) {
                            menuShown = false;
                            menuView.toggleMenu(true, position);
                        } else {
                            if (!dragged) {
                                menuView.setMenuVisibility(View.VISIBLE);
                                menuView.setVisibility(View.VISIBLE);
                                menuView.toggleMenu(true, position);
                                // Show the menu view
                                menuShown = true;
                            }

                        }
                    }
                    applyPosition();
                    placeMenu();
                }
                // Reset the drag state
                canVibrate = false;
                hiddenAtEdge = false;
                break;
            case MotionEvent.ACTION_OUTSIDE:
                // A touch outside this window closes an open menu.
                if (menuShown) {
                    canVibrate = false;
                    menuShown = false;
                    menuView.toggleMenu(true, position);
                }
                break;
        }
        // Events that reach here are consumed, so ACTION_DOWN always returns true and the view
        // receives the rest of the gesture.
        return true;
    }

    /**
     * Sets the parameters associated with the window that contains the icon
     * view.
     *
     * @param params the new parameters
     */
    public void setWindowParams(WindowManager.LayoutParams params) {
        // The object is kept, not copied: applyPosition, placeMenu, moveToTouch and offsetIntoEdge
        // all write into it before updating the window.
        this.mainParams = params;
    }

    /**
     * True when two boxes overlap: the touch box's left lies strictly between fixedX - touchWidth
     * and fixedX + fixedWidth, and its top likewise. Example: target at (490, 1764), 100 x 100,
     * and icon 120 x 120 at (400, 1700) give 370 < 400 < 590 and 1644 < 1700 < 1864, so they
     * overlap; edges that only touch do not count.
     */
    public boolean isTouchInside(int fixedX, int fixedY, int fixedWidth, int fixedHeight,
                                 int touchX, int touchY, int touchWidth, int touchHeight) {
        return (fixedX - touchWidth < touchX && touchX < fixedX + fixedWidth)
                && (fixedY - touchHeight < touchY && touchY < fixedY + fixedHeight);
    }
}
