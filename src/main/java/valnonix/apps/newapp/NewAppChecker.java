/*
 * Checks a remote address for a notice about a newer app and keeps the advertised link in a
 * private preferences file, which also records whether the dialog was shown. checkForNewApp starts
 * a background fetch only when the device is online, no link is stored yet and the throttle allows
 * it. The fetch reads only the first line of an HTTP 200 response and validates it. On success the
 * main-thread callback saves the link, after which hasNewApp returns true and later checks stop.
 */
package valnonix.apps.newapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.StringTokenizer;

import valnonix.apps.http.HttpRequest;
import valnonix.apps.http.HttpResponse;
import valnonix.apps.logging.Logger;
import valnonix.apps.network.NetworkStatus;
import valnonix.apps.a.throttle.TimeThrottle;
import valnonix.apps.a.uri.UrlUtils;

public class NewAppChecker {
    private String url;
    private SharedPreferences prefs;
    private NetworkStatus connectivity;
    private TimeThrottle checkTimer;
    private static final String TAG = "NewAppChecker";

    public NewAppChecker(Context context, String url) {
        this.url = url;
        this.prefs = context.getSharedPreferences("NewAppNotification", Context.MODE_PRIVATE);
        this.checkTimer = new TimeThrottle(context, "NewAppNotification", "NEW_APP_LAST_CHECK_TIME_KEY", 259200L);
        this.connectivity = new NetworkStatus(context);
    }

    /**
     * Whether the URL key exists decides the result, not the value stored under it.
     */
    public boolean hasNewApp() {
        return hasStoredUrl();
    }

    public boolean isDialogShown() {
        return prefs.getBoolean("NEW_APP_DIALOG_SHOWN_KEY", false);
    }

    public void markDialogShown() {
        prefs.edit().putBoolean("NEW_APP_DIALOG_SHOWN_KEY", true).apply();
    }

    /**
     * Returns an empty string until a link has been saved, so callers check hasNewApp first.
     */
    public String getNewAppUrl() {
        return prefs.getString("NEW_APP_URL_KEY", "");
    }

    public void checkForNewApp() {
        if (connectivity.isOnline() && !hasStoredUrl() && checkTimer.isIntervalElapsed()) {
            // The attempt is marked before the task starts, so the throttle records it whether or
            // not the fetch later succeeds.
            checkTimer.markNow();
            UrlFetchTask urlFetchTask = new UrlFetchTask(prefs, url);
            // THREAD_POOL_EXECUTOR runs the fetch in parallel instead of queuing it behind other
            // AsyncTasks on the default serial executor.
            urlFetchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private boolean hasStoredUrl() {
        return prefs.contains("NEW_APP_URL_KEY");
    }

    private static class UrlFetchTask extends AsyncTask<Void, Void, String> {
        private String url;
        private SharedPreferences prefs;

        public UrlFetchTask(SharedPreferences prefs, String url) {
            this.prefs = prefs;
            this.url = url;
        }

        @Override
        protected String doInBackground(Void... voids) {
            return fetchUrl(voids);
        }

        @Override
        protected void onPostExecute(String url) {
            handleResult(url);
        }

        /**
         * Every failure path returns null: a non-200 status, an empty body, a line that fails
         * validation, or any exception.
         */
        protected String fetchUrl(Void... params) {
            try {
                InputStream stream = openStream();
                if (stream == null) {
                    return null;
                }

                String line = readFirstLine(stream);
                if (line == null) {
                    return null;
                }

                String result = parseUrl(line);
                if (result == null) {
                    Logger.error(TAG, "New app notification is invalid: " + line);
                }

                return result;
            } catch (Exception e) {
                Logger.errorWithThrowable(TAG, "Exception while checking for new app", e);
            }
            return null;
        }

        /**
         * Runs on the main thread through onPostExecute. A null result leaves the preferences
         * untouched, so the next permitted check can try again.
         */
        protected void handleResult(String url) {
            if (url != null) {
                saveUrl(url);
            }
        }

        private InputStream openStream() throws IOException {
            HttpResponse response = new HttpRequest().setUrl(url).setUseCaches(false).connect();
            return response.getResponseCode() == HttpURLConnection.HTTP_OK ? response.getInputStream() : null;
        }

        private String readFirstLine(InputStream input) throws IOException {
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(input));
                return reader.readLine();
            } finally {
                // Closes the stream on every path, so the caller must not reuse it. Close errors
                // are ignored.
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                    }
                }
            }
        }

        // Expects "<key> <url>"; returns the url only if the key matches and the url is usable.
        private String parseUrl(String line) throws Exception {
            StringTokenizer st = new StringTokenizer(line, " ");
            final String key = "deadbeef";
            String result = "";

            String value = st.nextToken();
            result = st.nextToken();

            // The key comparison is exact and case-sensitive. The URL must also be an http(s) or
            // market link according to UrlUtils.
            if (!value.equals(key) || !isValidToken(result)) {
                result = null;
            }
            return result;
        }

        private boolean isValidToken(String token) {
            return UrlUtils.isHttpOrHttps(token) || UrlUtils.isMarket(token);
        }

        private void saveUrl(String url) {
            prefs.edit().putString("NEW_APP_URL_KEY", url).apply();
        }
    }
}
