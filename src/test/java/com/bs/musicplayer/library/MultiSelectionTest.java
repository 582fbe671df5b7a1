package com.bs.musicplayer.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bs.musicplayer.ui.theme.AllSongsFragment;
import com.bs.musicplayer.ui.theme.MultiSelectionFragment;
import com.musica.studio.music.player.mp3.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/** Multi-selection, opened from the Songs tab's check icon or a long press. */
public class MultiSelectionTest extends LibraryScreens {

    private File alpha;
    private File bravo;

    @Before
    public void songs() throws Exception {
        alpha = song("alpha.mp3", "alpha", "Ann", "First", "Rock", 3);
        bravo = song("bravo.mp3", "bravo", "Ann", "First", "Rock", 2);
        song("charlie.mp3", "charlie", "Bob", "Second", "Jazz", 1);
        startApp();
    }

    private RecyclerView songList() {
        return tab(AllSongsFragment.class).getView().findViewById(R.id.rvAllSong);
    }

    private View screen() {
        return screen(MultiSelectionFragment.class).getView();
    }

    private RecyclerView pane(int index) {
        ViewGroup panes = (ViewGroup) ((ViewGroup) screen().findViewById(R.id.mount_point)).getChildAt(0);
        return (RecyclerView) panes.getChildAt(index);
    }

    private void tap(int pane, String title) {
        row(pane(pane), android.R.id.text1, title).performClick();
        settle();
    }

    private String count() {
        return ((TextView) screen().findViewById(R.id.tvNumSongSelectedMulti)).getText().toString();
    }

    private void openFromCheckIcon() {
        click(tab(AllSongsFragment.class).getView(), R.id.imgCheckAllSong);
    }

    @Test
    public void tapsMoveSongsAndTheSelectionIsQueued() {
        openFromCheckIcon();
        assertEquals(Arrays.asList("alpha", "bravo", "charlie"), texts(pane(0), android.R.id.text1));
        String selected = activity.getString(R.string.selected);
        assertEquals(selected + " (0)", count());
        tap(0, "bravo");
        tap(0, "charlie");
        assertEquals(Collections.singletonList("alpha"), texts(pane(0), android.R.id.text1));
        assertEquals(Arrays.asList("bravo", "charlie"), texts(pane(1), android.R.id.text1));
        assertEquals(selected + " (2)", count());
        tap(1, "bravo");
        assertEquals(Arrays.asList("alpha", "bravo"), texts(pane(0), android.R.id.text1));
        assertEquals(selected + " (1)", count());

        resetQueue("alpha");
        click(screen(), R.id.imgAddQueueMulti);
        assertEquals(Arrays.asList("alpha", "charlie"), queue());
        assertNull(screen(MultiSelectionFragment.class));
    }

    @Test
    public void longPressOpensItAndShareSendsFileUris() {
        row(songList(), R.id.tvTitleSongAdapter, "bravo").performLongClick();
        settle();
        tap(0, "alpha");
        click(screen(), R.id.imgShareMulti);
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.musica.studio.music.player.mp3.provider", uri.getAuthority());
        assertNull(screen(MultiSelectionFragment.class));

        openFromCheckIcon();
        tap(0, "alpha");
        tap(0, "bravo");
        click(screen(), R.id.imgShareMulti);
        send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
    }

    @Test
    public void deleteConfirmsAndKeepsTheCurrentSong() {
        row(songList(), R.id.tvTitleSongAdapter, "alpha").performClick(); // alpha plays
        settle();
        openFromCheckIcon();
        tap(0, "alpha");
        click(screen(), R.id.imgDeleteMulti);
        clickInDialog(R.id.deleteOK);
        assertEquals(activity.getString(R.string.cannot_delete_current_song), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog().isShowing());
        clickInDialog(R.id.deleteCancel);
        assertTrue(alpha.exists());

        tap(0, "bravo");
        click(screen(), R.id.imgDeleteMulti);
        clickInDialog(R.id.deleteOK);
        waitFor("deleted", () -> screen(MultiSelectionFragment.class) == null);
        assertEquals(activity.getString(R.string.delete_successfully), ShadowToast.getTextOfLatestToast());
        assertTrue(alpha.exists());
        assertFalse(bravo.exists());
        assertEquals(Arrays.asList("alpha", "charlie"), queue());
        waitFor("songs tab", () -> songList().getChildCount() == 2);
        assertEquals(Arrays.asList("alpha", "charlie"), titles(songList()));
    }

    @Test
    public void nothingSelectedShowsItsToast() {
        openFromCheckIcon();
        String none = activity.getString(R.string.no_song_selected);
        for (int button : new int[]{R.id.imgAddQueueMulti, R.id.imgShareMulti, R.id.imgDeleteMulti}) {
            ShadowToast.reset();
            click(screen(), button);
            assertEquals(none, ShadowToast.getTextOfLatestToast());
        }
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(Collections.emptyList(), queue());
    }
}
