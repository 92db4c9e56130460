/*
 * Object exposed to page JavaScript in one WebView, with calls from injected scripts handled here.
 * The ad-block script fetches CSS element-hiding and exception selectors for a URL, and both
 * scripts check and set a per-URL done flag held by their injector so they run once. Selectors are
 * served only for the URL the ad-block injector reports as current, and any other URL gets an
 * empty JSON array. Media URLs the page reports are filtered and ranked, then added to the tab
 * manager as recommended media on the UI thread.
 */
package valnonix.apps.vd.viewcontainer.internal.webbrowser.callbacks;

import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import valnonix.apps.logging.Logger;
import valnonix.apps.vd.adblock.AdBlockManager;
import valnonix.apps.vd.helpers.FileNameSanitizer;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.scripts.AdBlockScriptInjector;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.scripts.DefaultScriptInjector;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.tabs.TabManager;

import org.json.JSONArray;
import org.json.JSONException;

public class PageScriptBridge {
	private static final String LOG_TAG = "PageScriptBridge";
	/**
	 * Serialized empty array, returned so scripts always get parseable JSON even when no selectors
	 * are served.
	 */
	private static final String EMPTY_SELECTORS = new JSONArray(new ArrayList<String>()).toString();

	private Activity activity;

	private WebView webView;

	private TabManager tabManager;

	/**
	 * Holds the current URL and the per-URL done flags for the ad-block script; also gates which
	 * URL gets selectors.
	 */
	private AdBlockScriptInjector selectorStore;

	/**
	 * Holds the per-URL done flags for the media-intercept script.
	 */
	private DefaultScriptInjector mediaInterceptStore;

	private AdBlockManager selectorFilter;

	public PageScriptBridge(Activity activity, WebView webView, TabManager tabManager,
			DefaultScriptInjector mediaInterceptStore, AdBlockScriptInjector selectorStore) {
		this.activity = activity;
		this.webView = webView;
		this.tabManager = tabManager;
		this.mediaInterceptStore = mediaInterceptStore;
		this.selectorStore = selectorStore;
		this.selectorFilter = new AdBlockManager();
	}

	// selector hiding

	@JavascriptInterface
	public String getElementHidingSelectors(String url) {
		// A request for any URL other than the injector's current one gets EMPTY_SELECTORS.
		if (selectorStore.isCurrentUrl(url)) {
			return new JSONArray(selectorFilter.getCosmeticFilters(url)).toString();
		}

		return EMPTY_SELECTORS;
	}

	@JavascriptInterface
	public String getElementHidingExceptionSelectors(String url) {
		if (selectorStore.isCurrentUrl(url)) {
			return new JSONArray(selectorFilter.getExceptionFilters(url)).toString();
		}

		return EMPTY_SELECTORS;
	}

	@JavascriptInterface
	public boolean isSelectorHidingInjectAlreadyDone(String url) {
		// Scripts check this before running and call onSelectorHidingInjectDone afterwards, so the
		// done flag set there skips later runs for the same URL.
		return selectorStore.isScriptDone(url);
	}

	@JavascriptInterface
	public void onSelectorHidingInjectDone(String url) {
		Logger.debug(LOG_TAG, "onSelectorHidingInjectDone");
		selectorStore.markScriptDone(url);
	}

	// media intercept

	@JavascriptInterface
	public boolean isMediaInterceptInjectAlreadyDone(String url) {
		return mediaInterceptStore.isScriptDone(url);
	}

	@JavascriptInterface
	public void onMediaInterceptInjectDone(String url) {
		Logger.debug(LOG_TAG, "onMediaInterceptInjectDone");
		mediaInterceptStore.markScriptDone(url);
	}

	@JavascriptInterface
	public void videoReady(String url) {
		// Bridge methods run on a WebView background thread, so dispatchMediaUrl hops to the UI
		// thread before touching the tab manager.
		if (!FileNameSanitizer.isBlobUrl(url)) {
			dispatchMediaUrl(url);
		}
	}

	@JavascriptInterface
	public void videosReady(String urls) {
		// urls is a JSON array string; a null result means no candidate survived and nothing is
		// reported.
		String url = pickVideoUrl(urls);
		if (url != null) {
			dispatchMediaUrl(url);
		}
	}

	@JavascriptInterface
	public void audioReady(String url) {
		if (!FileNameSanitizer.isBlobUrl(url)) {
			dispatchMediaUrl(url);
		}
	}

	@JavascriptInterface
	public void audiosReady(String urls) {
		String url = pickAudioUrl(urls);
		if (url != null) {
			dispatchMediaUrl(url);
		}
	}

	// UTILITY

	private List<String> parseList(String urls) {
		// A malformed string throws in the JSONArray constructor before any entry is added, so an
		// empty list is returned and callers dispatch nothing.
		List<String> list = new ArrayList<String>(16);
		try {
			JSONArray array = new JSONArray(urls);
			for (int i = 0; i < array.length(); i++) {
				list.add(array.getString(i));
			}
		} catch (JSONException e) {
			Logger.errorWithThrowable(LOG_TAG, e.getMessage(), e);
		}
		return list;
	}

	private String pickVideoUrl(String urls) {
		List<String> list = parseList(urls);

		// Priority order: an m3u8 URL, then a video-file URL, then the first entry not
		// flagged by isBlobUrl.
		for (String url : list) {
			if (FileNameSanitizer.isM3u8File(url)) {
				return url;
			}
		}
		// Matches from this pass and the m3u8 pass are returned without the isBlobUrl check that
		// pickFirstUrl applies.
		for (String url : list) {
			if (FileNameSanitizer.isVideoFile(url)) {
				return url;
			}
		}

		return pickFirstUrl(list);
	}

	private String pickAudioUrl(String urls) {
		List<String> list = parseList(urls);

		// Audio-file entries win over list order: for two entries where only the second passes
		// isAudioFile, the second is returned.
		for (String url : list) {
			if (FileNameSanitizer.isAudioFile(url)) {
				return url;
			}
		}

		return pickFirstUrl(list);
	}

	/**
	 * Returns null for an empty list or when every entry is flagged by isBlobUrl; callers then
	 * dispatch nothing.
	 */
	private String pickFirstUrl(List<String> list) {
		for (String url : list) {
			if (!FileNameSanitizer.isBlobUrl(url)) {
				return url;
			}
		}

		return null;
	}

	private void dispatchMediaUrl(final String url) {
		Logger.debug(LOG_TAG, "Intercepted media type: recommended, url: " + url);
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Every URL reported through this bridge is added as recommended media for this
				// bridge's WebView.
				tabManager.addRecommendedMedia(webView, url);
			}
		});
	}
}
