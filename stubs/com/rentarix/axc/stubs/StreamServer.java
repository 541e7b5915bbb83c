/*
 * Stand-in for a live stream server on this machine (for tests and the start command only; the
 * app never runs it). It serves a stream (/stream: an audio file sent over and over), a playlist
 * file that lists it (/live.pls) and its status page (/7.html: current listeners, status, peak
 * listeners, max listeners, unique listeners, bitrate and song title), computed from its own
 * state.
 */
package com.rentarix.axc.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

/**
 * Each /stream request raises the listener count and peak and records the client's host address,
 * then writes the whole audio file repeatedly for up to 60 seconds, sleeping length×8/32 ms per
 * pass (a 4000-byte file waits 1000 ms); a failed write ends it early, and the count drops
 * afterwards. Handler threads share these counters under the instance lock, and the status field
 * is fixed at 1.
 */
public final class StreamServer {
    private static final int MAX_LISTENERS = 32;
    private static final int BITRATE = 32;
    private static final long MAX_STREAM_MILLIS = 60000;

    private final HttpServer server;
    private final byte[] audio;
    private final String songTitle;
    private final Set<String> uniqueListeners = new HashSet<>();
    private int listeners;
    private int peakListeners;

    public StreamServer(int port, String audioFile, String songTitle) throws IOException {
        this.audio = Files.readAllBytes(Paths.get(audioFile));
        this.songTitle = songTitle;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stream-server");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/live.pls", this::playlist);
        server.createContext("/stream", this::stream);
        server.createContext("/7.html", this::status);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void playlist(HttpExchange exchange) throws IOException {
        String url = "http://localhost:" + server.getAddress().getPort() + "/stream";
        send(exchange, "audio/x-scpls", "[playlist]\nNumberOfEntries=1\nFile1=" + url + "\nTitle1=Local Radio\nLength1=-1\nVersion=2\n");
    }

    private synchronized String statusLine() {
        return listeners + ",1," + peakListeners + "," + MAX_LISTENERS + "," + uniqueListeners.size() + "," + BITRATE + "," + songTitle;
    }

    private void status(HttpExchange exchange) throws IOException {
        send(exchange, "text/html", "<html><body>" + statusLine() + "</body></html>");
    }

    private void stream(HttpExchange exchange) throws IOException {
        synchronized (this) {
            listeners++;
            peakListeners = Math.max(peakListeners, listeners);
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
        exchange.sendResponseHeaders(200, 0);
        long end = System.currentTimeMillis() + MAX_STREAM_MILLIS;
        try (OutputStream out = exchange.getResponseBody()) {
            while (System.currentTimeMillis() < end) {
                out.write(audio);
                out.flush();
                Thread.sleep(audio.length * 8L / BITRATE);
            }
        } catch (IOException | InterruptedException e) {
            // The listener has gone
        } finally {
            synchronized (this) {
                listeners--;
            }
        }
    }

    private static void send(HttpExchange exchange, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
