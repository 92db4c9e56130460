/*
 * Reads a page-refresh broadcast: checks its action and takes the host name from its extras, with
 * an empty string when the extras or the key are missing.
 */
package valnonix.apps.vd.viewcontainer.internal.webbrowser;

import android.content.Intent;
import android.os.Bundle;

public class RefreshCommand {
    public static boolean isRefreshCommand(Intent intent) {
        return intent.getAction().equals("webBrowserRefreshPageCommand");
    }

    public static String getRefreshHostName(Intent intent) {
        String hostName = "";
        Bundle extras = intent.getExtras();
        if (extras != null) {
            hostName = extras.getString("webBrowserRefreshPageCommandHostNameParam", "");
        }
        return hostName;
    }
}
