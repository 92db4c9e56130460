/*
 * Intercepts WebView navigation and resource loading. Each resource request is first reported to
 * the router, then checked by the ad filter and the miner filter against the router's current
 * main-frame URL. Blocked requests get an empty text/plain response. Other requests load normally,
 * and those that look like media files are handed to the tab manager on the UI thread. Navigations
 * to YouTube URLs and ad-block subscription URLs are stopped and shown as a dialog or message
 * instead. Page start and finish events go to the tab manager and the router, and visits are
 * stored in history when recording is allowed.
 */
package valnonix.apps.vd.viewcontainer.internal.webbrowser.callbacks;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Build;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import valnonix.apps.logging.Logger;
import valnonix.apps.a.uri.UrlCodec;
import valnonix.apps.a.uri.UrlUtils;
import valnonix.apps.vd.R;
import valnonix.apps.vd.ads.InterstitialAds;
import valnonix.apps.vd.adblock.AdBlockManager;
import valnonix.apps.vd.adblock.MinerBlockManager;
import valnonix.apps.vd.adblock.SubscribeDialogs;
import valnonix.apps.vd.adblock.SubscriptionParser;
import valnonix.apps.vd.cache3.HistoryEntry;
import valnonix.apps.vd.common.Settings;
import valnonix.apps.vd.db.DaoProvider;
import valnonix.apps.vd.helpers.FileNameSanitizer;
import valnonix.apps.vd.helpers.YoutubeHelper;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.dialog.BrowserDialogs;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.client.ClientRouter;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.scripts.BrowserScripts;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.tabs.TabManager;

public class BrowserWebViewClient extends WebViewClient {
	private static final String LOG_TAG = "BrowserWebViewClient";

	/**
	 * Returning null from shouldInterceptRequest lets the WebView load the resource itself.
	 */
	private static final WebResourceResponse NO_RESPONSE = null;

	/**
	 * One static instance with a null data stream, shared by every blocked request, so the page
	 * receives an empty plain-text body in place of the resource.
	 */
	private static final WebResourceResponse BLOCKED_RESPONSE = new WebResourceResponse("text/plain", "utf-8", null);

	private Activity activity;

	private TabManager tabManager;

	private ClientRouter pageTracker;

	/**
	 * One of several conditions in doUpdateVisitedHistory; the global history setting must also be
	 * on.
	 */
	private boolean recordHistory;

	private AdBlockManager adFilter;

	private MinerBlockManager minerFilter;

	public BrowserWebViewClient(Activity activity, TabManager tabManager, ClientRouter pageTracker, boolean recordHistory) {
		this.activity = activity;
		this.tabManager = tabManager;
		this.pageTracker = pageTracker;
		this.recordHistory = recordHistory;
		this.adFilter = new AdBlockManager();
		this.minerFilter = new MinerBlockManager();
	}

	@Override
	public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
		// Reloads and file URLs are never stored. The record is keyed by the decoded original URL
		// of the view rather than the url argument, matching the key BrowserChromeClient uses when
		// saving titles.
		if (!isReload && recordHistory && Settings.isHistoryEnabled() && !UrlUtils.isFile(url)) {
			String landingUrl = UrlCodec.decodeSafely(view.getOriginalUrl());
			DaoProvider.getHistoryDao().saveRecord(new HistoryEntry(landingUrl));
		}
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		tabManager.onPageStarted(view, url, favicon);
		pageTracker.onPageStarted(url);
		// Attempted on every page start, after the tab manager and router have seen the new URL.
		InterstitialAds.tryShowOnPageLoad();
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		pageTracker.onPageFinished(view);

		// Only on WebViews older than KitKat, the script from BrowserScripts is loaded as a URL
		// after each page finishes; newer versions skip this step.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			view.loadUrl(BrowserScripts.getScriptAsUrl());
		}
	}

	@Override
	public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
		BrowserDialogs.showHttpAuthDialog(activity, host, realm, handler).show();
	}

	/**
	 * Legacy overload with no gesture information, so media found here is always reported as not
	 * recommended.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
		// The router is told of every request, including ones that end up blocked.
		pageTracker.onResourceRequest(view);
		if (!isBlockedUrl(url)) {
			dispatchMediaUrl(view, url, false);
			return NO_RESPONSE;
		}
		return BLOCKED_RESPONSE;
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
		pageTracker.onResourceRequest(view);
		if (!isBlockedRequest(request)) {
			// A media request made with a user gesture is reported as recommended.
			dispatchMediaUrl(view, request.getUrl().toString(), request.hasGesture());
			return NO_RESPONSE;
		}
		return BLOCKED_RESPONSE;
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Both overloads share handleUrlOverride; returning true cancels the navigation.
		return handleUrlOverride(view, url);
	}

	@TargetApi(Build.VERSION_CODES.N)
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
		return handleUrlOverride(view, request.getUrl().toString());
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private boolean isBlockedRequest(WebResourceRequest request) {
		String lastMainFrameUrl = pageTracker.getCurrentUrl();
		// Short-circuits, so the miner filter is asked only when the ad filter lets the request
		// through.
		return adFilter.shouldBlockRequest(request, lastMainFrameUrl) || minerFilter.shouldBlockRequest(request, lastMainFrameUrl);
	}

	private boolean isBlockedUrl(String url) {
		String lastMainFrameUrl = pageTracker.getCurrentUrl();
		return adFilter.shouldBlockUrl(url, lastMainFrameUrl) || minerFilter.shouldBlockUrl(url, lastMainFrameUrl);
	}

	private boolean handleUrlOverride(WebView view, String url) {
		// YouTube is checked before subscription URLs; any other URL returns false and loads
		// normally.
		if (YoutubeHelper.isYoutubeUrl(url)) {
			YoutubeHelper.showYoutubeNotSupported(view.getContext());
			return true;
		} else if (SubscriptionParser.isSubscriptionUrl(url)) {
			showSubscriptionDialog(url);
			return true;
		}

		return false;
	}

	private void showSubscriptionDialog(String url) {
		SubscriptionParser.Subscription subscription = SubscriptionParser.parse(url);

		// A subscription that is invalid or reports hasSingleRequirement gets a long toast and no
		// dialog.
		if (!subscription.isValid() || subscription.hasSingleRequirement()) {
			Toast.makeText(activity, R.string.browserViewContainerAdBlockSubscriptionFailed, Toast.LENGTH_LONG).show();
			return;
		}

		SubscribeDialogs.createSubscribeDialog(activity, subscription.getTitle(), subscription.getLocation(),
				subscription.getRequiresTitle(), subscription.getRequiresLocation()).show();
	}

	/**
	 * recommended is true only when a request came through the Lollipop overload with a gesture.
	 */
	private void dispatchMediaUrl(final WebView view, final String url, final boolean recommended) {
		// Only URLs that are media files and not segment files go on to be reported.
		if (!FileNameSanitizer.isMediaFile(url) || FileNameSanitizer.isSegmentFile(url)) {
			return;
		}
		Logger.debug(LOG_TAG, "Intercepted media type: " + (recommended ? "recommended" : "other") + ", url: " + url);
		// Tab manager updates are posted to the UI thread because interception runs on a WebView
		// worker thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (recommended) {
					tabManager.addRecommendedMedia(view, url);
				} else {
					tabManager.addOtherMedia(view, url);
				}
			}
		});
	}
}
