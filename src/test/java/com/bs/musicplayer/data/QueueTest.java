/*
 * Checks MediaLibrary's queue actions by what they leave in PlayerPrefs and by the service intents
 * they start. Five songs, A to E, are scanned before each test. queue() renders the saved list,
 * position and current song as one string such as "BCAED at 1 C". actions() drains the started
 * service intents, so each call sees only the intents started since the previous one.
 */
package com.bs.musicplayer.data;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.bs.musicplayer.bean.Song;
import com.bs.musicplayer.prefs.PlayerPrefs;
import com.bs.musicplayer.support.Mp3Maker;
import com.bs.musicplayer.support.TestPhone;
import com.bs.musicplayer.util.MediaLibrary;
import com.musica.studio.music.player.mp3.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class QueueTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private Song a, b, c, d, e;

    @Before
    public void library() throws Exception {
        for (String title : new String[]{"A", "B", "C", "D", "E"}) {
            Mp3Maker.song(new File(TestPhone.musicDir(), title + ".mp3"), 2000, title, "Ann", "First", "Rock");
        }
        TestPhone.setUp(TestPhone.musicDir());
        List<Song> songs = MediaLibrary.getAllSongs(context);
        // The default title order returns the five songs as A, B, C, D, E.
        a = songs.get(0); b = songs.get(1); c = songs.get(2); d = songs.get(3); e = songs.get(4);
    }

    private static List<Song> list(Song... songs) {
        return new ArrayList<>(Arrays.asList(songs));
    }

    private String queue() {
        StringBuilder text = new StringBuilder();
        for (Song song : PlayerPrefs.getPlayingList(context)) text.append(song.title);
        // Reads the current song's title, so it is only called once a current song has been saved.
        return text + " at " + PlayerPrefs.getSongPosition(context) + " " + PlayerPrefs.getCurrentSong(context).title;
    }

    private String actions() {
        StringBuilder text = new StringBuilder();
        Intent intent;
        while ((intent = shadowOf(context).getNextStartedService()) != null) {
            // Only the part after ACTION_ is kept, for example REFRESH_MEDIA_PLAYER.
            text.append(intent.getAction().replace("ACTION_", "")).append(' ');
        }
        return text.toString();
    }

    @Test
    public void shuffleAndPlaySavesTheListShuffleOnAndARandomSong() {
        MediaLibrary.shuffleAndPlay(context, list(a, b, c, d, e));
        // Only the list part is compared, because the position and current song are picked at
        // random.
        assertEquals("ABCDE", queue().substring(0, 5));
        int position = PlayerPrefs.getSongPosition(context);
        // The random pick must be consistent: the saved position points at the saved current song.
        assertEquals(PlayerPrefs.getPlayingList(context).get(position).path, PlayerPrefs.getCurrentSong(context).path);
        assertTrue(PlayerPrefs.isShuffleEnabled(context));
        assertEquals("REFRESH_MEDIA_PLAYER REFRESH_LIST_SHUFFLE NOW_PLAY ", actions());
    }

    @Test
    public void addListToPlayNextPutsTheSongsAfterTheCurrentOne() {
        PlayerPrefs.savePlayingList(context, list(a, b, c, d));
        PlayerPrefs.saveCurrentSong(context, c);
        PlayerPrefs.saveSongPosition(context, 2);
        MediaLibrary.addListToPlayNext(context, list(a, e));
        // Traced: C plays at index 2 of ABCD. A, already queued, is taken out, giving BCD with C
        // at 1. A and E are then inserted right after C, giving BCAED. No service intent starts
        // because the playing song is unchanged.
        assertEquals("BCAED at 1 C", queue());
        assertEquals(context.getString(R.string.add_list_song_to_playnext_sucsess), ShadowToast.getTextOfLatestToast());
        assertEquals("", actions());
    }

    @Test
    public void addListToQueueAppendsAndStartsWhenNothingPlays() {
        MediaLibrary.addListToQueue(context, list(a, b));
        // With no queue, the list becomes the queue, its first song becomes current and the player
        // is refreshed.
        assertEquals("AB at 0 A", queue());
        assertEquals("REFRESH_MEDIA_PLAYER ", actions());
        PlayerPrefs.saveShuffle(context, true);
        MediaLibrary.addListToQueue(context, list(b, c));
        // B is already queued, so only C is appended; with shuffle on, the shuffle list is
        // refreshed instead of the player.
        assertEquals("ABC at 0 A", queue());
        assertEquals("REFRESH_LIST_SHUFFLE ", actions());
        assertEquals(context.getString(R.string.add_list_song_to_queue_sucsess), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyListsAndTheCurrentSongAloneChangeNothing() {
        String empty = context.getString(R.string.list_is_empty);
        MediaLibrary.shuffleAndPlay(context, list());
        assertEquals(empty, ShadowToast.getTextOfLatestToast());
        // An empty list only shows the toast; no current song is saved.
        assertNull(PlayerPrefs.getCurrentSong(context));
        ShadowToast.reset();
        MediaLibrary.addListToQueue(context, list());
        assertEquals(empty, ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        MediaLibrary.addListToPlayNext(context, list());
        assertEquals(empty, ShadowToast.getTextOfLatestToast());
        assertEquals("", actions());

        // With nothing playing and no queue, play next starts the new songs.
        MediaLibrary.addListToPlayNext(context, list(b, c));
        assertEquals("BC at 0 B", queue());
        assertEquals("REFRESH_MEDIA_PLAYER ", actions());
        // A list holding only the current song warns that it is playing and leaves the queue as it
        // was.
        MediaLibrary.addListToPlayNext(context, list(b));
        assertEquals(context.getString(R.string.song_is_playing), ShadowToast.getTextOfLatestToast());
        assertEquals("BC at 0 B", queue());
    }
}
