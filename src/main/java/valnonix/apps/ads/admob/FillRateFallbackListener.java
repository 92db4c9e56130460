/*
 * Calls the fallback callback only when an ad load fails for lack of fill; all other failures are
 * ignored here.
 */
package valnonix.apps.ads.admob;

import android.support.annotation.NonNull;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;

import valnonix.apps.ads.util.ActionCallback;
import valnonix.apps.logging.Logger;

public class FillRateFallbackListener extends AdListener
{
    private static final String TAG = "FillRateFallbackListener";
    
    private ActionCallback fallback;

    public FillRateFallbackListener(@NonNull ActionCallback fallback) { this.fallback = fallback; }

    @Override
    public void onAdFailedToLoad(int errorCode)
    {
        if (errorCode == AdRequest.ERROR_CODE_NO_FILL) {
            Logger.info(TAG, "AdMob FILL_RATE error - switching ad manager");
            // Runs on each no-fill event, so the callback can fire more than once.
            fallback.perform();
        }
    }
}
