// Stand-in for the Facebook Audience Network SDK (com.facebook.ads).
// It is not that SDK: it requests nothing and reports through the listener that no ad is
// available. Only the members the app calls are here.
package com.facebook.ads;

public interface AdListener {
    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);

    void onLoggingImpression(Ad ad);
}
