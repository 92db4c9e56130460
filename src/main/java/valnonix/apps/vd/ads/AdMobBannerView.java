/*
 * Wraps a single ad banner slot in a slot sequence, passing the inherited listener and naming the
 * slot by suffixing the given prefix, so "Main" becomes "Main_AdMob".
 */
package valnonix.apps.vd.ads;

import android.view.ViewGroup;

import valnonix.apps.ads.admob.AdMobBannerSlot;
import valnonix.apps.ads.policy.AdPlacementPolicy;
import valnonix.apps.ads.slots.SlotSequence;

public class AdMobBannerView extends SlotSequence
{

    public AdMobBannerView(ViewGroup parent, AdPlacementPolicy policy, String slotNamePrefix)
    {
        AdMobBannerSlot adMobSlot = new AdMobBannerSlot(parent, policy, slotNamePrefix + "_AdMob", listener);
        addSlot(adMobSlot);
    }

}
