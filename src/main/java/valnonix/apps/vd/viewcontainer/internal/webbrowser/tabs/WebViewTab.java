/*
 * Represents one browser tab as a factory-built WebView, a thumbnail card (title, screenshot or
 * placeholder, close button) and a find-in-page overlay placed into a shared toolbar. resume and
 * pause form a pair that repeats harmlessly: they swap the URL editor into and out of the toolbar,
 * restyle the card as selected or not, and pause also closes any search. URLs passed to
 * addRecommended or addNonRecommended go straight to a DownloadInfoFetcher, except M3U8 URLs,
 * which an M3u8Loader resolves first and hands back through this class's callbacks. Tab events
 * reach the outer listener only while the card is styled as selected.
 */
package valnonix.apps.vd.viewcontainer.internal.webbrowser.tabs;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.ImageViewCompat;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import com.iheartradio.m3u8.data.MasterPlaylist;
import com.iheartradio.m3u8.data.MediaPlaylist;

import valnonix.apps.keyboard.KeyboardHelper;
import valnonix.apps.logging.Logger;
import valnonix.apps.a.ui.ToolbarHolder;
import valnonix.apps.a.uri.UrlUtils;
import valnonix.apps.vd.R;
import valnonix.apps.vd.common.LayoutConstants;
import valnonix.apps.vd.helpers.FileNameSanitizer;
import valnonix.apps.vd.playlist.M3u8Loader;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.ui.DetectedMedia;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.ui.DownloadInfoFetcher;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.urledit.UrlEdit;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.urledit.UrlEditProvider;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.factory.WebViewFactory;

public class WebViewTab implements M3u8Loader.LoadCallback {

    private static final String TAG = "WebViewTab";
    // Passed to the loader as context to tell recommended from non-recommended URLs.
    private static final Boolean RECOMMENDED = true;
    private static final Boolean NOT_RECOMMENDED = false;
    private Activity activity;
    private UrlEdit urlEdit;

    private WebView webView;
    private View tabView;
    private TextView titleView;
    private ImageView screenShot;
    private DownloadInfoFetcher fetcher;
    private ToolbarHolder toolbar;

    /**
     * Only written through setActive and read through isActive; nothing inside this class acts on
     * it.
     */
    private boolean active;
    /**
     * Records the styling last applied by updateSelectedStyle and also gates events in
     * SelectedTabEventListener, so it follows resume and pause rather than setActive.
     */
    private boolean selected = false;
    /**
     * Makes repeated resume or pause calls return early, so the WebView and toolbar are switched
     * only once per transition.
     */
    private boolean resumed = false;

    private View overlayView;
    private FrameLayout emptyScreenShotView;
    private View closeTabView;
    private ScreenshotCapturer screenshotCapturer;
    private boolean showEmptyScreenshot;
    /**
     * Orientation the current placeholder thumbnail was built for; attachEmptyView rebuilds the
     * placeholder when the configuration no longer matches.
     */
    private int orientation;
    private boolean urlLoaded;
    private TabEventListener tabEventListener;
    private M3u8Loader loader = new M3u8Loader();

    public WebViewTab(final String url, Activity activity,
            ToolbarHolder toolbarHolder,
            LayoutInflater layoutInflater,
            WebViewFactory webViewFactory,
            UrlEditProvider urlEditProvider,
            ScreenshotCapturer screenshotCapturer,
            boolean showEmptyScreenshot,
            TabEventListener listener,
            View.OnClickListener onOpenTabClickListener,
            View.OnClickListener onCloseTabClickListener) {
        this.activity = activity;
        toolbar = toolbarHolder;
        urlEdit = urlEditProvider.createUrlEdit(new UrlEditCallback());
        // The overlay is built before the WebView because the WebView's find listener captures
        // views inside the overlay.
        overlayView = createOverlay(layoutInflater);
        webView = createWebView(webViewFactory, url, overlayView);
        // Inflated without a parent, so the layout's root parameters are not applied; the next
        // line sets them explicitly.
        tabView = layoutInflater.inflate(R.layout.browser_vc_tab, null);
        tabView.setLayoutParams(LayoutConstants.FILL_PARENT_PARAMS);
        titleView = (TextView) tabView.findViewById(R.id.title);
        screenShot = (ImageView) tabView.findViewById(R.id.screenShot);
        screenShot.setOnClickListener(onOpenTabClickListener);
        emptyScreenShotView = (FrameLayout) tabView.findViewById(R.id.emptyScreenShotView);
        emptyScreenShotView.setOnClickListener(onOpenTabClickListener);
        closeTabView = tabView.findViewById(R.id.closeTab);
        closeTabView.setOnClickListener(onCloseTabClickListener);
        this.screenshotCapturer = screenshotCapturer;
        this.showEmptyScreenshot = showEmptyScreenshot;
        // Must come after emptyScreenShotView is assigned, since getOrientation reads its
        // resources.
        this.orientation = getOrientation();
        // A tab opened without a URL counts as loaded only if the factory loads the start page;
        // otherwise it shows the empty thumbnail until loadUrl runs.
        this.urlLoaded = webViewFactory.loadsStartPage() || (url != null);
        // Wrapped so events reach the listener only while this tab is selected.
        this.tabEventListener = new SelectedTabEventListener(listener);
        this.active = false;
        // Gets the selection-filtering wrapper rather than the raw listener, so anything it
        // reports is dropped while the tab is unselected.
        fetcher = new DownloadInfoFetcher(tabEventListener);
    }

