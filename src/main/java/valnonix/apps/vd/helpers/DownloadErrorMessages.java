/*
 * Maps download error codes to localized messages. All strings are read from the application's
 * resources once, when the class initializes, so they keep the language in force at that time.
 * DownloadManager codes and the app's own codes 2000 to 2011 each map to a message, and any other
 * code gets the unknown-error message. Four messages also have direct getters, three of which
 * DownloadStatusText uses for items waiting on a connection, charge or storage access.
 */
package valnonix.apps.vd.helpers;

import android.app.DownloadManager;

import valnonix.apps.vd.R;
import valnonix.apps.vd.application.MyApplication;

public class DownloadErrorMessages {

    /**
     * Each field calls getMessage during static initialization, so MyApplication.getInstance()
     * must be ready before this class is first touched.
     */
    private final static String cannotResumeMessage = getMessage(R.string.downloadCannotResumeErrorMsg);
    private final static String externalStorageNotFoundMessage = getMessage(R.string.downloadExternalStorageNotFoundErrorMsg);
    private final static String otherFileMessage = getMessage(R.string.downloadOtherFileErrorMsg);
    private final static String httpDataMessage = getMessage(R.string.downloadHttpDataErrorMsg);
    private final static String insufficientSpaceMessage = getMessage(R.string.downloadInsufficientSpaceErrorMsg);
    private final static String tooManyRedirectsMessage = getMessage(R.string.downloadToManyRedirectsErrorMsg);
    private final static String unhandledHttpCodeMessage = getMessage(R.string.downloadUnhandledHttpCodeErrorMsg);
    private final static String unknownMessage = getMessage(R.string.downloadUnknownErrorMsg);
    private final static String timeoutMessage = getMessage(R.string.downloadTimeoutErrorMsg);
    private final static String localFileRemovedMessage = getMessage(R.string.downloadLocalFileRemovedErrorMsg);
    private final static String remoteFileNotFoundMessage = getMessage(R.string.downloadRemoteFileNotFoundErrorMsg);
    private final static String remoteFileModifiedMessage = getMessage(R.string.downloadRemoteFileModifiedErrorMsg);
    private final static String connectionLostMessage = getMessage(R.string.downloadConnectionLostErrorMsg);
    private final static String waitingForConnectionMessage = getMessage(R.string.downloadWaitingForConnectionErrorMsg);
    private final static String batteryLowMessage = getMessage(R.string.downloadBatteryLowErrorMsg);
    private final static String noStorageAccessMessage = getMessage(R.string.downloadNoStorageAccessErrorMsg);
    private final static String malformedM3u8Message = getMessage(R.string.downloadMalformedM3U8ErrorMsg);
    private final static String unsupportedM3u8FormatMessage = getMessage(R.string.downloadUnsupportedM3U8FormatErrorMsg);
    private final static String m3u8MergeFailedMessage = getMessage(R.string.downloadM3U8FileMergeFailedErrorMsg);
    private final static String malformedUrlMessage = getMessage(R.string.downloadMalformedUrlErrorMsg);
    private final static String remoteFileEmptyMessage = getMessage(R.string.downloadRemoteFileIsEmptyErrorMsg);


    /**
     * Same text as error code 2004.
     */
    public static String getConnectionLostMessage() {
        return connectionLostMessage;
    }
    /**
     * Has no error code in getErrorMessage, so this getter is the only way to reach this text.
     */
    public static String getWaitingForConnectionMessage() {
        return waitingForConnectionMessage;
    }
    /**
     * Same text as error code 2005.
     */
    public static String getBatteryLowMessage() {
        return batteryLowMessage;
    }
    /**
     * Same text as error code 2006.
     */
    public static String getNoStorageAccessMessage() {
        return noStorageAccessMessage;
    }

    public static String getErrorMessage(int errorCode) {
        switch (errorCode) {
            // Android's DownloadManager error constants lie in the 1000s, so they never collide
            // with the app codes from 2000 up. A duplicate case would not compile anyway.
            case DownloadManager.ERROR_CANNOT_RESUME:
                return cannotResumeMessage;
            case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                return externalStorageNotFoundMessage;
            case DownloadManager.ERROR_FILE_ERROR:
                return otherFileMessage;
            case DownloadManager.ERROR_HTTP_DATA_ERROR:
                return httpDataMessage;
            case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                return insufficientSpaceMessage;
            case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
                return tooManyRedirectsMessage;
            case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
                return unhandledHttpCodeMessage;

            // App-defined codes. M3u8ErrorReporter.getErrorCode returns 2007, 2002 and 2004 for
            // playlist failures, which read here as a malformed playlist, remote file not found
            // and connection lost.
            case 2000:
                return timeoutMessage;
            case 2001:
                return localFileRemovedMessage;
            case 2002:
                return remoteFileNotFoundMessage;
            case 2003:
                return remoteFileModifiedMessage;
            case 2004:
                return connectionLostMessage;
            case 2005:
                return batteryLowMessage;
            case 2006:
                return noStorageAccessMessage;
            case 2007:
                return malformedM3u8Message;
            case 2008:
                return unsupportedM3u8FormatMessage;
            case 2009:
                return m3u8MergeFailedMessage;
            case 2010:
                return malformedUrlMessage;
            case 2011:
                return remoteFileEmptyMessage;

            // Any unlisted code falls here, including DownloadManager.ERROR_UNKNOWN. For example,
            // 2012 gives the unknown message.
            default:
                return unknownMessage;
        }
    }

    private static String getMessage(int key) {
        return MyApplication.getInstance().getString(key);
    }
}
