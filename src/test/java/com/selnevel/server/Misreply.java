/*
 * Puts a fixed reply in front of one path of the running test server. The handler counts each
 * request, waits the given delay, answers with the given code and JSON body, then closes the
 * exchange. The override stays until restore removes that path's context, so callers pair serve
 * with restore in a finally block.
 */
package com.selnevel.server;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Test helper: a reply the stand-in never gives (another shape, an error, or a late one), put in
 * front of one endpoint of the running server until {@link #restore}.
 */
public final class Misreply {
    private Misreply() {}

    /** Answers each request to path with code and body after delayMs; returns the count of requests. */
    public static AtomicInteger serve(StubServer server, String path, int code, String body, long delayMs) {
        AtomicInteger requests = new AtomicInteger();
        server.http.createContext("/" + path, exchange -> {
            requests.incrementAndGet();
            // Each exchange is answered on its own thread, so the delay passes without holding the
            // handler.
            new Thread(() -> {
                try {
                    Thread.sleep(delayMs);
                    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                    exchange.getResponseHeaders().set("Content-Type", "application/json");
                    exchange.sendResponseHeaders(code, bytes.length);
                    exchange.getResponseBody().write(bytes);
                } catch (Exception ignored) {
                    // The client gave up first.
                } finally {
                    exchange.close();
                }
            }).start();
        });
        return requests;
    }

    public static void restore(StubServer server, String path) {
        server.http.removeContext("/" + path);
    }
}
