/*
 * Stand-in for the Google Mobile Ads SDK (not served by any registry): only the members the app
 * calls. It serves no ads and reaches no network.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    private MobileAds() {
    }

    /** Nothing to start: the stand-in has no SDK behind it. */
    public static void initialize(Context context, String applicationId) {
    }
}
