/*
 * Builds a display chain with one interstitial ad gate, passing the inherited listener and naming
 * the unit by suffixing the given name, so "Interstitial" becomes "Interstitial_AdMob".
 */
package valnonix.apps.vd.ads;

import android.content.Context;

import valnonix.apps.ads.gate.DisplayChain;
import valnonix.apps.ads.admob.AdMobInterstitialGate;
import valnonix.apps.ads.policy.AdPlacementPolicy;

public class AdMobInterstitialView extends DisplayChain
{

    public AdMobInterstitialView(Context context, AdPlacementPolicy policy, String unitName)
    {
        AdMobInterstitialGate admob = new AdMobInterstitialGate(context, policy, unitName + "_AdMob", listener);
        addDisplayer(admob);
    }

}
