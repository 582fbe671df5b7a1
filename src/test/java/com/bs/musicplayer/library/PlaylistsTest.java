/*
 * Checks playlist management through the Playlists tab and through the pickers reached from the
 * song sheet and from Now Playing. Names go through one rename dialog that refuses blank,
 * over-long and existing names while staying open, so a refused name can be retried in the same
 * dialog. Results are read from the tab's rows and count line and from the playlist MediaLibrary
 * stores. The tab reloads in the background, so each change is awaited with waitFor.
 */
package com.bs.musicplayer.library;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.bs.musicplayer.ui.theme.*;
import com.bs.musicplayer.util.MediaLibrary;
import com.musica.studio.music.player.mp3.R;

import org.junit.Before;
import org.junit.Test;


/** Playlists: the tab's create, rename and delete; adding songs to and removing them from one. */
public class PlaylistsTest extends LibraryScreens {

    @Before
    public void songs() throws Exception {
        threeSongs();
        startApp();
    }

    private View tabView() {
        return tab(PlaylistsFragment.class).getView();
    }

    private RecyclerView rows() {
        return view(tabView(), R.id.rvPlaylist);
    }

    private View playlist(String name) {
        return row(rows(), R.id.tvTitlePlaylistAdapter, name);
    }

    private String songCount(String name) {
        // The row's content line, such as "1 " followed by the songs label.
        return text(playlist(name), R.id.tvContentPlaylistAdapter);
    }

    private java.util.List<String> stored(String name) {
        // Reads the stored playlist from the library, so the result does not depend on what the
        // screens show.
        return titlesOf(MediaLibrary.getPlaylist(activity, name).songs);
    }

    @Test
    public void createRenameAndDeleteFromTheTab() throws Exception {
        click(tabView(), R.id.layoutCreatePlaylist);
        // A name of only spaces counts as blank.
        assertEquals(str(R.string.name_cannot_blank), enterName("   "));
        assertEquals(str(R.string.file_name_too_long), enterName(LONG_NAME));
        // The third attempt in the same dialog succeeds, because refused names leave the dialog
        // open.
        assertEquals(str(R.string.create_playlist_succses), enterName("Mix"));
        waitFor("one playlist", () -> rows().getChildCount() == 1);
        // The tab's count line puts two spaces before its label, unlike a row's song count.
        String playlists = "  " + str(R.string.playlists);
        assertEquals("1" + playlists, text(tabView(), R.id.tvNumOfPlaylist));
        click(tabView(), R.id.layoutCreatePlaylist);
        // An existing name is refused, and the dialog stays open for another try.
        assertEquals(str(R.string.playlist_exits), enterName("Mix"));
        assertTrue(dialog().isShowing());

        // Built through the library helper with alpha, so the rename can be checked to keep the
        // playlist's songs.
        makePlaylist("Old", "alpha");
        waitFor("two playlists", () -> rows().getChildCount() == 2);
        sheet(playlist("Old"), R.id.imgMorePlaylistAdapter, R.id.layoutRenameDialogAlbum);
        assertEquals(str(R.string.rename_playlist_succses), enterName("Road"));
        waitFor("renamed", () -> texts(rows(), R.id.tvTitlePlaylistAdapter).contains("Road"));
        // The renamed playlist keeps its single song.
        assertEquals("1 " + str(R.string.songs), songCount("Road"));
        assertEquals(asList("alpha"), stored("Road"));

        sheet(playlist("Road"), R.id.imgMorePlaylistAdapter, R.id.layoutDeleteDialogAlbum);
        clickInDialog(R.id.deleteOK);
        assertEquals(str(R.string.delete_success), toast());
        waitFor("deleted", () -> rows().getChildCount() == 1);
        // Only Mix remains, and the library no longer returns Road.
        assertEquals("1" + playlists, text(tabView(), R.id.tvNumOfPlaylist));
        assertNull(MediaLibrary.getPlaylist(activity, "Road"));
    }

    @Test
    public void renameRefusesBadNamesAndDeleteCanBeCancelled() throws Exception {
        makePlaylist("Mix");
        makePlaylist("Pop");
        waitFor("two playlists", () -> rows().getChildCount() == 2);
        sheet(playlist("Mix"), R.id.imgMorePlaylistAdapter, R.id.layoutRenameDialogAlbum);
        // An empty name is refused as blank, just as spaces are.
        assertEquals(str(R.string.name_cannot_blank), enterName(""));
        assertEquals(str(R.string.file_name_too_long), enterName(LONG_NAME));
        assertEquals(str(R.string.playlist_exits), enterName("Pop"));
        clickInDialog(R.id.tvRenameCancel);
        sheet(playlist("Mix"), R.id.imgMorePlaylistAdapter, R.id.layoutDeleteDialogAlbum);
        clickInDialog(R.id.deleteCancel);
        // Cancelling both the rename and the delete leaves both playlists listed.
        assertEquals(asList("Mix", "Pop"), texts(rows(), R.id.tvTitlePlaylistAdapter));
    }

