/*
 * Runs the app's ad and miner blocking from MasterActivity's start against filter lists served by
 * a TestServer, acting as both the user and the WebView would. It subscribes through abp:subscribe
 * links, opens pages, and asks the WebViewClient whether each subresource is blocked. Before each
 * test the process is restarted, serverOverride points at the server, ad blocking is enabled and
 * the subscription table is emptied. Downloads, parsing and database writes happen on other
 * threads, so results are awaited by polling a condition while idling the main looper. restart()
 * destroys the activity and restarts the process, so whatever survives a restart comes from
 * storage.
 */
package valnonix.apps.vd.adblock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import valnonix.apps.vd.AppProcess;
import valnonix.apps.vd.R;
import valnonix.apps.vd.TestServer;
import valnonix.apps.vd.activity.MasterActivity;
import valnonix.apps.vd.activity.adblock.AdBlockErrorActivity;
import valnonix.apps.vd.activity.adblock.AdBlockSettingsActivity;
import valnonix.apps.vd.activity.adblock.AdBlockSettingsForFiltersActivity;
import valnonix.apps.vd.activity.adblock.AdBlockSettingsForWhiteListActivity;
import valnonix.apps.vd.application.AppExecutors;
import valnonix.apps.vd.application.MyApplication;
import valnonix.apps.vd.cache.FilterCache;
import valnonix.apps.vd.cache.SerializedCache;
import valnonix.apps.vd.cache3.AdblockSubscription;
import valnonix.apps.vd.db.DaoProvider;
import valnonix.apps.vd.db.DbHelper;
import valnonix.apps.vd.filter.engine.AdBlockFilterEngine;
import valnonix.apps.vd.filter.engine.MinerBlockFilterEngine;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.callbacks.PageScriptBridge;

/** Ad blocking and filter subscriptions, run from the app's start against a loopback server. */
@RunWith(RobolectricTestRunner.class)
public class AdBlockTest {
    /**
     * Ad rules covering a host block, an exact URL, a regex, a script rule limited to
     * news.example, an allow exception under /allowed/, a generic hiding selector, one hiding
     * selector scoped to news.example and a hiding exception there.
     */
    static final String LIST = "[Adblock Plus 2.0]\n"
            + "! Title: Test list\n"
            + "! Expires: 1 days\n"
            + "||ads.example^\n"
            + "|http://track.example/pixel|\n"
            + "/banner[0-9]+\\.gif/\n"
            + "/ad.js$script,domain=news.example\n"
            + "@@||ads.example/allowed/\n"
            + "##.ad-box\n"
            + "news.example###top-ad\n"
            + "news.example#@#.ad-box\n";
    /**
     * A miner list with a single host rule, served at the path the miner engine fetches on start
     * without any subscription.
     */
    static final String MINER_LIST = "[Adblock Plus 2.0]\n||coin.example^\n";

    private TestServer server;
    /**
     * Set by start() and reused by restart() to tear down the running activity.
     */
    private ActivityController<MasterActivity> controller;

    @Before
    public void setUp() throws Exception {
        AppProcess.restart();
        server = new TestServer();
        MyApplication.getInstance().getPrefs().edit()
                .putString("serverOverride", server.url(""))
                .putBoolean("adBlockEnable", true)
                .commit();
        // The default EasyList row names a host on the internet; these runs subscribe lists
        // served here instead.
        for (AdblockSubscription entry : DaoProvider.getAdblockSubscriptionDao().getAll()) {
            DaoProvider.getAdblockSubscriptionDao().delete(entry);
        }
    }

    @After
    public void tearDown() {
        // Waits for queued background work first, so that no task still reaches the server or
        // storage after it closes.
        awaitExecutorIdle();
        server.close();
    }

