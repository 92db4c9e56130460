package valnonix.apps.vd.adblock;

import android.os.Build;
import android.support.annotation.RequiresApi;
import android.webkit.WebResourceRequest;

import java.util.List;

import valnonix.apps.logging.Logger;
import valnonix.apps.vd.adblock.filter.FilterListManager;
import valnonix.apps.vd.adblock.filter.ResourceFilter;
import valnonix.apps.vd.filter.engine.AdBlockFilterEngine;
import valnonix.apps.vd.browser.util.Checkable;
import valnonix.apps.vd.browser.util.WhitelistProvider;
import valnonix.apps.vd.browser.util.UriFactory;
import valnonix.apps.vd.cache3.CacheEntry;

/**
 * Thin facade over ResourceFilter; filter loading is skipped while the ad-block preference is off.
 */
public class AdBlockManager {

    private static final String TAG = "a";

    private AdBlockFilterEngine filterEngine;
    private ResourceFilter engine;
    private Checkable settings;

    public AdBlockManager() {
        this(AdBlockFilterEngine.getInstance(),
                new WhitelistProvider(),
                new UriFactory(),
                new AdBlockSettingsProvider());
    }

    public AdBlockManager(AdBlockFilterEngine filterStorage, WhitelistProvider whitelist, UriFactory uriFactory, Checkable settings) {
        this.filterEngine = filterStorage;
        this.settings = settings;
        // The short tag is passed to the filter as its name as well as used for logging.
        this.engine = new ResourceFilter(TAG, filterStorage, whitelist, uriFactory, settings);
    }

    public void initialize() {
        if (settings.isEnabled()) {
            Logger.debug(TAG, "AdBlock initialized, loading filters");
            FilterListManager manager = new FilterListManager();
            manager.loadSubscriptions();
        }
    }

    public void onEnabled() {
        // Loads only when no lists exist yet, so switching the setting on again does not reload
        // them.
        if (settings.isEnabled() && !filterEngine.hasFilterLists()) {
            Logger.debug(TAG, "AdBlock enabled, loading filters");
            FilterListManager manager = new FilterListManager();
            manager.loadSubscriptions();
        }
    }

    /**
     * Schedules updates only while enabled; disabling does not cancel updates already scheduled.
     */
    public void update() {
        if (settings.isEnabled()) {
            FilterListManager manager = new FilterListManager();
            manager.scheduleUpdates();
        }
    }

    public void subscribe(final String title, final String location) {
        FilterListManager manager = new FilterListManager();
        manager.addSubscription(title, location);
    }

    /**
     * Passes the list to unsubscribe, so these entries are removed, not added.
     */
    public void addSubscriptions(final List<CacheEntry> subscriptions) {
        FilterListManager manager = new FilterListManager();
        manager.unsubscribe(subscriptions);
    }

    public boolean isBlockedUrl(String url) {
        return engine.isPopupBlocked(url);
    }

    public List<String> getCosmeticFilters(String rootUrl) {
        return engine.getMatchingRules(rootUrl);
    }

    public List<String> getScriptFilters(String rootUrl) {
        return engine.getMatchingPopupRules(rootUrl);
    }

    public boolean shouldBlockPage(String pageUrl, String requestUrl) {
        return engine.isRequestBlocked(pageUrl, requestUrl);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public boolean shouldBlockRequest(WebResourceRequest request, String pageUrl) {
        return engine.isResourceRequestBlocked(request, pageUrl);
    }

    public boolean isBlockedElement(String url, String baseRef) {
        return engine.isPopupRequestBlocked(url, baseRef);
    }

    private static class AdBlockSettingsProvider implements Checkable {

        @Override
        public boolean isEnabled() {
            return AdBlockPreferences.isEnabled();
        }

        @Override
        public boolean isDisabled() {
            // True exactly when ad blocking is switched off.
            return AdBlockPreferences.isDisabled();
        }
    }
}
