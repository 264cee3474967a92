// Stand-in for the StartApp SDK (com.startapp.android.publish).
// It is not that SDK: it requests nothing and reports through the listener that no ad is
// available. Only the members the app calls are here.
package com.startapp.android.publish.adsCommon;

import android.content.Context;
import android.util.Log;

public class StartAppSDK {

    public static void init(Context context, String appId, boolean returnAdsEnabled) {
        Log.i("StartAppSDK", "Ads stand-in for " + appId + ": no ads are served");
    }
}
