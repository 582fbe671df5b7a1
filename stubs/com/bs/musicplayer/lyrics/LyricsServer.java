// Stand-in for the online lyrics service the app asks for lyrics (it can't be had here), for tests
// and runs only: a small HTTP server on this machine that answers from a folder of text files.
// GET /lyrics?artist=A&title=T answers (200, text/plain; charset=utf-8) the content of the file
// "A - T.txt" in the folder (name matched ignoring case), or NO_LYRICS when there is none;
// without artist or title it answers 400. Point the app at it with LyricsFetcher.KEY_LYRICS_URL
// (or the "lyrics.url" system property); by default both use port LyricsFetcher.DEFAULT_PORT.
package com.bs.musicplayer.lyrics;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public final class LyricsServer {
    public static final String NO_LYRICS = "Sorry, We don't have lyrics for this song yet.\n";

    private final File folder;
    private final HttpServer server;

    /**
     * Port 0 picks a free port (see getPort / getUrl).
     */
    public LyricsServer(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/lyrics", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * The address to store under LyricsFetcher.KEY_LYRICS_URL.
     */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort() + "/lyrics";
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String artist = query.get("artist");
        String title = query.get("title");
        int status;
        String body;
        if (artist == null || title == null) {
            status = 400;
            body = "artist and title are required\n";
        } else {
            status = 200;
            File file = findFile(artist + " - " + title + ".txt");
            body = file != null ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : NO_LYRICS;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private File findFile(String name) {
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile() && file.getName().equalsIgnoreCase(name)) {
                    return file;
                }
            }
        }
        return null;
    }

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
                            URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
                }
            }
        }
        return query;
    }

    /**
     * Usage: LyricsServer FOLDER [PORT]; serves until stopped.
     */
    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("Usage: LyricsServer FOLDER [PORT]");
            System.exit(2);
        }
        int port = args.length > 1 ? Integer.parseInt(args[1]) : LyricsFetcher.DEFAULT_PORT;
        LyricsServer lyricsServer = new LyricsServer(new File(args[0]), port);
        lyricsServer.start();
        System.out.println("Lyrics server at " + lyricsServer.getUrl() + " serving " + args[0]);
    }
}
