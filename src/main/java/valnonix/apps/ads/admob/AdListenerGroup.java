/*
 * Fans each AdMob callback out to every registered listener, so the SDK's single listener slot can
 * serve several separate handlers. Listeners are called in the order they were added.
 */
package valnonix.apps.ads.admob;

import com.google.android.gms.ads.AdListener;

import java.util.ArrayList;
import java.util.List;

public class AdListenerGroup extends AdListener
{
    private List<AdListener> listeners = new ArrayList<>();

    public void addListener(AdListener listener)
    {
        // Listeners are compared with equals, so one already in the list is not added again and
        // never gets an event twice.
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    @Override
    public void onAdLoaded()
    {
        for (AdListener listener : listeners) {
            listener.onAdLoaded();
        }
    }

    @Override
    public void onAdOpened()
    {
        for (AdListener listener : listeners) {
            listener.onAdOpened();
        }
    }

    @Override
    public void onAdClosed()
    {
        for (AdListener listener : listeners) {
            listener.onAdClosed();
        }
    }

    @Override
    public void onAdFailedToLoad(int errorCode)
    {
        for (AdListener listener : listeners) {
            listener.onAdFailedToLoad(errorCode);
        }
    }

    @Override
    public void onAdLeftApplication()
    {
        for (AdListener listener : listeners) {
            listener.onAdLeftApplication();
        }
    }
}
