/*
 * Stand-in for Google Mobile Ads' AdListener (the ads SDK is not served here). Only the members
 * that the app calls.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    /**
     * An ad was loaded.
     */
    public void onAdLoaded() {
    }

    /**
     * A shown interstitial was closed.
     */
    public void onAdClosed() {
    }
}
