/*
 * Recognises the broadcast Intent that reports a filter-list parsing error and reads the filter
 * name from its extras, returning an empty string rather than null when the Bundle or the key is
 * missing.
 */
package valnonix.apps.vd.adblock.broadcast;

import android.content.Intent;
import android.os.Bundle;

public class AdblockIntents {

    public static String getAction(Intent intent) {
        return intent.getAction();
    }

    public static boolean hasParsingError(Intent intent) {
        // A null intent counts as no error, so it never reaches getAction.
        return intent != null && isParsingErrorAction(getAction(intent));
    }

    public static boolean isParsingErrorAction(String action) {
        return action != null && action.equals("ADBLOCK_PARSING_ERROR_MSG");
    }

    public static String getFilterNameParam(Intent intent) {
        return getExtraString(intent, "ADBLOCK_PARSING_ERROR_MSG_FILTER_NAME_PARAM");
    }

    private static String getExtraString(Intent intent, String key) {
        String value = "";
        Bundle bundle = intent.getExtras();
        if (bundle != null) value = bundle.getString(key, "");
        return value;
    }
}
