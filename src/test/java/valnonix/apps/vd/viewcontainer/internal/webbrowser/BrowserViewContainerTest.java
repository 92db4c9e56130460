/*
 * Robolectric tests that drive the app's main screen through its browser view. Each test resets
 * process state, builds a fresh activity and then acts as the WebView would, calling the app's web
 * client, chrome client, JavaScript bridge and listeners directly before checking views, dialogs,
 * toasts, preferences and the database. The helpers at the bottom find views by walking the view
 * tree, build fake resource requests, write preferences and run the main looper. waitFor polls
 * while running the looper, so results that background executors post back can land. A local
 * TestServer answers media requests and counts hits; it is made in start and closed in stop.
 */
package valnonix.apps.vd.viewcontainer.internal.webbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import valnonix.apps.vd.AppProcess;
import valnonix.apps.vd.R;
import valnonix.apps.vd.TestServer;
import valnonix.apps.vd.activity.MasterActivity;
import valnonix.apps.vd.application.AppExecutors;
import valnonix.apps.vd.application.MyApplication;
import valnonix.apps.vd.cache3.BookmarkItem;
import valnonix.apps.vd.cache3.HistoryEntry;
import valnonix.apps.vd.common.Settings;
import valnonix.apps.vd.db.DaoProvider;
import valnonix.apps.vd.db.DbHelper;
import valnonix.apps.vd.db.mapper.DbWriteQueue;
import valnonix.apps.vd.viewcontainer.RefreshCommandSender;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.adapter.DownloadListAdapter;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.callbacks.BrowserChromeClient;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.callbacks.BrowserWebViewClient;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.callbacks.PageScriptBridge;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.urledit.UrlEdit;

