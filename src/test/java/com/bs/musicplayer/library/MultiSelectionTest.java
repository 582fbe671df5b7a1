/*
 * Drives the multi-selection screen, which holds two lists side by side: tapping a song in one
 * moves it to the other, and a header counts the selected songs. Its buttons queue, share or
 * delete the selection and then close the screen, and with nothing selected each one only shows a
 * toast. Sharing is read back from the chooser intent the activity started; deletion is read from
 * the files on disk, the saved queue and the Songs tab.
 */
package com.bs.musicplayer.library;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bs.musicplayer.ui.theme.*;
import com.musica.studio.music.player.mp3.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Multi-selection, opened from the Songs tab's check icon or a long press on a song. */
public class MultiSelectionTest extends LibraryScreens {

    /**
     * Kept so the delete test can check which files remain on disk; the order is alpha, bravo,
     * charlie.
     */
    private File[] files;

    @Before
    public void songs() throws Exception {
        files = threeSongs();
        startApp();
    }

    private View screen() {
        return screen(MultiSelectionFragment.class).getView();
    }

    /** 0: the left pane (not selected), 1: the right one (selected). */
    private RecyclerView pane(int index) {
        // The two panes are the children of the mount point's first child, and their rows show
        // titles in android.R.id.text1.
        return (RecyclerView) ((ViewGroup) ((ViewGroup) view(screen(), R.id.mount_point)).getChildAt(0)).getChildAt(index);
    }

    private void select(int pane, String title) {
        tap(row(pane(pane), android.R.id.text1, title));
    }

    private void openFromCheckIcon() {
        click(tab(AllSongsFragment.class).getView(), R.id.imgCheckAllSong);
    }

    /** The intent a share button sent, from inside its chooser. */
    private Intent shared() {
        // The share button starts a chooser whose EXTRA_INTENT holds the send intent; each call
        // consumes one started activity.
        return shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void tapsMoveSongsAndTheSelectionIsQueued() {
        openFromCheckIcon();
        // The screen opens with every song in the left pane and a count of zero.
        assertEquals(asList("alpha", "bravo", "charlie"), texts(pane(0), android.R.id.text1));
        String selected = str(R.string.selected);
        assertEquals(selected + " (0)", text(screen(), R.id.tvNumSongSelectedMulti));
        select(0, "bravo");
        select(0, "charlie");
        assertEquals(asList("alpha"), texts(pane(0), android.R.id.text1));
        assertEquals(asList("bravo", "charlie"), texts(pane(1), android.R.id.text1));
        assertEquals(selected + " (2)", text(screen(), R.id.tvNumSongSelectedMulti));
        // Tapping in the right pane moves a song back, and it returns to its place in the left
        // list.
        select(1, "bravo");
        assertEquals(asList("alpha", "bravo"), texts(pane(0), android.R.id.text1));
        assertEquals(selected + " (1)", text(screen(), R.id.tvNumSongSelectedMulti));

        resetQueue("alpha");
        click(screen(), R.id.imgAddQueueMulti);
        // Only charlie is still selected, so it is appended after the current alpha, and the
        // screen closes.
        assertEquals(asList("alpha", "charlie"), queue());
        assertNull(screen(MultiSelectionFragment.class));
    }

    @Test
    public void longPressOpensItAndShareSendsFileUris() {
        row(songList(), R.id.tvTitleSongAdapter, "bravo").performLongClick();
        settle();
        select(0, "alpha");
        click(screen(), R.id.imgShareMulti);
        Intent send = shared();
        // One selected song is sent as ACTION_SEND with a single stream URI from the app's file
        // provider.
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.musica.studio.music.player.mp3.provider",
                ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());
        assertNull(screen(MultiSelectionFragment.class));

        openFromCheckIcon();
        select(0, "alpha");
        select(0, "bravo");
        click(screen(), R.id.imgShareMulti);
        send = shared();
        // Two selected songs switch to ACTION_SEND_MULTIPLE with a list of two URIs.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals(2, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
    }

    @Test
    public void longPressWhileTheListChangesIsIgnored() {
        View row = row(songList(), R.id.tvTitleSongAdapter, "bravo");
        songList().getAdapter().notifyDataSetChanged(); // not laid out yet: no adapter position
        // The long press still reports itself handled, but it must not open the screen.
        assertTrue(row.performLongClick());
        settle();
        assertNull(screen(MultiSelectionFragment.class));
    }

    @Test
    public void deleteConfirmsAndKeepsTheCurrentSong() {
        tap(row(songList(), R.id.tvTitleSongAdapter, "alpha")); // alpha plays
        openFromCheckIcon();
        select(0, "alpha");
        click(screen(), R.id.imgDeleteMulti);
        // Deleting the playing song is refused with a toast, and the confirm dialog stays open.
        clickInDialog(R.id.deleteOK);
        assertEquals(str(R.string.cannot_delete_current_song), toast());
        assertTrue(dialog().isShowing());
        clickInDialog(R.id.deleteCancel);

        select(0, "bravo");
        click(screen(), R.id.imgDeleteMulti);
        // With alpha and bravo selected, the delete succeeds but keeps the playing alpha on disk
        // and removes only bravo.
        clickInDialog(R.id.deleteOK);
        waitFor("deleted", () -> screen(MultiSelectionFragment.class) == null);
        assertEquals(str(R.string.delete_successfully), toast());
        assertTrue(files[0].exists());
        assertFalse(files[1].exists());
        // The queue set up by playing alpha loses the deleted bravo.
        assertEquals(asList("alpha", "charlie"), queue());
        waitFor("songs tab", () -> songList().getChildCount() == 2);
        assertEquals(asList("alpha", "charlie"), titles(songList()));
    }

    @Test
    public void nothingSelectedShowsItsToast() {
        openFromCheckIcon();
        for (int button : new int[]{R.id.imgAddQueueMulti, R.id.imgShareMulti, R.id.imgDeleteMulti}) {
            // Cleared before each button, so each assertion sees the toast of that button alone.
            ShadowToast.reset();
            click(screen(), button);
            assertEquals(str(R.string.no_song_selected), toast());
        }
        // No share chooser was started, and no song was queued.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(asList(), queue());
    }
}
