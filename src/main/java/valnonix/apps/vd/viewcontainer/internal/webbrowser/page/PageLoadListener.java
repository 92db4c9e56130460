/*
 * Page-load callbacks a router forwards to, with setUrl and getUrl carrying the page URL.
 */
package valnonix.apps.vd.viewcontainer.internal.webbrowser.page;

import android.webkit.WebView;

public interface PageLoadListener {

    String getUrl();

    void onResourceRequest(WebView webView);

    void setUrl(String url);

    void onProgressChanged(WebView view, int newProgress);

    void onPageFinished(WebView view);
}
