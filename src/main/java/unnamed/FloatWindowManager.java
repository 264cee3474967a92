package unnamed;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

import com.telrovik.screenrecorder.floatwindow.FloatMainView;
import com.telrovik.screenrecorder.floatwindow.FloatViewHiden;
import com.telrovik.screenrecorder.floatwindow.FloatWindowMenuView;

/**
 * Owner of the floating windows: the main button (FloatMainView), its arc menu
 * (FloatWindowMenuView) and the close target (FloatViewHiden). Window work runs on the main
 * looper; calls from another thread are posted there.
 */
public class FloatWindowManager {

    private static FloatWindowManager instance;
    private Context context;
    private WindowManager windowManager;
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private FloatMainView mainView;
    private FloatWindowMenuView menuView;
    private FloatViewHiden hiddenView;

    private FloatWindowManager(Context context) {
        this.context = context;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * Only the application context is kept.
     */
    public static synchronized FloatWindowManager getInstance(Context context) {
        if (instance == null) {
            instance = new FloatWindowManager(context.getApplicationContext());
        }
        return instance;
    }

    public WindowManager getWindowManager() {
        return windowManager;
    }

    /**
     * Null while the floating windows are not shown.
     */
    public FloatMainView getFloatMainView() {
        return mainView;
    }

    public FloatWindowMenuView getMenuView() {
        return menuView;
    }

    public FloatViewHiden getHiddenView() {
        return hiddenView;
    }

    /**
     * Window parameters in pixels from the top left corner. Type 0 is the main button, which
     * may be tucked partly off screen and must see ACTION_OUTSIDE; 1 is the menu, dimming
     * what lies behind it by the dimAmount FloatMainView sets; 2 is the close target, placed
     * as FloatMainView places it after a rotation.
     */
    public LayoutParams createLayoutParams(int type) {
        LayoutParams params = new LayoutParams();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params.type = LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            params.type = LayoutParams.TYPE_PHONE;
        }
        params.format = PixelFormat.RGBA_8888;
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.width = LayoutParams.WRAP_CONTENT;
        params.height = LayoutParams.WRAP_CONTENT;
        params.flags = LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_NOT_TOUCH_MODAL;
        switch (type) {
            case 1:
                params.flags |= LayoutParams.FLAG_DIM_BEHIND | LayoutParams.FLAG_LAYOUT_NO_LIMITS;
                params.dimAmount = 0.0f;
                break;
            case 2:
                params.flags |= LayoutParams.FLAG_NOT_TOUCHABLE;
                params.x = (ScreenUtils.getScreenWidth(context) - ScreenUtils.dp2px(context, 56)) / 2;
                params.y = ScreenUtils.getScreenHeight(context) - ScreenUtils.dp2px(context, 120);
                break;
            default:
                params.flags |= LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | LayoutParams.FLAG_LAYOUT_NO_LIMITS;
                break;
        }
        return params;
    }

    /**
     * Adds the close target, the menu and the main button, in that order so the button stays
     * on top. Does nothing while they are shown.
     */
    public void showSuspensionWindow() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (mainView != null) {
                    return;
                }
                // FloatMainView's constructor reads the hidden view and the menu.
                hiddenView = new FloatViewHiden(context);
                hiddenView.setVisibility(View.GONE);
                menuView = new FloatWindowMenuView(context);
                mainView = new FloatMainView(context);
                // Starts at the right edge (position 6), as after a rotation.
                LayoutParams mainParams = createLayoutParams(0);
                mainParams.x = ScreenUtils.getScreenWidth(context) - mainView.viewWidth;
                mainParams.y = ScreenUtils.getScreenHeight(context) * 3 / 4 - ScreenUtils.getVerticalInset(context);
                mainView.setWindowParams(mainParams);
                windowManager.addView(hiddenView, createLayoutParams(2));
                windowManager.addView(menuView, createLayoutParams(1));
                windowManager.addView(mainView, mainParams);
                menuView.register();
            }
        });
    }

    /**
     * Removes the three windows and drops them, so the next show builds them anew.
     */
    public void removeSuspension() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (menuView != null) {
                    menuView.unregister();
                }
                removeView(mainView);
                removeView(menuView);
                removeView(hiddenView);
                mainView = null;
                menuView = null;
                hiddenView = null;
            }
        });
    }

    /**
     * Visibility of the floating button.
     */
    public void setFloatViewVisibility(final int visibility) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (mainView != null) {
                    mainView.setVisibility(visibility);
                }
            }
        });
    }

    /**
     * True below API 23, where there is no runtime check.
     */
    public boolean hasOverlayPermission(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    /**
     * Whether the camera permission rationale should be shown, i.e. the user has denied it
     * before without choosing not to be asked again.
     */
    public boolean shouldShowRationale(Activity activity) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA);
    }

    /**
     * MainActivity loads ads while this is true; nothing stores an ad-free flag, so ads stay on.
     */
    public boolean isAdsEnabled() {
        return true;
    }

    private void removeView(View view) {
        if (view == null) {
            return;
        }
        try {
            windowManager.removeView(view);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void runOnMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }
}
