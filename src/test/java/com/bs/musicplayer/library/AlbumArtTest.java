package com.bs.musicplayer.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bs.musicplayer.support.Mp3Maker;
import com.bs.musicplayer.support.TestPhone;
import com.bs.musicplayer.ui.theme.AlbumsFragment;
import com.bs.musicplayer.util.MediaLibrary;
import com.musica.studio.music.player.mp3.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

/** Change album art, from an album's sheet in the Albums tab. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumArtTest extends LibraryScreens {

    private File picture;

    @Before
    public void songs() throws Exception {
        song("alpha.mp3", "alpha", "Ann", "First", "Rock", 2);
        song("charlie.mp3", "charlie", "Bob", "Second", "Jazz", 1);
        picture = new File(TestPhone.musicDir().getParentFile(), "Pictures/red.png");
        picture.getParentFile().mkdirs();
        Files.write(picture.toPath(), Mp3Maker.png(40, 0xFF0000));
        startApp();
    }

    private RecyclerView albums() {
        return tab(AlbumsFragment.class).getView().findViewById(R.id.rvAlbum);
    }

    private long albumId(String album) {
        try (Cursor c = activity.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Albums._ID}, MediaStore.Audio.Albums.ALBUM + "=?", new String[]{album}, null)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    /** Opens the album's sheet, taps "change album art" and returns the picker intent. */
    private Intent changeArt(String album) throws InterruptedException {
        Thread.sleep(510);
        click(row(albums(), R.id.tvTitleAlbumAdapter, album), R.id.imgMoreAlbumAdapter);
        clickInDialog(R.id.layoutChangeAlbumArt);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void pickedImageBecomesTheAlbumArtShownInTheList() throws Exception {
        Intent pick = changeArt("First");
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        settle();
        assertEquals(activity.getString(R.string.change_allbum_art_sucsess), ShadowToast.getTextOfLatestToast());

        Uri art = MediaLibrary.getAlbumArtUri(albumId("First"));
        try (InputStream in = activity.getContentResolver().openInputStream(art)) {
            assertTrue(near(BitmapFactory.decodeStream(in), Color.RED));
        }
        ImageView cover = row(albums(), R.id.tvTitleAlbumAdapter, "First").findViewById(R.id.imgAlbumAdapter);
        waitForPicture(cover, Color.RED);
    }

    @Test
    public void cancelledOrUnreadablePicksChangeNothing() throws Exception {
        Intent pick = changeArt("Second");
        shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null);
        settle();
        assertNull(ShadowToast.getTextOfLatestToast());

        pick = changeArt("Second");
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        settle();
        assertEquals(activity.getString(R.string.error), ShadowToast.getTextOfLatestToast());
        try (Cursor c = activity.getContentResolver().query(Uri.parse("content://media/external/audio/albumart"),
                null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
        assertTrue(picture.exists());
    }
}
