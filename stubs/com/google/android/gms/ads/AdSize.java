// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads).
// It is not that SDK: it requests nothing and reports through the listener that no ad is
// available. Only the members the app calls are here.
package com.google.android.gms.ads;

/**
 * Banner size. No ad is ever shown by this stand-in, so the size is only a token.
 */
public class AdSize {

    public static final AdSize BANNER = new AdSize();

    private AdSize() {
    }
}
