/*
 * Serves test audio over HTTP on loopback at the port the playlist URLs name. One root handler
 * picks each response from the request path: the HTML page, the slow chunked stream, a stub copied
 * with its exact length, or 404. The constructor starts the server and close() stops it, so tests
 * open it with try-with-resources around the taps that download.
 */
package com.valdedex.bestsongnissasabyan;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Executors;

/**
 * The songs' server for the tests, on loopback: /NAME.wav serves stubs/NAME.wav, /page.html an
 * HTML page, /slow.wav a body that takes seconds to arrive.
 */
final class SongServer implements AutoCloseable {

    private final HttpServer server;

    SongServer(int port) throws IOException {
        // Backlog 0 takes the system default, and create throws if the port is already bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            // Drops the leading slash, so /a.wav is looked up as stubs/a.wav relative to the
            // working directory.
            String name = exchange.getRequestURI().getPath().substring(1);
            Path file = Paths.get("stubs", name);
            try (OutputStream body = exchange.getResponseBody()) {
                if (name.equals("page.html")) {
                    exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                    // Length 0 sends the body chunked, with no set length.
                    exchange.sendResponseHeaders(200, 0);
                    body.write("<html><body>Not a song</body></html>".getBytes("UTF-8"));
                } else if (name.equals("slow.wav")) {
                    exchange.getResponseHeaders().set("Content-Type", "audio/wav");
                    exchange.sendResponseHeaders(200, 0);
                    // 500 flushed chunks of 1024 zero bytes with 10 ms pauses: 512,000 bytes over
                    // at least 5 seconds.
                    for (int i = 0; i < 500; i++) {
                        body.write(new byte[1024]);
                        body.flush();
                        Thread.sleep(10);
                    }
                } else if (Files.exists(file)) {
                    exchange.getResponseHeaders().set("Content-Type", "audio/wav");
                    exchange.sendResponseHeaders(200, Files.size(file));
                    Files.copy(file, body);
                } else {
                    // Length -1 sends the 404 with no body.
                    exchange.sendResponseHeaders(404, -1);
                }
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
        });
        // Daemon threads, so a handler still writing cannot keep the JVM running.
        server.setExecutor(Executors.newCachedThreadPool(work -> {
            Thread thread = new Thread(work);
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
    }

    String url(String name) {
        // The bound port, which differs from the one given only when that was 0.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    @Override
    public void close() {
        // Delay 0 stops without waiting for exchanges still in progress.
        server.stop(0);
    }
}
