package valnonix.apps.vd.viewcontainer.internal.webbrowser.client;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

/**
 * Fans every callback out to the registered listeners in the order they were added; a listener
 * added twice is called twice.
 */
public class ClientRouter implements ClientListener {

    private List<ClientListener> listeners = new ArrayList<>(4);

    public void addListener(ClientListener listener) {
        listeners.add(listener);
    }

    @Override
    public String currentUrl() {
        // Only the first listener answers for the URL; with none registered the result is an empty
        // string, never null.
        return listeners.isEmpty() ? "" : listeners.get(0).currentUrl();
    }

    @Override
    public void onUrlChanged(String url) {
        for (ClientListener listener : listeners) {
            listener.onUrlChanged(url);
        }
    }

    @Override
    public void onAttached(WebView webView) {
        for (ClientListener listener : listeners) {
            listener.onAttached(webView);
        }
    }

    @Override
    public void onProgress(WebView view, int newProgress) {
        for (ClientListener listener : listeners) {
            listener.onProgress(view, newProgress);
        }
    }

    @Override
    public void onDetached(WebView view) {
        for (ClientListener listener : listeners) {
            listener.onDetached(view);
        }
    }
}
