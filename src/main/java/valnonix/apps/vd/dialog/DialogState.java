package valnonix.apps.vd.dialog;

import android.content.Context;
import android.content.SharedPreferences;

import valnonix.apps.vd.application.MyApplication;

/**
 * Persists dialog state, such as whether the miner block disable dialog has been shown.
 */
public class DialogState {

    /**
     * Nothing clears this flag, so once set it stays true until the app's data is erased.
     */
    public static boolean isMinerBlockDialogShown() {
        return getPrefs().getBoolean("wasMinerBlockDisableDialogShown", false);
    }

    public static void setMinerBlockDialogShown() {
        getPrefs().edit().putBoolean("wasMinerBlockDisableDialogShown", true).apply();
    }

    /**
     * Both methods go through here, so the key and the preference file name must stay in step.
     */
    private static SharedPreferences getPrefs() {
        return MyApplication.getInstance().getSharedPreferences("dialogStateSettings", Context.MODE_PRIVATE);
    }

}
