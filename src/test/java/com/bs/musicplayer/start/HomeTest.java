/*
 * Robolectric tests of MainActivity's home screen. They cover the five library tabs, the texts of
 * an empty library, the drawer and its entries, the search icon and the drawer header that shows
 * the current song. Each test sets up the phone's music folder through TestPhone before
 * Launch.main() starts the activity, since the first loads read the library then. Launch.texts
 * gathers the shown texts, and Launch.frames lets the drawer slide finish. List contents are
 * compared after sorting, because row order is not what these tests check.
 */
package com.bs.musicplayer.start;

import static com.bs.musicplayer.start.Launch.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.bs.musicplayer.prefs.PlayerPrefs;
import com.bs.musicplayer.support.TestPhone;
import com.bs.musicplayer.ui.activity.MainActivity;
import com.bs.musicplayer.ui.theme.FavoriteFragment;
import com.bs.musicplayer.ui.theme.GenresFragment;
import com.bs.musicplayer.ui.theme.HomeFragment;
import com.bs.musicplayer.ui.theme.RingtoneFragment;
import com.bs.musicplayer.ui.theme.SearchFragment;
import com.bs.musicplayer.ui.theme.SettingsFragment;
import com.bs.musicplayer.ui.theme.ThemeFragment;
import com.bs.musicplayer.util.MediaLibrary;
import com.google.android.material.tabs.TabLayout;
import com.musica.studio.music.player.mp3.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Sorts a copy, so the caller's list keeps its order.
     */
    private static List<String> sorted(List<String> list) {
        List<String> copy = new ArrayList<>(list);
        Collections.sort(copy);
        return copy;
    }


    @Test
    public void fiveTabsListTheLibrary() throws Exception {
        TestPhone.setUp(Launch.twoSongs());
        // The playlist is created before launch, so the Playlists tab's first load already lists
        // it.
        MediaLibrary.createPlaylist(app, "Road Trip");
        MainActivity main = Launch.main();

        TabLayout tabs = main.findViewById(R.id.tabLayout);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // Each tab's label is a custom TextView, not the tab's own text.
            names.add(((TextView) tabs.getTabAt(i).getCustomView()).getText().toString());
        }
        assertEquals(Arrays.asList("Songs", "Albums", "Artists", "Playlists", "Folders"), names);
        // texts() checks only visibility, not position on screen, so the rows of every attached
        // page count, not just the current tab's.
        View pages = main.findViewById(R.id.viewPager);
        assertEquals(Arrays.asList("Alpha", "Beta"), sorted(texts(pages, R.id.tvTitleSongAdapter)));
        assertEquals(Arrays.asList("First", "Second"), sorted(texts(pages, R.id.tvTitleAlbumAdapter)));
        assertEquals(Arrays.asList("Ann", "Bob"), sorted(texts(pages, R.id.tvTitleArtistAdapter)));
        assertEquals(Arrays.asList("Road Trip"), texts(pages, R.id.tvTitlePlaylistAdapter));
        List<String> folders = sorted(texts(pages, R.id.tvTitleFolderAdapter));
        assertEquals(2, folders.size());
        // Folders show full paths, and the two songs from Launch.twoSongs sit in Music/Pop and
        // Music/Rock.
        assertTrue(folders.get(0).endsWith("/Music/Pop") && folders.get(1).endsWith("/Music/Rock"));
    }

    @Test
    public void emptyLibraryShowsTheNoSongTexts() {
        TestPhone.setUp(TestPhone.musicDir());
        MainActivity main = Launch.main();
        View pages = main.findViewById(R.id.viewPager);
        // views[i] pairs with strings[i]; each tab must show its no-data text exactly once.
        int[] views = {R.id.tvNoSong, R.id.tvNoAlbum, R.id.tvNoArtist, R.id.tvNoPlaylist, R.id.tvNoFolder};
        int[] strings = {R.string.library_no_songs, R.string.library_no_albums, R.string.library_no_artists,
                R.string.library_no_playlists, R.string.library_no_folders};
        for (int i = 0; i < views.length; i++) {
            assertEquals(Arrays.asList(app.getString(strings[i])), texts(pages, views[i]));
        }
    }

    @Test
    public void navButtonOpensTheDrawer() {
        TestPhone.setUp(TestPhone.musicDir());
        MainActivity main = Launch.main();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        // The drawer's slide only advances through computeScroll, so the test must run frames
        // before it reads as open.
        main.findViewById(R.id.imgNavHome).performClick();
        Launch.frames(main);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void drawerEntriesOpenTheirScreens() throws Exception {
        TestPhone.setUp(Launch.twoSongs());
        MainActivity main = Launch.main();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // entries[i] must open screens[i]. Each round reopens the drawer, taps the entry, waits
        // for loads and the slide to finish, then checks the drawer closed. Back must return to
        // home before the next entry.
        int[] entries = {R.id.layoutNavSeting, R.id.layoutNavTheme, R.id.layoutNavFavorite,
                R.id.layoutNavGenres, R.id.layoutNavRingtoneMaker};
        Class<?>[] screens = {SettingsFragment.class, ThemeFragment.class, FavoriteFragment.class,
                GenresFragment.class, RingtoneFragment.class};
        for (int i = 0; i < entries.length; i++) {
            main.findViewById(R.id.imgNavHome).performClick();
            Launch.frames(main);
            main.findViewById(entries[i]).performClick();
            Launch.settle(main);
            Launch.frames(main);
            assertEquals(screens[i], Launch.top(main).getClass());
            assertFalse(drawer.isDrawerOpen(GravityCompat.START));
            main.onBackPressed();
            Launch.frames(main);
            assertTrue(Launch.top(main) instanceof HomeFragment);
        }
    }

    @Test
    public void searchIconOpensSearch() {
        TestPhone.setUp(TestPhone.musicDir());
        MainActivity main = Launch.main();
        main.findViewById(R.id.imgSearchHome).performClick();
        Launch.settle(main);
        assertTrue(Launch.top(main) instanceof SearchFragment);
    }

    @Test
    public void drawerHeaderShowsTheCurrentSong() throws Exception {
        TestPhone.setUp(Launch.twoSongs());
        MainActivity main = Launch.main();
        View drawer = main.findViewById(R.id.drawer_layout);
        main.findViewById(R.id.imgNavHome).performClick();
        Launch.frames(main);
        // Before anything plays, the header shows the no-song text and hides the song layout.
        String none = app.getString(R.string.library_no_song_playing);
        assertEquals(Arrays.asList(none), texts(drawer, R.id.tvNavHeader));
        assertEquals(View.GONE, main.findViewById(R.id.layoutNavHeader).getVisibility());

        // The service stores the song it plays and tells the screens.
        PlayerPrefs.saveCurrentSong(main, MediaLibrary.getAllSongs(main).get(0));
        MainActivity.handler.sendEmptyMessage(MainActivity.MSG_SONG_CHANGED);
        Launch.frames(main);
        assertEquals(Arrays.asList("Alpha"), texts(drawer, R.id.tvTitleNavHeader));
        assertEquals(Arrays.asList("Ann"), texts(drawer, R.id.tvArtistNavHeader));
        assertTrue(texts(drawer, R.id.tvNavHeader).isEmpty());

        // A later start shows it at once.
        main = Launch.main();
        main.findViewById(R.id.imgNavHome).performClick();
        Launch.frames(main);
        drawer = main.findViewById(R.id.drawer_layout);
        assertEquals(Arrays.asList("Alpha"), texts(drawer, R.id.tvTitleNavHeader));
    }
}
