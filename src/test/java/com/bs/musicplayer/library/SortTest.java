package com.bs.musicplayer.library;

import static org.junit.Assert.assertEquals;

import android.view.Menu;

import androidx.recyclerview.widget.RecyclerView;

import com.bs.musicplayer.ui.activity.MainActivity;
import com.bs.musicplayer.ui.theme.AllSongsFragment;
import com.musica.studio.music.player.mp3.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.Arrays;

/** The Songs tab's sort menu. */
public class SortTest extends LibraryScreens {

    @Before
    public void songs() throws Exception {
        song("a.mp3", "alpha", "Mia", "A1", "Pop", 1);
        song("b.mp3", "Bravo", "Zoe", "A2", "Pop", 30);
        song("c.mp3", "Charlie", "Abe", "A3", "Pop", 10);
    }

    private RecyclerView list() {
        return tab(AllSongsFragment.class).getView().findViewById(R.id.rvAllSong);
    }

    private Menu sortBy(int item) {
        click(tab(AllSongsFragment.class).getView(), R.id.imgSortAllSong);
        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        if (item != 0) {
            menu.performIdentifierAction(item, 0);
            settle();
        }
        return menu;
    }

    @Test
    public void sortMenuReordersAndIsRemembered() {
        startApp();
        assertEquals(Arrays.asList("alpha", "Bravo", "Charlie"), titles(list()));

        sortBy(R.id.sort_artist_ZA);
        waitFor("artist Z-A", () -> titles(list()).get(0).equals("Bravo"));
        assertEquals(Arrays.asList("Bravo", "alpha", "Charlie"), titles(list()));

        // A new start keeps the order, and the menu marks the chosen item.
        controller.pause().stop().destroy();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        assertEquals(Arrays.asList("Bravo", "alpha", "Charlie"), titles(list()));
        assertEquals(activity.getString(R.string.artists),
                sortBy(0).findItem(R.id.sort_artist_ZA).getTitle().toString());
    }

    @Test
    public void eachKeyAndDirectionSorts() {
        startApp();
        sortBy(R.id.sort_title_ZA);
        waitFor("title Z-A", () -> titles(list()).get(0).equals("Charlie"));
        assertEquals(Arrays.asList("Charlie", "Bravo", "alpha"), titles(list()));
        sortBy(R.id.sort_time_AZ);
        waitFor("oldest first", () -> titles(list()).get(0).equals("Bravo"));
        assertEquals(Arrays.asList("Bravo", "Charlie", "alpha"), titles(list()));
        sortBy(R.id.sort_time_ZA);
        waitFor("newest first", () -> titles(list()).get(0).equals("alpha"));
        assertEquals(Arrays.asList("alpha", "Charlie", "Bravo"), titles(list()));
        sortBy(R.id.sort_artist_AZ);
        waitFor("artist A-Z", () -> titles(list()).get(0).equals("Charlie"));
        assertEquals(Arrays.asList("Charlie", "alpha", "Bravo"), titles(list()));
    }
}
