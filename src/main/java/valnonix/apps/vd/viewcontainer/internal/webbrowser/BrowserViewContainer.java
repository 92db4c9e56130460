/*
 * Hosts a tabbed web browser inside the app's view container, with abstract hooks through which
 * subclasses supply the URL field, the empty-state view, the title, and whether the address bar,
 * bookmarks and history are used. The constructor links TabManager to the bookmarks panel,
 * download button, fullscreen video controller and WebViewFactory, builds the download drawer list
 * and the history list, then opens a first empty tab. Resume and pause swap the action bar mode,
 * right drawer and progress indicator in and out. Create and destroy pair the registration of a
 * broadcast receiver that reloads tabs by host, and destroy can also wipe browsing data. Text
 * typed in the URL field filters a history list that shows or hides itself from its adapter's
 * callbacks.
 */
package valnonix.apps.vd.viewcontainer.internal.webbrowser;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebIconDatabase;
import android.webkit.WebViewDatabase;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import valnonix.apps.keyboard.KeyboardHelper;
import valnonix.apps.logging.Logger;
import valnonix.apps.menutint.MenuTinter;
import valnonix.apps.a.ui.ToolbarHolder;
import valnonix.apps.vd.R;
import valnonix.apps.vd.activity.MasterActivity;
import valnonix.apps.vd.common.Settings;
import valnonix.apps.vd.helpers.IntentLauncher;
import valnonix.apps.vd.progress.ProgressListener;
import valnonix.apps.vd.viewcontainer.ViewContainer;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.adapter.DownloadListAdapter;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.adapter.HistoryListAdapter;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.views.ViewProvider;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.ui.BookmarksPanel;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.ui.DownloadButtonController;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.ui.FullscreenVideoController;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.factory.WebViewFactory;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.tabs.TabManager;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.tabs.TabEventListener;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.urledit.UrlEdit;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.urledit.UrlEditProvider;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.urledit.UrlEditProvider.Callback;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.urledit.UrlKeyListener;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.urledit.UrlKeyListener.OnUrlEnteredListener;

public abstract class BrowserViewContainer extends ViewContainer {
    private ProgressListener progressIndicator;

    private MasterActivity activity;
    private ToolbarHolder toolbarHolder;
    private View rootView;
    private ListView downloadList;
    private ListView historyList;

    private TabManager browser;
    private BookmarksPanel bookmarksPanel;
    private DownloadButtonController downloadButton;
    private FullscreenVideoController fullscreenVideo;
    /**
     * Built with the object but only registered in onCreate and unregistered in onDestroy, so
     * those two calls must stay paired.
     */
    private BroadcastReceiver refreshReceiver = new RefreshReceiver();
    /**
     * Holds the action bar display options saved in prepareActionBar on resume, and written back
     * by restoreActionBar on pause.
     */
    private int actionBarDisplayOptions;

    /**
     * Called once for each URL field TabManager asks for, through UrlEditFactory, with an inflater
     * from the toolbar's context.
     */
    protected abstract UrlEdit createUrlEdit(LayoutInflater inflater);
    /**
     * Called from this class's constructor, before any of its fields are set and before the
     * subclass constructor body runs, so implementations must not rely on instance state.
     */
    protected abstract ViewProvider createEmptyViewHolder(LayoutInflater inflater);

    protected abstract int getTitleRes();
    protected abstract boolean showsAddressBar();
    /**
     * Combined with the history setting in canShowHistory; when false, the history list is never
     * filled or shown.
     */
    protected abstract boolean isActive();
    protected abstract boolean showsBookmarks();

    protected abstract OnUrlEnteredListener getUrlEnteredListener();

    public BrowserViewContainer(MasterActivity activity, ToolbarHolder toolbarHolder,
            ProgressListener progressIndicator) {
        // This runs first, before activity or any other field is assigned, because the view holder
        // must be handed to TabManager below.
        ViewProvider emptyViewHolder = createEmptyViewHolder(LayoutInflater.from(activity));

        this.activity = activity;
        this.toolbarHolder = toolbarHolder;
        this.progressIndicator = progressIndicator;

        // Inflated without a parent; the container exposes this view through getView and the host
        // places it.
        rootView = activity.getLayoutInflater().inflate(R.layout.browser_vc, null, false);

        // Create browser components.
        browser = new TabManager(toolbarHolder, activity, rootView, new UrlEditFactory(), emptyViewHolder, new DownloadsPanelCallback());
        bookmarksPanel = new BookmarksPanel(activity, browser);
        downloadButton = new DownloadButtonController(activity, rootView, browser);
        fullscreenVideo = new FullscreenVideoController(rootView, toolbarHolder);
        // The factory needs the other components, so it can only be set after all of them are
        // built. showsAddressBar and showsBookmarks are read once, here.
        browser.setWebViewFactory(new WebViewFactory(activity, browser, bookmarksPanel, fullscreenVideo, progressIndicator, showsAddressBar(), showsBookmarks()));

        // Both lists need the components above: the download adapter takes browser and
        // downloadButton, and the history list is looked up inside rootView.
        setupDownloadList();
        setupHistoryList();

        addEmptyView(emptyViewHolder);
        // The icon database is opened before the first empty tab is added.
        startBrowser();
    }