    @Test
    public void subscribedListBlocksRequestsAndServesHidingSelectors() {
        server.serve("/list.txt", LIST);
        MasterActivity activity = start();

        subscribe(activity, server.url("/list.txt"));

        // The subscription leaves a cache entry under the list's Title line and a serialized copy
        // of its filters.
        assertTrue(new FilterCache().hasFilter("Test list"));
        assertTrue(new SerializedCache().hasFilters());
        WebView web = currentWebView(activity);
        openPage(web, "http://news.example/index.html");
        // ads.example/banner.png matches the host rule, while the @@ rule for /allowed/ lets the
        // next request through.
        assertTrue(blocked(web, "http://ads.example/banner.png"));
        assertFalse(blocked(web, "http://ads.example/allowed/logo.png"));
        assertTrue(blocked(web, "http://track.example/pixel"));
        // The pipes anchor both ends of the URL, so pixel.png does not match.
        assertFalse(blocked(web, "http://track.example/pixel.png"));
        assertTrue(blocked(web, "http://cdn.other.example/img/banner12.gif"));
        // The script rule applies because the open page is on news.example; the same request
        // passes on blog.example below.
        assertTrue(blocked(web, "http://cdn.other.example/ad.js"));
        assertFalse(blocked(web, "http://news.example/article.html"));
        PageScriptBridge bridge = (PageScriptBridge) shadowOf(web).getJavascriptInterface("AppJsInterface");
        // The bridge the page script calls returns JSON arrays: the generic .ad-box plus
        // news.example's #top-ad, and the #@# exception for .ad-box on that site.
        assertEquals("[\".ad-box\",\"#top-ad\"]",
                bridge.getElementHidingSelectors("http://news.example/index.html"));
        assertEquals("[\".ad-box\"]",
                bridge.getElementHidingExceptionSelectors("http://news.example/index.html"));

        openPage(web, "http://blog.example/post.html");
        assertFalse(blocked(web, "http://cdn.other.example/ad.js"));
        // On another site only the generic selector applies, and there are no exceptions.
        assertEquals("[\".ad-box\"]", bridge.getElementHidingSelectors("http://blog.example/post.html"));
        assertEquals("[]", bridge.getElementHidingExceptionSelectors("http://blog.example/post.html"));
    }

    @Test
    public void nextStartLoadsTheSerializedListWithoutDownload() {
        server.serve("/list.txt", LIST);
        subscribe(start(), server.url("/list.txt"));

        // After the process restart, the lists can only come from what the first run stored.
        MasterActivity activity = restart();
        await("lists loaded", () -> AdBlockFilterEngine.getInstance().hasFilterLists());
        awaitExecutorIdle();

        WebView web = currentWebView(activity);
        openPage(web, "http://news.example/index.html");
        assertTrue(blocked(web, "http://ads.example/banner.png"));
        // One hit in total shows the second start loaded the stored lists without downloading
        // again.
        assertEquals(1, server.hits("/list.txt"));
    }

    @Test
    public void minerListBlocksTheRequestsItNames() {
        server.serve("/nocoin/nocoin.txt", MINER_LIST);
        // Ad blocking is switched off, yet the miner list still loads and blocks, so miner
        // blocking does not depend on that switch.
        MyApplication.getInstance().getPrefs().edit().putBoolean("adBlockEnable", false).commit();
        MasterActivity activity = start();
        await("miner list loaded", () -> MinerBlockFilterEngine.getInstance().hasFilterLists());

        WebView web = currentWebView(activity);
        openPage(web, "http://news.example/index.html");
        assertTrue(blocked(web, "http://coin.example/lib/miner.js"));
        assertFalse(blocked(web, "http://news.example/app.js"));
    }

