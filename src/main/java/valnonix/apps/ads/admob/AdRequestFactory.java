/*
 * Builds AdMob ad requests for a placement policy. Each request carries a fixed test device id,
 * and when personalization is not allowed it also carries a network extras bundle for the AdMob
 * adapter.
 */
package valnonix.apps.ads.admob;

import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;

import valnonix.apps.ads.policy.AdPlacementPolicy;
import valnonix.apps.logging.Logger;

public class AdRequestFactory
{
    private String tag;
    private AdPlacementPolicy policy;

    public AdRequestFactory(String tag, AdPlacementPolicy policy)
    {
        // The tag only names the log lines that record which kind of request was built.
        this.tag = tag;
        this.policy = policy;
    }

    public AdRequest buildRequest()
    {
        AdRequest.Builder builder = new AdRequest.Builder()
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");

        // The "npa"=1 extra is added when isPersonalizationAllowed() is false; the log lines
        // record which kind of request was made.
        if (!policy.isPersonalizationAllowed()) {
            Logger.info(tag, "AdMob requesting npa ad");

            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }
        else {
            Logger.info(tag, "AdMob requesting personalized ad");
        }

        // A new builder is made on each call, so every request reflects the policy's answer at
        // that moment.
        return builder.build();
    }
}
