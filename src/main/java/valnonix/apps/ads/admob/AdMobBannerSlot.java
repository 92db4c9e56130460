/*
 * Shows an AdMob banner in a container view as one slot. Loading, pausing, resuming and release
 * are passed to a BannerManager, which shares one banner across slots. Failure, click and no-fill
 * events reach three listeners through one group listener, and a no-fill failure calls the given
 * fallback callback.
 */
package valnonix.apps.ads.admob;

import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;

import valnonix.apps.ads.policy.AdPlacementPolicy;
import valnonix.apps.ads.slots.ViewSlot;
import valnonix.apps.ads.util.ActionCallback;

public class AdMobBannerSlot extends ViewSlot
{
    private AdListener listener;
    private AdPlacementPolicy policy;
    private BannerManager bannerManager;

    public AdMobBannerSlot(
            @NonNull ViewGroup container,
            @NonNull AdPlacementPolicy policy,
            @NonNull String adLocation,
            @NonNull ActionCallback failedListener
    ) {
        super(container);

        this.listener = createListener(adLocation, failedListener);
        this.policy = policy;
        // Each BannerManager constructor raises a shared reference count, so every slot created
        // must call release exactly once.
        this.bannerManager = new BannerManager(LayoutInflater.from(container.getContext()), policy);
    }

    @Override
    public void load()
    {
        bannerManager.show(getContainer(), listener, policy);
    }

    @Override
    public void onHidden()
    {
        bannerManager.pause(getContainer(), listener);
    }

    @Override
    public void onShown()
    {
        bannerManager.resume(getContainer(), listener);
    }

    @Override
    public void release()
    {
        // Empties this container, but the shared banner is destroyed only when the last reference
        // is released.
        bannerManager.release(getContainer());
    }

    @NonNull
    private AdListener createListener(String adLocation, @NonNull ActionCallback failedListener)
    {
        AdListenerGroup group = new AdListenerGroup();
        group.addListener(new FailureLoggingListener(adLocation));
        group.addListener(new ClickLoggingListener(adLocation));
        group.addListener(new FillRateFallbackListener(failedListener));

        return group;
    }
}
