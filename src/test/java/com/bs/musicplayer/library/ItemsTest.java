package com.bs.musicplayer.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.bs.musicplayer.bean.Song;
import com.bs.musicplayer.prefs.PlayerPrefs;
import com.bs.musicplayer.support.TestPhone;
import com.bs.musicplayer.ui.activity.MainActivity;
import com.bs.musicplayer.ui.theme.AlbumsFragment;
import com.bs.musicplayer.ui.theme.ArtistsFragment;
import com.bs.musicplayer.ui.theme.FoldersFragment;
import com.bs.musicplayer.ui.theme.GenresFragment;
import com.bs.musicplayer.ui.theme.PlaylistsFragment;
import com.bs.musicplayer.ui.theme.SongByTypeFragment;
import com.bs.musicplayer.util.MediaLibrary;
import com.musica.studio.music.player.mp3.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/** Albums, artists, folders, genres and playlists: their song screens and their sheets. */
public class ItemsTest extends LibraryScreens {

    @Before
    public void songs() throws Exception {
        song("alpha.mp3", "alpha", "Ann", "First", "Rock", 3);
        song("bravo.mp3", "bravo", "Ann", "First", "Rock", 2);
        song("charlie.mp3", "charlie", "Bob", "Second", "Jazz", 1);
    }

    private void playlist(String... titles) {
        makePlaylist("Mix", titles);
        waitFor("playlist row", () -> list(tab(PlaylistsFragment.class).getView(), R.id.rvPlaylist).getChildCount() == 1);
    }

    private static RecyclerView list(View root, int id) {
        return root.findViewById(id);
    }

    /** Taps a row and returns the song screen it opened, after checking its header and songs. */
    private SongByTypeFragment open(View row, String name, String... songs) {
        row.performClick();
        waitFor("songs of " + name, () -> screen(SongByTypeFragment.class) != null
                && titles(list(screen(SongByTypeFragment.class).getView(), R.id.rvCollapsing)).size() == songs.length);
        View v = screen(SongByTypeFragment.class).getView();
        assertEquals(name, ((Toolbar) v.findViewById(R.id.toolbarCollapsing)).getTitle().toString());
        assertEquals(new HashSet<>(Arrays.asList(songs)), new HashSet<>(titles(list(v, R.id.rvCollapsing))));
        return screen(SongByTypeFragment.class);
    }

    private String sheetCount(SongByTypeFragment f) {
        click(f.getView(), R.id.imgMoreCollapsing);
        String text = ((TextView) dialog().findViewById(R.id.tvArtistDialogAlbum)).getText().toString();
        dialog().dismiss();
        return text;
    }

    private void back(SongByTypeFragment f) {
        click(f.getView(), R.id.imgHideCollapsing);
        assertNull(screen(SongByTypeFragment.class));
    }

    @Test
    public void eachItemOpensItsSongs() {
        startApp();
        playlist("charlie", "alpha");
        String songs = " " + activity.getString(R.string.songs);

        back(open(row(list(tab(AlbumsFragment.class).getView(), R.id.rvAlbum), R.id.tvTitleAlbumAdapter, "First"),
                "First", "alpha", "bravo"));
        SongByTypeFragment artist = open(row(list(tab(ArtistsFragment.class).getView(), R.id.rvArtist),
                R.id.tvTitleArtistAdapter, "Ann"), "Ann", "alpha", "bravo");
        assertEquals("1 " + activity.getString(R.string.albums) + " | 2" + songs, sheetCount(artist));
        back(artist);
        String music = TestPhone.musicDir().getAbsolutePath();
        SongByTypeFragment folder = open(row(list(tab(FoldersFragment.class).getView(), R.id.rvFolder),
                R.id.tvTitleFolderAdapter, music), "Music", "alpha", "bravo", "charlie");
        assertEquals("3" + songs, sheetCount(folder));
        back(folder);
        SongByTypeFragment mix = open(row(list(tab(PlaylistsFragment.class).getView(), R.id.rvPlaylist),
                R.id.tvTitlePlaylistAdapter, "Mix"), "Mix", "charlie", "alpha");
        assertEquals("2" + songs, sheetCount(mix));
        back(mix);

        click(home().getView(), R.id.layoutNavGenres);
        waitFor("genres", () -> list(screen(GenresFragment.class).getView(), R.id.rvGenres).getChildCount() == 2);
        SongByTypeFragment jazz = open(row(list(screen(GenresFragment.class).getView(), R.id.rvGenres),
                R.id.tvTitleGenresAdapter, "Jazz"), "Jazz", "charlie");
        assertEquals("1" + songs, sheetCount(jazz));
    }

