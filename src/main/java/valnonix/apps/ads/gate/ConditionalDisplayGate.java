package valnonix.apps.ads.gate;

import android.support.annotation.NonNull;

import valnonix.apps.lifecycle.ActivityStatus;

/**
 * Wraps another gate and lets it show only while the policy status is visible and not in the
 * foreground.
 */
public class ConditionalDisplayGate implements DisplayGate
{
    private ActivityStatus policy;
    private DisplayGate delegate;

    public ConditionalDisplayGate(@NonNull ActivityStatus policy, @NonNull DisplayGate delegate)
    {
        this.policy = policy;
        this.delegate = delegate;
    }

    @Override
    public void load()
    {
        delegate.load();
    }

    @Override
    public boolean tryShow()
    {
        // Short-circuit order: the delegate's tryShow is not called at all when the status check
        // fails.
        return policy.isVisible()
                && !policy.isForeground()
                && delegate.tryShow();
    }

    @Override
    public void release()
    {
        delegate.release();
    }
}
