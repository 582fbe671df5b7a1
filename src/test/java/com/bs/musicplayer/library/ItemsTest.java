/*
 * Opens each kind of library item (album, artist, folder, playlist and genre) into its song
 * screen, and uses the items' sheets to shuffle, queue or play next. Items are rows in the home
 * tabs, except genres, which live on their own screen reached from the navigation. open() checks
 * the toolbar title and the set of songs, then returns the summary line that the song screen's
 * sheet shows. The three songs fix every expectation: First and Rock hold alpha and bravo, Second
 * and Jazz hold charlie, and the folder holds all three.
 */
package com.bs.musicplayer.library;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bs.musicplayer.prefs.PlayerPrefs;
import com.bs.musicplayer.support.TestPhone;
import com.bs.musicplayer.ui.theme.*;
import com.musica.studio.music.player.mp3.R;

import org.junit.Before;
import org.junit.Test;

import java.util.HashSet;

/** Albums, artists, folders, genres and playlists: their song screens and their sheets. */
public class ItemsTest extends LibraryScreens {

    @Before
    public void songs() throws Exception {
        threeSongs();
        startApp();
    }

    /**
     * Finds the list inside the fragment's view, then the row whose text view shows the name.
     */
    private View row(Fragment f, int list, int text, String name) {
        return row((RecyclerView) view(f.getView(), list), text, name);
    }

    private View album(String name) {
        return row(tab(AlbumsFragment.class), R.id.rvAlbum, R.id.tvTitleAlbumAdapter, name);
    }

    private View artist(String name) {
        return row(tab(ArtistsFragment.class), R.id.rvArtist, R.id.tvTitleArtistAdapter, name);
    }

    /**
     * Folder rows are matched on the full path of the test music folder, while the song screen
     * titles the folder "Music".
     */
    private View folder() {
        return row(tab(FoldersFragment.class), R.id.rvFolder, R.id.tvTitleFolderAdapter,
                TestPhone.musicDir().getAbsolutePath());
    }

    private View playlist(String... songs) {
        makePlaylist("Mix", songs);
        // Waits for exactly one playlist row, so this helper only works while Mix is the only
        // playlist.
        waitFor("playlist", () -> ((RecyclerView) view(tab(PlaylistsFragment.class).getView(), R.id.rvPlaylist))
                .getChildCount() == 1);
        return row(tab(PlaylistsFragment.class), R.id.rvPlaylist, R.id.tvTitlePlaylistAdapter, "Mix");
    }

    private View genre(String name) {
        // Navigates only when the genres screen is not yet added, so repeated calls reuse the open
        // screen; the wait expects both genres, Rock and Jazz.
        if (screen(GenresFragment.class) == null) {
            click(home().getView(), R.id.layoutNavGenres);
        }
        waitFor("genres", () -> ((RecyclerView) view(screen(GenresFragment.class).getView(), R.id.rvGenres))
                .getChildCount() == 2);
        return row(screen(GenresFragment.class), R.id.rvGenres, R.id.tvTitleGenresAdapter, name);
    }

    /** Taps an item; its song screen shows the name and songs; returns the count its sheet shows. */
    private String open(View item, String name, String... songs) {
        tap(item);
        // The song screen may not exist yet right after the tap, so its presence is checked before
        // its rows are counted.
        waitFor("songs of " + name, () -> screen(SongByTypeFragment.class) != null
                && titles(view(screen(SongByTypeFragment.class).getView(), R.id.rvCollapsing)).size() == songs.length);
        View v = screen(SongByTypeFragment.class).getView();
        assertEquals(name, ((Toolbar) view(v, R.id.toolbarCollapsing)).getTitle().toString());
        assertEquals(new HashSet<>(asList(songs)), new HashSet<>(titles(view(v, R.id.rvCollapsing))));
        click(v, R.id.imgMoreCollapsing);
        // The sheet's artist line holds the item's summary, so it is read before the sheet is
        // dismissed.
        String count = shown(R.id.tvArtistDialogAlbum);
        dialog().dismiss();
        return count;
    }

    private void back() {
        // The collapse button must remove the song screen, so that the next open() finds a fresh
        // one and not a stale one.
        click(screen(SongByTypeFragment.class).getView(), R.id.imgHideCollapsing);
        assertNull(screen(SongByTypeFragment.class));
    }