    private void sheetAction(View row, int more, int action) throws InterruptedException {
        Thread.sleep(510);
        if (more == 0) {
            row.performLongClick();
        } else {
            row.findViewById(more).performClick();
        }
        settle();
        clickInDialog(action);
    }

    @Test
    public void itemSheetsActOnTheirSongs() throws Exception {
        startApp();
        playlist("charlie", "bravo");
        View albums = tab(AlbumsFragment.class).getView();
        View artists = tab(ArtistsFragment.class).getView();
        View folders = tab(FoldersFragment.class).getView();
        View playlists = tab(PlaylistsFragment.class).getView();

        sheetAction(row(list(albums, R.id.rvAlbum), R.id.tvTitleAlbumAdapter, "First"),
                R.id.imgMoreAlbumAdapter, R.id.layoutShuffleDialogAlbum);
        assertEquals(new HashSet<>(Arrays.asList("alpha", "bravo")), new HashSet<>(queue()));
        assertTrue(PlayerPrefs.isShuffleEnabled(activity));

        resetQueue("charlie");
        sheetAction(row(list(artists, R.id.rvArtist), R.id.tvTitleArtistAdapter, "Ann"),
                R.id.imgMoreArtistAdapter, R.id.layoutQueueDialogAlbum);
        assertEquals(Arrays.asList("charlie", "alpha", "bravo"), queue());

        resetQueue("alpha", "charlie");
        sheetAction(row(list(playlists, R.id.rvPlaylist), R.id.tvTitlePlaylistAdapter, "Mix"),
                R.id.imgMorePlaylistAdapter, R.id.layoutPlayNextDialogAlbum);
        // After the current song, each song once.
        assertEquals(Arrays.asList("alpha", "charlie", "bravo"), queue());

        resetQueue("bravo");
        sheetAction(row(list(folders, R.id.rvFolder), R.id.tvTitleFolderAdapter,
                TestPhone.musicDir().getAbsolutePath()), R.id.imgMoreFolderAdapter, R.id.layoutQueueDialogAlbum);
        assertEquals("bravo", queue().get(0));
        assertEquals(new HashSet<>(Arrays.asList("alpha", "bravo", "charlie")), new HashSet<>(queue()));
        assertEquals(3, queue().size());

        click(home().getView(), R.id.layoutNavGenres);
        waitFor("genres", () -> list(screen(GenresFragment.class).getView(), R.id.rvGenres).getChildCount() == 2);
        resetQueue("alpha");
        sheetAction(row(list(screen(GenresFragment.class).getView(), R.id.rvGenres), R.id.tvTitleGenresAdapter, "Jazz"),
                0, R.id.layoutPlayNextDialogAlbum);
        assertEquals(Arrays.asList("alpha", "charlie"), queue());

        // The song screen's own sheet.
        resetQueue();
        SongByTypeFragment rock = open(row(list(screen(GenresFragment.class).getView(), R.id.rvGenres),
                R.id.tvTitleGenresAdapter, "Rock"), "Rock", "alpha", "bravo");
        click(rock.getView(), R.id.imgMoreCollapsing);
        clickInDialog(R.id.layoutQueueDialogAlbum);
        assertEquals(new HashSet<>(Arrays.asList("alpha", "bravo")), new HashSet<>(queue()));
        assertEquals(queue().get(0), PlayerPrefs.getCurrentSong(activity).title);
    }

    @Test
    public void emptyOrPlayingListsAreRefused() throws Exception {
        startApp();
        playlist();
        View playlists = tab(PlaylistsFragment.class).getView();
        sheetAction(row(list(playlists, R.id.rvPlaylist), R.id.tvTitlePlaylistAdapter, "Mix"),
                R.id.imgMorePlaylistAdapter, R.id.layoutShuffleDialogAlbum);
        assertEquals(activity.getString(R.string.list_is_empty), ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.emptyList(), queue());

        // Play next of a one-song album whose song is playing.
        resetQueue("charlie", "alpha");
        sheetAction(row(list(tab(AlbumsFragment.class).getView(), R.id.rvAlbum), R.id.tvTitleAlbumAdapter, "Second"),
                R.id.imgMoreAlbumAdapter, R.id.layoutPlayNextDialogAlbum);
        assertEquals(activity.getString(R.string.song_is_playing), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("charlie", "alpha"), queue());
    }
}
