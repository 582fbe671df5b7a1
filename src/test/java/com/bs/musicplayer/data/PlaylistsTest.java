/*
 * Drives playlists through MediaLibrary and SongDatabaseManager with two generated songs. The
 * first test creates, adds, reads back, renames through the Playlists tab's real adapter and
 * dialogs, and deletes. The second covers an empty store, a null song and a deleted file.
 * playlists() flattens every playlist into one string, so each assertion checks names, order and
 * contents at once.
 */
package com.bs.musicplayer.data;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.Context;
import android.view.ContextThemeWrapper;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.bs.musicplayer.bean.Playlist;
import com.bs.musicplayer.bean.Song;
import com.bs.musicplayer.database.SongDatabaseManager;
import com.bs.musicplayer.support.Mp3Maker;
import com.bs.musicplayer.support.TestPhone;
import com.bs.musicplayer.ui.adapter.PlaylistAdapter;
import com.bs.musicplayer.util.MediaLibrary;
import com.musica.studio.music.player.mp3.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private List<Song> songs;

    /**
     * Runs before each test, so both start with Alpha at index 0 and Beta at index 1.
     */
    @Before
    public void library() throws Exception {
        Mp3Maker.song(new File(TestPhone.musicDir(), "a.mp3"), 2000, "Alpha", "Ann", "First", "Rock");
        Mp3Maker.song(new File(TestPhone.musicDir(), "b.mp3"), 3000, "Beta", "Bob", "Second", "Jazz");
        TestPhone.setUp(TestPhone.musicDir());
        songs = MediaLibrary.getAllSongs(context);
    }

    /**
     * Appends "name=" and then each title followed by a space, in getAllPlaylists order; an empty
     * playlist adds only "name=".
     */
    private String playlists() {
        StringBuilder text = new StringBuilder();
        for (Playlist playlist : MediaLibrary.getAllPlaylists(context)) {
            text.append(playlist.name).append('=');
            for (Song song : playlist.songs) text.append(song.title).append(' ');
        }
        return text.toString();
    }

    @Test
    public void createAddListRenameDelete() {
        assertEquals("PLAYLIST_CREATE_SUCCESS", MediaLibrary.createPlaylist(context, "Road"));
        // Creating an existing name returns the exists code instead of making a second playlist.
        assertEquals("PLAYLIST_EXISTS", MediaLibrary.createPlaylist(context, "Road"));
        assertEquals("PLAYLIST_CREATE_SUCCESS", MediaLibrary.createPlaylist(context, "Home"));
        SongDatabaseManager manager = new SongDatabaseManager(context);
        manager.open();
        assertEquals("ADD_SONG_SUCCES", manager.addSongToPlaylist(context, songs.get(0), "Road"));
        assertEquals("ADD_SONG_SUCCES", manager.addSongToPlaylist(context, songs.get(1), "Road"));
        // A song already in the playlist is reported as available and stays a single copy, as the
        // "Road=Alpha Beta" listing below confirms.
        assertEquals("ADD_SONG_AVAILABLE", manager.addSongToPlaylist(context, songs.get(0), "Road"));
        assertEquals("ADD_SONG_SUCCES", manager.addSongToPlaylist(context, songs.get(1), "Home"));
        manager.close();
        assertEquals("Road=Alpha Beta Home=Beta ", playlists());
        Song beta = MediaLibrary.getPlaylist(context, "Home").songs.get(0);
        assertEquals(songs.get(1).path, beta.path);
        assertEquals(songs.get(1).artistId, beta.artistId);

        // Rename as the Playlists tab does it: the row's menu, Rename, a new name, OK.
        ContextThemeWrapper themed = new ContextThemeWrapper(context, R.style.AppTheme);
        // The adapter gets a themed context so its layouts can resolve the app theme's attributes.
        RecyclerView.Adapter adapter = new PlaylistAdapter(themed, MediaLibrary.getAllPlaylists(context));
        RecyclerView.ViewHolder row = adapter.createViewHolder(new FrameLayout(themed), 0);
        // Position 1 is Home, the second playlist listed.
        adapter.bindViewHolder(row, 1);
        row.itemView.findViewById(R.id.imgMorePlaylistAdapter).performClick();
        // The row's menu is a dialog; its rename entry opens a second dialog, which becomes the
        // latest one.
        ShadowDialog.getLatestDialog().findViewById(R.id.layoutRenameDialogAlbum).performClick();
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.edtRename)).setText("Trip");
        rename.findViewById(R.id.tvRenameOk).performClick();
        assertEquals(context.getString(R.string.rename_playlist_succses), ShadowToast.getTextOfLatestToast());
        assertEquals("Road=Alpha Beta Trip=Beta ", playlists());
        assertNull(MediaLibrary.getPlaylist(context, "Home"));

        assertTrue(MediaLibrary.deletePlaylist(context, "Road"));
        // Deleting a name that is already gone returns false.
        assertFalse(MediaLibrary.deletePlaylist(context, "Road"));
        assertEquals("Trip=Beta ", playlists());
        // The deleted playlist's songs went with it.
        MediaLibrary.createPlaylist(context, "Road");
        // The re-created Road is empty and is listed after Trip.
        assertEquals("Trip=Beta Road=", playlists());
    }

    @Test
    public void aSongWhoseFileIsGoneDropsOutAndNothingStoredListsNothing() {
        assertEquals("", playlists());
        assertNull(MediaLibrary.getPlaylist(context, "Road"));
        assertFalse(MediaLibrary.deletePlaylist(context, "Road"));
        MediaLibrary.createPlaylist(context, "Road");
        SongDatabaseManager manager = new SongDatabaseManager(context);
        manager.open();
        manager.addSongToPlaylist(context, songs.get(0), "Road");
        manager.addSongToPlaylist(context, songs.get(1), "Road");
        // A null song gives the error code rather than an exception.
        assertEquals("ADD_SONG_ERROR", manager.addSongToPlaylist(context, null, "Road"));
        manager.close();
        assertTrue(new File(songs.get(0).path).delete());
        // Alpha's file was deleted, so only Beta is listed for Road.
        assertEquals("Road=Beta ", playlists());
    }
}
