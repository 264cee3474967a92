/*
 * Static helpers for a player: format a millisecond count as a clock string, drop a saved progress
 * entry keyed by URL from private shared preferences, and walk a context's wrapper chain to reach
 * an AppCompatActivity.
 */
package unnamed;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;

import java.util.Formatter;
import java.util.Locale;

public class PlaybackUtils {
    public static String formatDuration(int ms) {
        int totalSeconds =ms/1000;

        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;
        String durationString = "00:00";

        // Zero, negative, or day-or-longer values keep "00:00"; e.g. 3725000 ms gives 3725 s, so
        // hours 1, minutes 2, seconds 5, formatted as "1:02:05", while 65000 ms gives "01:05".
        if ((ms > 0) && (ms < 24 * 3600 * 1000)) // less than one day
        {
            Formatter f = new Formatter(new StringBuilder(), Locale.getDefault() );
            if (hours > 0) {
                durationString = f.format("%d:%02d:%02d", hours, minutes, seconds).toString();
            } else {
                durationString = f.format("%02d:%02d", minutes, seconds).toString();
            }
        }

        return durationString;
    }

    public static void clearProgress(Context context, String url) {
        // A null or empty URL leaves the preferences untouched.
        if (!TextUtils.isEmpty(url)) {
            context.getSharedPreferences("JCVD_PROGRESS", Context.MODE_PRIVATE).edit().remove(url).apply();
        }
    }

    public static AppCompatActivity getAppCompatActivity(Context context) {
        if (context == null) return null;
        if (context instanceof AppCompatActivity) {
            return (AppCompatActivity) context;
        } else if (context instanceof ContextThemeWrapper) {
            // One wrapper layer is removed per call until an AppCompatActivity is found or a
            // context that is not a ContextThemeWrapper gives null.
            return getAppCompatActivity(((ContextThemeWrapper) context).getBaseContext());
        }
        return null;
    }
}
