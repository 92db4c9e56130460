package valnonix.apps.ads.policy;

import android.content.Context;

import valnonix.apps.common.consent.ConsentChecker;

/**
 * Supplies a placement id, a priority value and a suppression check for an ad placement.
 */
public abstract class AdPlacementPolicy
{
    private ConsentChecker cap;

    public AdPlacementPolicy(Context context)
    {
        cap = new ConsentChecker(context);
    }

    /**
     * True when the subclass forbids the placement or when consent is reported as given.
     */
    public boolean isSuppressed()
    {
        return isForbidden() || cap.isConsentGiven();
    }

    protected abstract boolean isForbidden();

    public abstract int getPriority();

    public abstract String getPlacement();
}
