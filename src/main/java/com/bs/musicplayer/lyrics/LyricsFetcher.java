/*
 * Builds a query address from the artist and title, sends one GET request and returns the whole
 * reply body as text. init must run first to pick up the configured address, which is kept in a
 * static field shared by every later fetch.
 */
package com.bs.musicplayer.lyrics;

import android.content.Context;

import com.bs.musicplayer.util.AppPrefs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Fetches lyrics as plain text from the lyrics address: GET {address}?artist=..&title=.. answers
 * the lyrics, or "Sorry, We don't have lyrics for this song yet.\n" when there are none.
 * The address is the setting PREF_LYRICS_URL (file SHARE_PREFERENCES); without it the system
 * property "lyrics.url"; without that DEFAULT_LYRICS_URL.
 */
public final class LyricsFetcher {
    public static final String KEY_LYRICS_URL = "PREF_LYRICS_URL";
    public static final String PROPERTY_LYRICS_URL = "lyrics.url";
    public static final int DEFAULT_PORT = 8799;
    public static final String DEFAULT_LYRICS_URL = "http://127.0.0.1:" + DEFAULT_PORT + "/lyrics";

    /**
     * Until init runs, requests go to the default address.
     */
    private static String lyricsUrl = DEFAULT_LYRICS_URL;

    /**
     * Reads the lyrics address from the settings; call before fetching.
     */
    public static void init(Context context) {
        // A saved setting wins; the system property only supplies the fallback value when the
        // setting is absent.
        lyricsUrl = context.getSharedPreferences(AppPrefs.PREFERENCES_FILE, Context.MODE_PRIVATE)
                .getString(KEY_LYRICS_URL, System.getProperty(PROPERTY_LYRICS_URL, DEFAULT_LYRICS_URL));
    }

    /**
     * Blocks until the reply has been read, so it runs off the main thread (LyricsLoader).
     */
    public static String fetch(String artist, String title) throws IOException {
        // Artist and title are URL-encoded as UTF-8, so spaces, ampersands and slashes can't break
        // the query; "AC/DC" is sent as AC%2FDC.
        URL url = new URL(lyricsUrl + "?artist=" + URLEncoder.encode(artist, "UTF-8")
                + "&title=" + URLEncoder.encode(title, "UTF-8"));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Ten seconds each for connecting and for reading, so a silent server ends in an
        // IOException rather than a hang.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try {
            // Any status other than 200 becomes an IOException carrying that status, so callers
            // never receive an error page as lyrics.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Lyrics request failed: " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            return out.toString("UTF-8");
        } finally {
            // Runs on every path, including the error thrown above.
            connection.disconnect();
        }
    }
}
