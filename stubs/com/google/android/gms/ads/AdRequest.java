// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads).
// It is not that SDK: it requests nothing and reports through the listener that no ad is
// available. Only the members the app calls are here.
package com.google.android.gms.ads;

public class AdRequest {

    /**
     * Error code given to onAdFailedToLoad when no ad is available.
     */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static class Builder {

        /**
         * Test devices only matter when ads are requested; this stand-in requests none, so the
         * id is not kept.
         */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
