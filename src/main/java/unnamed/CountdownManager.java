package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.TextView;

/**
 * Counts down the seconds set in "pref_count_down_key" as a large number over the screen, one
 * per second, then starts the screen recording.
 */
public class CountdownManager {

    private static CountdownManager instance;
    private Context context;
    private WindowManager windowManager;
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private TextView countView;
    private int remaining;

    private CountdownManager(Context context) {
        this.context = context;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * Only the application context is kept.
     */
    public static synchronized CountdownManager getInstance(Context context) {
        if (instance == null) {
            instance = new CountdownManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * With 0 seconds the recording starts at once. A call while a countdown runs is ignored.
     */
    public void start() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    start();
                }
            });
            return;
        }
        if (countView != null) {
            return;
        }
        remaining = (int) PreferenceHelper.getPreference(context, "pref_count_down_key", 3);
        if (remaining <= 0) {
            RecorderManager.getInstance(context).startScreenRecord();
            return;
        }
        countView = new TextView(context);
        countView.setTextColor(Color.WHITE);
        countView.setTextSize(120);
        countView.setTypeface(Typeface.DEFAULT_BOLD);
        countView.setGravity(Gravity.CENTER);
        countView.setShadowLayer(12, 0, 0, Color.BLACK);
        countView.setText(String.valueOf(remaining));

        // An overlay that takes no touches, like the close target's, in the middle of the screen.
        LayoutParams params = FloatWindowManager.getInstance(context).createLayoutParams(2);
        params.gravity = Gravity.CENTER;
        params.x = 0;
        params.y = 0;
        windowManager.addView(countView, params);
        mainHandler.postDelayed(tick, 1000);
    }

    private Runnable tick = new Runnable() {
        @Override
        public void run() {
            remaining--;
            if (remaining > 0) {
                countView.setText(String.valueOf(remaining));
                mainHandler.postDelayed(this, 1000);
                return;
            }
            try {
                windowManager.removeView(countView);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                countView = null;
            }
            RecorderManager.getInstance(context).startScreenRecord();
        }
    };
}
