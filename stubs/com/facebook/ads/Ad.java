// Stand-in for the Facebook Audience Network SDK (com.facebook.ads).
// It is not that SDK: it requests nothing and reports through the listener that no ad is
// available. Only the members the app calls are here.
package com.facebook.ads;

/**
 * Common type of the ad objects handed to listener callbacks.
 */
public interface Ad {
}
