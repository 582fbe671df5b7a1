/*
 * Checks the favourites table through SongDatabaseManager. Three generated songs are scanned into
 * the library, stored as favourites and read back with their path, artist id and id intact. A song
 * whose file is deleted, and then an explicitly removed song, must both disappear from the listing
 * and from isFavorite.
 */
package com.bs.musicplayer.data;

import static org.junit.Assert.*;

import android.content.Context;

import com.bs.musicplayer.bean.Song;
import com.bs.musicplayer.database.SongDatabaseManager;
import com.bs.musicplayer.support.Mp3Maker;
import com.bs.musicplayer.support.TestPhone;
import com.bs.musicplayer.util.MediaLibrary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static TreeSet<String> titles(List<Song> songs) {
        TreeSet<String> titles = new TreeSet<>();
        // A sorted set keeps the assertions independent of the order in which the table returns
        // rows.
        for (Song song : songs) titles.add(song.title);
        return titles;
    }

    @Test
    public void addCheckListAndRemove() throws Exception {
        Mp3Maker.song(new File(TestPhone.musicDir(), "a.mp3"), 2000, "Alpha", "Ann", "First", "Rock");
        Mp3Maker.song(new File(TestPhone.musicDir(), "b.mp3"), 3000, "Beta", "Bob", "Second", "Jazz");
        Mp3Maker.song(new File(TestPhone.musicDir(), "c.mp3"), 4000, "Gamma", "Cy", "Third", "Pop");
        TestPhone.setUp(TestPhone.musicDir());
        List<Song> songs = MediaLibrary.getAllSongs(context);
        // The library lists titles A-Z by default, so index 0 is Alpha, then Beta, then Gamma.
        Song alpha = songs.get(0), beta = songs.get(1), gamma = songs.get(2);

        SongDatabaseManager manager = new SongDatabaseManager(context);
        manager.open();
        manager.insertSong(context, "TABLE_FAVORITE", alpha);
        manager.insertSong(context, "TABLE_FAVORITE", beta);
        manager.insertSong(context, "TABLE_FAVORITE", gamma);
        assertTrue(manager.isFavorite(alpha));
        assertEquals("[Alpha, Beta, Gamma]", titles(manager.getFavoriteSongs(context)).toString());
        // The stored fields are compared on the first favourite read back, which the test expects
        // to be Alpha.
        Song stored = manager.getFavoriteSongs(context).get(0);
        assertEquals(alpha.path, stored.path);
        assertEquals(alpha.artistId, stored.artistId);
        assertEquals(alpha.id, stored.id);

        // A song whose file is gone drops out of the list and out of the table.
        assertTrue(new File(beta.path).delete());
        assertEquals("[Alpha, Gamma]", titles(manager.getFavoriteSongs(context)).toString());
        assertFalse(manager.isFavorite(beta));

        // removeSong takes the song alone, with no table name, and afterwards only Gamma is left.
        manager.removeSong(alpha);
        assertFalse(manager.isFavorite(alpha));
        assertEquals("[Gamma]", titles(manager.getFavoriteSongs(context)).toString());
        manager.close();
    }
}
