package valnonix.apps.webview;

import android.content.Context;
import android.support.annotation.NonNull;
import android.webkit.WebView;

import valnonix.apps.logging.Logger;

/**
 * WebView.pauseTimers/resumeTimers are instance methods, but they act on
 * all WebViews of the process, so a temporary instance is enough.
 */
public class WebViewTimers
{
    private static final String TAG = "WebViewTimers";

    private WebViewTimers() {}

    public static void pauseTimers(@NonNull Context context)
    {
        Logger.info(TAG, "====> WebView.pauseTimers");

        // A new WebView is built on each call only to reach the instance method; it is never
        // attached, and destroyed right after.
        WebView instance = new WebView(context);
        instance.pauseTimers();
        instance.destroy();
    }

    public static void resumeTimers(@NonNull Context context)
    {
        Logger.info(TAG, "====> WebView.resumeTimers");

        WebView instance = new WebView(context);
        instance.resumeTimers();
        instance.destroy();
    }
}
