/*
 * Wraps the result of an HttpRequest in one of two states: an open HttpURLConnection, or a pending
 * Future from connectAsync that awaitConnection turns into a connection. Accessors that call
 * ensureConnected throw IOException until a connection exists; the others read the connection
 * directly. It also strips parameters from the Content-Type, parses Content-Length and unwraps
 * gzip bodies.
 */
package valnonix.apps.http;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.zip.GZIPInputStream;

import valnonix.apps.logging.Logger;

public class HttpResponse {
    private static final String TAG = "HttpResponse";

    private HttpURLConnection connection = null;
    private Future<HttpResponse> pendingConnection = null;

    public HttpResponse(HttpURLConnection connection) {
        this.connection = connection;
    }

    public HttpResponse(Future<HttpResponse> pendingConnection) {
        this.pendingConnection = pendingConnection;
    }

    public HttpURLConnection getConnection() throws IOException {
        ensureConnected();
        return connection;
    }

    public boolean isConnected() {
        return connection != null;
    }

    /**
     * Blocks until the async connect ends and takes its connection; later calls do nothing. A
     * cancelled task becomes InterruptedException, and a failed one rethrows the original cause,
     * such as the IOException from connect.
     */
    public void awaitConnection() throws Exception {
        try {
            if (pendingConnection != null) {
                connection = pendingConnection.get().getConnection();
                pendingConnection = null;
            }
        } catch (CancellationException e) {
            throw new InterruptedException();
        } catch (ExecutionException e) {
            throw (Exception) e.getCause();
        }
    }

    /**
     * Closes whichever state is held; cancel(true) interrupts a connect that is still running.
     * Errors are logged, not thrown, and afterwards isConnected is false.
     */
    public void disconnect() {
        try {
            if (connection != null) {
                connection.disconnect();
                connection = null;
            }
            if (pendingConnection != null) {
                pendingConnection.cancel(true);
                pendingConnection = null;
            }
        } catch (Exception e) {
            Logger.error(TAG, "Exception while disconnecting: " + e.getMessage());
        }
    }

    /**
     * Neither this nor getContentType checks for a connection, so call them only after isConnected
     * is true. The URL is that of the last hop opened, after any redirects.
     */
    public URL getUrl() {
        return connection.getURL();
    }

    public int getResponseCode() throws IOException {
        ensureConnected();
        return connection.getResponseCode();
    }

    public String getContentType() {
        return connection.getContentType();
    }

    /**
     * For example, text/html; charset=utf-8 gives text/html; a type without a semicolon is
     * returned whole.
     */
    public String getMimeType() {
        String contentType = getContentType();
        if (contentType == null) {
            return null;
        }
        int semicolon = contentType.indexOf(';');
        return (semicolon != -1) ? contentType.substring(0, semicolon) : contentType;
    }

    public boolean hasContentLength() {
        return isConnected() && connection.getHeaderField("Content-Length") != null;
    }

    /**
     * For example, a header of 1024 gives 1024; when not connected the result is -1.
     */
    public long getContentLength() {
        long length = -1;
        try {
            if (isConnected()) {
                length = Long.parseLong(connection.getHeaderField("Content-Length"));
            }
        } catch (Exception e) {
            // Missing or malformed header: length stays unknown
        }
        return length;
    }

    public InputStream getInputStream() throws IOException {
        ensureConnected();
        String contentEncoding = connection.getContentEncoding();
        // Exact, case-sensitive match on gzip; any other encoding is returned undecoded.
        return (contentEncoding != null && contentEncoding.equals("gzip"))
                ? new GZIPInputStream(connection.getInputStream())
                : connection.getInputStream();
    }

    private void ensureConnected() throws IOException {
        if (!isConnected()) {
            throw new IOException("Not connected");
        }
    }
}
