/*
 * Logs each failed ad load as an error, with a readable error name and the ad location.
 */
package valnonix.apps.ads.admob;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;

import valnonix.apps.logging.Logger;

public class FailureLoggingListener extends AdListener
{
    private static final String TAG = "FailureLoggingListener";

    private String location;

    public FailureLoggingListener(String location)
    {
        this.location = location;
    }

    @Override
    public void onAdFailedToLoad(int errorCode)
    {
        Logger.error(TAG, "AdMob  onFailedToReceiveAd - error code: " + errorName(errorCode) + ", clickLocation: " + location);
    }

    private String errorName(int errorCode)
    {
        // Maps the four matched AdRequest error codes to names. Any other value, such as 7, is
        // logged as its plain number.
        return errorCode == AdRequest.ERROR_CODE_INTERNAL_ERROR       ? "INTERNAL_ERROR"     :
               errorCode == AdRequest.ERROR_CODE_INVALID_REQUEST      ? "INVALID_REQUEST"    :
               errorCode == AdRequest.ERROR_CODE_NETWORK_ERROR        ? "NETWORK_ERROR"      :
               errorCode == AdRequest.ERROR_CODE_NO_FILL              ? "NO_FILL"            :
                                                                        Integer.toString(errorCode);
    }
}
