// Stand-in for the song server: the web host the app's remote tracks and live stream come from
// (http://localhost:8765/...), with the stream's classic status page /7.html.
package com.ixdaren.selenagomezsongsoffline.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A small HTTP server on 127.0.0.1: /remote_song.wav (a song), /live (the live stream), /7.html
 * (the stream's status, figures from this server's own state) and /page.html (an html page).
 * Tests flip statusPageFailing and slowDownloads.
 */
public class SongHost {

    public static final int PORT = 8765;

    /** When true /7.html answers 500. */
    public volatile boolean statusPageFailing;
    /** When true the song goes out in small chunks with short pauses. */
    public volatile boolean slowDownloads;
    /** The stream's song title on the status page. */
    public volatile String songTitle = "Live Song";
    /** The stream's listener capacity on the status page. */
    public volatile int maxListeners = 32;

    private final int port;
    private final Path data = Paths.get(System.getProperty("user.dir"), "stubs", "host", "data");
    private HttpServer server;
    private ExecutorService executor;
    // live requests in progress, the most at once, and all served so far
    private int currentListeners;
    private int peakListeners;
    private int uniqueListeners;

    public SongHost(int port) {
        this.port = port;
    }

    public void start() throws IOException {
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", this.port), 0);
        this.executor = Executors.newCachedThreadPool();
        this.server.setExecutor(this.executor);
        this.server.createContext("/", this::handle);
        this.server.start();
    }

    public void stop() {
        this.server.stop(0);
        this.executor.shutdownNow();
    }

    public String url(String path) {
        return "http://localhost:" + this.port + path;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            switch (exchange.getRequestURI().getPath()) {
                case "/remote_song.wav":
                    send(exchange, 200, "audio/wav", Files.readAllBytes(this.data.resolve("remote_song.wav")), this.slowDownloads);
                    break;
                case "/live":
                    serveLive(exchange);
                    break;
                case "/7.html":
                    if (this.statusPageFailing)
                        send(exchange, 500, "text/html", "<html><body>Internal Server Error</body></html>".getBytes(StandardCharsets.UTF_8), false);
                    else
                        send(exchange, 200, "text/html", statusPage().getBytes(StandardCharsets.UTF_8), false);
                    break;
                case "/page.html":
                    send(exchange, 200, "text/html", "<html><body><p>Not a song.</p></body></html>".getBytes(StandardCharsets.UTF_8), false);
                    break;
                default:
                    send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8), false);
            }
        } finally {
            exchange.close();
        }
    }

    private void serveLive(HttpExchange exchange) throws IOException {
        synchronized (this) {
            this.currentListeners++;
            this.uniqueListeners++;
            this.peakListeners = Math.max(this.peakListeners, this.currentListeners);
        }
        try {
            send(exchange, 200, "audio/wav", Files.readAllBytes(this.data.resolve("live.wav")), false);
        } finally {
            synchronized (this) {
                this.currentListeners--;
            }
        }
    }

    /**
     * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE
     */
    private synchronized String statusPage() throws IOException {
        Path live = this.data.resolve("live.wav");
        boolean available = Files.isReadable(live);
        int bitrate = available ? byteRate(live) * 8 / 1000 : 0;
        return "<html><body>" + this.currentListeners + "," + (available ? 1 : 0) + "," + this.peakListeners + ","
                + this.maxListeners + "," + this.uniqueListeners + "," + bitrate + "," + this.songTitle + "</body></html>";
    }

    /** The byte rate field of a canonical WAV header (little-endian int at offset 28). */
    private static int byteRate(Path wav) throws IOException {
        byte[] b = Files.readAllBytes(wav);
        return (b[28] & 0xff) | ((b[29] & 0xff) << 8) | ((b[30] & 0xff) << 16) | ((b[31] & 0xff) << 24);
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body, boolean slow) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            exchange.sendResponseHeaders(code, -1);
            return;
        }
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        int chunk = slow ? 1024 : body.length;
        for (int i = 0; i < body.length; i += chunk) {
            out.write(body, i, Math.min(chunk, body.length - i));
            if (slow) {
                out.flush();
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
        out.flush();
    }
}
