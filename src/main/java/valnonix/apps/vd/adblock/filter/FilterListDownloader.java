/*
 * Fetches a filter list over HTTP on a background executor and hands the body text to a listener.
 * The request goes out through UserAgentRequest, and any status other than 200 becomes an
 * IOException. The body is read up to a size cap and the stream is closed in every case. Any
 * exception is logged and yields null, and then the listener is not called.
 */
package valnonix.apps.vd.adblock.filter;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import valnonix.apps.http.HttpResponse;
import valnonix.apps.io.StreamUtils;
import valnonix.apps.logging.Logger;
import valnonix.apps.vd.useragent.UserAgentRequest;

public class FilterListDownloader extends AsyncTask<Void, Void, Void> {

    private static final String logTag = "FilterListDownloader";

    private String url;
    private DownloadListener listener;

    public interface DownloadListener {
        void onDownloaded(String content);
    }


    public FilterListDownloader(String subscriptionUrl, DownloadListener listener) {
        this.url = subscriptionUrl;
        this.listener = listener;
    }


    @Override
    protected Void doInBackground(Void... voids) {
        String content = downloadContent(url);
        // The listener is invoked from doInBackground, so it runs on the background thread, not
        // the UI thread.
        if (content != null) listener.onDownloaded(content);
        return null;
    }

    private String downloadContent(String url) {
        InputStream input = null;
        try {
            input = openStream(url);
            return StreamUtils.readString(input, 3 * 1024 * 1024);  // 3 MB max
        } catch (Exception e) {
            Logger.errorWithThrowable(logTag, "Exception while loading filter list: " + url, e);
        } finally {
            // The close runs after both a successful read and a failure, and a failing close is
            // swallowed so the read result or null still comes back.
            if (input != null) try {
                input.close();
            } catch (IOException ignored) {
            }
        }
        return null;
    }

    private InputStream openStream(String url) throws IOException {
        HttpResponse httpResponse = new UserAgentRequest().setUrl(url).connect();
        if (httpResponse.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
            throw new IOException();
        }
        if (httpResponse.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException();
        }
        return httpResponse.getInputStream();
    }
}
