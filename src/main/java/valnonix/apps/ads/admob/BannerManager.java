/*
 * Shares one AdView across all BannerManager instances through static fields and moves it into
 * whichever container last asked for it. Each constructor raises a shared count and each release
 * lowers it; at zero the banner is destroyed and all static state is reset. Only one request is
 * sent across all instances until that reset.
 */
package valnonix.apps.ads.admob;

import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.lang.ref.WeakReference;

import valnonix.apps.ads.policy.AdPlacementPolicy;
import valnonix.apps.ads.util.ViewGroupUtils;
import valnonix.apps.logging.Logger;

public class BannerManager
{
    private static final String TAG = "BannerManager";

    private LayoutInflater inflater;
    @NonNull private AdPlacementPolicy policy;

    public BannerManager(@NonNull LayoutInflater inflater, @NonNull AdPlacementPolicy policy)
    {
        this.inflater = inflater;
        this.policy = policy;

        ++refCount;
    }

    /**
     * The static state is the banner, a weak reference to its current container, the count of live
     * managers, and whether a request has been sent.
     */
    private static AdView sharedBanner;
    private static WeakReference<ViewGroup> attachedGroup;
    private static int refCount;
    private static boolean loaded;

    public void show(@NonNull ViewGroup container, @NonNull AdListener listener, @NonNull AdPlacementPolicy policy)
    {
        AdView banner = ensureBanner(container, listener);

        // The flag marks that a request was sent, not that it succeeded, so later show calls skip
        // requesting until reset clears it.
        if (!loaded) {
            AdRequest request = new AdRequestFactory(TAG, policy).buildRequest();
            banner.loadAd(request);
            banner.resume();
            loaded = true;
        }
    }

    public void pause(@NonNull ViewGroup container, @NonNull AdListener listener)
    {
        Logger.debug(TAG, "AdMob banner pause");
        ensureBanner(container, listener).pause();
    }

    public void resume(@NonNull ViewGroup container, @NonNull AdListener listener)
    {
        Logger.debug(TAG, "AdMob banner resume");
        ensureBanner(container, listener).resume();
    }

    public void release(@NonNull ViewGroup container)
    {
        // An unbalanced release is only logged; the decrement, detach and teardown below still
        // run.
        if (refCount <= 0)
            Logger.error(TAG, "Invalid banner refCount: " + refCount);

        --refCount;

        detach(container);

        // Example: two slots raise the count to 2. The first release leaves it at 1 and only
        // empties its container, and the second brings it to 0 and destroys the view.
        if (refCount <= 0 && sharedBanner != null) {
            sharedBanner.destroy();
            reset();
            Logger.debug(TAG, "AdMob banner destroy");
        }
    }

    private AdView ensureBanner(@NonNull ViewGroup container, @NonNull AdListener listener)
    {
        // The view is moved when nothing is attached, the old container was collected, or a
        // different container asks. The caller's listener then replaces the previous one.
        if (!isAttached() || container != attachedGroup.get())
        {
            if (sharedBanner == null) {
                // The policy's getBannerLayout() is the layout resource to inflate; the
                // banner is created only once.
                sharedBanner = (AdView) inflater.inflate(policy.getBannerLayout(), null);
            }

            sharedBanner.setAdListener(listener);

            attach(container, sharedBanner);
        }

        return sharedBanner;
    }

    private void attach(@NonNull ViewGroup container, @NonNull AdView adView)
    {
        if (isAttached()) {
            // A view can have only one parent, so the old container is emptied before the view is
            // added to the new one.
            ViewGroupUtils.clearChildren(attachedGroup.get());
        }

        ViewGroupUtils.setSingleChild(container, adView);
        attachedGroup = new WeakReference<>(container);
    }

    private void detach(@NonNull ViewGroup container)
    {
        if (isAttached() && container == attachedGroup.get()) {
            attachedGroup = null;
        }

        ViewGroupUtils.clearChildren(container);
    }

    private boolean isAttached()
    {
        return attachedGroup != null && attachedGroup.get() != null;
    }

    private void reset()
    {
        sharedBanner = null;
        attachedGroup = null;
        refCount = 0;
        loaded = false;
    }
}
