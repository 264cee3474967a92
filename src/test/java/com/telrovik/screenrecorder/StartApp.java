/*
 * Launches the app under Robolectric as a user would and prints what it shows, rather than
 * asserting anything. launch() turns any started intent into a set-up activity of the class its
 * component names, so the same code opens the launcher activity and then the activity its start
 * button starts. Storage is mounted and given the real disk's sizes first, and the splash screen
 * is polled with the main looper until its start button appears. text() and collectTexts() read
 * the version, toolbar, tab and storage texts for printing.
 */
package com.telrovik.screenrecorder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.screen3recorder.me.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): opens the app from its launcher activity under Robolectric, as
 * a user would, waits for the ad-config request to end, presses the start button and prints what
 * the main screen shows. Not a test: surefire runs it only when asked with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The host's part: mounted storage, sized as this machine's disk.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File storage = Environment.getExternalStorageDirectory();
        // registerStats takes block counts, so the real disk's total, free and usable bytes are
        // each divided by the shadow's block size before being registered.
        ShadowStatFs.registerStats(storage, (int) (storage.getTotalSpace() / ShadowStatFs.BLOCK_SIZE),
                (int) (storage.getFreeSpace() / ShadowStatFs.BLOCK_SIZE), (int) (storage.getUsableSpace() / ShadowStatFs.BLOCK_SIZE));
        // The launch intent comes from the package manager, so the activity opened is whatever the
        // manifest marks as the launcher.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity splash = launch(launch);
        View startButton = splash.findViewById(R.id.btn_start_app);
        // Polls for up to 15 seconds of wall time, sleeping 20 ms and running the main looper each
        // turn so results posted back to the main thread get handled; once the button is visible
        // the loop ends early.
        long deadline = System.currentTimeMillis() + 15000;
        while (startButton.getVisibility() != View.VISIBLE && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // If the deadline passed first, the run still goes on and reports the button as not shown.
        System.out.println("Splash: " + text(splash, R.id.txt_version_app) + ", start button "
                + (startButton.getVisibility() == View.VISIBLE ? "shown" : "not shown"));
        startButton.performClick();
        // The click is expected to start an activity; its recorded intent is built into a live
        // activity by launch().
        Activity main = launch(shadowOf(splash).getNextStartedActivity());
        // Runs work the main activity posted during setup, so the printed texts include it.
        ShadowLooper.idleMainLooper();
        System.out.println("Main screen: " + main.getClass().getSimpleName());
        System.out.println("Toolbar title: " + ((Toolbar) main.findViewById(R.id.toolbar)).getTitle());
        StringBuilder tabs = new StringBuilder();
        collectTexts(main.findViewById(R.id.indicator_tab), tabs);
        System.out.println("Tabs: " + tabs);
        System.out.println("Storage: " + text(main, R.id.tv_space_tip));
    }

    private static Activity launch(Intent intent) throws ClassNotFoundException {
        // The class is loaded from the component's name; asSubclass throws ClassCastException if
        // it is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        // String.valueOf prints a null text as the word null instead of throwing.
        return String.valueOf(((TextView) activity.findViewById(id)).getText());
    }

    /**
     * Walks depth-first in child order, appending each TextView's text and separating them with "
     * | " after the first, so tabs A, B and C print as "A | B | C"; views that are neither a
     * TextView nor a ViewGroup add nothing.
     */
    private static void collectTexts(View view, StringBuilder out) {
        if (view instanceof TextView) {
            out.append(out.length() == 0 ? "" : " | ").append(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
