package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.TextView;

import com.screen3recorder.me.R;

/**
 * Small overlay tip shown while a finished recording is saved. Callers may be on the service
 * thread, so the window work is posted to the main looper.
 */
public class OverlayManager {

    private static OverlayManager instance;
    private Context context;
    private WindowManager windowManager;
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private TextView recordTip;

    private OverlayManager(Context context) {
        this.context = context;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * Only the application context is kept.
     */
    public static synchronized OverlayManager getInstance(Context context) {
        if (instance == null) {
            instance = new OverlayManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Shows "Saving video..." near the bottom of the screen. Does nothing while it is shown.
     */
    public void showRecordTip() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (recordTip != null) {
                    return;
                }
                TextView tip = new TextView(context);
                tip.setText(R.string.overlay_record_tip_saving);
                tip.setTextColor(Color.WHITE);
                tip.setTextSize(14);
                int padH = ScreenUtils.dp2px(context, 16);
                int padV = ScreenUtils.dp2px(context, 8);
                tip.setPadding(padH, padV, padH, padV);
                GradientDrawable background = new GradientDrawable();
                background.setColor(0xCC000000);
                background.setCornerRadius(ScreenUtils.dp2px(context, 16));
                tip.setBackground(background);

                // An overlay that takes no touches, like the close target's, near the bottom.
                LayoutParams params = FloatWindowManager.getInstance(context).createLayoutParams(2);
                params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                params.x = 0;
                params.y = ScreenUtils.dp2px(context, 96);
                windowManager.addView(tip, params);
                recordTip = tip;
            }
        });
    }

    public void closeRecordTip() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (recordTip == null) {
                    return;
                }
                try {
                    windowManager.removeView(recordTip);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    recordTip = null;
                }
            }
        });
    }

    /**
     * Closes everything this manager shows (the record tip).
     */
    public void dismiss() {
        closeRecordTip();
    }
}
