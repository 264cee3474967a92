// Stand-in for the StartApp SDK (com.startapp.android.publish).
// It is not that SDK: it requests nothing and reports through the listener that no ad is
// available. Only the members the app calls are here.
package com.startapp.android.publish.adsCommon;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.startapp.android.publish.adsCommon.adListeners.AdDisplayListener;
import com.startapp.android.publish.adsCommon.adListeners.AdEventListener;

/**
 * An ad that never loads: loadAd reports onFailedToReceiveAd on the main looper, and showAd
 * reports adNotDisplayed.
 */
public class StartAppAd extends Ad {

    private final Handler handler = new Handler(Looper.getMainLooper());

    public StartAppAd(Context context) {
    }

    /**
     * This stand-in shows no splash ad, so there is nothing to turn off.
     */
    public static void disableSplash() {
    }

    public void loadAd(final AdEventListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                errorMessage = "No ad available";
                if (listener != null) {
                    listener.onFailedToReceiveAd(StartAppAd.this);
                }
            }
        });
    }

    /**
     * Returns false: no ad is ever loaded.
     */
    public boolean showAd(AdDisplayListener listener) {
        if (listener != null) {
            listener.adNotDisplayed(this);
        }
        return false;
    }
}
