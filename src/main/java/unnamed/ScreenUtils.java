package unnamed;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

/**
 * Screen sizes and unit conversions. Every value is read from the default display or the
 * resources at call time, so the results follow the current orientation.
 */
public class ScreenUtils {

    private static final String TAG = "ScreenUtils";

    private static Display getDisplay(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return windowManager.getDefaultDisplay();
    }

    /**
     * Full size of the display in pixels, system bars included, for the current orientation.
     */
    private static Point getRealSize(Context context) {
        Point size = new Point();
        getDisplay(context).getRealSize(size);
        return size;
    }

    public static int getScreenWidth(Context context) {
        return getRealSize(context).x;
    }

    public static int getScreenHeight(Context context) {
        return getRealSize(context).y;
    }

    public static int dp2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Height of the system status bar, or 0 when the platform does not define it.
     */
    public static int getStatusBarHeight(Context context) {
        int resId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resId > 0) {
            return context.getResources().getDimensionPixelSize(resId);
        }
        return 0;
    }

    /**
     * Vertical space of the real screen that a window cannot use: the status bar plus whatever
     * the display keeps from applications (the navigation bar when it is at the bottom).
     */
    public static int getVerticalInset(Context context) {
        Display display = getDisplay(context);
        Point real = new Point();
        Point usable = new Point();
        display.getRealSize(real);
        display.getSize(usable);
        return getStatusBarHeight(context) + Math.max(0, real.y - usable.y);
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static int getDensityDpi(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        getDisplay(context).getRealMetrics(metrics);
        return metrics.densityDpi;
    }

    /**
     * One of Surface.ROTATION_0, _90, _180 or _270.
     */
    public static int getDisplayRotation(Context context) {
        return getDisplay(context).getRotation();
    }

    /**
     * Nothing is cached here: every getter reads the display again. After a configuration change
     * this only logs the new orientation and size.
     */
    public static void updateOrientation(Context context) {
        Point size = getRealSize(context);
        Log.d(TAG, "orientation " + (isLandscape(context) ? "landscape" : "portrait")
                + ", screen " + size.x + "x" + size.y + ", rotation " + getDisplayRotation(context));
    }
}
