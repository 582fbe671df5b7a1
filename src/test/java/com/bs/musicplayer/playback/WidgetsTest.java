/*
 * Drives the two home-screen widgets against a running SongService. After Alpha plays, a standard
 * and a big widget are created through the shadow host. Their shuffle, repeat, next and play
 * buttons start service intents that rig.run() delivers, and both widgets must reflect the result
 * because WidgetHost routes provider-wide updates to every widget. Finally, the big widget's art
 * starts MainActivity with ACTION_WIDGET_BIG, which the test passes back through the activity
 * controller to open Now Playing.
 */
package com.bs.musicplayer.playback;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;

import com.bs.musicplayer.prefs.PlayerPrefs;
import com.bs.musicplayer.service.SongService;
import com.bs.musicplayer.ui.theme.NowPlayingFragment;
import com.bs.musicplayer.widgets.BigWidget;
import com.bs.musicplayer.widgets.StandardWidget;
import com.musica.studio.music.player.mp3.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Installs WidgetHost as the AppWidgetManager shadow for every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetHost.class)
public class WidgetsTest {

    @Test
    public void widgetsShowTheSongTheirButtonsDriveTheServiceAndTheArtOpensNowPlaying() throws Exception {
        Rig rig = new Rig().open();
        rig.row("Alpha").performClick();
        rig.run();
        ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(rig.app));
        // getViewFor returns the view kept for the widget id, and later updates are applied to it,
        // so the same View objects can be rechecked after each step.
        View standard = host.getViewFor(host.createWidget(StandardWidget.class, R.layout.widget_standard));
        View big = host.getViewFor(host.createWidget(BigWidget.class, R.layout.widget_big));
        for (View w : new View[]{standard, big}) {
            assertEquals("Alpha", Rig.text(w, R.id.tvTitleWidget));
            assertEquals("Ann", Rig.text(w, R.id.tvArtistWidget));
            // Icons are compared by resource id; while Alpha is playing, the play button shows
            // ic_play.
            assertEquals(R.drawable.ic_play, Rig.icon(w, R.id.ivPlayWidget));
        }

        standard.findViewById(R.id.ivShuffleWidget).performClick();
        rig.run();
        assertTrue(PlayerPrefs.isShuffleEnabled(rig.app));
        // Clicks alternate between the widgets, so each check below proves that an update started
        // from one widget also reaches the other.
        big.findViewById(R.id.ivRepeatWidget).performClick();
        rig.run();
        // From fresh preferences one click on repeat gives mode 2, which both widgets show as
        // ic_repeat_all.
        assertEquals(2, PlayerPrefs.getRepeatMode(rig.app));
        for (View w : new View[]{standard, big}) {
            assertEquals(R.drawable.ic_shuffle_press, Rig.icon(w, R.id.ivShuffleWidget));
            assertEquals(R.drawable.ic_repeat_all, Rig.icon(w, R.id.ivRepeatWidget));
        }

        big.findViewById(R.id.ivNextWidget).performClick();
        rig.run();
        String title = PlayerPrefs.getCurrentSong(rig.app).title;
        // With shuffle on the next song is random, so the test only requires a change from Alpha
        // and then reuses the actual title.
        assertNotEquals("Alpha", title);
        assertEquals(title, Rig.text(standard, R.id.tvTitleWidget));
        standard.findViewById(R.id.ivPlayWidget).performClick();
        rig.run();
        assertFalse(SongService.playing);
        assertEquals(R.drawable.ic_pause, Rig.icon(big, R.id.ivPlayWidget));

        big.findViewById(R.id.imgWidgets).performClick();
        // The click starts an activity, not a service, so the intent is read from started
        // activities instead of going through run().
        Intent open = shadowOf(rig.app).getNextStartedActivity();
        assertEquals("ACTION_WIDGET_BIG", open.getAction());
        // newIntent delivers the intent to the activity that already exists, through onNewIntent.
        rig.controller.newIntent(open);
        Rig.idle();
        assertEquals(title, Rig.text(rig.fragment(NowPlayingFragment.class).getView(), R.id.tvTitleNowPlaying));
    }
}
