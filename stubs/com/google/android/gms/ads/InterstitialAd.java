// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads).
// It is not that SDK: it requests nothing and reports through the listener that no ad is
// available. Only the members the app calls are here.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * An interstitial that never loads: loadAd reports onAdFailedToLoad(ERROR_CODE_NO_FILL) on the
 * main looper; isLoading is true until then.
 */
public class InterstitialAd {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private AdListener adListener;
    private boolean loading;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public boolean isLoading() {
        return loading;
    }

    /**
     * Always false: this stand-in never holds an ad.
     */
    public boolean isLoaded() {
        return false;
    }

    public void loadAd(AdRequest request) {
        Log.i("InterstitialAd", "No ad available for unit " + adUnitId);
        loading = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                loading = false;
                if (adListener != null) {
                    adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    public void show() {
        Log.w("InterstitialAd", "The interstitial has not loaded.");
    }
}
