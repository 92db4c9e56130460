package valnonix.apps.ads.policy;

import android.content.Context;

import valnonix.apps.common.consent.ConsentChecker;

/**
 * Supplies an ad unit id, a banner layout and a personalization check for an ad placement.
 */
public abstract class AdPlacementPolicy
{
    private ConsentChecker consentChecker;

    public AdPlacementPolicy(Context context)
    {
        consentChecker = new ConsentChecker(context);
    }

    /**
     * True when the subclass enables personalized ads or when consent is reported as given.
     */
    public boolean isPersonalizationAllowed()
    {
        return isPersonalizationEnabled() || consentChecker.isConsentGiven();
    }

    protected abstract boolean isPersonalizationEnabled();

    public abstract int getBannerLayout();

    public abstract String getAdUnitId();
}
