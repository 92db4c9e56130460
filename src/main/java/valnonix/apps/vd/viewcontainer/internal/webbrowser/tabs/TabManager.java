/*
 * Keeps the browser's ordered tab list in step with three views: the strip of tab views, the
 * browser container that holds only the current tab's WebView, and the empty-content container. No
 * current-tab field exists. The current tab is found by matching the browser container's first
 * child against each tab's WebView, so selecting a tab means swapping that child and pausing or
 * resuming tabs. Most public calls forward to the current tab and do nothing, or return "", false,
 * 0 or an empty list, when there is none. Showing the strip starts a repeating screenshot refresh,
 * an action mode, a layout watcher and a drawer lock, and hiding undoes each one.
 */
package valnonix.apps.vd.viewcontainer.internal.webbrowser.tabs;

import android.graphics.Bitmap;
import android.os.Handler;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import valnonix.apps.a.ui.ToolbarHolder;
import valnonix.apps.logging.Logger;
import valnonix.apps.vd.R;
import valnonix.apps.vd.activity.MasterActivity;
import valnonix.apps.vd.common.Settings;
import valnonix.apps.vd.db.DaoProvider;
import valnonix.apps.vd.useragent.UserAgentProvider;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.views.ViewProvider;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.ui.DetectedMedia;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.factory.WebViewFactory;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.urledit.UrlEditProvider;

public class TabManager {
    private static final String LOG_TAG = "TabManager";
    /**
     * Delay in milliseconds between screenshot refreshes, passed to postDelayed.
     */
    private final long interval = 1000;
    /**
     * A Handler created with no arguments binds to the looper of the thread that constructs this
     * manager.
     */
    private Handler handler = new Handler();
    private Runnable screenshotTask = new ScreenshotTask();
    private ToolbarHolder toolbarHolder;
    private ActionMode actionMode;
    private LinearLayout tabsContainer;
    private HorizontalScrollView tabsScrollView;
    private FrameLayout tabsScrollViewContainer;
    private FrameLayout browserViewContainer;
    private FrameLayout emptyViewContainer;
    private MasterActivity activity;
    private WebViewFactory webViewFactory;
    private UrlEditProvider urlEditor;
    private TabEventListener tabEventListener;
    private TabLayoutWatcher layoutWatcher = new TabLayoutWatcher();
    private ScreenshotCapturer screenshotCapturer;

    /**
     * Kept in the same order as the tab views in tabsContainer. createTab appends to both, and
     * removeTab removes from both for the same index.
     */
    private List<WebViewTab> tabs = new ArrayList<WebViewTab>();

    public TabManager(ToolbarHolder toolbarHolder, MasterActivity activity, View layout,
                      UrlEditProvider urlEditor,
                      ViewProvider viewProvider,
                      TabEventListener tabEventListener) {
        this.toolbarHolder = toolbarHolder;
        this.activity = activity;
        this.tabsScrollViewContainer = (FrameLayout) layout.findViewById(R.id.tabsScrollViewContainer);
        this.tabsScrollView = (HorizontalScrollView) layout.findViewById(R.id.tabsScrollView);
        this.tabsContainer = (LinearLayout) layout.findViewById(R.id.tabsContainer);
        this.browserViewContainer = (FrameLayout) layout.findViewById(R.id.browserViewContainer);
        this.emptyViewContainer = (FrameLayout) layout.findViewById(R.id.emptyViewContainer);
        this.urlEditor = urlEditor;
        // The capturer sizes thumbnails against the browser container when it is visible,
        // otherwise against the empty-view container.
        this.screenshotCapturer = new ScreenshotCapturer(browserViewContainer, emptyViewContainer, viewProvider);
        this.tabEventListener = tabEventListener;
    }

    public void setWebViewFactory(WebViewFactory webViewFactory) {
        this.webViewFactory = webViewFactory;
    }

    public void pauseCurrentTab() {
        if (hasTabs()) {
            getCurrentTab().pause();
        }
    }

    public void resumeCurrentTab() {
        if (hasTabs()) {
            getCurrentTab().resume();
        }
    }

    /**
     * Unlike removeAllTabs, this also empties the browser container, pauses nothing first and adds
     * no replacement tab, so hasTabs is false afterwards.
     */
    public void closeAllTabs() {
        for (WebViewTab tab : this.tabs) {
            tab.destroy();
        }
        this.browserViewContainer.removeAllViews();
        this.tabsContainer.removeAllViews();
        this.tabs.clear();
    }

    public void loadUrlInCurrentTab(String url) {
        WebViewTab tab = getCurrentTab();
        if (tab != null) {
            tab.prepareForNavigation();
            tab.loadUrl(url);
            // After a load starts, the browser container can take over from the empty view; see
            // refreshContentVisibility.
            refreshContentVisibility();
        }
    }

