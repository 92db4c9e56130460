/*
 * Forwards WebView page-load events to every added PageLoadListener, in the order the listeners
 * were added. The current URL is read back from the first listener only, so it depends on what
 * that listener stores when onPageStarted hands it the new URL.
 */
package valnonix.apps.vd.viewcontainer.internal.webbrowser.client;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import valnonix.apps.vd.viewcontainer.internal.webbrowser.page.PageLoadListener;

public class ClientRouter {

    /**
     * Nothing here removes listeners, and adding the same listener twice makes it receive each
     * event twice.
     */
    private List<PageLoadListener> listeners = new ArrayList<>(4);

    public void addClient(PageLoadListener listener) {
        listeners.add(listener);
    }

    public String getCurrentUrl() {
        // Gives an empty string, never null, when no listener has been added.
        return listeners.isEmpty() ? "" : listeners.get(0).getUrl();
    }

    public void onPageStarted(String url) {
        for (PageLoadListener listener : listeners) {
            listener.setUrl(url);
        }
    }

    public void onResourceRequest(WebView webView) {
        for (PageLoadListener listener : listeners) {
            listener.onResourceRequest(webView);
        }
    }

    public void onProgressChanged(WebView view, int newProgress) {
        for (PageLoadListener listener : listeners) {
            listener.onProgressChanged(view, newProgress);
        }
    }

    public void onPageFinished(WebView view) {
        for (PageLoadListener listener : listeners) {
            listener.onPageFinished(view);
        }
    }
}
