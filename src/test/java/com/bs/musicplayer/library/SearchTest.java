/*
 * Checks the search screen end to end against three songs whose titles differ in case. The setup
 * seeds the library, starts the app, taps the home search icon and waits until the result list
 * shows all three rows. type() replaces the query text and then lets queued work finish, so each
 * assertion sees the filtered list. The tests cover case-insensitive matching, the cancel icon
 * that clears the query, playing a tapped result, and the empty-result text.
 */
package com.bs.musicplayer.library;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.bs.musicplayer.prefs.PlayerPrefs;
import com.bs.musicplayer.ui.theme.SearchFragment;
import com.musica.studio.music.player.mp3.R;

import org.junit.Before;
import org.junit.Test;

/** The search screen, opened from the home screen's search icon. */
public class SearchTest extends LibraryScreens {

    private View screen;
    private RecyclerView list;

    @Before
    public void open() throws Exception {
        // Two titles start in lower case and one in upper case, so the filter has to ignore case
        // to pass the assertions below.
        song("alpha.mp3", "alpha", "Ann", "First", "Rock", 3);
        song("bravo.mp3", "Bravo", "Ann", "First", "Rock", 2);
        song("charlie.mp3", "charlie", "Bob", "Second", "Jazz", 1);
        startApp();
        click(home().getView(), R.id.imgSearchHome);
        screen = screen(SearchFragment.class).getView();
        list = view(screen, R.id.rvSearch);
        // The list fills in asynchronously, so reading it before all three rows exist would make
        // later counts wrong.
        waitFor("songs", () -> list.getChildCount() == 3);
    }

    /**
     * setText replaces the whole query rather than appending, and settle() lets the filter's
     * result reach the list.
     */
    private void type(String text) {
        ((EditText) view(screen, R.id.edtSearch)).setText(text);
        settle();
    }

    @Test
    public void typingFiltersClearingRestoresAndARowPlays() {
        type("BR");
        assertEquals(asList("Bravo"), titles(list));
        // The query is now just "l", not "BRl": it matches alpha and charlie but not Bravo.
        type("l");
        assertEquals(asList("alpha", "charlie"), titles(list));
        click(screen, R.id.imgCancelSearch);
        assertEquals("", text(screen, R.id.edtSearch));
        assertEquals(asList("alpha", "Bravo", "charlie"), titles(list));

        type("CHAR");
        // Earlier service starts are dropped so that the next started service can only come from
        // the tap below.
        shadowOf(activity.getApplication()).clearStartedServices();
        tap(row(list, R.id.tvTitleSongAdapter, "charlie"));
        assertEquals("charlie", PlayerPrefs.getCurrentSong(activity).title);
        assertEquals(asList("charlie"), queue());
        assertEquals("ACTION_NOW_PLAY", shadowOf(activity.getApplication()).getNextStartedService().getAction());
    }

    @Test
    public void noMatchShowsTheNoSongText() {
        // No title contains "zzz", so the list is empty and the no-song text must show.
        type("zzz");
        assertEquals(0, list.getChildCount());
        assertEquals(View.VISIBLE, view(screen, R.id.tvNoSong).getVisibility());
        click(screen, R.id.imgCancelSearch);
        assertEquals(View.GONE, view(screen, R.id.tvNoSong).getVisibility());
        assertEquals(3, list.getChildCount());
    }
}
