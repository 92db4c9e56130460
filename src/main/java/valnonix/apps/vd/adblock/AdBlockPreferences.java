/*
 * Static accessors over the app's shared preferences for the ad-block enable flag, which is off
 * when unset, and the filter-list update policy. The store is built when the class loads, so
 * MyApplication must exist by then.
 */
package valnonix.apps.vd.adblock;

import valnonix.apps.settings.PreferenceStore;
import valnonix.apps.vd.application.MyApplication;

public class AdBlockPreferences {

    private static final String TAG = "AdBlockPreferences";

    private static final PreferenceStore prefs = new PreferenceStore(MyApplication.getInstance().getPrefs());

    public static boolean isEnabled() {
        return prefs.getBoolean("adBlockEnable", false);
    }

    public static boolean isDisabled() {
        return !isEnabled();
    }

    public static UpdatePolicy getUpdatePolicy() {
        try {
            // An unset preference gives "", and valueOf throws on that or on any unknown name.
            // Either way the catch returns AUTOMATIC_ONLY_WIFI.
            String policyName = prefs.getString("adBlockFilterListUpdatePolicy", "");
            return UpdatePolicy.valueOf(policyName);
        } catch (Exception e) {
            return UpdatePolicy.AUTOMATIC_ONLY_WIFI;
        }
    }

    public enum UpdatePolicy {
        AUTOMATIC_ONLY_WIFI,
        AUTOMATIC_ANY,
        MANUAL
    }
}
