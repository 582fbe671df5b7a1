/*
 * Checks the Songs tab's sort menu with three songs whose titles and artists are ordered
 * differently. sortBy opens the popup through the sort icon, takes Robolectric's latest popup
 * menu, optionally performs one item, and waits until the expected title is on top, because the
 * reorder is asynchronous. One test checks each title, artist and time order; another restarts the
 * activity to check that the chosen order and the menu's marking are kept.
 */
package com.bs.musicplayer.library;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import android.view.Menu;

import com.bs.musicplayer.ui.activity.MainActivity;
import com.bs.musicplayer.ui.theme.AllSongsFragment;
import com.musica.studio.music.player.mp3.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPopupMenu;

/** The Songs tab's sort menu. */
public class SortTest extends LibraryScreens {

    @Before
    public void songs() throws Exception {
        // The artists Mia, Zoe and Abe give a different order than the titles do, so artist sorts
        // can be told apart from title sorts.
        song("a.mp3", "alpha", "Mia", "A1", "Pop", 1);
        song("b.mp3", "Bravo", "Zoe", "A2", "Pop", 30);
        song("c.mp3", "Charlie", "Abe", "A3", "Pop", 10);
        startApp();
    }

    /** Opens the sort menu and picks an item (0: none); the list then shows first. */
    private Menu sortBy(int item, String first) {
        click(tab(AllSongsFragment.class).getView(), R.id.imgSortAllSong);
        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        if (item != 0) {
            menu.performIdentifierAction(item, 0);
            // Waiting for the expected first title avoids reading the list before the reorder has
            // reached it.
            waitFor(first + " first", () -> titles(songList()).get(0).equals(first));
        }
        return menu;
    }

    @Test
    public void sortMenuReordersAndIsRemembered() {
        assertEquals(asList("alpha", "Bravo", "Charlie"), titles(songList()));
        // Artist Z to A is Zoe, Mia, Abe, which gives Bravo, alpha, Charlie.
        sortBy(R.id.sort_artist_ZA, "Bravo");
        assertEquals(asList("Bravo", "alpha", "Charlie"), titles(songList()));

        // A new start keeps the order, and the menu marks the chosen item.
        controller.pause().stop().destroy();
        // A new activity on the same app state shows whether the chosen sort was saved rather than
        // only held in memory.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("songs", () -> songList().getChildCount() == 3);
        assertEquals(asList("Bravo", "alpha", "Charlie"), titles(songList()));
        assertEquals(str(R.string.artists),
                sortBy(0, null).findItem(R.id.sort_artist_ZA).getTitle().toString());
    }

    @Test
    public void eachKeyAndDirectionSorts() {
        // Title Z to A ignores case, so "alpha" comes last even though it is lower case.
        sortBy(R.id.sort_title_ZA, "Charlie");
        assertEquals(asList("Charlie", "Bravo", "alpha"), titles(songList()));
        sortBy(R.id.sort_time_AZ, "Bravo");
        assertEquals(asList("Bravo", "Charlie", "alpha"), titles(songList()));
        // The two time orders are exact reverses of each other.
        sortBy(R.id.sort_time_ZA, "alpha");
        assertEquals(asList("alpha", "Charlie", "Bravo"), titles(songList()));
        // Artist A to Z is Abe, Mia, Zoe, which gives Charlie, alpha, Bravo.
        sortBy(R.id.sort_artist_AZ, "Charlie");
        assertEquals(asList("Charlie", "alpha", "Bravo"), titles(songList()));
    }
}
