package valnonix.apps.vd.viewcontainer.internal.webbrowser.scripts;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.webkit.WebView;

/**
 * Injects one script per page into a WebView, only for the URL last set via setUrl; events for
 * other URLs are ignored.
 */
public abstract class BaseScriptInjector implements valnonix.apps.vd.viewcontainer.internal.webbrowser.page.PageLoadListener {

    private boolean scriptDone;
    private boolean injected;
    private Activity activity;
    private String currentUrl;


    /**
     * Starts with an empty current URL, so no page matches until setUrl is called.
     */
    public BaseScriptInjector(Activity activity) {
        this.activity = activity;
        currentUrl = "";
        reset();
    }

    @Override
    public synchronized String getUrl() {
        return currentUrl;
    }

    public synchronized boolean isCurrentUrl(String url) {
        return currentUrl.equals(url);
    }

    @Override
    public synchronized void setUrl(String url) {
        currentUrl = url;
        reset();
    }

    @Override
    public synchronized void onResourceRequest(WebView webView) {
        if (isCurrentUrl(webView.getUrl())) {
            injectScript(webView);
        }
    }

    @Override
    public synchronized void onProgressChanged(WebView webView, int progress) {
        if (isCurrentUrl(webView.getUrl())) {
            // At 100% progress this takes the same path as onResourceRequest; any other progress
            // injects directly, so the script may run several times per page.
            if (progress == 100) {
                onResourceRequest(webView);
            } else {
                injectScript(webView);
            }
        }
    }

    @Override
    public synchronized void onPageFinished(final WebView webView) {
        // The injected flag only guards this path: onPageFinished injects at most once per URL,
        // while request and progress events can inject again.
        if (!injected) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isCurrentUrl(webView.getUrl())) {
                        injected = true;
                        injectScript(webView);
                    }
                }
            });
        }
    }

    /**
     * Returns the done flag for the current URL and true for any other URL.
     */
    public synchronized boolean isScriptDone(String url) {
        if (isCurrentUrl(url)) {
            return scriptDone;
        } else {
            return true;
        }
    }

    /**
     * Ignored unless the URL is the current one, so a report from an older page cannot mark the
     * new one.
     */
    public synchronized void markScriptDone(String url) {
        if (isCurrentUrl(url)) {
            scriptDone = true;
        }
    }

    protected abstract String getScript();

    protected abstract boolean shouldInject();

    protected Context getContext() {
        return activity;
    }

    protected boolean isScriptDone() {
        return scriptDone;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void injectScript(WebView webView) {
        // evaluateJavascript exists only from KitKat on; older devices never get the script.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && shouldInject()) {
            webView.evaluateJavascript(getScript(), null);
        }
    }

    private void reset() {
        scriptDone = false;
        injected = false;
    }
}
