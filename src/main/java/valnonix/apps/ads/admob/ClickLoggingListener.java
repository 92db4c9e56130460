/*
 * Logs a debug line with the ad location when the SDK reports that the user left the app, which is
 * counted as an ad click.
 */
package valnonix.apps.ads.admob;

import com.google.android.gms.ads.AdListener;

import valnonix.apps.logging.Logger;

public class ClickLoggingListener extends AdListener
{
    private static final String TAG = "ClickLoggingListener";

    private String location;

    public ClickLoggingListener(String location)
    {
        this.location = location;
    }

    @Override
    public void onAdLeftApplication()
    {
        Logger.debug(TAG, "AdMob ad click at " + location);
    }
}
