/*
 * Runs the JDK HttpServer on loopback port 80 for a test. answer registers a status and body per
 * request path, every request is recorded in arrival order, and count and last query those
 * records. A body that is a byte array is sent as is; any other object is sent as the UTF-8 text
 * of its toString, and a path with no answer gets 404. waitFor goes with it: it drives
 * Robolectric's paused main looper in small steps while the server's threads answer the app.
 */
package com.valtelin.geodost;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app server inside a test: answers app.example and portal.example (pointed at 127.0.0.1 by
 * the hosts file) on port 80 with the bodies a test sets per path, and keeps every request.
 */
public class Feeds implements AutoCloseable {
    /**
     * One recorded request. query is the raw, undecoded query string, null when there is none, and
     * time is stamped when the handler creates the record.
     */
    public static class Request {
        public String method, path, query, contentType;
        public byte[] body;
        public final long time = System.currentTimeMillis();

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    /**
     * Copy-on-write, so tests can iterate while the server thread appends.
     */
    public final List<Request> requests = new CopyOnWriteArrayList<>();
    /**
     * Path to {status, body}. A concurrent map, because tests replace answers while the server
     * thread reads them.
     */
    private final Map<String, Object[]> answers = new ConcurrentHashMap<>();
    private final HttpServer server;

    public Feeds() throws IOException {
        // Backlog 0 leaves the queue length to the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/", exchange -> {
            Request request = new Request();
            request.method = exchange.getRequestMethod();
            // Only the path picks an answer; query and host are ignored.
            request.path = exchange.getRequestURI().getPath();
            request.query = exchange.getRequestURI().getRawQuery();
            request.contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            request.body = readAll(exchange.getRequestBody());
            requests.add(request);
            // Looked up per request, so an answer set mid-test applies to the next request.
            Object[] answer = answers.getOrDefault(request.path, new Object[]{404, "not found"});
            byte[] body = answer[1] instanceof byte[] ? (byte[]) answer[1] : answer[1].toString().getBytes(StandardCharsets.UTF_8);
            // The exact byte count is sent as the content length before the body.
            exchange.sendResponseHeaders((Integer) answer[0], body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /**
     * Returns this so calls chain; a second call for the same path replaces the earlier answer.
     */
    public Feeds answer(String path, int code, Object body) {
        answers.put(path, new Object[]{code, body});
        return this;
    }

    public Feeds answer(String path, Object body) {
        return answer(path, 200, body);
    }

    public long count(String path) {
        return requests.stream().filter(r -> r.path.equals(path)).count();
    }

    /**
     * Scans all requests so the latest match wins; returns null if the path was never requested.
     */
    public Request last(String path) {
        Request found = null;
        for (Request r : requests) if (r.path.equals(path)) found = r;
        return found;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    /** Runs the paused main looper, delayed posts included, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        // Twenty seconds of wall-clock time, after which the test fails.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            // Each round advances the looper clock 10 ms, running due and delayed posts, then
            // sleeps 5 ms of real time so background and server threads make progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
