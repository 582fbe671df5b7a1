/*
 * Exercises the equalizer screen reached from Now Playing, with the platform Equalizer, BassBoost
 * and PresetReverb replaced by PhoneAudioEffects shadows. The first test switches the effects on,
 * picks a preset, drags one band and both knobs, and toggles the switch. It then skips to the next
 * song and checks that the new effect objects received every saved setting while the old equalizer
 * was released. The second test starts with no equalizer available. It checks that the Now Playing
 * icon shows an error and stays put while the effects get created, so a second tap opens the
 * screen.
 */
package com.bs.musicplayer.player;

import static org.junit.Assert.*;

import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bs.musicplayer.prefs.PlayerPrefs;
import com.bs.musicplayer.service.SongService;
import com.bs.musicplayer.support.Mp3Maker;
import com.bs.musicplayer.support.TestPhone;
import com.bs.musicplayer.ui.theme.EqualizerFragment;
import com.bs.musicplayer.ui.theme.NowPlayingFragment;
import com.db.chart.view.LineChartView;
import com.musica.studio.music.player.mp3.R;

import android.media.audiofx.Equalizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PhoneAudioEffects.Eq.class, PhoneAudioEffects.Bass.class, PhoneAudioEffects.Reverb.class})
public class EqualizerTest {
    // The band levels expected after selecting preset position 7, in the units getBandLevel
    // returns; assertBands checks them against the equalizer, the bars and the chart.
    private static final int[] JAZZ = {400, 200, -200, 200, 500};

    /** A finger put down at (x1, y1), moved to (x2, y2) and lifted, in the view's coordinates. */
    static void touch(View view, float x1, float y1, float x2, float y2) {
        // All three events share one down time, which ties them into one gesture; their event
        // times step by 10 ms.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x2, y2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x2, y2, 0));
    }

    private static void assertBands(View screen, int... levels) {
        LineChartView chart = screen.findViewById(R.id.lineChart);
        int[] bars = {R.id.seekBar1, R.id.seekBar2, R.id.seekBar3, R.id.seekBar4, R.id.seekBar5};
        for (int band = 0; band < 5; band++) {
            // Bars and the chart hold levels shifted so that MIN_LEVEL is progress 0. A level of
            // 1500, for example, gives progress 1500 - MIN_LEVEL.
            int progress = levels[band] - PhoneAudioEffects.MIN_LEVEL;
            assertEquals(levels[band], SongService.equalizer.getBandLevel((short) band));
            assertEquals(progress, ((SeekBar) screen.findViewById(bars[band])).getProgress());
            // With a delta of 0, the first line's chart value must equal the progress exactly.
            assertEquals(progress, chart.getData().get(0).getValue(band), 0);
        }
    }

