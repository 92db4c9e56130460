/*
 * Reads the current locale from the resources configuration captured at construction and derives
 * its three-letter country code. On any failure it logs the error and falls back to a default.
 */
package valnonix.apps.locale;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import java.util.Locale;

import valnonix.apps.logging.Logger;

public class LocaleHelper {

    private static final String TAG = "LocaleHelper";

    private Configuration configuration;

    public LocaleHelper(Context context) {
        configuration = context.getResources().getConfiguration();
    }

    @SuppressWarnings("deprecation")
    public Locale getLocale() {
        try {
            // API 24 and later take the first entry of the locale list; older releases read the
            // single locale field.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                    configuration.getLocales().get(0) :
                    configuration.locale;
        } catch (Exception e) {
            Logger.errorWithThrowable(TAG, "Exception while getting locale", e);
            return Locale.getDefault();
        }
    }

    public String getCountryCode() {
        try {
            // A US locale yields "USA"; any failure yields an empty string.
            return getLocale().getISO3Country();
        } catch (Exception e) {
            Logger.errorWithThrowable(TAG, "Exception while getting country code", e);
            return "";
        }
    }
}
