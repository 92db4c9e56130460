/*
 * Keeps a single filter list, fetched from minerListUrl and cached in FilterCache under the key
 * "MyMinerList", loaded into MinerBlockFilterEngine. CheckTask parses the cached copy and
 * refetches it once it is at least two days old, or downloads it when no cache exists.
 * ScheduleTask refetches unconditionally. Each fetch caches the raw body first; processMinerList
 * then validates it, follows up to two redirects and adds the result to the engine.
 */
package valnonix.apps.vd.adblock.filter;

import android.os.AsyncTask;

import valnonix.apps.logging.Logger;
import valnonix.apps.vd.cache.FilterCache;
import valnonix.apps.vd.filter.engine.MinerBlockFilterEngine;
import valnonix.apps.vd.adblock.filter2.FilterList;
import valnonix.apps.vd.adblock.notify.AdblockErrorNotifier;
import valnonix.apps.vd.parser.FilterListParser;
import valnonix.apps.vd.application.AppExecutors;
import valnonix.apps.vd.common.Settings;

public class MinerListManager {

    private static final String logTag = "MinerListManager";
    /**
     * A followed redirect replaces this value for the rest of the process, so later fetches,
     * parsing names and error reports all use the redirect target.
     */
    private static String minerListUrl = "https://filters.example/nocoin/nocoin.txt";


    public void updateMinerList() {
        new CheckTask().executeOnExecutor(AppExecutors.EXECUTOR);
    }

    public void scheduleMinerUpdate() {
        new ScheduleTask().executeOnExecutor(AppExecutors.EXECUTOR);
    }

    /**
     * Uses the cached body with no validity or redirect handling, and names the list by the
     * current minerListUrl.
     */
    private static void parseStoredMinerList() {
        FilterList nocoinList = new FilterListParser()
                .parseSubscriptionWithFlags(minerListUrl, loadMinerList(), 1);
        MinerBlockFilterEngine filterEngine = MinerBlockFilterEngine.getInstance();
        filterEngine.addFilterList(nocoinList);
    }

    private static void processMinerList(String content, int depth) {
        FilterList filterList = new FilterListParser().parseSubscription(minerListUrl, content);
        if (!filterList.isValid()) {
            Logger.warn(logTag, "Miner filter list is invalid");
            new AdblockErrorNotifier().sendParsingError("MyMinerList", minerListUrl);
            return;
        }
        if (filterList.hasRedirectUrl() && depth < 2) {
            // For example, a fetch at depth 0 redirects to A, and the depth-1 fetch of A redirects
            // to B. At depth 2, B's own redirect is ignored and B's filters are added.
            minerListUrl = filterList.getRedirectUrl();
            fetchMinerList(depth + 1);
            return;
        }
        MinerBlockFilterEngine filterEngine = MinerBlockFilterEngine.getInstance();
        filterEngine.addFilterList(filterList);
    }

    private static void downloadMinerList() {
        Logger.debug(logTag, "Downloading miner filter list");
        fetchMinerList(0);
    }

    private static void scheduleMinerRefresh() {
        Logger.debug(logTag, "Scheduling miner filter list update");
        fetchMinerList(0);
    }

    private static void fetchMinerList(final int depth) {
        if (depth > 0) {
            Logger.debug(logTag, "Redirect for miner filter list to: " + minerListUrl);
        }
        FilterListDownloader.DownloadListener listener = new FilterListDownloader.DownloadListener() {
            @Override
            public void onDownloaded(String content) {
                // The cache is overwritten before validation, so an invalid or redirecting body
                // replaces the previous cached copy.
                saveMinerList(content);
                processMinerList(content, depth);
            }
        };
        // Settings.withServerOverride is applied only to the fetched url, while the unmodified
        // minerListUrl is used for parsing and logging.
        new FilterListDownloader(Settings.withServerOverride(minerListUrl), listener).executeOnExecutor(AppExecutors.EXECUTOR);
    }

    private static boolean hasMinerList() {
        return new FilterCache().hasFilter("MyMinerList");
    }

    private static String loadMinerList() {
        return new FilterCache().loadFilter("MyMinerList");
    }

    private static void saveMinerList(String content) {
        new FilterCache().saveFilter("MyMinerList", content);
    }

    private static boolean isMinerListStale() {
        long lastModified = new FilterCache().getFilterLastModified("MyMinerList");
        // The age is counted in whole seconds, and the copy is stale at 172800 seconds or more;
        // for example, a copy saved 47 hours ago (169200 seconds) is still fresh.
        long secondsOld = (System.currentTimeMillis() - lastModified) / 1000;
        return (secondsOld >= 60 * 60 * 24 * 2);
    }


    private static class CheckTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            if (hasMinerList()) {
                parseStoredMinerList();
                if (isMinerListStale()) scheduleMinerRefresh();
            } else {
                downloadMinerList();
            }
            return null;
        }
    }


    private static class ScheduleTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            scheduleMinerRefresh();
            return null;
        }
    }

}