    /** In the picker shown last: taps the playlist, or "create" and then the new name. */
    private String pick(String playlist, String newName) {
        // With a new name the picker's create path is used and the playlist argument is ignored.
        if (newName != null) {
            clickInDialog(R.id.layoutCreatePlaylistDialog);
            return enterName(newName);
        }
        RecyclerView list = inDialog(R.id.rvListPlaylistDialog);
        // Settles after the list is found, so its rows are loaded before one is tapped.
        settle();
        tap(row(list, R.id.tvTitlePlaylistAdapter, playlist));
        return toast();
    }

    @Test
    public void addSongsFromTheSongSheetAndNowPlaying() throws Exception {
        makePlaylist("Mix");
        String added = str(R.string.added_playlist);
        songSheet(songList(), "alpha", R.id.layoutAddPlaylistDialogSong);
        assertEquals(added, pick("Mix", null));
        waitFor("count", () -> songCount("Mix").startsWith("1 "));
        songSheet(songList(), "alpha", R.id.layoutAddPlaylistDialogSong);
        // A song already in the playlist is refused with its own toast.
        assertEquals(str(R.string.song_available_playlist), pick("Mix", null));
        songSheet(songList(), "bravo", R.id.layoutAddPlaylistDialogSong);
        // Creating Mix again is refused; the next line retries in the same dialog, and the new
        // playlist receives bravo.
        assertEquals(str(R.string.playlist_exits), pick(null, "Mix"));
        assertEquals(added, enterName("New"));
        waitFor("new playlist", () -> rows().getChildCount() == 2);
        assertEquals(asList("bravo"), stored("New"));

        // Now Playing: play charlie, open it from the mini bar, then its more sheet.
        tap(row(songList(), R.id.tvTitleSongAdapter, "charlie"));
        // The mini bar's play area opens Now Playing for the song that is playing.
        click(find(home().getChildFragmentManager(), MiniBarFragment.class).getView(), R.id.layoutPlayMiniBar);
        View nowPlaying = screen(NowPlayingFragment.class).getView();
        click(nowPlaying, R.id.imgMoreNowPlaying);
        clickInDialog(R.id.layoutAddPlaylistNowPlaying);
        assertEquals(added, pick("Mix", null));
        click(nowPlaying, R.id.imgMoreNowPlaying);
        clickInDialog(R.id.layoutAddPlaylistNowPlaying);
        // Creating Top from Now Playing also adds the playing charlie to it.
        assertEquals(added, pick(null, "Top"));
        waitFor("three playlists", () -> rows().getChildCount() == 3);
        // Songs are stored in the order they were added: alpha from the song sheet, then charlie
        // from Now Playing.
        assertEquals(asList("alpha", "charlie"), stored("Mix"));
        assertEquals(asList("charlie"), stored("Top"));
        assertEquals("2 " + str(R.string.songs), songCount("Mix"));
    }

    @Test
    public void removeFromPlaylistTakesTheTappedRowEachTime() throws Exception {
        makePlaylist("Mix", "alpha", "bravo", "charlie");
        waitFor("playlist", () -> rows().getChildCount() == 1);
        tap(playlist("Mix"));
        // Read once and reused: removals update this same list in place.
        RecyclerView list = view(screen(SongByTypeFragment.class).getView(), R.id.rvCollapsing);
        assertEquals(asList("alpha", "bravo", "charlie"), titles(list));
        // Removing bravo and then charlie checks that each removal takes the tapped row and not
        // another one.
        songSheet(list, "bravo", R.id.layoutRemovePlaylistDialogSong);
        assertEquals(asList("alpha", "charlie"), titles(list));
        songSheet(list, "charlie", R.id.layoutRemovePlaylistDialogSong);
        assertEquals(asList("alpha"), titles(list));
        assertEquals(asList("alpha"), stored("Mix"));
        // The tab's count updates later, so it is awaited rather than read at once.
        waitFor("tab count", () -> songCount("Mix").startsWith("1 "));
    }
}
