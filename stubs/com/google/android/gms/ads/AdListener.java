/*
 * Stand-in for the Google Mobile Ads SDK (not served by any registry): only the members the app
 * calls. It serves no ads and reaches no network.
 */
package com.google.android.gms.ads;

/** Receives the ad events; every callback does nothing unless overridden. */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }

    public void onAdLeftApplication() {
    }
}
