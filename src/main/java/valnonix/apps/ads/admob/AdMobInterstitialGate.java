/*
 * Wraps one AdMob interstitial as a display gate. load requests an ad only when none is ready, and
 * tryShow shows a ready ad and then requests the next one at once. Requests are built from the
 * placement policy. SDK events go to a listener group that logs load, open, failure and click, and
 * that calls the fallback callback on no-fill.
 */
package valnonix.apps.ads.admob;

import android.content.Context;
import android.support.annotation.NonNull;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import valnonix.apps.ads.gate.DisplayGate;
import valnonix.apps.ads.policy.AdPlacementPolicy;
import valnonix.apps.ads.util.ActionCallback;

public class AdMobInterstitialGate implements DisplayGate
{
    private static final String TAG = "AdMobInterstitialGate";
    
    private InterstitialAd ad;
    private AdPlacementPolicy policy;

    public AdMobInterstitialGate(
            @NonNull Context context,
            @NonNull AdPlacementPolicy policy,
            @NonNull String adLocation,
            @NonNull ActionCallback failedListener
    ) {
        ad = new InterstitialAd(context);
        // The ad unit id from the policy is fixed for the lifetime of this gate.
        ad.setAdUnitId(policy.getAdUnitId());
        ad.setAdListener(createListener(adLocation, failedListener));
        this.policy = policy;
    }

    @Override
    public void load()
    {
        // Skips the request while an ad is ready, so repeated load calls do not start extra
        // requests.
        if (!isAdLoaded())
            loadAd();
    }

    @Override
    public void release() { }

    public boolean isAdLoaded()
    {
        return ad.isLoaded();
    }

    @Override
    public boolean tryShow()
    {
        if (isAdLoaded()) {
            ad.show();
            // The next ad is requested right after showing so it can be ready for the following
            // tryShow; when nothing was ready, nothing is shown and false is returned.
            loadAd();
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Loads AdMob interstitial ad.
     */
    private void loadAd()
    {
        AdRequest request = new AdRequestFactory(TAG, policy).buildRequest();
        ad.loadAd(request);
    }

    @NonNull
    private AdListener createListener(String adLocation, @NonNull ActionCallback failedListener)
    {
        AdListenerGroup group = new AdListenerGroup();
        group.addListener(new LoggingListener());
        group.addListener(new FailureLoggingListener(adLocation));
        group.addListener(new ClickLoggingListener(adLocation));
        group.addListener(new FillRateFallbackListener(failedListener));

        return group;
    }
}