    @Override
    public Activity getActivity() {
        return activity;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registration happens here rather than in the constructor, so the receiver only lives
        // between onCreate and onDestroy.
        registerRefreshReceiver();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Saves the current display options before changing them; onPause restores exactly what
        // was saved.
        prepareActionBar();
        activity.setTitle(getTitleRes());
        // The download list serves as the activity's right drawer only while this container is
        // resumed; onPause clears it.
        activity.setRightDrawerView(downloadList);
        updateDownloadListEmptyState();

        // Paired with onFinish in onPause, so the indicator tracks whether this container is in
        // front.
        progressIndicator.onStart();

        browser.resumeCurrentTab();
        downloadButton.show();
    }

    @Override
    public void onPause() {
        super.onPause();

        restoreActionBar();
        activity.clearRightDrawer();

        progressIndicator.onFinish();

        browser.pauseCurrentTab();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Optional wipe on exit. It runs before the tabs are closed, so TabManager's own clear
        // still sees its open tabs.
        if (Settings.isClearDataOnExit()) {
            clearBrowsingData();
        }
        unregisterRefreshReceiver();
        browser.closeAllTabs();
        removeIcons();
    }

    @Override
    public View getView() {
        return rootView;
    }

    @Override
    public boolean onBackPressed() {
        // Back closes the topmost layer first: fullscreen video, tabs, bookmarks, history. After
        // that it closes the find bar, then goes back in history, and only then falls through to
        // the default.
        if (fullscreenVideo.isShowing()) {
            fullscreenVideo.hide();
            return true;
        }

        if (browser.isVisible()) {
            browser.hide();
            return true;
        }

        if (bookmarksPanel.isVisible()) {
            bookmarksPanel.hide();
            return true;
        }

        if (isHistoryVisible()) {
            hideHistoryList();
            return true;
        }

        if (browser.isCurrentTabSearchShown()) {
            browser.closeSearchInCurrentTab();
            return true;
        }

        if (browser.currentTabCanGoBack()) {
            browser.goBackInCurrentTab();
            return true;
        }

        return super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        inflateMenu(menu);
        // Tints the icons of the submenu under the first menu item. The menu resource must keep a
        // submenu at position 0, since this reads item 0's submenu directly.
        MenuTinter.tintMenuIcons(activity, menu.getItem(0).getSubMenu(), R.color.popupIconColorTint);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Actions that open a panel, change the page or clear data also hide the history list.
        // Search, refresh and ad block leave it as it is.
        switch (item.getItemId()) {
        case R.id.tabs:
            browser.toggle();
            hideHistoryList();
            return true;
        case R.id.bookmarks:
            bookmarksPanel.toggleVisibility();
            hideHistoryList();
            return true;
        case R.id.adBlock:
            openAdBlock();
            return true;
        case R.id.search:
            browser.openSearchInCurrentTab();
            return true;
        case R.id.home:
            browser.loadStartPage();
            hideHistoryList();
            return true;
        case R.id.back:
            browser.goBackInCurrentTab();
            hideHistoryList();
            return true;
        case R.id.forward:
            browser.goForwardInCurrentTab();
            hideHistoryList();
            return true;
        case R.id.refresh:
            browser.reloadCurrentTab();
            return true;
        case R.id.clearData:
            clearDataWithMessage();
            hideHistoryList();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    public void loadUrl(String url) {
        browser.loadUrlInCurrentTab(url);
    }

    public void applyUserAgent() {
        browser.applyUserAgent();
    }

    private void inflateMenu(Menu menu) {
        MenuInflater inflater = activity.getMenuInflater();
        inflater.inflate(R.menu.browser_vc_actions, menu);
    }

    private void setupDownloadList() {
        // Inflated without a parent because it is handed to the activity as the right drawer view
        // in onResume.
        downloadList = (ListView) activity.getLayoutInflater().inflate(R.layout.browser_vc_download_list, null);

        View headerView = LayoutInflater.from(activity).inflate(R.layout.browser_vc_download_list_header, null);
        downloadList.addHeaderView(headerView);

        DownloadListAdapter downloadAdapter = new DownloadListAdapter(activity, browser, downloadButton);
        downloadList.setAdapter(downloadAdapter);
    }

    /**
     * Because a header view was added before setAdapter, the ListView wraps the adapter in a
     * HeaderViewListAdapter, so the real adapter must be unwrapped.
     */
    private DownloadListAdapter getDownloadAdapter() {
        ListAdapter adapter = downloadList.getAdapter();
        if (adapter instanceof HeaderViewListAdapter) {
            return (DownloadListAdapter) ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }

        return (DownloadListAdapter) adapter;
    }

    private void setupHistoryList() {
        historyList = (ListView) rootView.findViewById(R.id.historyView);
        historyList.setAdapter(new HistoryListAdapter(activity, new HistoryCallback()));
    }

    private void addEmptyView(ViewProvider emptyViewHolder) {
        View emptyView = emptyViewHolder.getView();
        if (emptyView == null) {
            return;
        }

        FrameLayout emptyViewContainer = (FrameLayout) rootView.findViewById(R.id.emptyViewContainer);
        emptyViewContainer.addView(emptyView);
    }

    private void startBrowser() {
        // Icons are stored in a private app directory named icons, which getDir creates if needed.
        openIconDatabase();
        browser.addEmptyTab();
    }

    private void clearBrowsingData() {
        // Clear passwords, auth data, cookies and stored geolocations from browser data database.
        CookieSyncManager.createInstance(activity);
        WebViewDatabase database = WebViewDatabase.getInstance(activity);
        database.clearFormData();
        database.clearUsernamePassword();
        database.clearHttpAuthUsernamePassword();

        // From Lollipop on, removeAllCookies clears asynchronously, with no callback passed; older
        // platforms use the synchronous removeAllCookie.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().removeAllCookies(null);
        } else {
            CookieManager.getInstance().removeAllCookie();
        }

        GeolocationPermissions geolocationPermissions = GeolocationPermissions.getInstance();
        geolocationPermissions.clearAll();

        // Platform-wide stores are cleared first, then the tab manager's own data.
        browser.clearBrowsingData();
    }

    private void clearDataWithMessage() {
        clearBrowsingData();

        Toast.makeText(activity, R.string.dataClearedMsg, Toast.LENGTH_SHORT).show();
    }

    private void openAdBlock() {
        IntentLauncher.openAdBlockSettings(activity, browser.getCurrentUrl());
    }

    private void openIconDatabase() {
        WebIconDatabase iconDatabase = getIconDatabase();
        if (iconDatabase != null) {
            iconDatabase.open(activity.getDir("icons", Context.MODE_PRIVATE).getPath());
        }
    }

    private void removeIcons() {
        WebIconDatabase iconDatabase = getIconDatabase();
        if (iconDatabase != null) {
            iconDatabase.removeAllIcons();
        }
    }

    /**
     * getInstance can throw on some platforms. The failure is logged and null returned, so callers
     * simply skip icon work.
     */
    private WebIconDatabase getIconDatabase() {
        try {
            return WebIconDatabase.getInstance();
        }
        catch (Exception e) {
            Logger.errorWithThrowable(getName(), "Can't get WebIconDatabase instance", e);
            return null;
        }
    }

    private void reloadDownloadList() {
        getDownloadAdapter().reload();
    }

    private void updateDownloadListEmptyState() {
        getDownloadAdapter().updateEmptyState();
    }

    /**
     * Reloads only while history is allowed and the list is hidden; once the list is visible,
     * typing only changes the filter.
     */
    private void refreshHistoryList() {
        if (!canShowHistory() || isHistoryVisible()) {
            return;
        }

        getHistoryAdapter().reload();
    }

    private void updateHistoryFilter(CharSequence filter) {
        if (!canShowHistory()) {
            return;
        }

        getHistoryAdapter().applyFilter(filter);
    }

    /**
     * Called from the adapter's onResultsFound, so the list appears only when a query has matches.
     */
    private void showHistoryList() {
        if (!canShowHistory() || isHistoryVisible()) {
            return;
        }

        historyList.setVisibility(View.VISIBLE);
    }

    /**
     * Hiding also clears the adapter, so the next refresh starts from an empty list.
     */
    private void hideHistoryList() {
        if (!isHistoryVisible()) {
            return;
        }

        historyList.setVisibility(View.GONE);
        getHistoryAdapter().clear();
    }

    private boolean isHistoryVisible() {
        return historyList.getVisibility() == View.VISIBLE;
    }

    private boolean canShowHistory() {
        return isActive() && Settings.isHistoryEnabled();
    }

    private HistoryListAdapter getHistoryAdapter() {
        return (historyList != null) ? (HistoryListAdapter) historyList.getAdapter() : null;
    }

    private void registerRefreshReceiver() {
        // The action string matches the one RefreshCommand.isRefreshCommand checks.
        activity.registerReceiver(refreshReceiver, new IntentFilter("webBrowserRefreshPageCommand"));
    }

    private void unregisterRefreshReceiver() {
        activity.unregisterReceiver(refreshReceiver);
    }

    private void prepareActionBar() {
        // Captured before the title is hidden and the custom view enabled, so restoreActionBar can
        // undo both.
        actionBarDisplayOptions = activity.getSupportActionBar().getDisplayOptions();

        ActionBar supportActionBar = activity.getSupportActionBar();
        supportActionBar.setDisplayShowTitleEnabled(false);
        supportActionBar.setDisplayShowCustomEnabled(true);
    }

    private void restoreActionBar() {
        activity.getSupportActionBar().setDisplayOptions(actionBarDisplayOptions);

        // Removes whatever the tabs placed in the shared toolbar and its overlay, leaving it empty
        // for the next container.
        toolbarHolder.clearToolbar();
        toolbarHolder.clearOverlay();
    }

    private class RefreshReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (RefreshCommand.isRefreshCommand(intent)) {
                // Every tab showing a page of the host in the broadcast is reloaded.
                browser.reloadTabsOfHost(RefreshCommand.getRefreshHostName(intent));
            }
        }
    }

    private class UrlEditFactory implements UrlEditProvider {
        @Override
        public UrlEdit createUrlEdit(Callback callback) {
            // Built from the toolbar's context rather than the activity's. Each field gets its own
            // watcher, key listener and focus listener.
            UrlEdit urlEdit = BrowserViewContainer.this.createUrlEdit(LayoutInflater.from(toolbarHolder.getContext()));
            urlEdit.addTextChangedListener(new UrlTextWatcher());
            urlEdit.setOnKeyListener(createKeyListener(callback));
            urlEdit.setOnFocusChangeListener(new UrlFocusListener());
            return urlEdit;
        }

        private View.OnKeyListener createKeyListener(Callback callback) {
            UrlKeyListener keyListener = new UrlKeyListener();
            // The listeners are added in this order: hide history, run the tab callback, then the
            // subclass URL-entered listener.
            keyListener.addListener(new HideHistoryListener());
            keyListener.addListener(new TabCallbackListener(callback));
            keyListener.addListener(BrowserViewContainer.this.getUrlEnteredListener());
            return keyListener;
        }
    }

    private class UrlTextWatcher implements TextWatcher {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Typing "a" while the list is hidden reloads it and applies filter "a"; if the
            // adapter finds results, it shows the list. Typing "ab" next only re-filters, since
            // the list is now visible. Clearing the field hides the list.
            if (s.length() > 0) {
                BrowserViewContainer.this.refreshHistoryList();
                BrowserViewContainer.this.updateHistoryFilter(s);
            }
            else {
                BrowserViewContainer.this.hideHistoryList();
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void afterTextChanged(Editable s) {}
    }

    private class UrlFocusListener implements View.OnFocusChangeListener {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            // Focusing the URL field closes the download drawer. Losing focus puts the cursor back
            // at the start of the text.
            if (hasFocus) {
                BrowserViewContainer.this.activity.closeRightDrawer();
            }
            else {
                ((EditText) view).setSelection(0);
            }
        }
    }

    private class HideHistoryListener implements OnUrlEnteredListener {
        @Override
        public void onUrlEntered(String url) {
            BrowserViewContainer.this.hideHistoryList();
        }
    }

    /**
     * Forwards the Enter action to the tab's UrlEditProvider callback; the URL itself is ignored
     * here.
     */
    private class TabCallbackListener implements OnUrlEnteredListener {
        private Callback callback;

        public TabCallbackListener(Callback callback) {
            this.callback = callback;
        }

        @Override
        public void onUrlEntered(String url) {
            callback.onAction();
        }
    }

    /**
     * TabManager calls these on tab and media events, and both keep the download drawer and
     * download button in step with the current tab.
     */
    private class DownloadsPanelCallback implements TabEventListener {
        @Override
        public void onTabShown() {
            // The download list is reloaded when the selected tab is shown and when its media
            // change.
            BrowserViewContainer.this.reloadDownloadList();
            BrowserViewContainer.this.downloadButton.refresh();
        }

        @Override
        public void onMediaChanged() {
            BrowserViewContainer.this.reloadDownloadList();
            BrowserViewContainer.this.downloadButton.onMediaChanged();
        }
    }

    private class HistoryCallback implements HistoryListAdapter.HistoryListener {
        @Override
        public void onResultsFound() {
            BrowserViewContainer.this.showHistoryList();
        }

        @Override
        public void onNoResults() {
            BrowserViewContainer.this.hideHistoryList();
        }

        /**
         * Loads the picked entry in the current tab, then closes the list and hides the keyboard.
         */
        @Override
        public void onQuerySelected(String url) {
            BrowserViewContainer.this.browser.loadUrlInCurrentTab(url);

            BrowserViewContainer.this.hideHistoryList();
            new KeyboardHelper(BrowserViewContainer.this.activity).hideKeyboard(BrowserViewContainer.this.rootView);
        }
    }
}
