/*
 * Keeps one shared instance that hands an app id to the Google Mobile Ads SDK; initialize returns
 * that same instance so a call can be chained.
 */
package valnonix.apps.ads;

import android.content.Context;
import android.support.annotation.NonNull;

import com.google.android.gms.ads.MobileAds;

public class MobileAdsInitializer
{
    private static final MobileAdsInitializer INSTANCE = new MobileAdsInitializer();
    public static MobileAdsInitializer getInstance() { return INSTANCE; }

    public MobileAdsInitializer initialize(@NonNull Context context, @NonNull String appId)
    {
        MobileAds.initialize(context, appId);
        return this;
    }
}