    @Test
    public void eachItemOpensItsSongs() {
        String songs = " " + str(R.string.songs);
        // Built before any song screen opens, because playlist() reads the Playlists tab.
        View mix = playlist("charlie", "alpha");
        // An album's summary line is its artist, an artist's line counts albums and songs, and the
        // other kinds show only a song count.
        assertEquals("Ann", open(album("First"), "First", "alpha", "bravo"));
        back();
        assertEquals("1 " + str(R.string.albums) + " | 2" + songs,
                open(artist("Ann"), "Ann", "alpha", "bravo"));
        back();
        assertEquals("3" + songs, open(folder(), "Music", "alpha", "bravo", "charlie"));
        back();
        assertEquals("2" + songs, open(mix, "Mix", "charlie", "alpha"));
        back();
        assertEquals("1" + songs, open(genre("Jazz"), "Jazz", "charlie"));
    }

    @Test
    public void itemSheetsActOnTheirSongs() throws Exception {
        View mix = playlist("charlie", "bravo");
        // Shuffle replaces the queue with the album's songs in some order, so a set is compared,
        // and shuffle is switched on.
        sheet(album("First"), R.id.imgMoreAlbumAdapter, R.id.layoutShuffleDialogAlbum);
        assertEquals(new HashSet<>(asList("alpha", "bravo")), new HashSet<>(queue()));
        assertTrue(PlayerPrefs.isShuffleEnabled(activity));

        resetQueue("charlie");
        // Queue keeps the current charlie first and appends both of Ann's songs.
        sheet(artist("Ann"), R.id.imgMoreArtistAdapter, R.id.layoutQueueDialogAlbum);
        assertEquals(asList("charlie", "alpha", "bravo"), queue());

        resetQueue("alpha", "charlie");
        sheet(mix, R.id.imgMorePlaylistAdapter, R.id.layoutPlayNextDialogAlbum);
        assertEquals(asList("alpha", "charlie", "bravo"), queue()); // after the current song, once each

        resetQueue("bravo");
        sheet(folder(), R.id.imgMoreFolderAdapter, R.id.layoutQueueDialogAlbum);
        assertEquals("bravo", queue().get(0));
        // The current bravo stays first and is not added again, so all three songs appear exactly
        // once.
        assertEquals(3, new HashSet<>(queue()).size());
        assertEquals(3, queue().size());

        resetQueue("alpha");
        genre("Jazz").performLongClick(); // a genre's sheet opens on a long press
        clickInDialog(R.id.layoutPlayNextDialogAlbum);
        assertEquals(asList("alpha", "charlie"), queue());

        // The song screen's own sheet.
        resetQueue();
        // An empty reset clears both the queue and the current song; the song screen's Queue then
        // fills it with Rock's songs and makes the first queued song current.
        open(genre("Rock"), "Rock", "alpha", "bravo");
        click(screen(SongByTypeFragment.class).getView(), R.id.imgMoreCollapsing);
        clickInDialog(R.id.layoutQueueDialogAlbum);
        assertEquals(new HashSet<>(asList("alpha", "bravo")), new HashSet<>(queue()));
        assertEquals(queue().get(0), PlayerPrefs.getCurrentSong(activity).title);
    }

    @Test
    public void emptyOrPlayingListsAreRefused() throws Exception {
        // A playlist made with no songs: Shuffle refuses with the empty-list toast and leaves the
        // queue empty.
        sheet(playlist(), R.id.imgMorePlaylistAdapter, R.id.layoutShuffleDialogAlbum);
        assertEquals(str(R.string.list_is_empty), toast());
        assertEquals(asList(), queue());

        resetQueue("charlie", "alpha"); // play next of a one-song album whose song is playing
        // Album Second holds only charlie, which is already playing, so Play next is refused and
        // the queue is unchanged.
        sheet(album("Second"), R.id.imgMoreAlbumAdapter, R.id.layoutPlayNextDialogAlbum);
        assertEquals(str(R.string.song_is_playing), toast());
        assertEquals(asList("charlie", "alpha"), queue());
    }
}
