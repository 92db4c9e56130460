/*
 * Static logging facade that forwards every call to one shared Backend, which writes to Android's
 * Log with a global tag prefix in front of each tag. Web console messages get an extra "JS_" tag
 * segment and are routed by level, so one message can appear at several levels. Changing the
 * prefix with setTag affects every later call from any caller.
 */
package valnonix.apps.logging;

import android.util.Log;
import android.webkit.ConsoleMessage;

public class Logger {
    /**
     * Prepended to every tag, so Logger.debug("Net", ...) logs under "MD_Net" until setTag
     * replaces the prefix.
     */
    private static String tag = "MD_";
    /**
     * All static methods use this single instance, and each maps one-to-one onto the Backend
     * method of the same name.
     */
    private static Backend backend = new Backend();

    public static void setTag(String tag) {
        Logger.tag = tag;
    }

    public static void verbose(String tag, String message) {
        backend.verbose(tag, message);
    }

    public static void debug(String tag, String message) {
        backend.debug(tag, message);
    }

    public static void info(String tag, String message) {
        backend.info(tag, message);
    }

    public static void infoWithThrowable(String tag, String message, Throwable throwable) {
        backend.infoWithThrowable(tag, message, throwable);
    }

    public static void warn(String tag, String message) {
        backend.warn(tag, message);
    }

    public static void warnWithThrowable(String tag, String message, Throwable throwable) {
        backend.warnWithThrowable(tag, message, throwable);
    }

    public static void error(String tag, String message) {
        backend.error(tag, message);
    }

    public static void errorWithThrowable(String tag, String message, Throwable throwable) {
        backend.errorWithThrowable(tag, message, throwable);
    }

    public static void logConsole(String tag, ConsoleMessage message) {
        backend.logConsole(tag, message);
    }

    public static class Backend {
        public void verbose(String tag, String message) {
            Log.v(prefixedTag(tag), message);
        }

        public void debug(String tag, String message) {
            Log.d(prefixedTag(tag), message);
        }

        public void info(String tag, String message) {
            Log.i(prefixedTag(tag), message);
        }

        public void infoWithThrowable(String tag, String message, Throwable throwable) {
            Log.i(prefixedTag(tag), message, throwable);
        }

        public void warn(String tag, String message) {
            Log.w(prefixedTag(tag), message);
        }

        public void warnWithThrowable(String tag, String message, Throwable throwable) {
            Log.w(prefixedTag(tag), message, throwable);
        }

        public void error(String tag, String message) {
            Log.e(prefixedTag(tag), message);
        }

        public void errorWithThrowable(String tag, String message, Throwable throwable) {
            Log.e(prefixedTag(tag), message, throwable);
        }

        public void logConsole(String tag, ConsoleMessage message) {
            // An ERROR message is logged at error, warning and debug level, a WARNING at warning
            // and debug level, and any other level at debug only.
            switch (message.messageLevel()) {
                case ERROR:
                    // The tag gains both prefixes, so "Web" becomes "MD_JS_Web".
                    error(jsTag(tag), formatConsoleMessage(message));
                    // falls through: errors are also logged as warnings
                case WARNING:
                    warn(jsTag(tag), formatConsoleMessage(message));
                    break;
                default:
                    break;
            }
            debug(jsTag(tag), formatConsoleMessage(message));
        }

        private String formatConsoleMessage(ConsoleMessage message) {
            if (message.sourceId() != null && !message.sourceId().isEmpty()) {
                return message.sourceId() + ":" + message.lineNumber() + " - " + message.message();
            } else {
                return "injected script - " + message.message();
            }
        }

        private String prefixedTag(String tag) {
            return Logger.tag + tag;
        }

        private String jsTag(String tag) {
            return "JS_" + tag;
        }
    }
}
