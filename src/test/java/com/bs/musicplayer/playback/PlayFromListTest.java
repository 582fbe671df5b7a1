package com.bs.musicplayer.playback;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.os.Looper;
import android.widget.ProgressBar;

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
public class PlayFromListTest {

    @Test
    public void tappingARowPlaysItFromTheListAndShowsItEverywhere() throws Exception {
        Rig rig = new Rig().open();
        rig.row("Beta").performClick();
        rig.run();

        assertTrue(SongService.playing);
        assertEquals(3, PlayerPrefs.getPlayingList(rig.app).size());
        assertEquals("Beta", PlayerPrefs.getCurrentSong(rig.app).title);
        assertEquals("Beta", Rig.text(rig.fragment(MiniBarFragment.class).getView(), R.id.tvTitleSongMinibar));
        assertEquals("Bob", Rig.text(rig.fragment(MiniBarFragment.class).getView(), R.id.tvArtistMinibar));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        int progress = ((ProgressBar) rig.main.findViewById(R.id.progressMinibar)).getProgress();
        assertEquals(66, progress); // 2 s of 3.99 s, whole seconds: 2 / 3

        Notification n = shadowOf(rig.service.get()).getLastForegroundNotification();
        assertEquals("Beta", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Bob", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        n.actions[2].actionIntent.send();
        rig.run();
        assertEquals("Gamma", PlayerPrefs.getCurrentSong(rig.app).title);
        shadowOf(rig.service.get()).getLastForegroundNotification().actions[1].actionIntent.send();
        rig.run();
        assertFalse(SongService.playing);

        rig.main.findViewById(R.id.layoutPlayMiniBar).performClick();
        Rig.idle();
        android.view.View now = rig.fragment(NowPlayingFragment.class).getView();
        assertEquals("Gamma", Rig.text(now, R.id.tvTitleNowPlaying));
        assertEquals("Cid", Rig.text(now, R.id.tvArtistNowPlaying));
        assertEquals("0:04", Rig.text(now, R.id.tvTimeEnd));
    }
}
