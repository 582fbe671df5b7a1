/*
 * Checks favourites through the UI: adding a song from its sheet, toggling the Now Playing heart,
 * and listing, removing and queueing favourites on their own screen. Each test starts from the
 * three songs and the running app that the base class sets up. Results are read from toasts, from
 * the heart's drawable resource, from list rows and from the queue saved in PlayerPrefs.
 */
package com.bs.musicplayer.library;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bs.musicplayer.prefs.PlayerPrefs;
import com.bs.musicplayer.ui.theme.*;
import com.musica.studio.music.player.mp3.R;

import org.junit.Before;
import org.junit.Test;

import java.util.HashSet;

/** Favourites: the song sheet, Now Playing's heart and the Favorites screen. */
public class FavouritesTest extends LibraryScreens {

    @Before
    public void songs() throws Exception {
        threeSongs();
        startApp();
    }

    /**
     * Compares resource ids rather than pixels: ic_favorite_normal means the playing song is not a
     * favourite and ic_favorite_press means it is.
     */
    private static int heart(View nowPlaying) {
        return shadowOf(((ImageView) view(nowPlaying, R.id.imgFavoriteNowPlaying)).getDrawable()).getCreatedFromResId();
    }

    private View screen() {
        return screen(FavoriteFragment.class).getView();
    }

    private RecyclerView favourites() {
        return view(screen(), R.id.rvFavorite);
    }

    @Test
    public void addFromSheetAndHeartListAndRemove() throws Exception {
        songSheet(songList(), "alpha", R.id.layoutAddFavoriteDialogSong);
        assertEquals(str(R.string.added_favorites), toast());
        // A second add of the same song is refused with its own toast instead of being stored
        // twice.
        songSheet(songList(), "alpha", R.id.layoutAddFavoriteDialogSong);
        assertEquals(str(R.string.song_available_favorite), toast());

        tap(row(songList(), R.id.tvTitleSongAdapter, "bravo"));
        click(find(home().getChildFragmentManager(), MiniBarFragment.class).getView(), R.id.layoutPlayMiniBar);
        View nowPlaying = screen(NowPlayingFragment.class).getView();
        assertEquals(R.drawable.ic_favorite_normal, heart(nowPlaying));
        // Three clicks toggle on, off and on again, so bravo ends as a favourite; the list below
        // expects both alpha and bravo.
        click(nowPlaying, R.id.imgFavoriteNowPlaying);
        assertEquals(R.drawable.ic_favorite_press, heart(nowPlaying));
        click(nowPlaying, R.id.imgFavoriteNowPlaying);
        assertEquals(R.drawable.ic_favorite_normal, heart(nowPlaying));
        click(nowPlaying, R.id.imgFavoriteNowPlaying);
        assertEquals(R.drawable.ic_favorite_press, heart(nowPlaying));
        activity.onBackPressed();
        settle();

        click(home().getView(), R.id.layoutNavFavorite);
        waitFor("favourites", () -> favourites().getChildCount() == 2);
        // Compared as sets because the favourites screen's row order is not part of what this test
        // checks.
        assertEquals(new HashSet<>(asList("alpha", "bravo")), new HashSet<>(titles(favourites())));
        songSheet(favourites(), "alpha", R.id.layoutRemoveFavoriteDialogSong);
        assertEquals(str(R.string.removed_from_favorite), toast());
        waitFor("one favourite", () -> favourites().getChildCount() == 1);
        assertEquals(asList("bravo"), titles(favourites()));

        // The screen's sheet acts on the favourites.
        resetQueue("charlie");
        // The screen's own more button opens the album-style sheet: Queue appends the one
        // remaining favourite after the current charlie, and Shuffle replaces the queue with it
        // and turns shuffle on.
        click(screen(), R.id.imgMoreFavorite);
        clickInDialog(R.id.layoutQueueDialogAlbum);
        assertEquals(asList("charlie", "bravo"), queue());
        click(screen(), R.id.imgMoreFavorite);
        clickInDialog(R.id.layoutShuffleDialogAlbum);
        assertEquals(asList("bravo"), queue());
        assertTrue(PlayerPrefs.isShuffleEnabled(activity));
    }

    @Test
    public void noFavouritesShowsTheTextAndTheSheetRefuses() {
        // With no favourites the screen shows its empty text, and Play next only toasts and leaves
        // the queue empty.
        click(home().getView(), R.id.layoutNavFavorite);
        waitFor("empty text", () -> view(screen(), R.id.tvNoSong).getVisibility() == View.VISIBLE);
        click(screen(), R.id.imgMoreFavorite);
        clickInDialog(R.id.layoutPlayNextDialogAlbum);
        assertEquals(str(R.string.list_is_empty), toast());
        assertEquals(asList(), queue());
    }
}
