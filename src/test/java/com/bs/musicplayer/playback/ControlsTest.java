/*
 * Drives playback controls through the Now Playing screen and mini bar with a fresh Rig, advancing
 * Robolectric's main-looper clock to simulate playback time. nowPlaying starts a song from its
 * row, runs the service and opens Now Playing from the mini bar. The tests cover play/pause,
 * previous and next wrapping at the ends of the queue, seeking, completion under each repeat mode,
 * and progress updates that continue in fragment views torn down and made again.
 */
package com.bs.musicplayer.playback;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.bs.musicplayer.prefs.PlayerPrefs;
import com.bs.musicplayer.service.SongService;
import com.bs.musicplayer.ui.theme.MiniBarFragment;
import com.bs.musicplayer.ui.theme.NowPlayingFragment;
import com.musica.studio.music.player.mp3.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

    /**
     * The row tap starts the service; rig.run() lets it act before the mini bar is used to open
     * Now Playing.
     */
    private static View nowPlaying(Rig rig, String title) {
        rig.row(title).performClick();
        rig.run();
        rig.main.findViewById(R.id.layoutPlayMiniBar).performClick();
        Rig.idle();
        return rig.fragment(NowPlayingFragment.class).getView();
    }

    private static String playing(Rig rig) {
        return PlayerPrefs.getCurrentSong(rig.app).title;
    }

    @Test
    public void nowPlayingButtonsPauseSkipWrapAndSeek() throws Exception {
        Rig rig = new Rig().open();
        View now = nowPlaying(rig, "Alpha");
        assertEquals(R.drawable.ic_play, Rig.icon(now, R.id.imgPlayPause)); // ic_play shows while playing

        // Each tap is followed by rig.run() so that the service has handled the command before its
        // static playing flag is read.
        now.findViewById(R.id.imgPlayPause).performClick();
        rig.run();
        assertFalse(SongService.playing);
        assertEquals(R.drawable.ic_pause, Rig.icon(now, R.id.imgPlayPause));
        now.findViewById(R.id.imgPlayPause).performClick();
        rig.run();
        assertTrue(SongService.playing);

        // Previous from the first song wraps around to the last, Gamma.
        now.findViewById(R.id.imgPrevious).performClick();
        rig.run();
        assertEquals("Gamma", playing(rig));
        assertEquals("Gamma", Rig.text(now, R.id.tvTitleNowPlaying));
        // Next from the last song wraps around to the first, Alpha.
        now.findViewById(R.id.imgNext).performClick();
        rig.run();
        assertEquals("Alpha", playing(rig));
        now.findViewById(R.id.imgNext).performClick();
        rig.run();
        assertEquals("Beta", Rig.text(now, R.id.tvTitleNowPlaying));

        // Beta is 3.99 s: 3 whole seconds, half of which is 1 s.
        SeekBar seekBar = now.findViewById(R.id.seekBarNowPlaying);
        seekBar.setProgress(50);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        rig.run();
        assertEquals(1000, SongService.mediaPlayer.getCurrentPosition());
        // The 200 ms idle lets the periodic progress update refresh the elapsed-time label.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("0:01", Rig.text(now, R.id.tvTimeStart));
    }

    @Test
    public void completionAdvancesByRepeatModeAndTheEndOfTheQueueStops() throws Exception {
        Rig rig = new Rig().open();
        View now = nowPlaying(rig, "Beta");
        // 4.2 s of simulated time runs past Beta's end, so completion moves to the next song in
        // the queue.
        idleFor(4200);
        assertEquals("Gamma", playing(rig));
        assertTrue(SongService.playing);
        idleFor(3000);
        SeekBar seekBar = now.findViewById(R.id.seekBarNowPlaying);
        assertEquals(75, seekBar.getProgress()); // 3 s of 4.99 s, whole seconds
        idleFor(2200); // the end of the queue: rewound and stopped (msg 6)
        assertFalse(SongService.playing);
        assertEquals("Gamma", playing(rig));
        assertEquals("0:00", Rig.text(now, R.id.tvTimeStart));
        assertEquals(0, seekBar.getProgress());

        // Repeat cycles through none, all and one; each tap changes both the mode and the icon.
        now.findViewById(R.id.imgRepeat).performClick(); // none -> all
        rig.run();
        assertEquals(R.drawable.ic_repeat_all, Rig.icon(now, R.id.imgRepeat));
        now.findViewById(R.id.imgPlayPause).performClick();
        rig.run();
        // 5.2 s runs past Gamma's end; with repeat all, the end of the queue wraps to Alpha and
        // playback goes on.
        idleFor(5200);
        assertEquals("Alpha", playing(rig));
        assertTrue(SongService.playing);

        now.findViewById(R.id.imgRepeat).performClick(); // all -> one
        rig.run();
        assertEquals(R.drawable.ic_repeat_one, Rig.icon(now, R.id.imgRepeat));
        // With repeat one, Alpha stays the current song after this much time passes.
        idleFor(3500);
        assertEquals("Alpha", playing(rig));
        assertTrue(SongService.playing);
        now.findViewById(R.id.imgRepeat).performClick(); // one -> none
        rig.run();
        assertEquals(R.drawable.ic_repeat_none, Rig.icon(now, R.id.imgRepeat));
    }

    /** Destroys the fragment's view and makes it anew, the fragment staying the same. */
    private static View remake(Fragment fragment) {
        // commitNow runs each transaction at once, so when this method returns, the fragment's
        // view has been destroyed and made again.
        FragmentManager fm = fragment.getFragmentManager();
        fm.beginTransaction().detach(fragment).commitNow();
        fm.beginTransaction().attach(fragment).commitNow();
        return fragment.getView();
    }

    @Test
    public void progressGoesOnInViewsMadeAnew() throws Exception {
        Rig rig = new Rig().open();
        nowPlaying(rig, "Gamma");
        MiniBarFragment miniBar = rig.fragment(MiniBarFragment.class);
        ProgressBar progress = remake(miniBar).findViewById(R.id.progressMinibar);
        idleFor(1000);
        // The bar looked up after remaking must still be updated, so the updates must not hold on
        // to the first view.
        assertEquals(25, progress.getProgress()); // 1 s of 4 whole seconds

        View now = remake(rig.fragment(NowPlayingFragment.class));
        SeekBar seekBar = now.findViewById(R.id.seekBarNowPlaying);
        seekBar.setProgress(50);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        rig.run();
        idleFor(200);
        // Half of Gamma's 4 whole seconds is 2 s, shown as "0:02" in the remade Now Playing view.
        assertEquals("0:02", Rig.text(now, R.id.tvTimeStart));

        // Playback stops while the mini bar has no view.
        miniBar.getFragmentManager().beginTransaction().detach(miniBar).commitNow();
        // showStopped runs with no view attached; the progress bar from the last view is expected
        // to be reset to 0 all the same.
        miniBar.showStopped();
        assertEquals(0, progress.getProgress());
    }

    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
