/*
 * Static read of the miner-block enable flag from shared preferences. Unlike ad blocking, it
 * defaults to on when unset, and loading the class needs the MyApplication instance.
 */
package valnonix.apps.vd.adblock;

import valnonix.apps.settings.PreferenceStore;
import valnonix.apps.vd.application.MyApplication;

public class MinerBlockPreferences {

    private static final String TAG = "MinerBlockPreferences";

    private static final PreferenceStore prefs = new PreferenceStore(MyApplication.getInstance().getPrefs());

    public static boolean isEnabled() {
        return prefs.getBoolean("minerBlockEnable", true);
    }

    public static boolean isDisabled() {
        return !isEnabled();
    }
}