    public WebView getWebView() {
        return webView;
    }

    public void resume() {
        if (resumed) {
            return;
        }
        webView.onResume();
        // Styling as selected must happen before notifyShown, because the wrapper forwards
        // onTabShown only when selected is true; swapping them would drop the event.
        updateSelectedStyle(true);
        showUrlEdit();
        notifyShown();
        focusWebView();
        // Set last, so a resume that throws partway can be attempted again.
        resumed = true;
    }

    public void pause() {
        if (!resumed) {
            return;
        }
        webView.onPause();
        updateSelectedStyle(false);
        hideUrlEdit();
        // Also removes the overlay from the shared toolbar and hides the keyboard, so a paused tab
        // leaves no search UI behind.
        closeSearch();
        resumed = false;
    }

    public void destroy() {
        webView.destroy();
    }

    public void loadUrl(String url) {
        webView.loadUrl(url);
        // Lets the next screenshot refresh show a captured bitmap instead of the empty
        // placeholder.
        this.urlLoaded = true;
    }

    public boolean canGoBack() {
        return webView.canGoBack();
    }

    public void goBack() {
        webView.goBack();
    }

    public void goForward() {
        webView.goForward();
    }

    public void reload() {
        webView.reload();
    }

    public void reloadIfHostMatches(String host) {
        // Passes the raw WebView URL, unlike getUrl which maps null to an empty string, and
        // compares the host with case-sensitive equals.
        if (UrlUtils.getHost(webView.getUrl()).equals(host)) {
            reload();
        }
    }

    public String getTitle() {
        String title = webView.getTitle();
        return (title == null) ? "" : title;
    }

    public String getUrl() {
        String url = webView.getUrl();
        return (url == null) ? "" : url;
    }

    public void setUserAgent(String ua) {
        webView.getSettings().setUserAgentString(ua);
    }

    public void clearData() {
        // The true argument clears disk-cached files as well as the in-memory cache.
        webView.clearCache(true);
        webView.clearFormData();
        webView.clearHistory();
        webView.clearMatches();
        webView.clearSslPreferences();
    }

    public boolean isOverlayShown() {
        return toolbar.isOverlayChild(overlayView);
    }

    public void openSearch() {
        // The overlay is installed into the shared toolbar before it is shown, then the field is
        // focused so the delayed keyboard opens on it.
        toolbar.setOverlay(overlayView);
        toolbar.showOverlay();
        EditText editText = getSearchField();
        editText.requestFocus();
        new KeyboardHelper(activity).showKeyboardDelayed(editText);
    }

    /**
     * Runs from the cancel button and from every pause, even when search was never opened. It
     * clears match highlights and the match count but leaves the typed query in the field.
     */
    public void closeSearch() {
        resetMatchCount();
        webView.clearMatches();
        toolbar.hideOverlay();
        toolbar.clearOverlay();
        new KeyboardHelper(activity).hideKeyboard(getSearchField());
    }

    public boolean isUrlLoaded() {
        return urlLoaded;
    }

    public boolean isScreenshotView(View v) {
        // Matches by identity, so only the two thumbnail views themselves count, not their
        // children.
        return (tabView.findViewById(R.id.screenShot) == v) ||
                (tabView.findViewById(R.id.emptyScreenShotView) == v);
    }

    public boolean isCloseView(View v) {
        return tabView.findViewById(R.id.closeTab) == v;
    }

    public boolean isWebView(WebView wv) {
        return webView == wv;
    }

    public View getTabView() {
        // Fills only what is missing; while the placeholder is shown the screenshot drawable stays
        // null, so every call posts another refresh.
        if (screenShot.getDrawable() == null) {
            updateScreenshot();
        }
        if (titleView.getText().length() == 0) {
            updateTitle();
        }
        return tabView;
    }

    public void refreshView() {
        updateScreenshot();
        updateTitle();
    }