    public void loadStartPage() {
        loadUrlInCurrentTab(Settings.getBrowserStartPage());
    }

    public boolean currentTabCanGoBack() {
        WebViewTab tab = getCurrentTab();
        return tab != null && tab.canGoBack();
    }

    public void goBackInCurrentTab() {
        WebViewTab tab = getCurrentTab();
        if (tab != null) {
            tab.prepareForNavigation();
            tab.goBack();
        }
    }

    public void goForwardInCurrentTab() {
        WebViewTab tab = getCurrentTab();
        if (tab != null) {
            tab.prepareForNavigation();
            tab.goForward();
        }
    }

    public void reloadCurrentTab() {
        WebViewTab tab = getCurrentTab();
        if (tab != null) {
            tab.reload();
        }
    }

    /**
     * Every tab receives the host, and each decides for itself whether to reload.
     */
    public void reloadTabsOfHost(String host) {
        for (WebViewTab tab : tabs) {
            tab.reloadIfHostMatches(host);
        }
    }

    public String getCurrentTitle() {
        return hasTabs() ? getCurrentTab().getTitle() : "";
    }

    public String getCurrentUrl() {
        return hasTabs() ? getCurrentTab().getUrl() : "";
    }

    /**
     * Clears data held by each tab, then deletes every stored history entry, even when there are no
     * tabs.
     */
    public void clearBrowsingData() {
        for (WebViewTab tab : this.tabs) {
            tab.clearData();
        }
        DaoProvider.getHistoryDao().deleteAll();
    }

    /**
     * WebView callbacks are routed by identity. A WebView that belongs to no tab in the list is
     * ignored.
     */
    public void onPageStarted(WebView webView, String url, Bitmap favicon) {
        WebViewTab tab = this.findTabByWebView(webView);
        if (tab != null) {
            tab.onPageUpdated(url, favicon);
        }
    }

    public void addRecommendedMedia(WebView webView, String url) {
        WebViewTab tab = this.findTabByWebView(webView);
        if (tab != null) {
            tab.addRecommended(url);
        }
    }

    public void addOtherMedia(WebView webView, String url) {
        WebViewTab tab = this.findTabByWebView(webView);
        if (tab != null) {
            tab.addNonRecommended(url);
        }
    }

    public List<DetectedMedia> getCurrentTabMedia() {
        WebViewTab tab = getCurrentTab();
        // A fresh empty list is returned instead of null, so callers can iterate without a check.
        return tab != null ? tab.getDetectedMedia() : new ArrayList<DetectedMedia>();
    }

    public boolean currentTabHasMedia() {
        WebViewTab tab = getCurrentTab();
        return tab != null && tab.hasDetectedMedia();
    }

    public int getCurrentMediaCount() {
        WebViewTab tab = getCurrentTab();
        return tab != null ? tab.getDetectedMediaCount() : 0;
    }

    public void setCurrentTabActive(boolean active) {
        WebViewTab tab = getCurrentTab();
        if (tab != null) {
            tab.setActive(active);
        }
    }

    public boolean isCurrentTabActive() {
        WebViewTab tab = getCurrentTab();
        return tab != null && tab.isActive();
    }

    public boolean isCurrentTabSearchShown() {
        WebViewTab tab = getCurrentTab();
        return tab != null && tab.isOverlayShown();
    }

    public void openSearchInCurrentTab() {
        WebViewTab tab = getCurrentTab();
        if (tab != null) {
            tab.openSearch();
        }
    }

    public void closeSearchInCurrentTab() {
        WebViewTab tab = getCurrentTab();
        if (tab != null) {
            tab.closeSearch();
        }
    }

    public void addEmptyTab() {
        addTab(null);
    }

    /**
     * The new tab is appended and then selected, so it becomes current even while the strip is
     * hidden.
     */
    public void addTab(String startPage) {
        createTab(startPage);
        selectTab(tabs.size() - 1);
    }

    /**
     * Null when the browser container is empty or its child matches no tab. The cast assumes the
     * only child ever added there is a tab's WebView.
     */
    public WebViewTab getCurrentTab() {
        return browserViewContainer.getChildCount() > 0 ?
                findTabByWebView((WebView) browserViewContainer.getChildAt(0)) : null;
    }

    public boolean hasTabs() {
        return tabs.size() > 0;
    }

    public void applyUserAgent() {
        String ua = UserAgentProvider.getUserAgent();
        for (WebViewTab tab : tabs) {
            tab.setUserAgent(ua);
        }
    }

