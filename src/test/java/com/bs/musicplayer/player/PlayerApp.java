/*
 * Test driver for the whole app: MainActivity plus one SongService that receives every intent
 * started for it. The constructor clears SongService's static player and effects, sets up the
 * phone's music folder and library, and starts the activity. settle() alternates between running
 * main-looper work and delivering queued service intents. play() writes the playback prefs and
 * posts the message that opens Now Playing. waitFor() also moves the clock for delayed work. Each
 * action ends in settle(), so the caller sees its full result.
 */
package com.bs.musicplayer.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.bs.musicplayer.bean.Song;
import com.bs.musicplayer.prefs.PlayerPrefs;
import com.bs.musicplayer.service.SongService;
import com.bs.musicplayer.support.TestPhone;
import com.bs.musicplayer.ui.activity.MainActivity;
import com.bs.musicplayer.util.MediaLibrary;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The app as the tests drive it: the main screen, and SongService run for each intent sent to it. */
final class PlayerApp {
    final Application app = RuntimeEnvironment.getApplication();
    MainActivity activity;
    /**
     * Built on the first SongService intent and reused, so later commands reach the same service
     * instance with its state.
     */
    private ServiceController<SongService> service;

    /** Fills the library from the music folder and starts the main screen. */
    PlayerApp(File musicDir) {
        // These static fields would otherwise hold the player and effects of an earlier test in
        // the same JVM.
        SongService.mediaPlayer = null;
        SongService.equalizer = null;
        SongService.bassBoost = null;
        SongService.presetReverb = null;
        TestPhone.setUp(musicDir);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        settle();
    }

    /** Runs posted work and the service intents sent meanwhile. */
    void settle() {
        // Five rounds because a service command can post main-thread work that starts further
        // intents, and vice versa. Work that still appears after the fifth round stays queued.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                // Intents for any other service are taken off the queue and dropped.
                if (SongService.class.getName().equals(intent.getComponent().getClassName())) {
                    if (service == null) {
                        service = Robolectric.buildService(SongService.class, intent).create();
                    }
                    // Every command is delivered with flags 0 and start id 1.
                    service.withIntent(intent).startCommand(0, 1);
                }
            }
        }
    }

    /** Waits, the clock running, for work on other threads and delayed work until the condition holds. */
    boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 250 rounds of 20 ms, about 5 seconds. Each round sleeps for other threads, then
        // advances the main looper's clock 20 ms, so delayed messages fall due. It returns false
        // instead of failing when time runs out.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            settle();
        }
        return condition.getAsBoolean();
    }

    /** Plays the library song with this title as a tap in a song list does, and opens Now Playing. */
    void play(String title) {
        // Every song whose title matches is played in turn, so with duplicate titles the last one
        // stays current, and an unknown title plays nothing.
        List<Song> songs = MediaLibrary.getAllSongs(app);
        for (int i = 0; i < songs.size(); i++) {
            if (songs.get(i).title.equals(title)) {
                play(songs.get(i), songs, i);
            }
        }
    }

    void play(Song song, List<Song> list, int position) {
        // The current song, list and position are written before the action and the message go
        // out. The closing settle() then delivers the message and any service intent the action
        // started.
        PlayerPrefs.saveCurrentSong(app, song);
        PlayerPrefs.savePlayingList(app, list);
        PlayerPrefs.saveSongPosition(app, position);
        PlayerPrefs.sendNowPlayAction(app);
        MainActivity.handler.sendEmptyMessage(MainActivity.MSG_SHOW_NOW_PLAYING);
        settle();
    }

    Fragment top() {
        // The top screen is whatever fragment the container myLayout currently shows.
        return activity.getSupportFragmentManager().findFragmentById(com.musica.studio.music.player.mp3.R.id.myLayout);
    }

    void click(View root, int id) {
        root.findViewById(id).performClick();
        settle();
    }
}
