/*
 * Applies the same delegation pattern to miner-blocking lists. It builds a ResourceFilter over the
 * MinerBlockFilterEngine singleton, with an always-empty whitelist and settings read from
 * MinerBlockPreferences. Plain URL checks and WebResourceRequest checks are forwarded to that
 * filter. The lifecycle methods gate on the enabled setting and create a new MinerListManager on
 * each call, either to update the miner list now or to schedule updates. There is no injection
 * constructor, so every instance uses the engine singleton.
 */
package valnonix.apps.vd.adblock;

import android.os.Build;
import android.support.annotation.RequiresApi;
import android.webkit.WebResourceRequest;

import java.util.ArrayList;
import java.util.List;

import valnonix.apps.logging.Logger;
import valnonix.apps.vd.adblock.filter.MinerListManager;
import valnonix.apps.vd.adblock.filter.ResourceFilter;
import valnonix.apps.vd.filter.engine.MinerBlockFilterEngine;
import valnonix.apps.vd.browser.util.FilterSettings;
import valnonix.apps.vd.browser.util.WhitelistProvider;
import valnonix.apps.vd.browser.util.UriFactory;

public class MinerBlockManager {

    private static final String TAG = "MinerBlockManager";

    private MinerBlockFilterEngine filterEngine;
    private ResourceFilter resourceFilter;
    private FilterSettings settings;

    public MinerBlockManager() {
        this.filterEngine = MinerBlockFilterEngine.getInstance();
        this.settings = new MinerSettingsProvider();
        // A static, always-empty list replaces the user whitelist in this filter.
        this.resourceFilter = new ResourceFilter(TAG, filterEngine, new EmptyWhitelist(), new UriFactory(), settings);
    }

    public void initialize() {
        if (settings.isEnabled()) {
            Logger.debug(TAG, "MinerBlock initialized, loading filters");
            new MinerListManager().updateMinerList();
        }
    }

    public void onEnabled() {
        // As in the ad-block manager, skips the update when the engine already holds lists, so
        // repeated enabling does not refetch.
        if (settings.isEnabled() && !filterEngine.hasFilterLists()) {
            Logger.debug(TAG, "MinerBlock enabled, loading filters");
            new MinerListManager().updateMinerList();
        }
    }

    public void update() {
        if (settings.isEnabled()) {
            // Only schedules the update; it does not fetch now.
            new MinerListManager().scheduleMinerUpdate();
        }
    }

    public boolean shouldBlockUrl(String requestUrl, String pageUrl) {
        return resourceFilter.isRequestBlocked(requestUrl, pageUrl);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public boolean shouldBlockRequest(WebResourceRequest request, String pageUrl) {
        return resourceFilter.isResourceRequestBlocked(request, pageUrl);
    }

    /**
     * Overrides getHostnames only; any other WhitelistProvider behaviour is inherited unchanged.
     */
    private static class EmptyWhitelist extends WhitelistProvider {

        /**
         * Never filled, so getHostnames always returns the same empty list.
         */
        private static List<String> hosts = new ArrayList<>();

        @Override
        public List<String> getHostnames() {
            return hosts;
        }
    }

    /**
     * Each call reads MinerBlockPreferences afresh, so toggling the preference applies without
     * recreating the manager.
     */
    private static class MinerSettingsProvider implements FilterSettings {

        @Override
        public boolean isEnabled() {
            return MinerBlockPreferences.isEnabled();
        }

        @Override
        public boolean isDisabled() {
            return MinerBlockPreferences.isDisabled();
        }
    }
}
