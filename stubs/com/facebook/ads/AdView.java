// Stand-in for the Facebook Audience Network SDK (com.facebook.ads).
// It is not that SDK: it requests nothing and reports through the listener that no ad is
// available. Only the members the app calls are here.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * A banner view that stays empty: loadAd reports onError on the main looper.
 */
public class AdView extends View implements Ad {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String placementId;
    private AdListener adListener;

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
        this.placementId = placementId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onError(AdView.this, new AdError("No fill: no ad available for placement " + placementId));
                }
            }
        });
    }
}