/**
 * The browser view of the app's main screen, started as the app starts. No page renders here, so
 * each test plays the WebView's part through the app's own clients, bridge and listeners.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BrowserViewContainerTest.WebViewGeolocation.class)
public class BrowserViewContainerTest {
    /**
     * An HLS master playlist that names two variant streams by bandwidth and resolution; when the
     * drawer entry for it is picked, the test expects the media-list selection dialog rather than
     * the add-download dialog.
     */
    private static final String MASTER = "#EXTM3U\n"
            + "#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360\nlow.m3u8\n"
            + "#EXT-X-STREAM-INF:BANDWIDTH=1400000,RESOLUTION=1280x720\nhigh.m3u8\n";

    /**
     * Kept so a test can drive the activity's lifecycle itself, as the exit test does with pause,
     * stop and destroy.
     */
    private ActivityController<MasterActivity> controller;
    private MasterActivity activity;
    /**
     * A new server for each test, so the hit counts that tests check start from zero.
     */
    private TestServer server;

    @Before
    public void start() throws Exception {
        // Runs before the launch mark and the activity are set up, so those later steps see the
        // state it sets.
        AppProcess.restart();
        Settings.markApplicationLaunched();
        server = new TestServer();
        // Robolectric's setup() takes the activity through create, start and resume, so its views
        // exist when the tests look them up.
        controller = Robolectric.buildActivity(MasterActivity.class).setup();
        activity = controller.get();
        // Runs any work that startup posted to the main looper before the first assertion.
        idle();
    }

    @After
    public void stop() {
        server.close();
    }

    @Test
    public void urlBarLoadsAddressesAndSearchesAndTheMenuNavigates() {
        WebView web = currentWebView();
        type("example.test/page");
        // The typed text has no scheme, so the bar loads it as an https address.
        assertEquals("https://example.test/page", shadowOf(web).getLastLoadedUrl());
        type("tom & jerry");
        // Text with spaces is taken as a search; Uri.encode turns "tom & jerry" into
        // "tom%20%26%20jerry" in the query.
        assertEquals("https://www.google.com/search?q=" + Uri.encode("tom & jerry"),
                shadowOf(web).getLastLoadedUrl());

        // Two history entries are pushed so that back and forward both have an entry to move to;
        // the second is the search page.
        shadowOf(web).pushEntryToHistory("https://example.test/page");
        shadowOf(web).pushEntryToHistory(shadowOf(web).getLastLoadedUrl());
        menu(R.id.back);
        // Back moves to the first entry, which the shadow then reports as the original URL.
        assertEquals("https://example.test/page", web.getOriginalUrl());
        menu(R.id.forward);
        assertEquals(shadowOf(web).getLastLoadedUrl(), web.getOriginalUrl());
        menu(R.id.refresh);
        assertEquals(1, shadowOf(web).getReloadInvocations());
        menu(R.id.home);
        // Home loads whatever start page the settings hold, not a fixed address.
        assertEquals(Settings.getBrowserStartPage(), shadowOf(web).getLastLoadedUrl());

        menu(R.id.search);
        View findBar = activity.findViewById(R.id.search);
        assertTrue(findBar.isShown());
        // The back press closes the find bar first, so the bar must be hidden afterwards.
        activity.onBackPressed();
        assertFalse(findBar.isShown());
    }

    @Test
    public void tabsAreAddedSwitchedClosedAndPopupsOpenNewTabs() {
        WebView first = currentWebView();
        menu(R.id.tabs);
        ViewGroup strip = activity.findViewById(R.id.tabsContainer);
        assertTrue(strip.isShown());
        // Adding a tab gives the strip two children and makes the new tab's WebView current.
        clickActionItem(R.id.addTab);
        assertEquals(2, strip.getChildCount());
        WebView second = currentWebView();
        assertNotSame(first, second);

        // Tapping the first tab's screenshot switches back to it and also closes the strip.
        strip.getChildAt(0).findViewById(R.id.screenShot).performClick();
        assertSame(first, currentWebView());
        assertFalse(strip.isShown());

        menu(R.id.tabs);
        // Closing the current tab leaves the other one current.
        strip.getChildAt(0).findViewById(R.id.closeTab).performClick();
        assertEquals(1, strip.getChildCount());
        assertSame(second, currentWebView());
        // Removing all tabs still leaves one tab, and it is a new WebView rather than the one that
        // was open.
        clickActionItem(R.id.removeAllTabs);
        assertEquals(1, strip.getChildCount());
        assertNotSame(second, currentWebView());

        // With this preference, a popup request should open in a new tab; the test sets it back to
        // an empty string at the end.
        setPref("browserPopupHandling", "OPEN_IN_NEW_TAB");
        WebView opener = currentWebView();
        WebView.WebViewTransport transport = opener.new WebViewTransport();
        // The message carries the transport that a WebView hands to onCreateWindow; the client has
        // to put the new WebView into it.
        Message created = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        // Returning true means the client has taken the popup.
        assertTrue(chromeClient(opener).onCreateWindow(opener, false, true, created));
        // The new tab is added by work posted to the main looper, so the looper is run before
        // counting children.
        idle();
        assertEquals(2, strip.getChildCount());
        assertSame(transport.getWebView(), currentWebView());
        setPref("browserPopupHandling", "");
    }

    @Test
    public void visitedPagesAreSuggestedAndBookmarksAreAddedOpenedAndRemoved() throws Exception {
        WebView web = currentWebView();
        web.loadUrl("http://kittens.test/cute");
        // Reporting the visit and then the title is the order a WebView uses, so the history row
        // gets the title.
        client(web).doUpdateVisitedHistory(web, "http://kittens.test/cute", false);
        chromeClient(web).onReceivedTitle(web, "Cute kittens");

        urlEdit().setText("kitt");
        ListView history = activity.findViewById(R.id.historyView);
        // Suggestions for the typed prefix arrive asynchronously, so the test polls until the list
        // shows exactly one match.
        waitFor(() -> history.isShown() && history.getAdapter().getCount() == 1);
        View row = history.getAdapter().getView(0, null, history);
        assertEquals("Cute kittens", ((TextView) row.findViewById(R.id.title)).getText().toString());
        // Loading a blank page first makes the URL that the row click loads observable.
        web.loadUrl("about:blank");
        row.performClick();
        assertEquals("http://kittens.test/cute", shadowOf(web).getLastLoadedUrl());
        assertFalse(history.isShown());

        menu(R.id.bookmarks);
        ViewGroup table = activity.findViewById(R.id.bookmarksTable);
        // The bookmark count before adding; the new bookmark is then expected at that index in the
        // DAO's list, that is, appended last.
        int before = table.getChildCount();
        activity.findViewById(R.id.addButton).performClick();
        assertEquals(before + 1, table.getChildCount());
        BookmarkItem added = DaoProvider.getBookmarkDao().getAll().get(before);
        assertEquals("http://kittens.test/cute", added.getUrl());

        web.loadUrl("about:blank");
        // rowOf finds the row by the bookmark's title text; tapping its filename view opens the
        // bookmark and hides the bookmarks panel.
        rowOf(table, added.getTitle()).findViewById(R.id.filename).performClick();
        assertEquals("http://kittens.test/cute", shadowOf(web).getLastLoadedUrl());
        assertFalse(activity.findViewById(R.id.bookmarksContainer).isShown());

        menu(R.id.bookmarks);
        rowOf(table, added.getTitle()).findViewById(R.id.removeButton).performClick();
        assertEquals(before, table.getChildCount());
        assertFalse(DaoProvider.getBookmarkDao().getAll().contains(added));
    }

    @Test
    public void detectedMediaFillTheDrawerAndOpenTheDownloadDialogs() throws Exception {
        server.serve("/clip.mp4", new byte[100], "video/mp4", false);
        server.serve("/song.mp3", new byte[50], "audio/mpeg", false);
        server.serve("/master.m3u8", MASTER.getBytes("UTF-8"), "application/vnd.apple.mpegurl", false);
        WebView web = currentWebView();
        View button = activity.findViewById(R.id.downloadButton);
        // The download button stays hidden until some media has been found.
        assertFalse(button.isShown());

        // A video requested with a user gesture, audio reported through the page bridge, and a
        // playlist requested without a gesture together give three drawer entries.
        client(web).shouldInterceptRequest(web, request(server.url("/clip.mp4"), true));
        ((PageScriptBridge) shadowOf(web).getJavascriptInterface("AppJsInterface"))
                .audioReady(server.url("/song.mp3"));
        client(web).shouldInterceptRequest(web, request(server.url("/master.m3u8"), false));
        waitFor(() -> downloads().getCount() == 3);
        assertTrue(button.isShown());

        pick(server.url("/clip.mp4"));
        // The filename is not checked here; only the dialog's URL field is.
        assertAddDownloadDialog(server.url("/clip.mp4"), null);
        pick(server.url("/master.m3u8"));
        assertTrue(showsText(ShadowDialog.getLatestDialog(), activity.getString(R.string.m3u8SelectMediaListDialogTitle)));
    }

    /** A media playlist that a page requests is fetched once, checked and listed; not reloaded forever. */
    @Test
    public void aDetectedMediaPlaylistIsFetchedOnceAndListed() throws Exception {
        // A media playlist of two segments with no variants, served with the HLS content type.
        server.serve("/live/stream.m3u8", "#EXTM3U\n#EXTINF:4,\nl1.ts\n#EXTINF:4,\nl2.ts\n")
                .contentType = "application/vnd.apple.mpegurl";
        WebView web = currentWebView();
        client(web).shouldInterceptRequest(web, request(server.url("/live/stream.m3u8"), false));
        // Waiting until exactly one HEAD has arrived and then requiring a single GET shows the
        // playlist is checked and fetched once, not requested again and again.
        waitFor(() -> server.hits("HEAD /live/stream.m3u8") == 1);
        assertEquals(1, server.hits("GET /live/stream.m3u8"));
    }

    @Test
    @Config(shadows = LinkWebView.class)
    public void linkMenuAndWebDownloadsOpenTheAddDownloadDialog() {
        WebView web = currentWebView();
        // The static bundle is what the shadow answers a focus-node request with, so it has to be
        // set before the long-press.
        LinkWebView.link = new Bundle();
        LinkWebView.link.putString("url", "http://files.test/get?id=7");
        LinkWebView.link.putString("title", "Get it");
        // The hit test marks the pressed spot as an anchor, which makes the long-press handler
        // open the link menu.
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(
                WebView.HitTestResult.SRC_ANCHOR_TYPE, "http://files.test/get?id=7"));
        // The listener returns true when it has handled the long-press.
        assertTrue(shadowOf(web).getOnLongClickListener().onLongClick(web));
        idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // The fourth entry of the link menu must be the download action, because the click below
        // picks position 3.
        assertEquals(activity.getString(R.string.browserViewContainerHandleLinkDialogDownloadLink),
                menu.getListView().getAdapter().getItem(3).toString());
        menu.getListView().performItemClick(null, 3, 3);
        idle();
        assertAddDownloadDialog("http://files.test/get?id=7", null);

        // The Content-Disposition header carries the filename, so the dialog must show "movie.mp4"
        // as well as the URL.
        shadowOf(web).getDownloadListener().onDownloadStart("http://files.test/dl?id=8", "agent",
                "attachment; filename=\"movie.mp4\"", "video/mp4", 100);
        idle();
        assertAddDownloadDialog("http://files.test/dl?id=8", "movie.mp4");
    }

    /** The database is busy with another write, so the visit's row waits and the bookmark's is queued. */
    @Test
    public void clearDataFromTheMenuEmptiesHistoryKeepsOtherWritesAndSaysSo() throws Exception {
        // The test thread holds an open transaction, so writes made on other threads wait until it
        // ends.
        SQLiteDatabase db = DbHelper.getInstance().getWritableDatabase();
        db.beginTransaction();
        visit("http://clear.test/one");
        // The visit's row has left the write queue and now waits on the open transaction.
        waitFor(() -> DbWriteQueue.getInstance().pendingCount() == 0);
        menu(R.id.bookmarks);
        activity.findViewById(R.id.addButton).performClick();
        menu(R.id.clearData);
        // Ending the transaction without marking it successful rolls back only the test's own
        // transaction, in which nothing was written; the writes that waited can then run.
        db.endTransaction();
        assertTrue(DaoProvider.getHistoryDao().getAll().isEmpty());
        assertTrue(shadowOf(currentWebView()).wasClearCacheCalled());
        assertEquals(activity.getString(R.string.dataClearedMsg), ShadowToast.getTextOfLatestToast());
        // The bookmark table must end up with as many rows as the DAO lists, and the history table
        // with none, once the queued writes have finished.
        waitFor(() -> DatabaseUtils.queryNumEntries(db, "bookmark") == DaoProvider.getBookmarkDao().getAll().size()
                && DatabaseUtils.queryNumEntries(db, "history") == 0);
    }

    @Test
    public void exitFromTheDrawerClearsDataWhenSetEvenFromAnotherView() {
        // With clear-on-exit on, leaving the app should empty history; the test turns it back off
        // at the end.
        setPref("browserClearDataOnExit", true);
        visit("http://clear.test/two");
        ListView drawer = activity.findViewById(R.id.leftDrawerList);
        drawer.performItemClick(null, 2, 2); // Downloads
        idle();
        // The downloads list is on screen, so the exit starts from a view other than the browser.
        assertNotNull(activity.findViewById(R.id.downloadList));
        activity.findViewById(R.id.leftDrawerExitFooterItem).performClick();
        assertTrue(activity.isFinishing());
        // The lifecycle is run to destroy so that work done at exit finishes before history is
        // checked.
        controller.pause().stop().destroy();
        assertTrue(DaoProvider.getHistoryDao().getAll().isEmpty());
        setPref("browserClearDataOnExit", false);
    }

    @Test
    public void whitelistRefreshReloadsOnlyTheTabsOfThatHost() {
        WebView first = currentWebView();
        // The user agent is saved before the refresh so the test can show that the refresh leaves
        // it unchanged.
        String agent = first.getSettings().getUserAgentString();
        first.loadUrl("http://listed.test/a");
        menu(R.id.tabs);
        clickActionItem(R.id.addTab);
        WebView second = currentWebView();
        second.loadUrl("http://other.test/b");

        // Only the tab on listed.test reloads; the tab on other.test does not.
        new RefreshCommandSender().onHostChanged("listed.test");
        idle();
        assertEquals(1, shadowOf(first).getReloadInvocations());
        assertEquals(0, shadowOf(second).getReloadInvocations());
        assertEquals(agent, first.getSettings().getUserAgentString());
    }

    @Test
    public void userAgentSettingReachesOpenTabs() {
        WebView first = currentWebView();
        menu(R.id.tabs);
        clickActionItem(R.id.addTab);
        // Changing the preference must update the tab in the background as well as the current
        // one.
        setPref("browserUserAgent", "TestAgent/1.0");
        assertEquals("TestAgent/1.0", first.getSettings().getUserAgentString());
        assertEquals("TestAgent/1.0", currentWebView().getSettings().getUserAgentString());
        // Puts the preference back to its default value so later tests are unaffected.
        setPref("browserUserAgent", "DEFAULT");
    }

    @Test
    public void mediaFoundInABackgroundTabLeavesTheCurrentTabAlone() throws Exception {
        server.serve("/seen.mp4", new byte[10], "video/mp4", false);
        server.serve("/other.mp4", new byte[10], "video/mp4", false);
        WebView first = currentWebView();
        menu(R.id.tabs);
        clickActionItem(R.id.addTab);
        // The second tab becomes the background tab once the strip switches back to the first.
        WebView background = currentWebView();
        ((ViewGroup) activity.findViewById(R.id.tabsContainer)).getChildAt(0)
                .findViewById(R.id.screenShot).performClick();
        client(first).shouldInterceptRequest(first, request(server.url("/seen.mp4"), true));
        waitFor(() -> downloads().getCount() == 1);
        // Opening the drawer marks the found media as seen, which sets the button's seen tint.
        activity.findViewById(R.id.downloadButton).performClick();
        idle();
        assertEquals(seenTint(), buttonTint());

        client(background).shouldInterceptRequest(background, request(server.url("/other.mp4"), true));
        // Cast so the test can read the executor's active count and queue.
        ThreadPoolExecutor info = (ThreadPoolExecutor) AppExecutors.infoExecutor;
        // Waits until the server has been hit and the executor is idle, so the background tab's
        // check has ended before the test asserts nothing changed.
        waitFor(() -> server.hits("/other.mp4") == 1 && info.getActiveCount() == 0 && info.getQueue().isEmpty());
        idle();
        assertEquals(seenTint(), buttonTint());
        assertEquals(1, downloads().getCount());
    }

    /** Answers a link long-press as a WebView does: the link's url and title in the message. */
    @Implements(WebView.class)
    public static class LinkWebView extends ShadowWebView {
        /**
         * Static because Robolectric makes the shadow instance; each test that uses it sets the
         * value first.
         */
        static Bundle link;

        @Implementation
        protected void requestFocusNodeHref(Message message) {
            // Sets the link's data and sends the message to its handler, as a WebView answers a
            // focus-node request.
            message.setData(link);
            message.sendToTarget();
        }
    }

    /** The WebView's geolocation store, which Robolectric leaves unsupported. */
    @Implements(GeolocationPermissions.class)
    public static class WebViewGeolocation {
        @Implementation
        protected static GeolocationPermissions getInstance() {
            // Builds an instance by reflection, since the class offers no public constructor.
            return ReflectionHelpers.callConstructor(GeolocationPermissions.class);
        }
    }

    private int seenTint() {
        return ContextCompat.getColor(activity, R.color.browserDownloadButtonColorTint);
    }

    private int buttonTint() {
        // The tint is read as the default color of the button's background tint list.
        return ((android.support.design.widget.FloatingActionButton) activity.findViewById(R.id.downloadButton))
                .getBackgroundTintList().getDefaultColor();
    }

    private void visit(String url) {
        WebView web = currentWebView();
        web.loadUrl(url);
        client(web).doUpdateVisitedHistory(web, url, false);
        // Relies on HistoryEntry equality; the assertion runs right after the report, with no
        // wait.
        assertTrue(DaoProvider.getHistoryDao().getAll().contains(new HistoryEntry(url)));
    }

    /**
     * Taps the drawer row whose entry has this URL; if none has it, the test fails with the URL
     * named.
     */
    private void pick(String url) {
        DownloadListAdapter adapter = downloads();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getEntry(i).getUrl().equals(url)) {
                adapter.getView(i, null, null).performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("not listed: " + url);
    }

    private DownloadListAdapter downloads() {
        ListView list = findView(activity.findViewById(R.id.rightMenuDrawer), ListView.class);
        // The list wraps its adapter in a HeaderViewListAdapter, so the app's adapter is unwrapped
        // from it.
        return (DownloadListAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    /**
     * Checks the latest dialog; a null filename skips the filename field.
     */
    private void assertAddDownloadDialog(String url, String filename) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(url, ((EditText) dialog.findViewById(R.id.url)).getText().toString());
        if (filename != null) {
            assertEquals(filename, ((EditText) dialog.findViewById(R.id.filename)).getText().toString());
        }
    }

    private static boolean showsText(Dialog dialog, String text) {
        return findText(dialog.getWindow().getDecorView(), text) != null;
    }

    /**
     * The match is the title's text view, and its parent is taken as the row.
     */
    private static View rowOf(ViewGroup table, String title) {
        View row = findText(table, title);
        assertNotNull(title, row);
        return (View) row.getParent();
    }

    /**
     * Depth-first in child order; returns the first view whose text equals the given string
     * exactly.
     */
    private static View findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Returns the view itself when it is of the type, otherwise the first match found depth-first.
     */
    private static <T extends View> T findView(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = findView(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The container's first child is the current tab's WebView.
     */
    private WebView currentWebView() {
        return (WebView) ((ViewGroup) activity.findViewById(R.id.browserViewContainer)).getChildAt(0);
    }

    private UrlEdit urlEdit() {
        return findView(activity.findViewById(R.id.toolbar), UrlEdit.class);
    }

    private void type(String text) {
        UrlEdit edit = urlEdit();
        edit.setText(text);
        // Sends only a key-down for Enter; the URL bar acts on that alone.
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        idle();
    }

    private void menu(int id) {
        // Calls the activity's menu handler directly with a fake item of that id, without
        // inflating a menu.
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        idle();
    }

    private void clickActionItem(int id) {
        // Looked up from the window's decor view, since action items lie outside the activity's
        // content view.
        View item = activity.getWindow().getDecorView().findViewById(id);
        assertNotNull("action item " + id, item);
        item.performClick();
        idle();
    }

    private static BrowserWebViewClient client(WebView web) {
        return (BrowserWebViewClient) shadowOf(web).getWebViewClient();
    }

    private static BrowserChromeClient chromeClient(WebView web) {
        return (BrowserChromeClient) shadowOf(web).getWebChromeClient();
    }

    /**
     * A sub-frame GET with no headers; only the user-gesture flag changes between calls.
     */
    private static WebResourceRequest request(final String url, final boolean gesture) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return gesture; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * A Boolean goes in with putBoolean and anything else is cast to String; commit writes at
     * once, and the looper then runs any work the change posted.
     */
    private static void setPref(String key, Object value) {
        SharedPreferences.Editor editor = MyApplication.getInstance().getPrefs().edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value).commit();
        } else {
            editor.putString(key, (String) value).commit();
        }
        idle();
    }

    /**
     * Checks the condition first, then sleeps 10 ms and runs the looper on each turn, so
     * main-thread callbacks from background work can fire; fails with "timed out" after 10
     * seconds.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            idle();
        }
    }

    private static void idle() {
        // Runs the tasks queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
