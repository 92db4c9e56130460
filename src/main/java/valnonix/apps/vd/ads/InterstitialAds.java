/*
 * Gives static access to one shared interstitial gate. The gate is built lazily as a chain: a
 * condition on the application's activity status, wrapping a cooldown gate, wrapping the ad view.
 * Showing on page load is further held back by a stored time throttle, which resetDelay restarts.
 * release discards the gate, and the next call builds a new one.
 */
package valnonix.apps.vd.ads;

import android.content.Context;

import valnonix.apps.ads.gate.ConditionalDisplayGate;
import valnonix.apps.ads.gate.CooldownDisplayGate;
import valnonix.apps.ads.gate.DisplayGate;
import valnonix.apps.ads.policy.AdPlacementPolicy;
import valnonix.apps.lifecycle.ActivityStatus;
import valnonix.apps.a.throttle.TimeThrottle;
import valnonix.apps.vd.application.MyApplication;

public class InterstitialAds
{

    private static DisplayGate interstitial;
    /**
     * Built when the class is first loaded, so the application instance must already exist at that
     * point.
     */
    private static TimeThrottle pageLoadThrottle =
            new TimeThrottle(getContext(), "PrefsInterstitialSingleton", "FIRST_AD_SHOW_ON_PAGE_LOAD_DELAY_KEY", 5L);

    public static void load()
    {
        getInterstitial().load();
    }

    public static boolean tryShow()
    {
        return getInterstitial().tryShow();
    }

    public static boolean tryShowOnPageLoad()
    {
        // Showing on page load is allowed only once the throttle reports its interval has passed;
        // otherwise nothing is shown and false is returned.
        if (pageLoadThrottle.isIntervalElapsed())
        {
            return tryShow();
        }
        return false;
    }

    public static void release()
    {
        if (interstitial != null)
            interstitial.release();
        interstitial = null;
    }

    public static void resetDelay()
    {
        pageLoadThrottle.markNow();
    }

    private static DisplayGate getInterstitial()
    {
        // Created lazily on first use and kept until release, which clears the field.
        if (interstitial == null)
        {
            interstitial = createInterstitial();
        }
        return interstitial;
    }

    private static DisplayGate createInterstitial()
    {
        // Gates are nested outermost first: activity status, then cooldown, then the ad view named
        // "Interstitial".
        return new ConditionalDisplayGate(getActivityStatus(), new CooldownDisplayGate(getContext(), new AdMobInterstitialView(getContext(), getAdPolicy(), "Interstitial")));
    }

    private static AdPlacementPolicy getAdPolicy()
    {
        return MyApplication.getInstance().getBannerAd();
    }

    private static ActivityStatus getActivityStatus()
    {
        return MyApplication.getInstance();
    }

    private static Context getContext()
    {
        return MyApplication.getInstance();
    }

}
