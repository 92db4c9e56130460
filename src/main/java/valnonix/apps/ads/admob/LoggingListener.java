/*
 * Writes info log lines when an AdMob ad has loaded and when it opens; other events keep the base
 * class behavior.
 */
package valnonix.apps.ads.admob;

import com.google.android.gms.ads.AdListener;

import valnonix.apps.logging.Logger;

public class LoggingListener extends AdListener
{
    private static final String TAG = "LoggingListener";

    @Override
    public void onAdLoaded()
    {
        Logger.info(TAG, "AdMob ad loaded");
    }

    @Override
    public void onAdOpened()
    {
        Logger.info(TAG, "AdMob ad opened");
    }
}