    public boolean isVisible() {
        return tabsScrollViewContainer.getVisibility() == View.VISIBLE;
    }

    public void toggle() {
        if (isVisible()) {
            hide();
        } else {
            show();
        }
    }

    public void show() {
        // The visibility guard stops repeated calls from posting the screenshot task twice or
        // registering the layout listener twice.
        if (!isVisible()) {
            tabsScrollViewContainer.setVisibility(View.VISIBLE);
            scrollToCurrentTab();
            startScreenshotTimer();
            startActionMode();
            layoutWatcher.registerLayoutListener();
            activity.lockDrawers();
        }
    }

    public void hide() {
        if (isVisible()) {
            tabsScrollViewContainer.setVisibility(View.GONE);
            stopScreenshotTimer();
            finishActionMode();
            layoutWatcher.unregisterLayoutListener();
            activity.unlockDrawers();
        }
    }

    /**
     * Tab clicks land here. An index of -1 from a failed lookup is rejected by selectTab, but the
     * strip is still hidden.
     */
    public void selectTabAndHide(int position) {
        selectTab(position);
        hide();
    }

    private void refreshContentVisibility() {
        // Visibility is only switched when the empty container has content to show. Otherwise both
        // containers keep their current visibility.
        if (!hasEmptyContent()) {
            return;
        }

        if (isCurrentTabOpen()) {
            browserViewContainer.setVisibility(View.VISIBLE);
            emptyViewContainer.setVisibility(View.GONE);
        } else {
            browserViewContainer.setVisibility(View.GONE);
            emptyViewContainer.setVisibility(View.VISIBLE);
        }
    }

    private void selectTab(int index) {
        WebViewTab oldTab = getCurrentTab();
        // Reselecting the current tab returns early, so it is not paused and resumed again.
        if (!isValidIndex(index) || tabs.get(index) == oldTab) {
            return;
        }

        if (oldTab != null) {
            oldTab.pause();
        }
        // Clearing the container before adding keeps exactly one child, which getCurrentTab relies
        // on.
        browserViewContainer.removeAllViews();
        browserViewContainer.addView(tabs.get(index).getWebView());
        tabs.get(index).resume();
        refreshContentVisibility();
    }

    private void createTab(String startPage) {
        // Whether empty content exists is read once at creation, not tracked afterwards.
        WebViewTab tab = new WebViewTab(startPage, activity, toolbarHolder, LayoutInflater.from(activity),
                webViewFactory, urlEditor, screenshotCapturer,
                hasEmptyContent(),
                tabEventListener, selectListener, closeListener);
        tabs.add(tab);
        tabsContainer.addView(tab.getTabView());
    }

    private void removeTab(int index) {
        if (!isValidIndex(index)) {
            return;
        }

        WebViewTab oldCurrentTab = getCurrentTab();
        WebViewTab tabToRemove = tabs.get(index);
        if (tabToRemove == oldCurrentTab) {
            if (tabs.size() > 1) {
                // Selection runs before removal, while indices are still valid. For example, with
                // 3 tabs, closing current index 1 selects index 2, and closing index 2 selects
                // index 1.
                int newCurrentTabPosition = index < tabs.size() - 1 ? index + 1 : index - 1;
                selectTab(newCurrentTabPosition);
            } else {
                // For the only tab, removeTab just pauses it and does not itself take its WebView
                // out of the browser container.
                tabToRemove.pause();
            }
        }

        tabToRemove.destroy();
        // The tab view is removed while tabs.get(index) still refers to the tab being closed,
        // before the list shifts.
        tabsContainer.removeView(tabs.get(index).getTabView());
        tabs.remove(index);
    }

    private void removeAllTabs() {
        // Only the current tab is paused before destruction. The browser container is left as is,
        // and the caller's addEmptyTab selection replaces its child.
        WebViewTab oldCurrentTab = getCurrentTab();
        for (WebViewTab tab : tabs) {
            if (tab == oldCurrentTab) {
                tab.pause();
            }
            tab.destroy();
        }
        tabsContainer.removeAllViews();
        tabs.clear();
    }

    private boolean isValidIndex(int index) {
        return index >= 0 && index < tabs.size();
    }

    private WebViewTab findTabByWebView(WebView webView) {
        for (int i = 0; i < tabs.size(); i++) {
            if (tabs.get(i).isWebView(webView)) {
                return tabs.get(i);
            }
        }
        return null;
    }

    private boolean hasEmptyContent() {
        return emptyViewContainer.getChildCount() > 0;
    }

    private boolean isCurrentTabOpen() {
        // Current only if the current tab reports a loaded URL, so an empty start tab keeps the
        // empty view shown.
        return hasTabs() ? getCurrentTab().isUrlLoaded() : false;
    }

