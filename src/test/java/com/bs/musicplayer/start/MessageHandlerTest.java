/*
 * Robolectric tests of MainActivity's static handler: each message code must reach home and every
 * screen stacked above it. send() posts a code, waits for loads through Launch.settle, then runs
 * what remains. Screens are added with addFragment, and their views are checked after each
 * message. Icons are compared by the resource id the drawable came from, and count() tallies
 * fragments of one class anywhere in the manager.
 */
package com.bs.musicplayer.start;

import static com.bs.musicplayer.start.Launch.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.bs.musicplayer.bean.Song;
import com.bs.musicplayer.media.MediaStoreProvider;
import com.bs.musicplayer.prefs.PlayerPrefs;
import com.bs.musicplayer.support.Mp3Maker;
import com.bs.musicplayer.support.TestPhone;
import com.bs.musicplayer.ui.activity.MainActivity;
import com.bs.musicplayer.ui.theme.AddWidgetFragment;
import com.bs.musicplayer.ui.theme.FavoriteFragment;
import com.bs.musicplayer.ui.theme.GenresFragment;
import com.bs.musicplayer.ui.theme.HomeFragment;
import com.bs.musicplayer.ui.theme.MultiSelectionFragment;
import com.bs.musicplayer.ui.theme.NowPlayingFragment;
import com.bs.musicplayer.ui.theme.RingtoneFragment;
import com.bs.musicplayer.ui.theme.SearchFragment;
import com.bs.musicplayer.ui.theme.SettingsFragment;
import com.bs.musicplayer.ui.theme.SongByTypeFragment;
import com.bs.musicplayer.ui.theme.ThemeFragment;
import com.bs.musicplayer.util.MediaLibrary;
import com.musica.studio.music.player.mp3.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A tall screen, so enough rows are laid out for the text checks. One test overrides it with a
 * shorter screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class MessageHandlerTest {

    private static void send(MainActivity main, int code) {
        MainActivity.handler.sendEmptyMessage(code);
        Launch.settle(main);
        // A last idle runs work posted once settle's condition already held.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int icon(ImageView view) {
        // Compares the resource id the drawable was created from, not its pixels.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private static long count(MainActivity main, Class<?> screen) {
        // Counts every fragment of this class, including ones covered by others.
        return main.getSupportFragmentManager().getFragments().stream().filter(screen::isInstance).count();
    }

    @Test
    public void everyCodeReachesTheAddedScreens() throws Exception {
        TestPhone.setUp(Launch.twoSongs());
        MainActivity main = Launch.main();
        ArrayList<Song> songs = new ArrayList<>(MediaLibrary.getAllSongs(main));
        // The list and current song are saved before the screens are added, so Now Playing and the
        // selection screen have songs to show.
        PlayerPrefs.savePlayingList(main, songs);
        PlayerPrefs.saveCurrentSong(main, songs.get(0));
        NowPlayingFragment nowPlaying = new NowPlayingFragment();
        // Ten screens are stacked on home in order, each settled before the next, so one message
        // must reach all of them.
        Fragment[] screens = {nowPlaying, SongByTypeFragment.newInstance(MediaLibrary.getAllAlbums(main).get(0)),
                new FavoriteFragment(), new GenresFragment(), new SearchFragment(),
                MultiSelectionFragment.newInstance(songs), new SettingsFragment(), new AddWidgetFragment(),
                new RingtoneFragment(), new ThemeFragment()};
        for (Fragment screen : screens) {
            main.addFragment(screen);
            Launch.settle(main);
        }
        // Home is the manager's first fragment, under all the added screens.
        HomeFragment home = (HomeFragment) main.getSupportFragmentManager().getFragments().get(0);
        View pages = home.getView().findViewById(R.id.viewPager);

        // Switching to the second song must update Now Playing's title.
        PlayerPrefs.saveCurrentSong(main, songs.get(1));
        send(main, MainActivity.MSG_SONG_CHANGED);
        assertEquals(Arrays.asList(songs.get(1).title), texts(nowPlaying.getView(), R.id.tvTitleNowPlaying));
        send(main, MainActivity.MSG_PAUSED);
        assertEquals(R.drawable.ic_play, icon(nowPlaying.btnPlayPause));
        assertEquals(R.drawable.ic_play, icon(home.playPauseButton));
        send(main, MainActivity.MSG_RESUMED);
        assertEquals(R.drawable.ic_pause, icon(nowPlaying.btnPlayPause));
        assertEquals(R.drawable.ic_pause, icon(home.playPauseButton));
        // The codes from MSG_REPEAT_CHANGED to MSG_FAVORITE_CHANGED are consecutive ints. Each is
        // sent with no assertion, only to show that handling it does not throw with all screens
        // present.
        for (int code = MainActivity.MSG_REPEAT_CHANGED; code <= MainActivity.MSG_FAVORITE_CHANGED; code++) {
            send(main, code);
        }
        MediaLibrary.createPlaylist(main, "Road Trip");
        send(main, MainActivity.MSG_PLAYLIST_CHANGED);
        assertEquals(Arrays.asList("Road Trip"), texts(pages, R.id.tvTitlePlaylistAdapter));
        send(main, MainActivity.MSG_ALARM_CHANGED);
        send(main, MainActivity.MSG_LIST_CHANGED);
        send(main, MainActivity.MSG_SHOW_NOW_PLAYING);
        // MSG_SHOW_NOW_PLAYING adds a second Now Playing instead of reusing the one already
        // stacked, so the count is 2.
        assertEquals(2, count(main, NowPlayingFragment.class));
        send(main, MainActivity.MSG_QUEUE_CHANGED);
        send(main, MainActivity.MSG_THEME_CHANGED);

        // A song arrives in the media store.
        File gamma = new File(TestPhone.musicDir(), "gamma.mp3");
        Mp3Maker.song(gamma, 2000, "Gamma", "Cy", "Third", "Jazz");
        MediaStoreProvider.scanFile(gamma);
        TestPhone.addMediaFile(gamma);
        send(main, MainActivity.MSG_LIBRARY_CHANGED);
        List<String> titles = texts(pages, R.id.tvTitleSongAdapter);
        // A failure message lists the titles that were found.
        assertTrue(titles.toString(), titles.contains("Gamma"));
    }

    @Test
    public void songChangeWithNoCurrentSongKeepsTheScreens() throws Exception {
        TestPhone.setUp(Launch.twoSongs());
        MainActivity main = Launch.main();
        main.addFragment(SongByTypeFragment.newInstance(MediaLibrary.getAllAlbums(main).get(0)));
        Launch.settle(main);
        main.addFragment(new SearchFragment());
        Launch.settle(main);
        // With no current song, MSG_SONG_CHANGED must neither pop Search off the top nor drop or
        // duplicate the album list.
        PlayerPrefs.saveCurrentSong(main, null); // the queue was cleared
        send(main, MainActivity.MSG_SONG_CHANGED);
        assertTrue(Launch.top(main) instanceof SearchFragment);
        assertEquals(1, count(main, SongByTypeFragment.class));
    }

    @Test
    @Config(qualifiers = "h480dp")
    public void playbackGoingOnScrollsTheSongsTabToTheCurrentSong() throws Exception {
        File dir = TestPhone.musicDir();
        // Fourteen songs titled "Song A" to "Song N" ('A' + 0 to 'A' + 13), more than a 480dp
        // screen lays out.
        for (int i = 0; i < 14; i++) {
            Mp3Maker.song(new File(dir, i + ".mp3"), 1000, "Song " + (char) ('A' + i), "Ann", "First", "Pop");
        }
        TestPhone.setUp(dir);
        MainActivity main = Launch.main();
        View pages = main.findViewById(R.id.viewPager);
        Song hidden = null;
        // Keeps the last song with no laid-out row. The test needs at least one song off screen;
        // otherwise hidden stays null.
        for (Song song : MediaLibrary.getAllSongs(main)) {
            if (!texts(pages, R.id.tvTitleSongAdapter).contains(song.title)) {
                hidden = song;
            }
        }
        PlayerPrefs.saveCurrentSong(main, hidden);
        send(main, MainActivity.MSG_PAUSED); // what the service sends when playback goes on
        // After the message, the Songs tab must have scrolled so the hidden song's row is laid
        // out.
        assertTrue(texts(pages, R.id.tvTitleSongAdapter).contains(hidden.title));
    }
}
