package com.mivorio.dev844351.app981088;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

/**
 * Stand-in for the remote hosts the sample playlists name (the README lists it): a small HTTP
 * server on 127.0.0.1 that serves the files of one folder (remote tracks, downloads, the feed of
 * an expandable entry) and one live stream mount that loops a file of that folder at its bitrate.
 * Like a SHOUTcast v1 host it answers {@code /7.html} with the stream's status line
 * {@code current,status,peak,max,unique,bitrate,songtitle}, counting the listeners it really has.
 */
public final class LocalMediaServer {
    private final File root;
    private final String streamMount;
    private final File streamSource;
    private final int bitrateKbps;
    private final int maxListeners;
    private final Set<String> uniqueListeners = new HashSet<>();
    private int currentListeners;
    private int peakListeners;
    private HttpServer server;

    /**
     * @param streamMount path of the live stream, e.g. "/live"
     * @param streamSource file of root that the stream loops; its name is the song title
     */
    public LocalMediaServer(File root, String streamMount, String streamSource, int bitrateKbps, int maxListeners) {
        this.root = root;
        this.streamMount = streamMount;
        this.streamSource = new File(root, streamSource);
        this.bitrateKbps = bitrateKbps;
        this.maxListeners = maxListeners;
    }

    /** Starts on 127.0.0.1; port 0 takes a free one. */
    public LocalMediaServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 16);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "LocalMediaServer");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The URL of a path on this server, as the playlists write it. */
    public String url(String path) {
        return "http://localhost:" + getPort() + path;
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    public synchronized String statusLine() {
        String title = streamSource.getName().replaceFirst("\\.[^.]*$", "");
        return currentListeners + "," + (streamSource.isFile() ? 1 : 0) + "," + peakListeners + "," + maxListeners
                + "," + uniqueListeners.size() + "," + bitrateKbps + "," + title;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/7.html")) {
                byte[] body = ("<html><body>" + statusLine() + "</body></html>").getBytes(Charset.forName("UTF-8"));
                exchange.getResponseHeaders().set("Content-Type", "text/html");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } else if (path.equals(streamMount)) {
                stream(exchange);
            } else {
                serveFile(exchange, path);
            }
        } finally {
            exchange.close();
        }
    }

    private void serveFile(HttpExchange exchange, String path) throws IOException {
        File file = new File(root, path);
        if (path.contains("..") || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(200, head ? -1 : file.length());
        if (!head) {
            try (InputStream in = new FileInputStream(file)) {
                copy(in, exchange.getResponseBody(), Long.MAX_VALUE);
            }
        }
    }

    private void stream(HttpExchange exchange) throws IOException {
        String listener = exchange.getRemoteAddress().getAddress().getHostAddress() + ":" + exchange.getRemoteAddress().getPort();
        synchronized (this) {
            if (!streamSource.isFile() || currentListeners >= maxListeners) {
                exchange.sendResponseHeaders(503, -1);
                return;
            }
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            uniqueListeners.add(listener);
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", contentType(streamSource.getName()));
            exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrateKbps));
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            // one second of audio at the stream's bitrate, then a pause, until the listener hangs up
            long perSecond = bitrateKbps * 1000L / 8;
            while (true) {
                try (InputStream in = new FileInputStream(streamSource)) {
                    long sent;
                    do {
                        sent = copy(in, out, perSecond);
                        out.flush();
                        Thread.sleep(1000);
                    } while (sent == perSecond);
                }
            }
        } catch (IOException | InterruptedException hungUp) {
            // the listener left
        } finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }

    private static long copy(InputStream in, OutputStream out, long limit) throws IOException {
        byte[] buffer = new byte[8192];
        long total = 0;
        int n;
        while (total < limit && (n = in.read(buffer, 0, (int) Math.min(buffer.length, limit - total))) > 0) {
            out.write(buffer, 0, n);
            total += n;
        }
        return total;
    }

    private static String contentType(String name) {
        String lower = name.toLowerCase();
        if (lower.endsWith(".mp3")) return "audio/mpeg";
        if (lower.endsWith(".ogg")) return "audio/ogg";
        if (lower.endsWith(".wav")) return "audio/wav";
        if (lower.endsWith(".xml") || lower.endsWith(".rss")) return "application/rss+xml";
        if (lower.endsWith(".html")) return "text/html";
        return "application/octet-stream";
    }

    /** Runs the server for the README's start: {@code LocalMediaServer folder port}. */
    public static void main(String[] args) throws Exception {
        LocalMediaServer server = new LocalMediaServer(new File(args[0]), "/live", "live.mp3", 128, 32)
                .start(Integer.parseInt(args[1]));
        System.out.println("serving " + args[0] + " on " + server.url("/"));
        Thread.currentThread().join();
    }
}
