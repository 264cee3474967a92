// Stand-in for the Facebook Audience Network SDK (com.facebook.ads).
// It is not that SDK: it requests nothing and reports through the listener that no ad is
// available. Only the members the app calls are here.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * An interstitial that never loads: loadAd reports onError on the main looper, and show() has
 * nothing to show.
 */
public class InterstitialAd implements Ad {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String placementId;
    private InterstitialAdListener adListener;

    public InterstitialAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(InterstitialAdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onError(InterstitialAd.this, new AdError("No fill: no ad available for placement " + placementId));
                }
            }
        });
    }

    /**
     * Returns false: no ad is ever loaded.
     */
    public boolean show() {
        return false;
    }

    /**
     * Drops the listener and any report still pending.
     */
    public void destroy() {
        handler.removeCallbacksAndMessages(null);
        adListener = null;
    }
}
