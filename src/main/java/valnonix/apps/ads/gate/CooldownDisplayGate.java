/*
 * Lets the wrapped gate show only after the cooldown interval since the last successful show has
 * passed, and records the time after each show.
 */
package valnonix.apps.ads.gate;

import android.content.Context;
import android.support.annotation.NonNull;

import valnonix.apps.a.throttle.TimeThrottle;

public class CooldownDisplayGate implements DisplayGate
{
    private DisplayGate delegate;
    private TimeThrottle cooldown;

    public CooldownDisplayGate(@NonNull Context context, @NonNull DisplayGate delegate)
    {
        this.delegate = delegate;

        this.cooldown = new TimeThrottle(
                context,
                "PrefsTimeGuardedInterstitialDisplayer",
                "LAST_AD_SHOW_TIME_KEY",
                300L
        );
    }

    @Override
    public void load()
    {
        delegate.load();
    }

    @Override
    public boolean tryShow()
    {
        // The delegate is asked only once the interval has passed, and the time is marked only if
        // it really showed, so a refused show does not restart the cooldown.
        boolean didShow = cooldown.isIntervalElapsed() && delegate.tryShow();
        if (didShow)
            cooldown.markNow();

        return didShow;
    }

    @Override
    public void release()
    {
        delegate.release();
    }
}
