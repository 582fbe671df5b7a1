/*
 * Checks that tapping a song row in a fresh Rig plays it and shows it in every place it appears:
 * the saved queue and current song, the mini bar, Now Playing and the foreground notification.
 * Audio focus is read from Robolectric's audio manager shadow; album art is detected by checking
 * whether the image's drawable came from something other than its placeholder resource. The
 * notification's three actions are then fired by index to drive next, pause and previous. A second
 * test plays a generated file with one-pixel embedded art to check that such art still lets the
 * notification be built.
 */
package com.bs.musicplayer.playback;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bs.musicplayer.prefs.PlayerPrefs;
import com.bs.musicplayer.service.SongService;
import com.bs.musicplayer.support.Mp3Maker;
import com.bs.musicplayer.support.TestPhone;
import com.bs.musicplayer.ui.theme.MiniBarFragment;
import com.bs.musicplayer.ui.theme.NowPlayingFragment;
import com.musica.studio.music.player.mp3.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioManager;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlayFromListTest {

    private static boolean showsArt(View root, int id, int placeholder) {
        // Art counts as loaded once the image's drawable was no longer created from the
        // placeholder resource id.
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId() != placeholder;
    }

    private static Notification.Action action(Rig rig, int index) {
        // Reads the actions of the service's latest foreground notification: 0 is previous, 1 is
        // play/pause and 2 is next.
        return shadowOf(rig.service.get()).getLastForegroundNotification().actions[index];
    }

    @Test
    public void tappingARowPlaysItFromTheListAndShowsItEverywhere() throws Exception {
        Rig rig = new Rig().open();
        rig.row("Beta").performClick();
        rig.run();

        assertTrue(SongService.playing);
        // Music asks for lasting focus as media, not a voice call's transient focus.
        ShadowAudioManager.AudioFocusRequest focus = shadowOf((AudioManager) rig.app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest();
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, focus.audioFocusRequest.getFocusGain());
        assertEquals(AudioAttributes.USAGE_MEDIA, focus.audioFocusRequest.getAudioAttributes().getUsage());
        // Tapping one row queues the whole list of three songs, not just the tapped song.
        assertEquals(3, PlayerPrefs.getPlayingList(rig.app).size());
        assertEquals("Beta", PlayerPrefs.getCurrentSong(rig.app).title);
        View bar = rig.fragment(MiniBarFragment.class).getView();
        assertEquals("Beta", Rig.text(bar, R.id.tvTitleSongMinibar));
        assertEquals("Bob", Rig.text(bar, R.id.tvArtistMinibar));
        // Art is loaded asynchronously, so the test waits for it instead of checking once.
        Rig.waitFor(() -> showsArt(bar, R.id.imgSongMinibar, R.drawable.ic_songs_default));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(66, ((ProgressBar) bar.findViewById(R.id.progressMinibar)).getProgress()); // 2 s of 3

        bar.findViewById(R.id.layoutPlayMiniBar).performClick();
        Rig.idle();
        View now = rig.fragment(NowPlayingFragment.class).getView();
        assertEquals("Beta", Rig.text(now, R.id.tvTitleNowPlaying));
        assertEquals("Bob", Rig.text(now, R.id.tvArtistNowPlaying));
        // The end time is Beta's length, 3 s; the start time shows the 2 s played so far.
        assertEquals("0:03", Rig.text(now, R.id.tvTimeEnd));
        assertEquals("0:02", Rig.text(now, R.id.tvTimeStart));
        assertEquals(66, ((ProgressBar) now.findViewById(R.id.seekBarNowPlaying)).getProgress());
        Rig.waitFor(() -> showsArt(now, R.id.imgSongNowPlaying, R.drawable.ic_album_art));

        Notification n = shadowOf(rig.service.get()).getLastForegroundNotification();
        assertEquals("Beta", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Bob", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        action(rig, 2).actionIntent.send(); // next
        rig.run();
        assertEquals("Gamma", Rig.text(now, R.id.tvTitleNowPlaying));
        action(rig, 1).actionIntent.send(); // pause
        rig.run();
        assertFalse(SongService.playing);
        // Previous while paused resumes playback as well as going back to Beta.
        action(rig, 0).actionIntent.send(); // previous
        rig.run();
        assertTrue(SongService.playing);
        assertEquals("Beta", Rig.text(now, R.id.tvTitleNowPlaying));
    }

    @Test
    public void aSongWithOnePixelArtPlaysWithItsNotification() throws Exception {
        // The file is written before the Rig opens so that the library includes it; its art is a
        // single-pixel PNG.
        Mp3Maker.song(new File(TestPhone.musicDir(), "d.mp3"), 3000, "Delta", "Dee", "Fourth", "Pop", null, Mp3Maker.png(1, 0xCC3333));
        Rig rig = new Rig().open();
        rig.row("Delta").performClick();
        rig.run();

        assertTrue(SongService.playing);
        // Reaching this point with a notification built shows that the tiny art did not break it.
        Notification n = shadowOf(rig.service.get()).getLastForegroundNotification();
        assertEquals("Delta", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }
}
