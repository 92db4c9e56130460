/*
 * Builds and opens HTTP connections through HttpURLConnection. Fluent setters store the method,
 * URL, encoding, user agent, cache and byte-range options. connect opens the connection with those
 * settings, WebView cookies and 10-second timeouts, then follows up to five redirects by hand.
 * connectAsync runs the same connect on a shared thread pool and returns an HttpResponse wrapping
 * the Future. A URL must be set before either connect call; every other option has a constructor
 * default.
 */
package valnonix.apps.http;

import android.webkit.CookieManager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import valnonix.apps.logging.Logger;

public class HttpRequest {
    private static final String TAG = "HttpRequest";
    /**
     * Cached pool shared by all instances; threads are created as async requests arrive and reused
     * when idle.
     */
    private static ExecutorService executor = Executors.newCachedThreadPool();

    private String method;
    private URL url;
    private String acceptEncoding;
    private String userAgent;
    /**
     * Set to true in the constructor and changed by no setter. It feeds both the connection's own
     * redirect handling and the manual loop in followRedirects.
     */
    private boolean followRedirects;
    private boolean useCaches;
    /**
     * -1 means unset for both range ends.
     */
    private long rangeStart;
    private long rangeEnd;

    /**
     * Defaults: GET, gzip preferred over identity, no User-Agent header (empty string), caching
     * on, no range.
     */
    public HttpRequest() {
        method = "GET";
        acceptEncoding = "gzip;q=1.0, identity;q=0.5";
        userAgent = "";
        followRedirects = true;
        useCaches = true;
        rangeStart = -1;
        rangeEnd = -1;
    }

    public HttpRequest setUrl(String url) throws MalformedURLException {
        return setUrl(new URL(url));
    }

    public HttpRequest setUrl(URL url) {
        this.url = url;
        return this;
    }

    public HttpRequest setMethod(String method) {
        this.method = method;
        return this;
    }

    public HttpRequest setAcceptEncoding(String acceptEncoding) {
        this.acceptEncoding = acceptEncoding;
        return this;
    }

    public HttpRequest setUserAgent(String userAgent) {
        this.userAgent = userAgent;
        return this;
    }

    public HttpRequest setUseCaches(boolean useCaches) {
        this.useCaches = useCaches;
        return this;
    }

    public HttpRequest setRangeStart(long rangeStart) {
        this.rangeStart = rangeStart;
        return this;
    }

    /**
     * Setting only the end sends no Range header, since configureConnection checks rangeStart
     * alone.
     */
    public HttpRequest setRangeEnd(long rangeEnd) {
        this.rangeEnd = rangeEnd;
        return this;
    }

    public HttpRequest setRange(long rangeStart, long rangeEnd) {
        setRangeStart(rangeStart);
        setRangeEnd(rangeEnd);
        return this;
    }

    /**
     * Blocks through connecting, any redirects and reading the response code, which
     * isRedirectResponse needs.
     */
    public HttpResponse connect() throws IOException {
        checkUrlSet();
        return new HttpResponse(openConnection(url, 0));
    }

    /**
     * The URL check runs on the caller's thread, so a missing URL fails at once. The task calls
     * connect later and reads the builder's fields when it runs; its exceptions surface from
     * HttpResponse.awaitConnection.
     */
    public HttpResponse connectAsync() throws IOException {
        checkUrlSet();
        Future<HttpResponse> response = executor.submit(new Callable<HttpResponse>() {
            @Override
            public HttpResponse call() throws Exception {
                return connect();
            }
        });
        return new HttpResponse(response);
    }

    /**
     * Each hop opens a fresh connection and reapplies all settings, so the method, headers, range
     * and cookies for the new URL go with every redirect.
     */
    private HttpURLConnection openConnection(URL url, int depth) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        configureConnection(connection);
        connection.connect();
        return followRedirects(connection, depth);
    }

    private void configureConnection(HttpURLConnection connection) throws IOException {
        final int TIMEOUT_MS = 10000;

        connection.setRequestMethod(this.method);
        connection.setUseCaches(useCaches);
        connection.setInstanceFollowRedirects(followRedirects);
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);

        // An empty user agent leaves the header unset here; a null one would throw
        // NullPointerException at isEmpty.
        if (!userAgent.isEmpty()) {
            connection.setRequestProperty("User-Agent", userAgent);
        }

        // HttpResponse.getInputStream unzips the body when the server answers with gzip encoding.
        connection.setRequestProperty("Accept-Encoding", acceptEncoding);
        if (rangeStart != -1) {
            connection.setRequestProperty("Range", buildRangeHeader());
        }

        String cookies = getCookies(connection);
        if (cookies != null) {
            connection.setRequestProperty("Cookie", cookies);
        }
    }

    /**
     * Only called with rangeStart set. For example, 0 and 499 give bytes=0-499, while 100 with no
     * end gives the open range bytes=100-.
     */
    private String buildRangeHeader() {
        String range = "bytes=";
        range += rangeStart != -1 ? rangeStart : 0;
        range += "-";
        range += rangeEnd != -1 ? rangeEnd : "";
        return range;
    }

    /**
     * Reads the cookies stored in the WebView CookieManager for this URL; it returns null when
     * there are none, and then no Cookie header is set.
     */
    private String getCookies(HttpURLConnection connection) {
        return CookieManager.getInstance().getCookie(connection.getURL().toString());
    }

    /**
     * With instance redirects on, HttpURLConnection follows same-protocol redirects itself.
     * Redirect codes still seen here, such as a switch between http and https, are followed
     * manually. depth counts manual hops, and at 5 the redirect response is returned unfollowed.
     */
    private HttpURLConnection followRedirects(final HttpURLConnection connection, int depth) throws IOException {
        final int MAX_REDIRECTS = 5;

        if (connection.getInstanceFollowRedirects() && depth < MAX_REDIRECTS && isRedirectResponse(connection)) {
            depth++;
            // A missing Location header makes new URL throw MalformedURLException, which is an
            // IOException.
            String redirectUrl = connection.getHeaderField("Location");
            Logger.debug(TAG, "Redirect: " + url + " ===> " + redirectUrl + ". Count == " + depth);
            // The current hop is closed before the next one is opened.
            connection.disconnect();
            return openConnection(new URL(redirectUrl), depth);
        }
        return connection;
    }

    /**
     * getResponseCode sends the request and reads the status line if that has not happened yet.
     * 307 is a literal because HttpURLConnection has no constant for it.
     */
    private boolean isRedirectResponse(HttpURLConnection connection) throws IOException {
        int responseCode = connection.getResponseCode();
        return responseCode == HttpURLConnection.HTTP_MOVED_PERM
                || responseCode == HttpURLConnection.HTTP_MOVED_TEMP
                || responseCode == HttpURLConnection.HTTP_SEE_OTHER
                || responseCode == 307;
    }

    private void checkUrlSet() throws IOException {
        if (url == null) {
            throw new IOException("Url not set");
        }
    }
}
