/*
 * Keeps the ad-block filter engine in step with the stored subscriptions, and each public method
 * starts one AsyncTask on the shared executor. Loading either restores the serialized filter set
 * or, when that set no longer matches the subscription urls, clears it and then reparses cached
 * content or downloads. Updating refetches expired entries, adding inserts and downloads, and
 * unsubscribing deletes entries and removes their lists. Every download goes through fetchList:
 * its listener stores the content, and processDownloadedList then validates it, follows redirects,
 * records homepage and expiry, and finally adds the list to the engine and saves.
 */
package valnonix.apps.vd.adblock.filter;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import valnonix.apps.logging.Logger;
import valnonix.apps.vd.adblock.AdBlockPreferences;
import valnonix.apps.vd.adblock.AdBlockPreferences.UpdatePolicy;
import valnonix.apps.vd.filter.engine.AdBlockFilterEngine;
import valnonix.apps.vd.adblock.filter2.FilterList;
import valnonix.apps.vd.adblock.notify.AdblockErrorNotifier;
import valnonix.apps.vd.parser.FilterListParser;
import valnonix.apps.vd.filter.serial.FilterSetStorage;
import valnonix.apps.vd.application.AppExecutors;
import valnonix.apps.vd.cache3.AdblockSubscription;
import valnonix.apps.vd.db.DaoProvider;
import valnonix.apps.vd.helpers.ConnectionChecker;

public class FilterListManager {

    private static final String logTag = "FilterListManager";


    public void loadSubscriptions() {
        new ListLoader().executeOnExecutor(AppExecutors.EXECUTOR);
    }

    public void scheduleUpdates() {
        new UpdateTask().executeOnExecutor(AppExecutors.EXECUTOR);
    }

    public void addSubscription(String title, String location) {
        new AddTask(title, location).executeOnExecutor(AppExecutors.EXECUTOR);
    }

    public void unsubscribe(List<AdblockSubscription> subscriptionList) {
        new UnsubscribeTask(subscriptionList).executeOnExecutor(AppExecutors.EXECUTOR);
    }

    /**
     * Used only for cached content: it parses with flag value 1 through parseSubscriptionWithFlags
     * and skips the validity, redirect, homepage and expiry handling that processDownloadedList
     * applies.
     */
    private static void parseFilterList(String url, String content) {
        FilterList filterList = new FilterListParser()
                .parseSubscriptionWithFlags(url, content, 1);
        applyFilters(filterList);
    }

    /**
     * depth is the number of redirects already followed for this entry, and it is 0 for a first
     * download.
     */
    private static void processDownloadedList(AdblockSubscription entry, String content,
                                              int depth) {
        FilterList filterList = new FilterListParser()
                .parseSubscription(entry.getUrl(), content);
        // An invalid list stops here: nothing reaches the engine or storage, and a parsing-error
        // notice goes out with the entry's name and url.
        if (!filterList.isValid()) {
            Logger.warn(logTag, "Invalid filter list: " + entry.getUrl());
            new AdblockErrorNotifier().sendParsingError(entry.getName(), entry.getUrl());
            return;
        }
        // At most two redirects are followed. downloadList starts at depth 0, a redirect refetches
        // at depth 1 and a second at depth 2, where any further redirect is ignored and that body
        // is processed below. The redirect url is recorded through the DAO before the same entry
        // is fetched again.
        if (filterList.hasRedirectUrl() && depth < 2) {
            DaoProvider.getAdblockSubscriptionDao().updateRedirectUrl(entry, filterList.getRedirectUrl());
            fetchList(entry, depth + 1);
            return;
        }
        if (filterList.hasHomepage()) {
            DaoProvider.getAdblockSubscriptionDao().updateHomepage(entry, filterList.getHomepage());
        }
        if (filterList.hasExpireTime()) {
            // An expiry below 345600 is raised to 345600 before it is stored as the TTL. For
            // example, 3600 becomes 345600, while 500000 stays as it is.
            long expireTime = Math.max(filterList.getExpireTime(), 345600);
            DaoProvider.getAdblockSubscriptionDao().updateTtl(entry, expireTime);
        }
        applyFilters(filterList);
    }

    /**
     * Every applied list also triggers save, so it runs once per list.
     */
    private static void applyFilters(FilterList filterList) {
        AdBlockFilterEngine filterEngine = AdBlockFilterEngine.getInstance();
        filterEngine.addFilterList(filterList);
        new FilterSetStorage().save();
    }

    /**
     * downloadList and scheduleListUpdate differ only in their log message, and both start a fresh
     * fetch at depth 0.
     */
    private static void downloadList(AdblockSubscription entry) {
        Logger.debug(logTag, "Downloading filter list: " + entry.getName());
        fetchList(entry, 0);
    }

    private static void scheduleListUpdate(AdblockSubscription entry) {
        Logger.debug(logTag, "Scheduling filter list update: " + entry.getName());
        fetchList(entry, 0);
    }

    /**
     * depth is passed on to processDownloadedList; a redirect is logged only when it is above zero.
     */
    private static void fetchList(final AdblockSubscription entry, final int depth) {
        if (depth > 0) {
            Logger.debug(logTag, "Redirect for filter list: " + entry.getName() + ", "
                    + entry.getUrl());
        }
        FilterListDownloader.DownloadListener listener = new FilterListDownloader.DownloadListener() {
            @Override
            public void onDownloaded(String content) {
                // The raw content is stored before parsing, so even an invalid or redirecting body
                // becomes the entry's cached content.
                DaoProvider.getAdblockSubscriptionDao().updateContent(entry, content);
                processDownloadedList(entry, content, depth);
            }
        };
        // Downloads from entry.getUrl(), which is also the name the list is parsed and removed
        // under.
        new FilterListDownloader(entry.getUrl(), listener).executeOnExecutor(AppExecutors.EXECUTOR);
    }


