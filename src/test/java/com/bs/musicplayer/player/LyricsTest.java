/*
 * Tests the lyrics dialog opened from Now Playing's more sheet. start() writes three songs, only
 * Alpha with lyrics embedded in the file. It serves a folder of text files named artist - title
 * from a local LyricsServer and stores that server's URL under the lyrics key in the app's
 * preferences. Embedded lyrics appear directly; otherwise the dialog fills in later from the
 * server, so those results are awaited with waitFor. The server is stopped after each test.
 */
package com.bs.musicplayer.player;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.bs.musicplayer.bean.Song;
import com.bs.musicplayer.lyrics.LyricsFetcher;
import com.bs.musicplayer.lyrics.LyricsServer;
import com.bs.musicplayer.support.Mp3Maker;
import com.bs.musicplayer.support.TestPhone;
import com.bs.musicplayer.util.AppPrefs;
import com.bs.musicplayer.util.MediaLibrary;
import com.musica.studio.music.player.mp3.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class LyricsTest {
    private LyricsServer server;

    /** Songs in the library, a lyrics server on this machine and the setting pointing at it. */
    private PlayerApp start() throws Exception {
        File dir = TestPhone.musicDir();
        // Alpha has embedded words and also a served file, so showing the embedded text proves the
        // embedded lyrics win.
        Mp3Maker.song(new File(dir, "a.mp3"), 3000, "Alpha", "Ann", "First", "Rock", "Embedded words", null);
        // The artist is "Ann feat. Bob" while the served file is named "Ann - Beta.txt", so
        // finding it depends on the fetch matching on Ann alone.
        Mp3Maker.song(new File(dir, "b.mp3"), 3000, "Beta", "Ann feat. Bob", "First", "Rock");
        // No file exists for Cat and Gamma, which gives the no-lyrics case.
        Mp3Maker.song(new File(dir, "c.mp3"), 3000, "Gamma", "Cat", "Third", "Rock");
        File folder = Files.createTempDirectory("lyrics").toFile();
        Files.write(new File(folder, "Ann - Alpha.txt").toPath(), "Served words\n".getBytes());
        Files.write(new File(folder, "Ann - Beta.txt").toPath(), "Fetched words\n".getBytes());
        // Port 0 lets the server take any free port; getUrl then reports the one actually used.
        server = new LyricsServer(folder, 0);
        server.start();
        PlayerApp p = new PlayerApp(dir);
        // commit() writes synchronously, so the URL is stored before any song is played.
        p.app.getSharedPreferences(AppPrefs.PREFERENCES_FILE, Context.MODE_PRIVATE).edit()
                .putString(LyricsFetcher.KEY_LYRICS_URL, server.getUrl()).commit();
        return p;
    }

    /** Plays the song, opens more -> show lyric and returns the lyrics view. */
    private static TextView showLyrics(PlayerApp p, String title) {
        p.play(title);
        // Uses NowPlayingMoreSheetTest's helper to open the more sheet and click the show-lyric
        // row.
        NowPlayingMoreSheetTest.more(p, R.id.layoutShowLyricNowPlaying);
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog.findViewById(R.id.lyrics_text);
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void embeddedLyricsShowFirstElseTheyAreFetched() throws Exception {
        PlayerApp p = start();
        assertEquals("Embedded words", showLyrics(p, "Alpha").getText().toString());

        TextView fetched = showLyrics(p, "Beta");
        // The fetched text keeps the trailing newline from the served file.
        assertTrue(p.waitFor(() -> fetched.getText().toString().equals("Fetched words\n")));
    }

    @Test
    public void noLyricsFailedFetchAndNoArtist() throws Exception {
        PlayerApp p = start();
        String noLyrics = p.app.getString(R.string.no_lyrics);
        TextView sorry = showLyrics(p, "Gamma");
        assertTrue(p.waitFor(() -> sorry.getText().toString().equals(noLyrics)));

        // With the server stopped the request cannot complete, so cannot_load_lyrics replaces
        // no_lyrics.
        server.stop();
        TextView failed = showLyrics(p, "Gamma");
        assertTrue(p.waitFor(() -> failed.getText().toString().equals(p.app.getString(R.string.cannot_load_lyrics))));

        Song song = MediaLibrary.getSongFromPath(p.app, new File(TestPhone.musicDir(), "c.mp3").getPath());
        // Clears the artist on the loaded Song and plays it as a one-song list; the no_lyrics text
        // is then checked at once, without waiting.
        song.artist = null;
        p.play(song, Collections.singletonList(song), 0);
        NowPlayingMoreSheetTest.more(p, R.id.layoutShowLyricNowPlaying);
        TextView none = ShadowDialog.getLatestDialog().findViewById(R.id.lyrics_text);
        assertEquals(noLyrics, none.getText().toString());
    }
}