    @Test
    public void whitelistedSitePassesAfterRestartAndEditsReloadItsTabs() {
        server.serve("/list.txt", LIST);
        MasterActivity activity = start();
        subscribe(activity, server.url("/list.txt"));
        WebView web = currentWebView(activity);
        openPage(web, "http://news.example/index.html");

        // The whitelist screen is opened directly with the current page's URL, and its host field
        // starts filled with that page's host.
        ActivityController<AdBlockSettingsForWhiteListActivity> screen = Robolectric.buildActivity(
                AdBlockSettingsForWhiteListActivity.class,
                AdBlockSettingsForWhiteListActivity.createIntent(activity, web.getUrl())).setup();
        TextView hostEdit = screen.get().findViewById(R.id.hostnameEdit);
        assertEquals("news.example", hostEdit.getText().toString());
        // localhost is refused, and the input layout shows the invalid-host message.
        hostEdit.setText("localhost");
        screen.get().findViewById(R.id.addButton).performClick();
        assertEquals(screen.get().getString(R.string.adBlockWhiteInvalidHostNameMessage),
                ((TextInputLayout) screen.get().findViewById(R.id.hostnameEditInputLayout)).getError());
        hostEdit.setText("news.example");
        screen.get().findViewById(R.id.addButton).performClick();
        // Closing the screen applies the new whitelist: the tab reloads once and its page's
        // requests pass.
        screen.pause().stop().destroy();
        idle();

        assertEquals(1, shadowOf(web).getReloadInvocations());
        assertFalse(blocked(web, "http://ads.example/banner.png"));
        // The whitelist is per host, so another site is still blocked.
        openPage(web, "http://blog.example/post.html");
        assertTrue(blocked(web, "http://ads.example/banner.png"));

        // The whitelist row is written in the background, and the restart waits for it so the new
        // process can load it.
        await("whitelist stored", () -> DatabaseUtils.queryNumEntries(
                DbHelper.getInstance().getReadableDatabase(), "adblock_whitelist") == 1);
        activity = restart();
        await("lists loaded", () -> AdBlockFilterEngine.getInstance().hasFilterLists());
        web = currentWebView(activity);
        openPage(web, "http://news.example/index.html");
        assertFalse(blocked(web, "http://ads.example/banner.png"));

        // Removing the only host and closing the screen reloads the new tab once, and blocking
        // returns.
        screen = Robolectric.buildActivity(AdBlockSettingsForWhiteListActivity.class,
                AdBlockSettingsForWhiteListActivity.createIntent(activity, web.getUrl())).setup();
        ListView hosts = screen.get().findViewById(R.id.hostList);
        hosts.getAdapter().getView(0, null, hosts).findViewById(R.id.removeButton).performClick();
        screen.pause().stop().destroy();
        idle();

        assertEquals(1, shadowOf(web).getReloadInvocations());
        assertTrue(blocked(web, "http://ads.example/banner.png"));
    }