    private void scrollToCurrentTab() {
        final WebViewTab tab = getCurrentTab();
        if (tab == null) {
            return;
        }

        (new Handler()).post(new Runnable() {
            @Override
            public void run() {
                // Posted so the measurement runs on a later pass of the message queue, after
                // show() has just made the strip visible. scrollX = (left + right - width) / 2
                // centres the tab. For example, left 600, right 900 and width 500 give 500,
                // putting the tab's middle at 750, the centre of the 500..1000 viewport.
                View tabView = tab.getTabView();
                int rightScroll = tabView.getLeft() + tabView.getRight() - tabsScrollView.getWidth();
                tabsScrollView.smoothScrollTo(rightScroll / 2, 0);
            }
        });
    }

    private void startActionMode() {
        if (actionMode == null) {
            // The returned mode is kept so finishActionMode can end it, and so a second show does
            // not start another.
            actionMode = activity.startSupportActionMode(actionModeCallback);
        }
    }

    private void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
            // Cleared so the next show starts a new action mode.
            actionMode = null;
        }
    }

    private void startScreenshotTimer() {
        // The first refresh runs right away, and ScreenshotTask then reposts itself every
        // interval.
        handler.post(screenshotTask);
    }

    private void stopScreenshotTimer() {
        // Dropping the pending repost ends the refresh loop.
        handler.removeCallbacks(screenshotTask);
    }

    /**
     * Global layout fires on every layout pass, so every tab's screenshot is refreshed only when
     * the strip's size actually changes. The fields start at 0, so the first non-zero layout
     * triggers a refresh.
     */
    private class TabLayoutWatcher implements ViewTreeObserver.OnGlobalLayoutListener {
        private int lastWidth = 0;
        private int lastHeight = 0;

        @Override
        public void onGlobalLayout() {
            if (lastWidth != tabsContainer.getWidth() || lastHeight != tabsContainer.getHeight()) {
                lastWidth = tabsContainer.getWidth();
                lastHeight = tabsContainer.getHeight();
                for (WebViewTab tab : tabs) {
                    tab.updateScreenshot();
                }
            }
        }

        public void registerLayoutListener() {
            // Adding to or removing from an observer that is no longer alive throws, so both calls
            // check isAlive first.
            if (tabsContainer.getViewTreeObserver().isAlive()) {
                tabsContainer.getViewTreeObserver().addOnGlobalLayoutListener(this);
            }
        }

        public void unregisterLayoutListener() {
            if (tabsContainer.getViewTreeObserver().isAlive()) {
                tabsContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        }
    }

    private View.OnClickListener selectListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Maps the clicked screenshot view to its tab index, giving -1 when no tab owns the
            // view.
            selectTabAndHide(findTabIndex(view));
        }

        private int findTabIndex(View view) {
            for (int i = 0; i < tabs.size(); i++) {
                if (tabs.get(i).isScreenshotView(view)) {
                    return i;
                }
            }
            return -1;
        }
    };

    private View.OnClickListener closeListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The close button is matched to its tab in the same way, and an index of -1 is
            // ignored by removeTab.
            removeTab(findCloseButtonIndex(view));
            // Closing the last tab replaces it with an empty one, so the list never stays empty
            // through this path.
            if (tabs.isEmpty()) {
                addEmptyTab();
            }
        }

        private int findCloseButtonIndex(View view) {
            for (int i = 0; i < tabs.size(); i++) {
                if (tabs.get(i).isCloseView(view)) {
                    return i;
                }
            }
            return -1;
        }
    };

    // Refreshes the current tab's screenshot every interval while the tab strip is shown.
    private class ScreenshotTask implements Runnable {
        @Override
        public void run() {
            // The repost comes before the update, so the next run is scheduled one interval after
            // this one starts, regardless of how long the update takes.
            handler.postDelayed(screenshotTask, interval);
            WebViewTab tab = getCurrentTab();
            if (tab != null) {
                tab.updateScreenshot();
            }
            Logger.verbose(LOG_TAG, "ScreenShotUpdateTimedTask");
        }
    }

    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.browser_vc_tabs_actions, menu);
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Dismissing the action mode from outside hides the strip. When hide() itself finished
            // the mode, visibility is already GONE, so this inner call does nothing.
            TabManager.this.hide();
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false means the menu was not changed on prepare.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.addTab:
                    addEmptyTab();
                    return true;
                case R.id.removeAllTabs:
                    // Removing all tabs is always followed by a fresh empty tab, whose selection
                    // also replaces the old WebView in the browser container.
                    removeAllTabs();
                    addEmptyTab();
                    return true;
                default:
                    return false;
            }
        }
    };
}
