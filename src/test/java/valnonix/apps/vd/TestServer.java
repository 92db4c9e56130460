package valnonix.apps.vd;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Loopback HTTP server for the tests: serves the bytes given for a path (GET and HEAD), with
 * Range support when asked, extra headers, or a fixed error status; any other path gets 404.
 */
public class TestServer implements AutoCloseable {
    /**
     * Matches one range of the form "bytes=from-" or "bytes=from-to"; suffix ranges such as
     * "bytes=-500" or several ranges do not match and get the whole body with 200.
     */
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    public static class Response {
        public byte[] body = new byte[0];
        public String contentType = "application/octet-stream";
        /**
         * When false, any Range header is ignored and the full body is sent with 200.
         */
        public boolean ranges;
        /**
         * Any other value makes answer send only that status, ignoring body, type and headers.
         */
        public int status = 200;
        /**
         * Set after Content-Type, so an entry for Content-Type here replaces it.
         */
        public final Map<String, String> headers = new HashMap<>();
        /** When set, a GET body stops after its first half until this opens (a download in progress). */
        public volatile CountDownLatch hold;
        /** With hold: once it opens, the connection drops instead of sending the second half. */
        public volatile boolean cut;
        /** When set, a request waits (at most 20 s) until this opens before it is answered. */
        public volatile CountDownLatch gate;
    }

    private final HttpServer server;
    /**
     * Written by test threads and read by server threads, hence concurrent maps.
     */
    private final Map<String, Response> responses = new ConcurrentHashMap<>();
    /**
     * Each request is counted twice, under its bare path and under "METHOD path".
     */
    private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();

    public TestServer() throws IOException {
        // Port 0 lets the system pick a free port, which url reads back; a backlog of 0 means the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        // A cached pool gives every request its own thread, so one blocked on hold or gate does
        // not stall others.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /**
     * The path is appended as given, so it should start with "/".
     */
    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Replaces any earlier response for the same path and returns the stored object, so the caller
     * can change status, headers or latches on it afterwards.
     */
    public Response serve(String path, byte[] body, String contentType, boolean ranges) {
        Response response = new Response();
        response.body = body;
        response.contentType = contentType;
        response.ranges = ranges;
        responses.put(path, response);
        return response;
    }

    public Response serve(String path, String text) {
        return serve(path, text.getBytes(StandardCharsets.UTF_8), "text/plain; charset=utf-8", false);
    }

    /**
     * Only a status other than 200 is sent as an error; 200 here would serve an empty body.
     */
    public Response fail(String path, int status) {
        Response response = serve(path, new byte[0], "text/plain", false);
        response.status = status;
        return response;
    }

    /** How many requests (GET or HEAD) reached the path; "HEAD /path" counts one method only. */
    public int hits(String path) {
        AtomicInteger count = hits.get(path);
        return count == null ? 0 : count.get();
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        // Counted before the lookup, so requests to unregistered paths are counted too.
        hits.computeIfAbsent(path, k -> new AtomicInteger()).incrementAndGet();
        hits.computeIfAbsent(exchange.getRequestMethod() + " " + path, k -> new AtomicInteger())
                .incrementAndGet();
        Response response = responses.get(path);
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        CountDownLatch gate = response == null ? null : response.gate;
        if (gate != null) {
            try {
                // Ends after 20 seconds or on an interrupt, keeping the interrupt flag set; either
                // way the request is then answered.
                gate.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if (response == null || response.status != 200) {
            // A length of -1 means no body is sent.
            exchange.sendResponseHeaders(response == null ? 404 : response.status, -1);
            exchange.close();
            return;
        }
        byte[] body = response.body;
        int status = 200;
        exchange.getResponseHeaders().set("Content-Type", response.contentType);
        for (Map.Entry<String, String> header : response.headers.entrySet()) {
            exchange.getResponseHeaders().set(header.getKey(), header.getValue());
        }
        if (response.ranges) {
            exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
            String range = exchange.getRequestHeaders().getFirst("Range");
            Matcher matcher = range == null ? null : RANGE.matcher(range);
            if (matcher != null && matcher.matches()) {
                int from = Integer.parseInt(matcher.group(1));
                // An open end, or one past the body, is clamped to the last byte. Example: a
                // 10-byte body and "bytes=4-" give to = 9, a 6-byte part and "Content-Range: bytes
                // 4-9/10".
                int to = matcher.group(2).isEmpty() ? body.length - 1
                        : Math.min(Integer.parseInt(matcher.group(2)), body.length - 1);
                exchange.getResponseHeaders().set("Content-Range",
                        "bytes " + from + "-" + to + "/" + response.body.length);
                // Math.max keeps the part length from going negative when from lies after to.
                byte[] part = new byte[Math.max(0, to - from + 1)];
                System.arraycopy(response.body, from, part, 0, part.length);
                body = part;
                status = 206;
            }
        }
        if (head) {
            // HEAD reports the length a GET would send, then -1 tells the server no body follows.
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            exchange.sendResponseHeaders(status, -1);
        } else {
            // An empty body goes out with -1, since a length of 0 means a chunked body for
            // HttpExchange.
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                CountDownLatch hold = response.hold;
                // Example: a 10-byte body with hold sends bytes 0 to 4, waits, then bytes 5 to 9;
                // without hold half is 0 and one write sends everything.
                int half = hold != null ? body.length / 2 : 0;
                if (hold != null) {
                    out.write(body, 0, half);
                    out.flush();
                    try {
                        hold.await();
                    } catch (InterruptedException e) {
                        // The stream is closed on the way out with only the first half sent.
                        return;
                    }
                    if (response.cut) {
                        // Leaves handle with the body short, so the client sees the transfer end
                        // early.
                        throw new IOException("connection dropped");
                    }
                }
                out.write(body, half, body.length - half);
            }
        }
        exchange.close();
    }

    @Override
    public void close() {
        // A delay of 0 stops at once, without waiting for exchanges in progress.
        server.stop(0);
    }
}
