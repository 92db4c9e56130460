/*
 * Stores and reads the calling page URL under one extra key shared by intents and fragment
 * arguments. Reading never returns null: a missing bundle or a missing key gives an empty string,
 * so callers can use the result directly as a string.
 */
package valnonix.apps.vd.activity.adblock;

import android.content.Intent;
import android.os.Bundle;

public class PageUrlArgs {
    public static Bundle buildArgs(String currentPageUrl) {
        Bundle args = new Bundle();
        args.putString("CURRENT_PAGE_URL_PARAM", currentPageUrl);
        return args;
    }

    public static String getUrlFromIntent(Intent intent) {
        return getUrlFromBundle(intent.getExtras());
    }

    public static String getUrlFromBundle(Bundle bundle) {
        String url = bundle != null ? bundle.getString("CURRENT_PAGE_URL_PARAM") : null;
        return url != null ? url : "";
    }
}
