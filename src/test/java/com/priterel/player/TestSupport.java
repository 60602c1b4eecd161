/*
 * Test helpers for the player: a local HTTP origin whose replies are set per path, a WebView
 * shadow that keeps every evaluated script, silent MP3 bytes of a chosen length, and a loop that
 * drives the main looper until a condition holds. Tests set bodies, statuses and gates on an
 * Origin, point the app at url(path), then use waitUntil with count or the script log to check
 * what happened.
 */
package com.priterel.player;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** An origin on 127.0.0.1, the scripts sent to WebViews, and waiting on the main looper. */
final class TestSupport {
    private TestSupport() { }

    static final class Origin implements AutoCloseable {
        final HttpServer server;
        final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
        final Map<String, Integer> statuses = new ConcurrentHashMap<>();
        final Map<String, AtomicInteger> requests = new ConcurrentHashMap<>();
        /** Paths whose replies wait until their latch opens. */
        final Map<String, CountDownLatch> gates = new ConcurrentHashMap<>();

        Origin() throws IOException {
            // Port 0 lets the system pick a free port, which url reads back after binding.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                // The count rises before any gate wait, so a test can see that a request arrived
                // while its reply is still held.
                requests.computeIfAbsent(path, key -> new AtomicInteger()).incrementAndGet();
                CountDownLatch gate = gates.get(path);
                try { if (gate != null) gate.await(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
                byte[] body = bodies.getOrDefault(path, new byte[0]);
                // An explicit status wins; otherwise a path with a body gets 200 and an unknown
                // path gets 404.
                int status = statuses.getOrDefault(path, bodies.containsKey(path) ? 200 : 404);
                // A length of -1 tells HttpServer that no body follows, which an empty body needs.
                exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
                try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
            });
            server.start();
        }

        Origin serve(String path, String body) { return serve(path, body.getBytes(StandardCharsets.UTF_8)); }
        /**
         * Removing the status undoes an earlier fail, so the path goes back to 200.
         */
        Origin serve(String path, byte[] body) { bodies.put(path, body); statuses.remove(path); return this; }
        Origin fail(String path, int status) { statuses.put(path, status); return this; }
        int count(String path) { AtomicInteger n = requests.get(path); return n == null ? 0 : n.get(); }
        String url(String path) { return "http://127.0.0.1:" + server.getAddress().getPort() + path; }
        @Override public void close() { server.stop(0); }
    }

    /** Records every script that the app sends to a WebView. */
    @Implements(WebView.class)
    public static class ScriptLog extends ShadowWebView {
        /**
         * Static, so it collects scripts from every shadowed WebView and keeps them across calls.
         */
        static final List<String> scripts = new ArrayList<>();

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            // Calling the parent keeps the normal shadow behaviour, so logging adds to evaluation
            // rather than replacing it.
            super.evaluateJavascript(script, callback);
        }
    }

    /** Silent MPEG-2.5 layer III, 8 kbit/s mono at 8 kHz: 72-byte frames of 72 ms each. */
    static byte[] mp3(int seconds) {
        // Integer division drops the remainder: mp3(1) gives 13 frames, 936 bytes, about 936 ms.
        int frames = seconds * 1000 / 72;
        byte[] data = new byte[frames * 72];
        for (int i = 0; i < frames; i++) {
            // Only the 4-byte header of each frame is set; the other 68 bytes stay zero.
            data[i * 72] = (byte) 0xFF; data[i * 72 + 1] = (byte) 0xE3;
            data[i * 72 + 2] = 0x18; data[i * 72 + 3] = (byte) 0xC0;
        }
        return data;
    }

    /** Runs the main looper, a little fake time at a time, until the condition holds. */
    static void waitUntil(BooleanSupplier condition) {
        // The deadline is real time, so a condition that never holds fails after 15 seconds.
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // The short real sleep gives the Origin's server threads time to answer between looper
            // steps.
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }
}
