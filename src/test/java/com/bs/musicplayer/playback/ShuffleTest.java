/*
 * Checks shuffle end to end through the UI. Shuffle All starts all three songs shuffled and opens
 * Now Playing. Next, and then looper time, walk through the shuffled order until every song has
 * played once and playback stops. The Now Playing shuffle button then turns shuffle off, and an
 * album sheet's Shuffle plays only that album. Each click is followed by rig.run() so the service
 * receives the started intent before preferences and views are checked.
 */
package com.bs.musicplayer.playback;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.bs.musicplayer.prefs.PlayerPrefs;
import com.bs.musicplayer.service.SongService;
import com.bs.musicplayer.ui.theme.NowPlayingFragment;
import com.musica.studio.music.player.mp3.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ShuffleTest {

    /**
     * Playback order is random, so the test collects titles in a set and checks only that three
     * distinct ones became current, never their sequence.
     */
    @Test
    public void shuffleAllPlaysEverySongOnceThenStopsAndTheButtonTurnsItOff() throws Exception {
        Rig rig = new Rig().open();
        rig.main.findViewById(R.id.layoutShuffleAllSong).performClick();
        rig.run();
        View now = rig.fragment(NowPlayingFragment.class).getView(); // msg 11 opens Now Playing
        assertTrue(SongService.playing);
        assertTrue(PlayerPrefs.isShuffleEnabled(rig.app));
        assertEquals(3, PlayerPrefs.getPlayingList(rig.app).size());
        assertEquals(R.drawable.ic_shuffle_press, Rig.icon(now, R.id.imgShuffle));

        Set<String> heard = new HashSet<>();
        // The first shuffled song is recorded before any skip.
        heard.add(PlayerPrefs.getCurrentSong(rig.app).title);
        now.findViewById(R.id.imgNext).performClick();
        rig.run();
        heard.add(PlayerPrefs.getCurrentSong(rig.app).title);
        // No song is longer than Gamma's 5 s, so advancing 5 s finishes the current song whichever
        // it is.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); // completion: the last one
        heard.add(PlayerPrefs.getCurrentSong(rig.app).title);
        assertEquals(3, heard.size());
        assertTrue(SongService.playing);
        // Again 5 s covers whatever length the last remaining song has.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); // order used up: stop
        assertFalse(SongService.playing);

        // The same button toggles shuffle. Its click goes to the service, so run() follows before
        // the preferences are read.
        now.findViewById(R.id.imgShuffle).performClick();
        rig.run();
        assertFalse(PlayerPrefs.isShuffleEnabled(rig.app));
        assertEquals(R.drawable.ic_shuffle_normal, Rig.icon(now, R.id.imgShuffle));

        // An album's sheet: "Shuffle" plays the album alone, shuffled.
        View album = Rig.findText(rig.main.findViewById(R.id.rvAlbum), "Second");
        // album is the item row that findText returned from the RecyclerView branch, so the row's
        // own more button can be found inside it.
        album.findViewById(R.id.imgMoreAlbumAdapter).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.layoutShuffleDialogAlbum).performClick();
        rig.run();
        assertTrue(PlayerPrefs.isShuffleEnabled(rig.app));
        // Album Second holds only Beta, so the shuffled list has one entry and the current song
        // can only be Beta.
        assertEquals(1, PlayerPrefs.getPlayingList(rig.app).size());
        assertEquals("Beta", PlayerPrefs.getCurrentSong(rig.app).title);
        assertTrue(SongService.playing);
    }
}
