/*
 * Routes ad-block decisions to a ResourceFilter that is built from a filter engine, a whitelist, a
 * URI factory and a settings source. URL, resource-request, popup and cosmetic-selector queries
 * are forwarded to that filter unchanged. The lifecycle methods first check the enabled setting,
 * then create a new FilterListManager on each call to load subscriptions or schedule updates. The
 * no-argument constructor uses the engine singleton and settings read from AdBlockPreferences. The
 * four-argument constructor lets callers supply their own parts.
 */
package valnonix.apps.vd.adblock;

import android.os.Build;
import android.support.annotation.RequiresApi;
import android.webkit.WebResourceRequest;

import java.util.List;

import valnonix.apps.logging.Logger;
import valnonix.apps.vd.adblock.filter.FilterListManager;
import valnonix.apps.vd.adblock.filter.ResourceFilter;
import valnonix.apps.vd.filter.engine.AdBlockFilterEngine;
import valnonix.apps.vd.browser.util.FilterSettings;
import valnonix.apps.vd.browser.util.WhitelistProvider;
import valnonix.apps.vd.browser.util.UriFactory;
import valnonix.apps.vd.cache3.AdblockSubscription;

public class AdBlockManager {

    private static final String TAG = "AdBlockManager";

    private AdBlockFilterEngine filterEngine;
    private ResourceFilter resourceFilter;
    private FilterSettings settings;

    public AdBlockManager() {
        this(AdBlockFilterEngine.getInstance(),
                new WhitelistProvider(),
                new UriFactory(),
                new AdBlockSettingsProvider());
    }

    /**
     * The same settings object is kept here and handed to the filter, so the manager's guards and
     * the filter read one enabled state.
     */
    public AdBlockManager(AdBlockFilterEngine filterEngine, WhitelistProvider whitelist, UriFactory uriFactory, FilterSettings settings) {
        this.filterEngine = filterEngine;
        this.settings = settings;
        // The tag is passed to the filter for its log lines as well as used for logging here.
        this.resourceFilter = new ResourceFilter(TAG, filterEngine, whitelist, uriFactory, settings);
    }

    /**
     * Loads subscriptions whenever blocking is enabled, even if the engine already holds lists.
     * onEnabled adds that extra check.
     */
    public void initialize() {
        if (settings.isEnabled()) {
            Logger.debug(TAG, "AdBlock initialized, loading filters");
            FilterListManager manager = new FilterListManager();
            manager.loadSubscriptions();
        }
    }

    public void onEnabled() {
        // The hasFilterLists guard means turning blocking on again after lists were loaded does
        // not start a second load.
        if (settings.isEnabled() && !filterEngine.hasFilterLists()) {
            Logger.debug(TAG, "AdBlock enabled, loading filters");
            FilterListManager manager = new FilterListManager();
            manager.loadSubscriptions();
        }
    }

    /**
     * Only schedules updates through the list manager; nothing is loaded directly here.
     */
    public void update() {
        if (settings.isEnabled()) {
            FilterListManager manager = new FilterListManager();
            manager.scheduleUpdates();
        }
    }

    /**
     * Unlike the lifecycle methods, this does not check the enabled setting, so a subscription is
     * added even while blocking is off.
     */
    public void subscribe(final String title, final String location) {
        FilterListManager manager = new FilterListManager();
        manager.addSubscription(title, location);
    }

    /**
     * Removes these subscriptions together with their filter lists.
     */
    public void unsubscribe(final List<AdblockSubscription> subscriptions) {
        FilterListManager manager = new FilterListManager();
        manager.unsubscribe(subscriptions);
    }

    public boolean isElemHideWhitelisted(String url) {
        return resourceFilter.isElemHideWhitelisted(url);
    }

    public List<String> getCosmeticFilters(String rootUrl) {
        return resourceFilter.getCosmeticSelectors(rootUrl);
    }

    public List<String> getExceptionFilters(String rootUrl) {
        return resourceFilter.getExceptionSelectors(rootUrl);
    }

    public boolean shouldBlockUrl(String requestUrl, String pageUrl) {
        return resourceFilter.isRequestBlocked(requestUrl, pageUrl);
    }

    /**
     * WebResourceRequest exists from API 21, so this overload may only be called on Lollipop or
     * later. Older devices use shouldBlockUrl.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public boolean shouldBlockRequest(WebResourceRequest request, String pageUrl) {
        return resourceFilter.isResourceRequestBlocked(request, pageUrl);
    }

    public boolean isBlockedPopup(String url, String pageUrl) {
        return resourceFilter.isPopupRequestBlocked(url, pageUrl);
    }

    /**
     * Reads AdBlockPreferences on every call instead of caching, so a changed preference takes
     * effect without rebuilding the manager.
     */
    private static class AdBlockSettingsProvider implements FilterSettings {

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
