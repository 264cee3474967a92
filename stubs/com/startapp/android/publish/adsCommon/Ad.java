// Stand-in for the StartApp SDK (com.startapp.android.publish).
// It is not that SDK: it requests nothing and reports through the listener that no ad is
// available. Only the members the app calls are here.
package com.startapp.android.publish.adsCommon;

/**
 * An ad as handed to the listeners; after a failed load it carries the reason.
 */
public class Ad {

    String errorMessage;

    public String getErrorMessage() {
        return errorMessage;
    }
}
