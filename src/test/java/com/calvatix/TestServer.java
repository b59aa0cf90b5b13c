/*
 * Gives tests a real HTTP server on a free loopback port, plus a helper that runs Robolectric's
 * main looper while background threads finish. Tests fill bodies before or during a run, build
 * addresses with url, and read requests to count hits. Both collections are concurrent because the
 * server's threads write to them while the test thread reads.
 */
package com.calvatix;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** The tests' HTTP server on 127.0.0.1: serves the bodies put under a path, 404 elsewhere. */
public class TestServer implements AutoCloseable {
    public final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public TestServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Records the full URI, query included, so a test can count requests by a prefix such
            // as /check.
            requests.add(exchange.getRequestURI().toString());
            // The lookup uses the path alone, so any query still gets the body.
            byte[] body = bodies.get(exchange.getRequestURI().getPath());
            // -1 tells HttpServer that no body follows the 404; a zero-length array would instead
            // select chunked encoding.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        // The deadline is wall-clock time, since looper time only moves when idled.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idles first so main-thread callbacks posted by background work run before each
            // check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }
}
