/*
 * Reports playlist parse failures. It logs a warning with the path and the error type, and can
 * also show a long toast. It also converts the error type to a download error code that
 * DownloadErrorMessages maps to a message.
 */
package valnonix.apps.vd.helpers;

import android.content.Context;
import android.widget.Toast;

import valnonix.apps.logging.Logger;
import valnonix.apps.vd.R;
import valnonix.apps.vd.playlist.M3u8Loader.M3u8ErrorType;

public class M3u8ErrorReporter {

    public static void logParseError(String tag, String m3u8Path, M3u8ErrorType errorType) {
        Logger.warn(tag, "Error while parsing M3U8 file at: " + m3u8Path + ", errorCode: " + errorType);
    }

    public static void showParseError(Context context, String tag, String m3u8Path, M3u8ErrorType errorType) {
        logParseError(tag, m3u8Path, errorType);

        Toast.makeText(context, getMessageResId(errorType), Toast.LENGTH_LONG).show();
    }

    public static int getErrorCode(M3u8ErrorType errorType) {
        // BAD_M3U8_FORMAT and any other type map to 2007, FILE_NOT_FOUND to 2002, and CANT_CONNECT
        // to 2004. A null errorType throws NullPointerException at the switch.
        switch (errorType) {
            case BAD_M3U8_FORMAT:
                return 2007;
            case FILE_NOT_FOUND:
                return 2002;
            case CANT_CONNECT:
                return 2004;
            default:
                return 2007;
        }
    }


    private static int getMessageResId(M3u8ErrorType errorType) {
        // Falls back the same way as getErrorCode, so an unlisted type reads as a corrupted file.
        switch (errorType) {
            case BAD_M3U8_FORMAT:
                return R.string.m3u8FileCorrupted;
            case FILE_NOT_FOUND:
                return R.string.m3u8FileNotFound;
            case CANT_CONNECT:
                return R.string.m3u8ConnectionLost;
            default:
                return R.string.m3u8FileCorrupted;
        }
    }
}
