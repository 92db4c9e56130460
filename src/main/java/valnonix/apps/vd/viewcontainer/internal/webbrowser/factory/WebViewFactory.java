/*
 * Builds fully configured WebView instances for browser tabs. Each call makes a fresh pair of
 * script injectors and shares them between a ClientRouter and the JavaScript bridge. The router
 * feeds both the view client and the chrome client, and the bridge is exposed to pages as
 * "AppJsInterface". Settings for JavaScript, zoom, storage and user agent are applied before the
 * listeners are attached. Every view built by one factory shares the activity, tab manager, panels
 * and progress listener given to the constructor. The two flags decide whether a new view opens
 * the start page and whether its clients record history.
 */
package valnonix.apps.vd.viewcontainer.internal.webbrowser.factory;

import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import valnonix.apps.vd.activity.MasterActivity;
import valnonix.apps.vd.application.MyApplication;
import valnonix.apps.vd.common.LayoutConstants;
import valnonix.apps.vd.common.Settings;
import valnonix.apps.vd.progress.ProgressListener;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.scripts.AdBlockScriptInjector;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.scripts.DefaultScriptInjector;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.callbacks.PageScriptBridge;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.callbacks.WebDownloadListener;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.callbacks.WebViewLongClickListener;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.callbacks.BrowserChromeClient;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.callbacks.BrowserWebViewClient;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.ui.BookmarksPanel;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.ui.FullscreenVideoController;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.client.ClientRouter;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.tabs.TabManager;
import valnonix.apps.vd.useragent.UserAgentProvider;

public class WebViewFactory {

    private MasterActivity activity;
    private TabManager tabManager;
    private BookmarksPanel bookmarksPanel;
    private FullscreenVideoController fullscreenVideo;
    private ProgressListener progressIndicator;
    /**
     * When true, createWebView loads the configured start page into each new view; when false the
     * view is returned without any load.
     */
    private boolean loadsStartPage;
    /**
     * Passed unchanged to both the view client and the chrome client of every view this factory
     * builds.
     */
    private boolean recordsHistory;

    public WebViewFactory(MasterActivity activity,
                          TabManager tabManager,
                          BookmarksPanel bookmarksPanel,
                          FullscreenVideoController fullscreenVideo,
                          ProgressListener progressIndicator,
                          boolean loadsStartPage,
                          boolean recordsHistory) {
        this.activity = activity;
        this.tabManager = tabManager;
        this.bookmarksPanel = bookmarksPanel;
        this.fullscreenVideo = fullscreenVideo;
        this.progressIndicator = progressIndicator;
        this.loadsStartPage = loadsStartPage;
        this.recordsHistory = recordsHistory;
    }

    public WebView createWebView() {
        // A null url skips the load in createWebViewWithUrl, so the caller gets a blank view it
        // must load itself.
        return createWebViewWithUrl(loadsStartPage ? Settings.getBrowserStartPage() : null);
    }

    public WebView createWebViewWithUrl(String url) {
        // Both injectors are created anew for each view, so no script state is shared between
        // tabs. The same two instances go to the router and to the JS bridge, so page callbacks
        // and script-side calls reach the same objects.
        AdBlockScriptInjector adBlockInjector = new AdBlockScriptInjector(activity);
        DefaultScriptInjector defaultInjector = new DefaultScriptInjector(activity);
        ClientRouter clientRouter = createClientRouter(defaultInjector, adBlockInjector);

        WebView webView = new WebView(activity);

        webView.setLayoutParams(LayoutConstants.FILL_PARENT_PARAMS);

        webView.getSettings().setJavaScriptEnabled(true);
        // With multiple windows supported, window-opening requests from pages are handed to the
        // chrome client's onCreateWindow instead of loading in this view.
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webView.getSettings().setAllowFileAccess(true);

        setUserAgent(webView);
        configureZoom(webView);
        configureStorage(webView);

        webView.setWebViewClient(createViewClient(clientRouter));
        webView.setWebChromeClient(createChromeClient(clientRouter));
        // Page scripts can call the bridge as window.AppJsInterface, which works only because
        // JavaScript was enabled above.
        webView.addJavascriptInterface(createJsInterface(webView, defaultInjector, adBlockInjector), "AppJsInterface");
        webView.setDownloadListener(createDownloadListener());
        webView.requestFocus(View.FOCUS_DOWN);
        webView.setOnLongClickListener(new WebViewLongClickListener(activity, tabManager));

        // The load is issued last so that the first page already runs through every client,
        // setting and listener attached above.
        if (url != null)
            webView.loadUrl(url);

        return webView;
    }

    public boolean loadsStartPage() {
        return loadsStartPage;
    }

    private void setUserAgent(WebView webView) {
        webView.getSettings().setUserAgentString(UserAgentProvider.getUserAgent());
    }

    private void configureZoom(WebView webView) {
        // A scale of 0 leaves the initial zoom to WebView. Together with wide viewport and
        // overview mode, pages open zoomed out to fit the screen width. Pinch zoom stays
        // available, but the on-screen zoom buttons are hidden.
        webView.setInitialScale(0);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
    }

    private void configureStorage(WebView webView) {
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAppCacheEnabled(true);
        // The app cache is placed in the application's cache directory, so its files live and are
        // cleared with the rest of the app cache.
        webView.getSettings().setAppCachePath(MyApplication.getInstance().getCacheDir().getAbsolutePath());
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
    }

    private ClientRouter createClientRouter(DefaultScriptInjector defaultInjector, AdBlockScriptInjector adBlockInjector) {
        ClientRouter clientRouter = new ClientRouter();
        clientRouter.addClient(defaultInjector);
        clientRouter.addClient(adBlockInjector);
        return clientRouter;
    }

    private WebViewClient createViewClient(ClientRouter clientRouter) {
        return new BrowserWebViewClient(activity, tabManager, clientRouter, recordsHistory);
    }

    private WebChromeClient createChromeClient(ClientRouter client) {
        return new BrowserChromeClient(activity, tabManager, bookmarksPanel, client, fullscreenVideo, progressIndicator, recordsHistory);
    }

    private PageScriptBridge createJsInterface(WebView webView, DefaultScriptInjector defaultInjector, AdBlockScriptInjector adBlockInjector) {
        return new PageScriptBridge(activity, webView, tabManager, defaultInjector, adBlockInjector);
    }

    private DownloadListener createDownloadListener() {
        return new WebDownloadListener(activity);
    }
}
