/*
 * Collects the media URLs detected in a tab after checking each one with a HEAD request in the
 * background. Each add call starts a FetchInfoTask on the shared info executor. When a task
 * succeeds, back on the main thread, its item is inserted or replaces the entry with the same URL,
 * and the tab listener is told. A recommended entry is never replaced by a non-recommended one for
 * the same URL. clear cancels the kept tasks, empties the list and notifies the listener.
 */
package valnonix.apps.vd.viewcontainer.internal.webbrowser.ui;

import android.os.AsyncTask;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import com.iheartradio.m3u8.data.MasterPlaylist;

import valnonix.apps.files.FileTypeDetector;
import valnonix.apps.http.HttpResponse;
import valnonix.apps.logging.Logger;
import valnonix.apps.mimetype.MimeTypes;
import valnonix.apps.vd.application.AppExecutors;
import valnonix.apps.vd.useragent.UserAgentRequest;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.tabs.TabEventListener;

public class DownloadInfoFetcher {

    /**
     * Holds at most one entry per URL; putItem keeps this by replacing entries in place.
     */
    private List<DetectedMedia> items;
    /**
     * Every started task is kept here so that clear can cancel it; entries stay until clear is
     * called.
     */
    private List<FetchInfoTask> tasks;
    private TabEventListener listener;

    private static final String TAG = "DownloadInfoFetcher";


    public DownloadInfoFetcher(TabEventListener listener) {
        items = new ArrayList<>(8);
        tasks = new ArrayList<>(4);
        this.listener = listener;
    }

    /**
     * Skips only URLs already held as recommended. For any other URL a fetch starts, even if the
     * URL is already listed, and its result may replace that entry.
     */
    public void addRecommended(String url) {
        if (!containsRecommended(url)) {
            startFetch(DetectedMedia.recommended(url));
        }
    }

    public void addRecommendedWithSource(String url, MasterPlaylist source) {
        if (!containsRecommended(url)) {
            startFetch(DetectedMedia.recommendedFrom(url, source));
        }
    }

    public void addNonRecommended(String url) {
        if (!containsRecommended(url)) {
            startFetch(DetectedMedia.plain(url));
        }
    }

    public void addNonRecommendedWithSource(String url, MasterPlaylist source) {
        if (!containsRecommended(url)) {
            startFetch(DetectedMedia.plainFrom(url, source));
        }
    }

    public boolean hasItems() {
        return size() > 0;
    }

    public int size() {
        return items.size();
    }

    public List<DetectedMedia> getItems() {
        return items;
    }

    public void clear() {
        cancelTasks();
        items.clear();
        listener.onMediaChanged();
    }

    private void addOrUpdate(DetectedMedia newItem) {
        // Checked again here because a recommended item for this URL may have arrived while the
        // fetch ran. For example, a plain "u" result is dropped if "u" is now recommended, while a
        // recommended "u" replaces a plain "u".
        if (newItem.isRecommended() || !containsRecommended(newItem.getUrl())) {
            putItem(newItem);
        }
    }

    private void putItem(DetectedMedia item) {
        int foundIndex = indexOf(item.getUrl());

        if (foundIndex == -1) {
            items.add(item);
            listener.onMediaChanged();
        } else if (!items.get(foundIndex).equals(item)) {
            items.set(foundIndex, item);
            listener.onMediaChanged();
        }
    }

    private boolean containsRecommended(String url) {
        int foundIndex = indexOf(url);
        // Only the first match is checked, which is enough because URLs are unique in the list.
        return foundIndex != -1 && items.get(foundIndex).isRecommended();
    }

    /**
     * Linear scan that returns -1 when no entry has the URL.
     */
    private int indexOf(String url) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matchesUrl(url)) {
                return i;
            }
        }
        return -1;
    }

    private void startFetch(DetectedMedia item) {
        FetchInfoTask task = new FetchInfoTask(this, item);
        tasks.add(task);
        task.executeOnExecutor(AppExecutors.infoExecutor);
    }

    private void cancelTasks() {
        for (FetchInfoTask task : tasks) {
            // Passing true lets a task that is already running be interrupted; tasks that have
            // finished are not affected.
            task.cancel(true);
        }
        tasks.clear();
    }


    private static class FetchInfoTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Weak, so a pending task does not keep the fetcher alive; once the reference is cleared,
         * the task does nothing.
         */
        private WeakReference<DownloadInfoFetcher> owner;
        private DetectedMedia item;


        public FetchInfoTask(DownloadInfoFetcher owner, DetectedMedia item) {
            this.owner = new WeakReference<>(owner);
            this.item = item;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Skips the request if the task was cancelled or the fetcher collected before the task
            // started.
            if (!isActive()) {
                return false;
            }

            HttpResponse response = null;
            try {
                // HEAD fetches only the headers, and identity encoding asks for an uncompressed
                // body, so Content-Length gives the real file size.
                response = new UserAgentRequest().setUrl(item.getUrl()).setMethod("HEAD").setAcceptEncoding("identity").connect();

                if (response.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    Logger.warn(TAG, "Can't resolve download info, bad HTTP code: " + response.getResponseCode() + ", url: " + item.getUrl());
                    return false;
                } else if (!isAllowedMime(response)) {
                    Logger.info(TAG, "Skipping download, because of MIME: " + response.getMimeType() + ", url: " + item.getUrl());
                    return false;
                } else if (item.isUnsourced() && response.hasContentLength()) {
                    item.setSize(response.getContentLength());
                }
                return true;

            } catch (Exception e) {
                Logger.errorWithThrowable(TAG, "Exception while fetching download info: " + item.getUrl(), e);
                return false;

            } finally {
                // response stays null if connect threw, so disconnect runs only after a connection
                // was made.
                if (response != null) {
                    response.disconnect();
                }
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            onFetched(success);
        }

        protected void onFetched(Boolean result) {
            // Checked again on the main thread because the task can be cancelled, or the fetcher
            // collected, during the request.
            if (result && isActive()) {
                owner.get().addOrUpdate(item);
            }
        }

        /**
         * Rejects only when the MIME type maps to a known extension that is not media. A missing
         * MIME type, or one with no known extension, is allowed.
         */
        private boolean isAllowedMime(HttpResponse response) {
            String extension = null;
            String mime = response.getMimeType();

            if (mime != null) {
                extension = MimeTypes.getExtension(mime);
            }

            if (extension == null) {
                return true;
            }

            return FileTypeDetector.isMedia(extension);
        }

        private boolean isActive() {
            return !isCancelled() && owner.get() != null;
        }
    }
}
