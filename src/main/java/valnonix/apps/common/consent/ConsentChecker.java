package valnonix.apps.common.consent;

import android.content.Context;

/**
 * Reports whether the user has given ad consent. Nothing in the app records consent, so it is
 * never reported as given.
 */
public class ConsentChecker
{
    /**
     * The context is not kept; the checker holds no state.
     */
    public ConsentChecker(Context context)
    {
    }

    public boolean isConsentGiven()
    {
        return false;
    }
}
