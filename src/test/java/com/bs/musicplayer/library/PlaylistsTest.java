package com.bs.musicplayer.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bs.musicplayer.ui.theme.AllSongsFragment;
import com.bs.musicplayer.ui.theme.MiniBarFragment;
import com.bs.musicplayer.ui.theme.NowPlayingFragment;
import com.bs.musicplayer.ui.theme.PlaylistsFragment;
import com.bs.musicplayer.ui.theme.SongByTypeFragment;
import com.bs.musicplayer.util.MediaLibrary;
import com.musica.studio.music.player.mp3.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

/** Playlists: the tab's create, rename and delete; adding and removing songs. */
public class PlaylistsTest extends LibraryScreens {

    @Before
    public void songs() throws Exception {
        song("alpha.mp3", "alpha", "Ann", "First", "Rock", 3);
        song("bravo.mp3", "bravo", "Ann", "First", "Rock", 2);
        song("charlie.mp3", "charlie", "Bob", "Second", "Jazz", 1);
    }

    private View tabView() {
        return tab(PlaylistsFragment.class).getView();
    }

    private RecyclerView rows() {
        return tabView().findViewById(R.id.rvPlaylist);
    }

    private String count() {
        return ((TextView) tabView().findViewById(R.id.tvNumOfPlaylist)).getText().toString();
    }

    private String songCount(String playlist) {
        return ((TextView) row(rows(), R.id.tvTitlePlaylistAdapter, playlist)
                .findViewById(R.id.tvContentPlaylistAdapter)).getText().toString();
    }

    /** Types into the name dialog shown last and taps OK; returns the toast. */
    private String enterName(String name) {
        ((EditText) dialog().findViewById(R.id.edtRename)).setText(name);
        ShadowToast.reset();
        clickInDialog(R.id.tvRenameOk);
        return ShadowToast.getTextOfLatestToast();
    }

    private void playlistSheet(String playlist, int action) throws InterruptedException {
        Thread.sleep(510);
        click(row(rows(), R.id.tvTitlePlaylistAdapter, playlist), R.id.imgMorePlaylistAdapter);
        clickInDialog(action);
    }

    private static String longName() {
        char[] c = new char[101];
        Arrays.fill(c, 'x');
        return new String(c);
    }

    @Test
    public void createRenameAndDeleteFromTheTab() throws Exception {
        startApp();
        click(tabView(), R.id.layoutCreatePlaylist);
        assertEquals(activity.getString(R.string.name_cannot_blank), enterName("   "));
        assertEquals(activity.getString(R.string.file_name_too_long), enterName(longName()));
        assertEquals(activity.getString(R.string.create_playlist_succses), enterName("Mix"));
        waitFor("one playlist", () -> rows().getChildCount() == 1);
        assertEquals("1  " + activity.getString(R.string.playlists), count());
        click(tabView(), R.id.layoutCreatePlaylist);
        assertEquals(activity.getString(R.string.playlist_exits), enterName("Mix"));
        assertTrue(dialog().isShowing());

        makePlaylist("Old", "alpha");
        waitFor("two playlists", () -> rows().getChildCount() == 2);
        playlistSheet("Old", R.id.layoutRenameDialogAlbum);
        assertEquals(activity.getString(R.string.rename_playlist_succses), enterName("Road"));
        waitFor("renamed", () -> texts(rows(), R.id.tvTitlePlaylistAdapter).contains("Road"));
        assertEquals("1 " + activity.getString(R.string.songs), songCount("Road"));
        assertEquals(Collections.singletonList("alpha"), playlistSongs("Road"));

        playlistSheet("Road", R.id.layoutDeleteDialogAlbum);
        clickInDialog(R.id.deleteOK);
        assertEquals(activity.getString(R.string.delete_success), ShadowToast.getTextOfLatestToast());
        waitFor("deleted", () -> rows().getChildCount() == 1);
        assertEquals("1  " + activity.getString(R.string.playlists), count());
        assertEquals(0, rowCount("TABLE_PLAYLIST"));
    }

