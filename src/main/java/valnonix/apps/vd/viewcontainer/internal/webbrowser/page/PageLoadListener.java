package valnonix.apps.vd.viewcontainer.internal.webbrowser.client;

import android.webkit.WebView;

/**
 * Callbacks a browser client reports to; implementations are combined by ClientRouter.
 */
public interface ClientListener {

    String currentUrl();

    void onAttached(WebView webView);

    void onUrlChanged(String url);

    void onProgress(WebView view, int newProgress);

    void onDetached(WebView view);
}