    @Test
    public void equalizerSetsEffectsAndNextSongGetsThem() throws Exception {
        File dir = TestPhone.musicDir();
        Mp3Maker.song(new File(dir, "a.mp3"), 3000, "Alpha", "Ann", "First", "Rock");
        Mp3Maker.song(new File(dir, "b.mp3"), 3000, "Beta", "Ann", "Second", "Rock");
        PlayerApp p = new PlayerApp(dir);
        p.play("Alpha");
        p.click(p.top().getView(), R.id.imgEqualizerNowPlaying);
        View screen = p.top().getView();
        assertTrue(p.top() instanceof EqualizerFragment);
        assertEquals("60Hz", ((TextView) screen.findViewById(R.id.textView1)).getText().toString());
        assertEquals("14000Hz", ((TextView) screen.findViewById(R.id.textView5)).getText().toString());

        // Off at first: the blocker covers the controls; the switch turns all three effects on.
        View blocker = screen.findViewById(R.id.equalizerBlocker);
        assertEquals(View.VISIBLE, blocker.getVisibility());
        p.click(screen, R.id.equalizer_switch);
        assertEquals(View.GONE, blocker.getVisibility());
        assertTrue(SongService.equalizer.getEnabled() && SongService.bassBoost.getEnabled()
                && SongService.presetReverb.getEnabled());

        // A preset applies its levels to the bars and the chart.
        RecyclerView presets = screen.findViewById(R.id.rvEqualizer);
        // Scrolls first so that position 7 is laid out; findViewHolderForAdapterPosition returns
        // null for a row that is not bound.
        presets.scrollToPosition(7);
        p.settle();
        presets.findViewHolderForAdapterPosition(7).itemView.performClick();
        p.settle();
        assertEquals(7, SongService.equalizer.getCurrentPreset());
        assertBands(screen, JAZZ);

        // Dragging a bar to its end sets that band and selects Custom.
        SeekBar bar3 = screen.findViewById(R.id.seekBar3);
        // Starts mid-bar and moves 50 px past the right edge, so the bar ends at its maximum; band
        // 3 then reads 1500 below.
        touch(bar3, bar3.getWidth() / 2f, 5, bar3.getWidth() + 50, 5);
        p.settle();
        assertBands(screen, 400, 200, 1500, 200, 500);
        // Position 8, the item after the presets, is Custom; moving a bar by hand selects it.
        assertEquals(8, PlayerPrefs.getEqualizerPreset(p.app));
        TextView custom = (TextView) presets.findViewHolderForAdapterPosition(8).itemView.findViewById(R.id.tvItemEqualizer);
        assertEquals(R.drawable.bg_item_equalizer_press,
                org.robolectric.Shadows.shadowOf(custom.getBackground()).getCreatedFromResId());

        // BASS to the far end (19), 3D to the top (10).
        View bass = screen.findViewById(R.id.controllerBass);
        View surround = screen.findViewById(R.id.controller3D);
        // Down and up on the same point act as a tap at that spot: the bottom-right corner for
        // bass, the top centre for 3D.
        touch(bass, bass.getWidth(), bass.getHeight(), bass.getWidth(), bass.getHeight());
        touch(surround, surround.getWidth() / 2f, 0, surround.getWidth() / 2f, 0);
        // The knob positions map to a rounded strength of 1000 and reverb preset 3.
        assertEquals(1000, SongService.bassBoost.getRoundedStrength());
        assertEquals(3, SongService.presetReverb.getPreset());
        p.click(screen, R.id.equalizer_switch);
        assertEquals(View.VISIBLE, blocker.getVisibility());
        assertFalse(SongService.equalizer.getEnabled() || SongService.bassBoost.getEnabled()
                || SongService.presetReverb.getEnabled());
        // Turned back on, so the next song's effects are expected to start enabled.
        p.click(screen, R.id.equalizer_switch);

        // Leaving saves the levels; the next song's new effects get every setting.
        p.click(screen, R.id.equalizer_back_btn);
        // Keeps the current instance to prove that the song change replaces it and releases the
        // old one.
        Equalizer old = SongService.equalizer;
        // Sends the next-song action directly instead of pressing a button.
        PlayerPrefs.sendNextSongAction(p.app);
        p.settle();
        assertEquals("Beta", PlayerPrefs.getCurrentSong(p.app).title);
        assertNotSame(old, SongService.equalizer);
        assertThrows(IllegalStateException.class, old::getEnabled); // the last song's is released
        for (int band = 0; band < 5; band++) {
            // The levels are the custom ones set by dragging, not the Jazz preset's.
            assertEquals(new int[]{400, 200, 1500, 200, 500}[band], SongService.equalizer.getBandLevel((short) band));
        }
        assertEquals(1000, SongService.bassBoost.getRoundedStrength());
        assertEquals(3, SongService.presetReverb.getPreset());
        assertTrue(SongService.equalizer.getEnabled() && SongService.bassBoost.getEnabled()
                && SongService.presetReverb.getEnabled());
    }

    @Test
    public void withoutEffectsTheIconAsksTheServiceForThem() throws Exception {
        File dir = TestPhone.musicDir();
        Mp3Maker.song(new File(dir, "a.mp3"), 3000, "Alpha", "Ann", "First", "Rock");
        // Set before PlayerApp starts, so the service has no equalizer while Alpha plays.
        PhoneAudioEffects.Eq.unavailable = true;
        PlayerApp p = new PlayerApp(dir);
        p.play("Alpha");
        assertNull(SongService.equalizer);
        // Cleared before the tap so that the effects can be created when the icon is pressed.
        PhoneAudioEffects.Eq.unavailable = false;
        p.click(p.top().getView(), R.id.imgEqualizerNowPlaying);
        assertEquals(p.app.getString(R.string.error), ShadowToast.getTextOfLatestToast());
        assertTrue(p.top() instanceof NowPlayingFragment);
        assertNotNull(SongService.equalizer);
        p.click(p.top().getView(), R.id.imgEqualizerNowPlaying);
        assertTrue(p.top() instanceof EqualizerFragment);
    }
}