    @Test
    public void renameRefusesBadNamesAndDeleteCanBeCancelled() throws Exception {
        startApp();
        makePlaylist("Mix");
        makePlaylist("Pop");
        waitFor("two playlists", () -> rows().getChildCount() == 2);
        playlistSheet("Mix", R.id.layoutRenameDialogAlbum);
        assertEquals(activity.getString(R.string.name_cannot_blank), enterName(""));
        assertEquals(activity.getString(R.string.file_name_too_long), enterName(longName()));
        assertEquals(activity.getString(R.string.playlist_exits), enterName("Pop"));
        clickInDialog(R.id.tvRenameCancel);
        playlistSheet("Mix", R.id.layoutDeleteDialogAlbum);
        clickInDialog(R.id.deleteCancel);
        settle();
        assertEquals(Arrays.asList("Mix", "Pop"), texts(rows(), R.id.tvTitlePlaylistAdapter));
    }

    /** In the picker shown last: taps the playlist, or "create" and then the new name. */
    private String pick(String playlist, String newName) {
        if (playlist != null) {
            RecyclerView list = dialog().findViewById(R.id.rvListPlaylistDialog);
            settle();
            row(list, R.id.tvTitlePlaylistAdapter, playlist).performClick();
            settle();
            return ShadowToast.getTextOfLatestToast();
        }
        clickInDialog(R.id.layoutCreatePlaylistDialog);
        return enterName(newName);
    }

    @Test
    public void addSongsFromTheSongSheetAndNowPlaying() throws Exception {
        startApp();
        makePlaylist("Mix");
        RecyclerView songs = tab(AllSongsFragment.class).getView().findViewById(R.id.rvAllSong);
        String added = activity.getString(R.string.added_playlist);

        openSongSheet(songs, "alpha");
        clickInDialog(R.id.layoutAddPlaylistDialogSong);
        assertEquals(added, pick("Mix", null));
        waitFor("count", () -> songCount("Mix").startsWith("1 "));
        openSongSheet(songs, "alpha");
        clickInDialog(R.id.layoutAddPlaylistDialogSong);
        assertEquals(activity.getString(R.string.song_available_playlist), pick("Mix", null));
        openSongSheet(songs, "bravo");
        clickInDialog(R.id.layoutAddPlaylistDialogSong);
        assertEquals(activity.getString(R.string.playlist_exits), pick(null, "Mix"));
        assertEquals(added, enterName("New"));
        waitFor("new playlist", () -> rows().getChildCount() == 2);
        assertEquals(Collections.singletonList("bravo"), playlistSongs("New"));

        // Now Playing: play charlie, open it from the mini bar, then its more sheet.
        row(songs, R.id.tvTitleSongAdapter, "charlie").performClick();
        settle();
        click(find(home().getChildFragmentManager(), MiniBarFragment.class).getView(), R.id.layoutPlayMiniBar);
        View nowPlaying = screen(NowPlayingFragment.class).getView();
        click(nowPlaying, R.id.imgMoreNowPlaying);
        clickInDialog(R.id.layoutAddPlaylistNowPlaying);
        assertEquals(added, pick("Mix", null));
        click(nowPlaying, R.id.imgMoreNowPlaying);
        clickInDialog(R.id.layoutAddPlaylistNowPlaying);
        assertEquals(added, pick(null, "Top"));
        waitFor("three playlists", () -> rows().getChildCount() == 3);
        assertEquals(Arrays.asList("alpha", "charlie"), playlistSongs("Mix"));
        assertEquals(Collections.singletonList("charlie"), playlistSongs("Top"));
        assertEquals("2 " + activity.getString(R.string.songs), songCount("Mix"));
    }

    @Test
    public void removeFromPlaylistTakesTheTappedRowEachTime() throws Exception {
        startApp();
        makePlaylist("Mix", "alpha", "bravo", "charlie");
        waitFor("playlist", () -> rows().getChildCount() == 1);
        row(rows(), R.id.tvTitlePlaylistAdapter, "Mix").performClick();
        settle();
        RecyclerView list = screen(SongByTypeFragment.class).getView().findViewById(R.id.rvCollapsing);
        assertEquals(Arrays.asList("alpha", "bravo", "charlie"), titles(list));

        openSongSheet(list, "bravo");
        clickInDialog(R.id.layoutRemovePlaylistDialogSong);
        assertEquals(Arrays.asList("alpha", "charlie"), titles(list));
        openSongSheet(list, "charlie");
        clickInDialog(R.id.layoutRemovePlaylistDialogSong);
        assertEquals(Collections.singletonList("alpha"), titles(list));
        assertEquals(Collections.singletonList("alpha"), playlistSongs("Mix"));
        waitFor("tab count", () -> songCount("Mix").startsWith("1 "));
    }
}