    public void onPageUpdated(String url, Bitmap icon) {
        urlEdit.setUrlSilent(url);
        // Each page update empties the detected-media list, so URLs found on the previous page do
        // not carry over.
        prepareForNavigation();
    }

    public void addRecommended(String url) {
        // URLs matching isM3u8File go through the playlist loader; the boolean context reports
        // back which list the result joins.
        if (FileNameSanitizer.isM3u8File(url)) {
            loader.loadAsync(url, this, RECOMMENDED);
        } else {
            fetcher.addRecommended(url);
        }
    }

    private void addRecommendedWithSource(String url, MasterPlaylist source) {
        fetcher.addRecommendedWithSource(url, source);
    }

    public void addNonRecommended(String url) {
        // M3U8 URLs are resolved asynchronously and reach the fetcher only later through
        // onMasterPlaylist or onMediaPlaylist, or never if onError fires.
        if (FileNameSanitizer.isM3u8File(url)) {
            loader.loadAsync(url, this, NOT_RECOMMENDED);
        } else {
            fetcher.addNonRecommended(url);
        }
    }

    private void addNonRecommendedWithSource(String url, MasterPlaylist source) {
        fetcher.addNonRecommendedWithSource(url, source);
    }

    public List<DetectedMedia> getDetectedMedia() {
        return fetcher.getItems();
    }

    public boolean hasDetectedMedia() {
        return fetcher.hasItems();
    }

    public int getDetectedMediaCount() {
        return fetcher.size();
    }

    public void prepareForNavigation() {
        fetcher.clear();
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }

    private void notifyShown() {
        tabEventListener.onTabShown();
    }

    private void updateSelectedStyle(boolean selected) {
        // Returns early when the style already matches, so repeated calls do not re-resolve
        // colours.
        if (this.selected == selected) {
            return;
        }
        int colorId = selected ? R.color.tabTitleSelectedColor : R.color.tabTitleUnselectedColor;
        int color = ContextCompat.getColor(titleView.getContext(), colorId);
        titleView.setTextColor(color);
        // The same colour is applied to the title, the close text and the close icon tint, with
        // bold marking the selected tab.
        titleView.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
        ((TextView) this.closeTabView.findViewById(R.id.closeTabText)).setTextColor(color);

        ImageViewCompat.setImageTintList(
                (AppCompatImageView) this.closeTabView.findViewById(R.id.closeTabIcon),
                ColorStateList.valueOf(ContextCompat.getColor(activity, colorId)));
        this.selected = selected;
    }

    private void updateTitle() {
        titleView.setText(getTitle());
    }

    public void updateScreenshot() {
        // Posted to the screenshot view's queue, so the choice between placeholder and bitmap is
        // made when the runnable runs, using urlLoaded at that moment. For example, with
        // showEmptyScreenshot set and a tab opened without a URL on a factory that does not load a
        // start page, the placeholder shows until loadUrl runs.
        screenShot.post(new Runnable() {
            @Override
            public void run() {
                if (showEmptyScreenshot && !isUrlLoaded()) {
                    showEmptyView();
                    attachEmptyView();
                } else {
                    showScreenshotView();
                    showScreenshotBitmap();
                }
            }
        });
    }

    private void showScreenshotBitmap() {
        Bitmap screenShotBitmap = screenshotCapturer.captureScreenshot(webView);
        // A null capture leaves the previously shown bitmap in place.
        if (screenShotBitmap != null) {
            screenShot.setImageBitmap(screenShotBitmap);
        }
    }

    private void attachEmptyView() {
        // For example, a placeholder built in portrait is removed after a rotation to landscape,
        // the new orientation is stored, and a fresh thumbnail view is added below.
        if (getOrientation() != orientation) {
            emptyScreenShotView.removeAllViews();
            orientation = getOrientation();
        }
        // The empty-children check keeps repeated refreshes from stacking duplicate thumbnail
        // views.
        if (emptyScreenShotView.getChildCount() == 0) {
            View view = screenshotCapturer.getThumbnailView();
            if (view != null) {
                emptyScreenShotView.addView(view);
            }
        }
    }

    private int getOrientation() {
        return emptyScreenShotView.getResources().getConfiguration().orientation;
    }

