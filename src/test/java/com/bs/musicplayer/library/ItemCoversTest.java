package com.bs.musicplayer.library;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bs.musicplayer.support.Mp3Maker;
import com.bs.musicplayer.support.TestPhone;
import com.bs.musicplayer.ui.theme.AlbumsFragment;
import com.bs.musicplayer.ui.theme.ArtistsFragment;
import com.bs.musicplayer.ui.theme.SongByTypeFragment;
import com.musica.studio.music.player.mp3.R;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/** The covers in the song screen's header and sheet: the album's art, or the artist's album's. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ItemCoversTest extends LibraryScreens {

    private static void song(String file, String artist, String album, int rgb) throws Exception {
        Mp3Maker.song(new File(TestPhone.musicDir(), file), 3000, file, artist, album, "Pop", null,
                Mp3Maker.png(16, rgb));
    }

    private void expectCovers(View row, int rgb) throws InterruptedException {
        row.performClick();
        settle();
        View screen = screen(SongByTypeFragment.class).getView();
        waitForPicture(screen.findViewById(R.id.imgBigCollapsing), rgb);
        click(screen, R.id.imgMoreCollapsing);
        waitForPicture((ImageView) dialog().findViewById(R.id.imgSongDialogAlbum), rgb);
        dialog().dismiss();
        click(screen, R.id.imgHideCollapsing);
    }

    @Test
    public void headersShowTheItemsArt() throws Exception {
        // The stand-in numbers albums and artists by the file that brings them first (in name
        // order), so Bob is artist 3 and his only album, Second, is album 2.
        song("a.mp3", "Ann", "First", 0xFF0000);
        song("b.mp3", "Ann", "Second", 0x00FF00);
        song("c.mp3", "Bob", "Second", 0x0000FF);
        startApp();
        RecyclerView albums = tab(AlbumsFragment.class).getView().findViewById(R.id.rvAlbum);
        expectCovers(row(albums, R.id.tvTitleAlbumAdapter, "First"), Color.RED);
        RecyclerView artists = tab(ArtistsFragment.class).getView().findViewById(R.id.rvArtist);
        expectCovers(row(artists, R.id.tvTitleArtistAdapter, "Bob"), Color.GREEN);
    }
}