    @Test
    public void listThatFailsToParseOpensTheErrorScreenNamingIt() {
        // An HTML page is not a filter list, so parsing fails and the app starts
        // AdBlockErrorActivity.
        server.serve("/broken.txt", "<html>no list here</html>");
        MasterActivity activity = start();

        clickSubscribeLink(activity, server.url("/broken.txt"), "Broken list");
        // A one-slot array lets the lambda hand back the intent it found.
        Intent[] opened = new Intent[1];
        await("error screen opened", () ->
                (opened[0] = startedActivity(activity, AdBlockErrorActivity.class)) != null);

        // The error activity shows a dialog whose message names the title given in the link.
        Robolectric.buildActivity(AdBlockErrorActivity.class, opened[0]).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.adBlockSubscribeErrorDialogSummary, "Broken list"),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void settingsScreenTogglesBlockingUpdatesAndOpensItsScreens() {
        server.serve("/list.txt", LIST);
        server.serve("/nocoin/nocoin.txt", MINER_LIST);
        MyApplication.getInstance().getPrefs().edit().putBoolean("adBlockEnable", false).commit();
        MasterActivity activity = start();
        await("miner list loaded", () -> MinerBlockFilterEngine.getInstance().hasFilterLists());
        // Subscribing while ad blocking is off stores the list without downloading it.
        clickSubscribeLink(activity, server.url("/list.txt"), "Test list");
        await("subscription stored",
                () -> DaoProvider.getAdblockSubscriptionDao().getAll().size() == 1);
        WebView web = currentWebView(activity);
        openPage(web, "http://news.example/index.html");

        // The adBlock menu item starts the ad block settings, whose intent is replayed into a new
        // controller.
        shadowOf(activity).clickMenuItem(R.id.adBlock);
        Intent intent = startedActivity(activity, AdBlockSettingsActivity.class);
        AdBlockSettingsActivity settings =
                Robolectric.buildActivity(AdBlockSettingsActivity.class, intent).setup().get();
        idle();
        PreferenceFragment fragment =
                (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.settingsContentFrame);

        // Turning ad blocking on downloads and loads the stored list, so the open page's requests
        // are now blocked.
        click(fragment, "adBlockEnable");
        await("list downloaded and loaded", () -> AdBlockFilterEngine.getInstance().hasFilterLists());
        assertTrue(blocked(web, "http://ads.example/banner.png"));

        // A manual update reports through a toast and fetches the miner list again, which makes
        // the second hit on its path.
        click(fragment, "adBlockFilterListUpdate");
        assertEquals(settings.getString(R.string.adBlockFilterListManualUpdateScheduledUpdateMsg),
                ShadowToast.getTextOfLatestToast());
        await("miner list fetched again", () -> server.hits("/nocoin/nocoin.txt") == 2);

        assertTrue(blocked(web, "http://coin.example/lib/miner.js"));
        // Turning miner blocking off lets the miner request through and shows a warning dialog.
        click(fragment, "minerBlockEnable");
        assertFalse(blocked(web, "http://coin.example/lib/miner.js"));
        assertEquals(settings.getString(R.string.minerBlockDisableWarningDialogSummary),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message))
                        .getText().toString());

        click(fragment, "adBlockWhiteList");
        // The whitelist screen is started with the URL of the page open in the browser.
        intent = startedActivity(settings, AdBlockSettingsForWhiteListActivity.class);
        assertEquals("http://news.example/index.html",
                intent.getStringExtra("CURRENT_PAGE_URL_PARAM"));

        click(fragment, "adBlockFilterListManage");
        ActivityController<AdBlockSettingsForFiltersActivity> filters = Robolectric.buildActivity(
                AdBlockSettingsForFiltersActivity.class,
                startedActivity(settings, AdBlockSettingsForFiltersActivity.class)).setup();
        ListView list = filters.get().findViewById(R.id.activeFilterList);
        // Removing the only list empties the adapter at once; it leaves storage and the engine
        // only after the screen stops.
        list.getAdapter().getView(0, null, list).findViewById(R.id.removeButton).performClick();
        assertEquals(0, list.getAdapter().getCount());
        filters.pause().stop();
        await("unsubscribed", () -> DaoProvider.getAdblockSubscriptionDao().getAll().isEmpty()
                && !AdBlockFilterEngine.getInstance().hasFilterLists());
        assertFalse(blocked(web, "http://ads.example/banner.png"));
    }

    @Test
    public void redirectIsFollowedAndExpiryIsKeptAtLeastFourDays() {
        String moved = server.url("/moved.txt");
        // The first list points to a new location with a Redirect line; the app fetches
        // /moved.txt, stores that URL for the subscription and drops the old list's rule.
        server.serve("/list.txt", "[Adblock Plus 2.0]\n! Redirect: " + moved + "\n||old.example^\n");
        server.serve("/moved.txt", LIST);
        MasterActivity activity = start();

        clickSubscribeLink(activity, server.url("/list.txt"), "Test list");
        await("moved list serialized", () -> new SerializedCache().loadFilterUrls().contains(moved));

        AdblockSubscription entry = DaoProvider.getAdblockSubscriptionDao().getAll().get(0);
        assertEquals(moved, entry.getUrl());
        // LIST says Expires: 1 days, yet the stored TTL is four days in seconds: 4 × 24 × 3600 =
        // 345600.
        assertEquals(4 * 24 * 3600, entry.getTtl());
        WebView web = currentWebView(activity);
        openPage(web, "http://news.example/index.html");
        assertTrue(blocked(web, "http://ads.example/banner.png"));
        assertFalse(blocked(web, "http://old.example/banner.png"));
    }

    // ---- the app as a user and a WebView drive it

    MasterActivity start() {
        // Builds and shows a new MasterActivity, keeping its controller for restart().
        controller = Robolectric.buildActivity(MasterActivity.class).setup();
        idle();
        return controller.get();
    }

    /**
     * Subscribes under the title Test list and waits until the list's URL appears among the
     * serialized filter URLs.
     */
    static void subscribe(MasterActivity activity, String listUrl) {
        clickSubscribeLink(activity, listUrl, "Test list");
        await("list serialized", () -> new SerializedCache().loadFilterUrls().contains(listUrl));
    }

    MasterActivity restart() {
        // Tears down the old activity before the process restart, so the new activity sees only
        // stored state.
        controller.pause().stop().destroy();
        idle();
        AppProcess.restart();
        return start();
    }

    static void clickSubscribeLink(MasterActivity activity, String listUrl, String title) {
        WebView web = currentWebView(activity);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // An abp:subscribe link in the main frame, with a gesture, is taken over by the app: it
        // returns true and shows a confirmation dialog; location and title are URL-encoded as
        // query values.
        assertTrue(client.shouldOverrideUrlLoading(web, request("abp:subscribe?location="
                + Uri.encode(listUrl) + "&title=" + Uri.encode(title), true)));
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
    }

    /** The first activity of the given class that the activity started, or null. */
    static Intent startedActivity(Activity activity, Class<? extends Activity> type) {
        Intent intent;
        // Intents read before the match are consumed and no longer available to later calls.
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null
                    && intent.getComponent().getClassName().equals(type.getName())) {
                return intent;
            }
        }
        return null;
    }

    /** A tap on a preference of a settings screen. */
    static void click(PreferenceFragment fragment, String key) {
        // Preference.performClick(PreferenceScreen) is not public, so it is called by reflection
        // with the fragment's screen, just as a tap on the row would.
        ReflectionHelpers.callInstanceMethod(fragment.findPreference(key), "performClick",
                ReflectionHelpers.ClassParameter.from(PreferenceScreen.class,
                        fragment.getPreferenceScreen()));
        idle();
    }

    static void awaitExecutorIdle() {
        // Idle here means no thread is running a task and the queue is empty.
        ThreadPoolExecutor executor = (ThreadPoolExecutor) AppExecutors.EXECUTOR;
        await("background tasks done",
                () -> executor.getActiveCount() == 0 && executor.getQueue().isEmpty());
    }

    static WebView currentWebView(MasterActivity activity) {
        ViewGroup container = activity.findViewById(R.id.browserViewContainer);
        // Returns the first WebView child of the browser container, which is the tab on screen,
        // and fails if there is none.
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof WebView) {
                return (WebView) container.getChildAt(i);
            }
        }
        throw new AssertionError("no tab shown");
    }

    /** The WebView starts loading a page: the app hears of it through its WebViewClient. */
    static void openPage(WebView web, String url) {
        web.loadUrl(url);
        // The shadow WebView only records the URL, so onPageStarted is called by hand to tell the
        // app which page is open.
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        idle();
    }

    /** The WebView asks the app about a subresource of the current page. */
    static boolean blocked(WebView web, String url) {
        // A non-null response means the app replaced the request, which counts as blocked; null
        // lets the request through.
        return shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request(url, false)) != null;
    }

    /**
     * Builds a GET request with no headers; a main-frame request also reports a user gesture.
     */
    static WebResourceRequest request(final String url, final boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return mainFrame; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls every 20 ms, idling the main looper each round, and fails after 30 seconds; the final
     * idle runs whatever the last background step posted.
     */
    static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for: " + what);
            }
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        idle();
    }
}