    private View createOverlay(LayoutInflater inflater) {
        View overlay = inflater.inflate(R.layout.browser_vc_search_toolbar_overlay, null);
        ((EditText) overlay.findViewById(R.id.search)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence chars, int start, int before, int after) {
                // no-op
            }

            @Override
            public void onTextChanged(CharSequence chars, int start, int before, int after) {
                // Starts a new search on every keystroke; the counts arrive asynchronously through
                // the FindListener set in createWebView.
                webView.findAllAsync(chars.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
                // no-op
            }
        });
        overlay.findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeSearch();
            }
        });
        overlay.findViewById(R.id.prevButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // false steps backwards through the matches and true steps forwards.
                webView.findNext(false);
            }
        });
        overlay.findViewById(R.id.nextButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.findNext(true);
            }
        });
        return overlay;
    }

    private void resetMatchCount() {
        overlayView.findViewById(R.id.matchNumberContainer).setVisibility(View.GONE);
        ((TextView) overlayView.findViewById(R.id.currentMatch))
                .setText("");
        ((TextView) overlayView.findViewById(R.id.numberOfMatches))
                .setText("");
    }

    private EditText getSearchField() {
        return (EditText) overlayView.findViewById(R.id.search);
    }

    private WebView createWebView(WebViewFactory webViewFactory, String url, View overlay) {
        WebView webView;
        if (url != null) {
            webView = webViewFactory.createWebViewWithUrl(url);
        } else {
            webView = webViewFactory.createWebView();
        }
        webView.setFindListener(createFindListener(overlay));
        return webView;
    }

    private WebView.FindListener createFindListener(View overlay) {
        // The views are looked up once and captured, so the listener always updates this tab's
        // overlay even when another overlay sits in the toolbar.
        final View matchNumberContainer = overlay.findViewById(R.id.matchNumberContainer);
        final TextView currentMatchView = (TextView) overlay.findViewById(R.id.currentMatch);
        final TextView numberOfMatchesView =
                (TextView) overlay.findViewById(R.id.numberOfMatches);
        return new WebView.FindListener() {
            @Override
            public void onFindResultReceived(int activeMatchOrdinal, int numberOfMatches,
                    boolean isDoneCounting) {
                // The count container is hidden when there are no matches, even though the texts
                // are still updated.
                matchNumberContainer.setVisibility(numberOfMatches > 0 ? View.VISIBLE : View.GONE);
                // The ordinal is zero-based, so the first of five matches shows "1" of "5".
                currentMatchView.setText(Integer.toString(activeMatchOrdinal + 1));
                numberOfMatchesView.setText(Integer.toString(numberOfMatches));
            }
        };
    }

    private void showScreenshotView() {
        screenShot.setVisibility(View.VISIBLE);
        emptyScreenShotView.setVisibility(View.GONE);
    }

    private void showEmptyView() {
        screenShot.setVisibility(View.GONE);
        emptyScreenShotView.setVisibility(View.VISIBLE);
    }

    private void focusWebView() {
        // Focus is cleared from the URL editor first so it moves to the page; the URL editor's
        // action callback uses the same path.
        urlEdit.clearFocus();
        webView.requestFocus();
    }

    private void showUrlEdit() {
        Toolbar.LayoutParams params =
                new Toolbar.LayoutParams(Toolbar.LayoutParams.MATCH_PARENT,
                        Toolbar.LayoutParams.WRAP_CONTENT);
        // Spans the full toolbar width and wraps its height.
        toolbar.replaceInToolbar(urlEdit, params);
    }

    private void hideUrlEdit() {
        toolbar.removeFromToolbar(urlEdit);
    }

    @Override
    public void onMasterPlaylist(String url, MasterPlaylist source, Object context) {
        // The context is the Boolean handed to loadAsync; any value not equal to true goes to the
        // non-recommended list.
        if (context.equals(RECOMMENDED)) {
            addRecommendedWithSource(url, source);
        } else {
            addNonRecommendedWithSource(url, source);
        }
    }

    @Override
    public void onMediaPlaylist(String url, MediaPlaylist stream, Object context) {
        // For a media playlist only the URL is kept; the parsed stream is not passed on.
        if (context.equals(RECOMMENDED)) {
            fetcher.addRecommended(url);
        } else {
            fetcher.addNonRecommended(url);
        }
    }

    @Override
    public void onError(String url, M3u8Loader.M3u8ErrorType error, Object context) {
        // Failed playlists are only logged and never added to either list.
        Logger.error(TAG, "M3U8 resolve error: " + error + ", url: " + url);
    }

    private class UrlEditCallback implements UrlEditProvider.Callback {
        @Override
        public void onAction() {
            focusWebView();
        }
    }

    private class SelectedTabEventListener implements TabEventListener {
        private TabEventListener delegate;

        public SelectedTabEventListener(TabEventListener delegate) {
            this.delegate = delegate;
        }

        @Override
        public void onTabShown() {
            // Reads the outer selected flag at call time, so filtering follows the current styling
            // state.
            if (selected) {
                delegate.onTabShown();
            }
        }

        @Override
        public void onMediaChanged() {
            if (selected) {
                delegate.onMediaChanged();
            }
        }
    }
}
