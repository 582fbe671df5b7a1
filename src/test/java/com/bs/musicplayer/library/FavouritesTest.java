package com.bs.musicplayer.library;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bs.musicplayer.ui.theme.AllSongsFragment;
import com.bs.musicplayer.ui.theme.FavoriteFragment;
import com.bs.musicplayer.ui.theme.MiniBarFragment;
import com.bs.musicplayer.ui.theme.NowPlayingFragment;
import com.musica.studio.music.player.mp3.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

/** Favourites: the song sheet, Now Playing's heart and the Favorites screen. */
public class FavouritesTest extends LibraryScreens {

    @Before
    public void songs() throws Exception {
        song("alpha.mp3", "alpha", "Ann", "First", "Rock", 3);
        song("bravo.mp3", "bravo", "Ann", "First", "Rock", 2);
        song("charlie.mp3", "charlie", "Bob", "Second", "Jazz", 1);
    }

    private int heart(View nowPlaying) {
        return shadowOf(((ImageView) nowPlaying.findViewById(R.id.imgFavoriteNowPlaying)).getDrawable())
                .getCreatedFromResId();
    }

    private RecyclerView favourites() {
        return screen(FavoriteFragment.class).getView().findViewById(R.id.rvFavorite);
    }

    @Test
    public void addFromSheetAndHeartListAndRemove() throws Exception {
        startApp();
        RecyclerView songs = tab(AllSongsFragment.class).getView().findViewById(R.id.rvAllSong);
        openSongSheet(songs, "alpha");
        clickInDialog(R.id.layoutAddFavoriteDialogSong);
        assertEquals(activity.getString(R.string.added_favorites), ShadowToast.getTextOfLatestToast());
        openSongSheet(songs, "alpha");
        clickInDialog(R.id.layoutAddFavoriteDialogSong);
        assertEquals(activity.getString(R.string.song_available_favorite), ShadowToast.getTextOfLatestToast());

        row(songs, R.id.tvTitleSongAdapter, "bravo").performClick();
        settle();
        click(find(home().getChildFragmentManager(), MiniBarFragment.class).getView(), R.id.layoutPlayMiniBar);
        View nowPlaying = screen(NowPlayingFragment.class).getView();
        assertEquals(R.drawable.ic_favorite_normal, heart(nowPlaying));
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
        assertEquals(new HashSet<>(Arrays.asList("alpha", "bravo")), new HashSet<>(titles(favourites())));
        openSongSheet(favourites(), "alpha");
        clickInDialog(R.id.layoutRemoveFavoriteDialogSong);
        assertEquals(activity.getString(R.string.removed_from_favorite), ShadowToast.getTextOfLatestToast());
        waitFor("one favourite", () -> favourites().getChildCount() == 1);
        assertEquals(Collections.singletonList("bravo"), titles(favourites()));

        // The screen's sheet acts on the favourites.
        resetQueue("charlie");
        click(screen(FavoriteFragment.class).getView(), R.id.imgMoreFavorite);
        clickInDialog(R.id.layoutQueueDialogAlbum);
        assertEquals(Arrays.asList("charlie", "bravo"), queue());
        click(screen(FavoriteFragment.class).getView(), R.id.imgMoreFavorite);
        clickInDialog(R.id.layoutShuffleDialogAlbum);
        assertEquals(Collections.singletonList("bravo"), queue());
        assertEquals(true, com.bs.musicplayer.prefs.PlayerPrefs.isShuffleEnabled(activity));
    }

    @Test
    public void noFavouritesShowsTheTextAndTheSheetRefuses() {
        startApp();
        click(home().getView(), R.id.layoutNavFavorite);
        View screen = screen(FavoriteFragment.class).getView();
        waitFor("empty text", () -> screen.findViewById(R.id.tvNoSong).getVisibility() == View.VISIBLE);
        click(screen, R.id.imgMoreFavorite);
        clickInDialog(R.id.layoutPlayNextDialogAlbum);
        assertEquals(activity.getString(R.string.list_is_empty), ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.emptyList(), queue());
    }
}