    private static class ListLoader extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            List<AdblockSubscription> subscriptionList = DaoProvider.getAdblockSubscriptionDao().getAll();
            // The serialized set is used only when FilterSetStorage reports that it matches the
            // current subscription urls; otherwise it is cleared and rebuilt list by list.
            if (!isStoreCurrent(subscriptionList)) {
                new FilterSetStorage().clear();
                // Cached content is reparsed synchronously inside this task, while downloads and
                // refreshes run as separate tasks.
                refreshLists(subscriptionList);
            } else {
                loadSerialized(subscriptionList);
            }
            return null;
        }

        private boolean isStoreCurrent(List<AdblockSubscription> subscriptionList) {
            List<String> names = extractUrls(subscriptionList);
            return new FilterSetStorage().matchesStored(names);
        }

        private void loadSerialized(List<AdblockSubscription> subscriptionList) {
            Logger.debug(logTag, "Loading serialized filters");
            new FilterSetStorage().load();
            // After loading, only the entries that shouldAutoUpdate approves are refetched, and
            // nothing is reparsed from the cache.
            scheduleRefresh(subscriptionList);
        }

        private void refreshLists(List<AdblockSubscription> subscriptionList) {
            for (AdblockSubscription entry : subscriptionList) {
                // An entry with a cached filter is parsed from that content first, then refreshed
                // only if auto-update allows; otherwise it is downloaded.
                if (entry.hasCachedFilter()) {
                    parseFilterList(entry.getUrl(), entry.loadCachedFilter());
                    if (shouldAutoUpdate(entry)) scheduleListUpdate(entry);
                } else {
                    // An entry without a cache is downloaded whatever the update policy or
                    // connectivity.
                    downloadList(entry);
                }
            }
        }

        private void scheduleRefresh(List<AdblockSubscription> subscriptionList) {
            for (AdblockSubscription entry : subscriptionList) {
                if (shouldAutoUpdate(entry)) scheduleListUpdate(entry);
            }
        }

        /**
         * The policy gates come first and expiry last. MANUAL never updates, the Wi-Fi-only policy
         * needs Wi-Fi, and the any-network policy needs a connection; any other policy falls
         * through to the expiry check. For example, AUTOMATIC_ANY while online with an unexpired
         * entry returns false.
         */
        private boolean shouldAutoUpdate(AdblockSubscription entry) {
            UpdatePolicy policy = AdBlockPreferences.getUpdatePolicy();
            if (policy == UpdatePolicy.MANUAL) return false;
            if (policy == UpdatePolicy.AUTOMATIC_ONLY_WIFI && !ConnectionChecker.isWifiConnected())
                return false;
            if (policy == UpdatePolicy.AUTOMATIC_ANY && !ConnectionChecker.isOnline())
                return false;
            return entry.isExpired();
        }

        private List<String> extractUrls(List<AdblockSubscription> subscriptionList) {
            List<String> result = new ArrayList<>(subscriptionList.size());
            for (AdblockSubscription entry : subscriptionList) result.add(entry.getUrl());
            return result;
        }
    }


    private static class UpdateTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            // Unlike ListLoader, this task lets expiry alone decide and does not check the update
            // policy or connectivity.
            List<AdblockSubscription> subscriptionList = DaoProvider.getAdblockSubscriptionDao().getAll();
            for (AdblockSubscription entry : subscriptionList) {
                if (entry.isExpired()) scheduleListUpdate(entry);
            }
            return null;
        }
    }


    private static class AddTask extends AsyncTask<Void, Void, Void> {

        private String title;
        private String location;

        public AddTask(String title, String location) {
            this.title = title;
            this.location = location;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Duplicates are detected by location, not title; an existing one makes this a no-op.
            if (DaoProvider.getAdblockSubscriptionDao().exists(location)) return null;
            AdblockSubscription subscription = new AdblockSubscription(title, location);
            DaoProvider.getAdblockSubscriptionDao().insert(subscription);
            // The subscription is stored even while ad-blocking is disabled, but it is downloaded
            // only when blocking is enabled.
            if (AdBlockPreferences.isEnabled()) downloadList(subscription);
            return null;
        }
    }


    private static class UnsubscribeTask extends AsyncTask<Void, Void, Void> {

        private List<AdblockSubscription> subscriptionList;

        public UnsubscribeTask(List<AdblockSubscription> subscriptionList) {
            this.subscriptionList = subscriptionList;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            for (AdblockSubscription subscription : subscriptionList) {
                Logger.debug(logTag, "AdBlock unsubscribing from: "
                        + subscription.getName());
                DaoProvider.getAdblockSubscriptionDao().delete(subscription);
                // Each list is removed from the engine by its url, matching the name used when
                // parsing.
                AdBlockFilterEngine.getInstance().removeFilterList(subscription.getUrl());
            }
            // The remaining-subscription count, read after all deletes, decides between
            // save and clear.
            if (DaoProvider.getAdblockSubscriptionDao().getAll().size() > 0) {
                new FilterSetStorage().save();
            } else {
                new FilterSetStorage().clear();
            }
            return null;
        }
    }

}
