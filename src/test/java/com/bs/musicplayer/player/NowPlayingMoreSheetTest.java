/*
 * Robolectric tests of the menu sheet that Now Playing's more button opens. Each test writes small
 * MP3s into the music folder, starts the app through PlayerApp and plays a song so Now Playing is
 * on top. It then taps one row of the sheet through more(). Last, it checks what replaced or
 * stayed on the screen: the album's or artist's song list, a share chooser, or a refusal toast.
 */
package com.bs.musicplayer.player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.bs.musicplayer.bean.Song;
import com.bs.musicplayer.support.Mp3Maker;
import com.bs.musicplayer.support.TestPhone;
import com.bs.musicplayer.ui.theme.NowPlayingFragment;
import com.bs.musicplayer.ui.theme.SongByTypeFragment;
import com.bs.musicplayer.util.MediaLibrary;
import com.musica.studio.music.player.mp3.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class NowPlayingMoreSheetTest {

    /** Opens Now Playing's more sheet and taps one of its rows. */
    static void more(PlayerApp p, int row) {
        // The cast requires Now Playing on top of the container, so callers play a song first; any
        // other screen there fails with ClassCastException.
        NowPlayingFragment nowPlaying = (NowPlayingFragment) p.top();
        p.click(nowPlaying.getView(), R.id.imgMoreNowPlaying);
        // The click already settled, so the latest dialog is the sheet this tap opened and not an
        // earlier one.
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(row).performClick();
        // Runs the fragment change or toast the row caused, along with any service intent it sent,
        // before the caller asserts.
        p.settle();
    }

    /**
     * Checks the song list screen now on top by its toolbar title and by its adapter's row count.
     */
    private static void assertSongList(PlayerApp p, String title, int songs) {
        SongByTypeFragment list = (SongByTypeFragment) p.top();
        assertEquals(title, ((Toolbar) list.getView().findViewById(R.id.toolbarCollapsing)).getTitle());
        assertEquals(songs, ((RecyclerView) list.getView().findViewById(R.id.rvCollapsing)).getAdapter().getItemCount());
    }

    @Test
    public void viewAlbumViewArtistAndShare() throws Exception {
        File dir = TestPhone.musicDir();
        // Alpha's file is kept so its length can be compared with the shared stream at the end.
        File alpha = Mp3Maker.song(new File(dir, "a.mp3"), 3000, "Alpha", "Ann", "First", "Rock");
        Mp3Maker.song(new File(dir, "b.mp3"), 3000, "Beta", "Ann", "Second", "Rock");
        Mp3Maker.song(new File(dir, "c.mp3"), 3000, "Gamma", "Bob", "Third", "Jazz");
        PlayerApp p = new PlayerApp(dir);

        // Album "First" holds only Alpha, so it lists one song. Artist "Ann" has Alpha and Beta,
        // so it lists two. Gamma, by Bob on "Third", is in neither list.
        p.play("Alpha");
        more(p, R.id.layoutViewAlbumNowPlaying);
        assertSongList(p, "First", 1);

        // Each step plays Alpha again because the step before replaced Now Playing on top with a
        // song list.
        p.play("Alpha");
        more(p, R.id.layoutViewArtistNowPlaying);
        assertSongList(p, "Ann", 2);

        p.play("Alpha");
        more(p, R.id.layoutShareNowPlaying);
        // Share starts a chooser that wraps an ACTION_SEND intent whose stream extra is the song's
        // URI.
        Intent chooser = shadowOf(p.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // Reading the URI through the content resolver proves it resolves to the whole file: the
        // byte count must equal the file's length.
        try (InputStream in = p.app.getContentResolver().openInputStream(stream)) {
            assertEquals(alpha.length(), in.readAllBytes().length);
        }
    }

    @Test
    public void songOutsideLibraryCannotShowAlbumOrArtist() throws Exception {
        File dir = TestPhone.musicDir();
        Mp3Maker.song(new File(dir, "a.mp3"), 3000, "Alpha", "Ann", "First", "Rock");
        PlayerApp p = new PlayerApp(dir);
        // This file sits in the app's files folder, outside the music folder the library is built
        // from, but it carries the same album and artist as Alpha. Adding it to the media store
        // lets getSongFromPath build a Song for it.
        File outside = Mp3Maker.song(new File(p.app.getFilesDir(), "x.mp3"), 3000, "Xeno", "Ann", "First", "Rock");
        TestPhone.addMediaFile(outside);
        Song song = MediaLibrary.getSongFromPath(p.app, outside.getPath());

        // Played as a one-song list at position 0, the same way PlayerApp.play(String) passes a
        // library song.
        p.play(song, Collections.singletonList(song), 0);
        more(p, R.id.layoutViewAlbumNowPlaying);
        // Both rows answer with a toast and leave Now Playing on top instead of opening a list.
        assertEquals(p.app.getString(R.string.cannot_view_album), ShadowToast.getTextOfLatestToast());
        assertTrue(p.top() instanceof NowPlayingFragment);
        more(p, R.id.layoutViewArtistNowPlaying);
        assertEquals(p.app.getString(R.string.cannot_view_artist), ShadowToast.getTextOfLatestToast());
        assertTrue(p.top() instanceof NowPlayingFragment);
    }
}
