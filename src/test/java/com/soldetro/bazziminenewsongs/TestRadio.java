/*
 * Serves fixed bodies over HTTP on loopback port 8765. Because the port is fixed, only one
 * instance can be open at a time, and the constructor throws IOException if the port is taken.
 * Request counts sit in a concurrent map because handlers run on server threads while tests call
 * count.
 */
package com.soldetro.bazziminenewsongs;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

// what a test serves on loopback at the port that the playlist arrays name; counts the requests
final class TestRadio implements AutoCloseable {
    static final String STREAM = "http://localhost:8765/stream";
    static final String REMOTE = "http://localhost:8765/remote.wav";
    final Map<String, AtomicInteger> requests = new ConcurrentHashMap<>();
    /**
     * Volatile, since a server thread reads the value a test sets; with 0, both halves go out back
     * to back.
     */
    volatile long delayMillis;
    private final HttpServer server;

    TestRadio() throws IOException {
        // A backlog of 0 asks for the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8765), 0);
        serve("/radio.pls", "audio/x-scpls", "[playlist]\nNumberOfEntries=1\nFile1=" + STREAM + "\nTitle1=Live\n");
        serve("/7.html", "text/html", "<html><body>3,1,5,100,2,128,Song, with comma</body></html>");
        serve("/remote.wav", "audio/wav", "RIFF-not-really-audio");
        serve("/page.wav", "text/html", "<html>not audio</html>");
        server.start();
    }

    void serve(String path, String type, String body) {
        server.createContext(path, exchange -> {
            requests.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", type);
            // The full length is declared up front, so the client knows where the body ends even
            // across the pause.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // half of the body at once, the rest after delayMillis
                out.write(bytes, 0, bytes.length / 2);
                out.flush();
                Thread.sleep(delayMillis);
                out.write(bytes, bytes.length / 2, bytes.length - bytes.length / 2);
            } catch (InterruptedException e) {
                // If interrupted, the second half is never written and the interrupt flag is set
                // again, so the client gets a short body.
                Thread.currentThread().interrupt();
            }
        });
    }

    int count(String path) {
        AtomicInteger count = requests.get(path);
        return null == count ? 0 : count.get();
    }

    @Override
    public void close() {
        // Stopping with 0 closes the server at once. A test may call this itself to take the
        // server down; the @After call then runs on a server that is already stopped.
        server.stop(0);
    }
}
