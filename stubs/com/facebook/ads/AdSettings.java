// Stand-in for the Facebook Audience Network SDK (com.facebook.ads).
// It is not that SDK: it requests nothing and reports through the listener that no ad is
// available. Only the members the app calls are here.
package com.facebook.ads;

public class AdSettings {

    /**
     * Test devices only matter when ads are requested; this stand-in requests none, so the id is
     * not kept.
     */
    public static void addTestDevice(String deviceIdHash) {
    }
}
