/*
 * Checks that SongDatabaseHelper.onUpgrade, run directly on the manager's open database, leaves
 * the favourites table empty but usable. A favourite stored before the upgrade is gone afterwards,
 * the same song can be stored again, and adding to a playlist still succeeds.
 */
package com.bs.musicplayer.database;

import static org.junit.Assert.*;

import android.content.Context;

import com.bs.musicplayer.bean.Song;
import com.bs.musicplayer.support.Mp3Maker;
import com.bs.musicplayer.support.TestPhone;
import com.bs.musicplayer.util.MediaLibrary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SongDatabaseHelperTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void upgradeRebuildsEmptyTablesThatTakeNewRows() throws Exception {
        Mp3Maker.song(new File(TestPhone.musicDir(), "a.mp3"), 2000, "Alpha", "Ann", "First", "Rock");
        TestPhone.setUp(TestPhone.musicDir());
        Song alpha = MediaLibrary.getAllSongs(context).get(0);
        SongDatabaseManager manager = new SongDatabaseManager(context);
        manager.open();
        manager.insertSong(context, SongDatabaseHelper.favoriteTable, alpha);

        // onUpgrade from version 1 to 2 runs on the live database object the manager keeps using,
        // so the manager's later calls see the rebuilt tables.
        new SongDatabaseHelper(context).onUpgrade(manager.database, 1, 2);

        assertTrue(manager.getFavoriteSongs(context).isEmpty());
        manager.insertSong(context, SongDatabaseHelper.favoriteTable, alpha);
        assertTrue(manager.isFavorite(alpha));
        assertEquals("ADD_SONG_SUCCES", manager.addSongToPlaylist(context, alpha, "Mix"));
        manager.close();
    }
}
