package valnonix.apps.ads.gate;

import android.support.annotation.NonNull;

import valnonix.apps.lifecycle.ActivityStatus;

/**
 * Wraps another gate and lets it show only while the activity status is visible and not in the
 * foreground.
 */
public class ConditionalDisplayGate implements DisplayGate
{
    private ActivityStatus status;
    private DisplayGate delegate;

    public ConditionalDisplayGate(@NonNull ActivityStatus status, @NonNull DisplayGate delegate)
    {
        this.status = status;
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
        return status.isVisible()
                && !status.isForeground()
                && delegate.tryShow();
    }

    @Override
    public void release()
    {
        delegate.release();
    }
}
