package valnonix.apps.vd.dm.broadcast;

import valnonix.apps.vd.R;
import valnonix.apps.vd.application.MyApplication;
import valnonix.apps.vd.dm.model.DownloadItem;
import valnonix.apps.vd.helpers.ConnectionChecker;
import valnonix.apps.vd.helpers.DownloadErrorMessages;

public class ErrorMessages {
    /**
     * These strings are read once when the class is initialised, so the application instance must
     * already exist.
     */
    private static final String noConnectionMessage = getString(R.string.notificationDownloadErrorConnectionDown);
    private static final String noWifiMessage = getString(R.string.notificationDownloadErrorWifiDown);

    public static String messageFor(DownloadItem item) {
        // Only code 2004 gets a message that depends on connectivity; every other code is looked
        // up by its status code.
        if (item.isWaitingForConnection()) {
            return connectionMessage();
        }
        return DownloadErrorMessages.getErrorMessage(item.getStatusCode());
    }

    private static String connectionMessage() {
        // This is checked first: with neither Wi-Fi nor mobile data the no-connection message is
        // returned.
        if (!ConnectionChecker.isOnline()) {
            return noConnectionMessage;
        }

        // This branch is only reached while online, so it returns the Wi-Fi message only when any
        // network is disallowed and Wi-Fi is down.
        if (!ConnectionChecker.isAnyNetworkAllowed() && (
                !ConnectionChecker.isWifiConnected())) {
            return noWifiMessage;
        }

        return DownloadErrorMessages.getConnectionLostMessage();
    }

    private static String getString(final int id) {
        return MyApplication.getInstance().getString(id);
    }
}
