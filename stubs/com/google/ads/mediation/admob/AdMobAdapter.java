/*
 * Stand-in for the Google Mobile Ads SDK (not served by any registry): the app names this class
 * only as the key of its network extras.
 */
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
    private AdMobAdapter() {
    }
}
