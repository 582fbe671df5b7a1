/*
 * Exercises album art on the library screens set up by LibraryScreens. It changes an album's art
 * by answering the picker intent with a gallery row, checks that cancelled or unreadable picks
 * change nothing, and checks the pictures in the song screens' headers and sheets. Pictures are
 * compared by colour, which needs native graphics, hence the annotation. The songs carry generated
 * single-colour PNG covers.
 */
package com.bs.musicplayer.library;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.bs.musicplayer.support.Mp3Maker;
import com.bs.musicplayer.support.TestPhone;
import com.bs.musicplayer.ui.theme.*;
import com.bs.musicplayer.util.MediaLibrary;
import com.musica.studio.music.player.mp3.R;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

/** Album art: changing it from an album's sheet; the covers of the song screens' headers. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumArtTest extends LibraryScreens {

    private RecyclerView albums() {
        return view(tab(AlbumsFragment.class).getView(), R.id.rvAlbum);
    }

    /** Opens the album's sheet, taps "change album art" and returns the picker intent. */
    private Intent changeArt(String album) throws InterruptedException {
        sheet(row(albums(), R.id.tvTitleAlbumAdapter, album), R.id.imgMoreAlbumAdapter, R.id.layoutChangeAlbumArt);
        // The sheet's entry starts the picker through the activity, so the shadow records the
        // intent instead of opening anything.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void pickedImageBecomesTheAlbumArtShownInTheList() throws Exception {
        threeSongs();
        File picture = new File(TestPhone.musicDir(), "red.png");
        Files.write(picture.toPath(), Mp3Maker.png(40, 0xFF0000));
        startApp();
        Intent pick = changeArt("First");
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        // The gallery answers with the picture's row in the phone's media library.
        Uri galleryUri;
        // Looks up the PNG's image row by its absolute path, so the result Uri is the media
        // library row a gallery would return.
        try (Cursor c = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=?",
                new String[]{picture.getAbsolutePath()}, null)) {
            assertTrue(c.moveToFirst());
            galleryUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.getString(0));
        }
        // Delivering the result runs the activity's result handling as if the picker had answered.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(galleryUri));
        settle();
        assertEquals(str(R.string.change_allbum_art_sucsess), toast());

        long first = MediaLibrary.getAllAlbums(activity).get(0).id;
        // Reading the art Uri of the first album checks the stored image itself, not only what the
        // list shows.
        try (InputStream in = activity.getContentResolver().openInputStream(MediaLibrary.getAlbumArtUri(first))) {
            assertTrue(near(BitmapFactory.decodeStream(in), Color.RED));
        }
        // The album's row in the list must show the same red.
        waitForPicture(view(row(albums(), R.id.tvTitleAlbumAdapter, "First"), R.id.imgAlbumAdapter), Color.RED);
    }

    @Test
    public void cancelledOrUnreadablePicksChangeNothing() throws Exception {
        threeSongs();
        startApp();
        shadowOf(activity).receiveResult(changeArt("Second"), Activity.RESULT_CANCELED, null);
        settle();
        assertNull(toast());
        // The picked Uri points at an image row this test never created, so it cannot be read.
        shadowOf(activity).receiveResult(changeArt("Second"), Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        settle();
        assertEquals(str(R.string.error), toast());
        // The album art table must still be empty after both picks.
        try (Cursor c = activity.getContentResolver().query(Uri.parse("content://media/external/audio/albumart"),
                null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
    }

    /**
     * Each song's title is its file name, and its embedded cover is a PNG made by Mp3Maker.png(16,
     * rgb) in the given colour.
     */
    private static void song(String file, String artist, String album, int rgb) throws Exception {
        Mp3Maker.song(new File(TestPhone.musicDir(), file), 3000, file, artist, album, "Pop", null,
                Mp3Maker.png(16, rgb));
    }

    /** Opens an item's song screen: its header and its sheet show a picture of this colour. */
    private void expectCovers(View item, int rgb) throws InterruptedException {
        tap(item);
        View screen = screen(SongByTypeFragment.class).getView();
        waitForPicture(view(screen, R.id.imgBigCollapsing), rgb);
        click(screen, R.id.imgMoreCollapsing);
        waitForPicture(inDialog(R.id.imgSongDialogAlbum), rgb);
        // Closes the sheet and leaves the song screen, so the next item can be opened from its
        // tab.
        dialog().dismiss();
        click(screen, R.id.imgHideCollapsing);
    }

    @Test
    public void songScreenHeadersShowTheItemsArt() throws Exception {
        // The stand-in numbers albums and artists by the file that brings them first (in name
        // order), so Bob is artist 3 and his only album, Second, is album 2.
        song("a.mp3", "Ann", "First", 0xFF0000);
        song("b.mp3", "Ann", "Second", 0x00FF00);
        song("c.mp3", "Bob", "Second", 0x0000FF);
        startApp();
        // First's only song, a.mp3, carries the red cover.
        expectCovers(row(albums(), R.id.tvTitleAlbumAdapter, "First"), Color.RED);
        // Bob's only album is Second, whose art comes from b.mp3, the file that brought it first.
        // His header therefore shows green rather than the blue of his own file, c.mp3.
        expectCovers(row((RecyclerView) view(tab(ArtistsFragment.class).getView(), R.id.rvArtist),
                R.id.tvTitleArtistAdapter, "Bob"), Color.GREEN);
    }
}
