/*
 * Builds the shared fixture that the playback tests drive. The constructor resets app statics and
 * writes three generated MP3s before handing the folder to TestPhone. open() then starts
 * MainActivity and waits for the song list to fill. After each click, tests call run(), which
 * stands in for the system by delivering queued started-service intents to a single SongService.
 * idle() and waitFor() pump the main looper so that posted work and handler messages run between
 * steps, and the view helpers read the results.
 */
package com.bs.musicplayer.playback;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bs.musicplayer.service.SongService;
import com.bs.musicplayer.support.Mp3Maker;
import com.bs.musicplayer.support.TestPhone;
import com.bs.musicplayer.ui.activity.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.function.BooleanSupplier;

/**
 * The phone's part in the playback tests: a library of three songs (Alpha 3 s, Beta 4 s with
 * art, Gamma 5 s), the main screen, and the system's delivery of started-service intents to one
 * SongService.
 */
final class Rig {
    /**
     * The Robolectric application; its shadow records the services and activities the app starts,
     * which run() and the tests read back.
     */
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Null until run() sees the first started-service intent. Every later intent goes to this same
     * instance, so service state carries across the steps of a test.
     */
    ServiceController<SongService> service;
    /**
     * Kept so a test can deliver a new intent to the running activity through newIntent.
     */
    ActivityController<MainActivity> controller;
    MainActivity main;

    Rig() throws Exception {
        // App statics outlive a test in the shared class loader.
        SongService.playing = false;
        SongService.mediaPlayer = null;
        MainActivity.handler = null;
        // The songs are written before TestPhone.setUp, so they already exist by the time open()
        // waits for the Beta row.
        File dir = TestPhone.musicDir();
        Mp3Maker.song(new File(dir, "a.mp3"), 3000, "Alpha", "Ann", "First", "Rock");
        Mp3Maker.song(new File(dir, "b.mp3"), 4000, "Beta", "Bob", "Second", "Jazz", null, Mp3Maker.png(64, 0x3366CC));
        Mp3Maker.song(new File(dir, "c.mp3"), 5000, "Gamma", "Cid", "Third", "Pop");
        TestPhone.setUp(dir);
    }

    /** Opens MainActivity and waits for the Songs tab to list the library. */
    Rig open() {
        // setup() takes the activity through create, start, resume and visible in one call.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // The list may fill in after setup() returns, so this polls until the Beta row is present.
        waitFor(() -> row("Beta") != null);
        return this;
    }

    /** Hands every intent started for SongService to the one service, creating it on the first. */
    Rig run() {
        // Idles first so that clicks which post their startService calls have queued them before
        // polling begins.
        idle();
        // getNextStartedService removes the intent it returns. Delivering an intent can lead the
        // service to start another, so the loop idles after each delivery and keeps polling until
        // the queue is empty.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            if (service == null) {
                // create() runs onCreate once, and the first intent becomes the controller's
                // intent. That intent is still passed to onStartCommand on the next line.
                service = Robolectric.buildService(SongService.class, intent).create();
            }
            // Flags are always 0 and the start id always 1. Calling onStartCommand directly stands
            // in for the system's delivery.
            service.get().onStartCommand(intent, 0, 1);
        }
        return this;
    }

    static void idle() {
        // Runs every task already due on the main looper without moving the clock. Delayed
        // messages stay queued until a test advances time with idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(BooleanSupplier condition) {
        // At most 250 tries 20 ms apart, roughly 5 seconds of real time. The sleep gives
        // background threads time to post their results, and idle() then runs them.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            idle();
        }
        // Checks once more after the loop, so a condition met on the last try still passes.
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** The first added fragment of the class, searching child fragment managers too. */
    <T extends Fragment> T fragment(Class<T> type) {
        return find(((FragmentActivity) main).getSupportFragmentManager().getFragments(), type);
    }

    private static <T extends Fragment> T find(java.util.List<Fragment> fragments, Class<T> type) {
        for (Fragment f : fragments) {
            // Depth first: a fragment's own match is taken before its children are searched.
            // Children of a fragment that is not added are never searched.
            if (type.isInstance(f) && f.isAdded()) {
                return type.cast(f);
            }
            T inner = f.isAdded() ? find(f.getChildFragmentManager().getFragments(), type) : null;
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    /** The Songs tab row showing the title, or null. */
    View row(String title) {
        return findText(main.findViewById(com.musica.studio.music.player.mp3.R.id.rvAllSong), title);
    }

    /** The direct child of a RecyclerView (or any view group) holding a TextView with the text. */
    static View findText(View root, String text) {
        // contentEquals compares the expected String against the CharSequence text, which may be
        // styled, without converting it.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View hit = findText(group.getChildAt(i), text);
                if (hit != null) {
                    // Inside a RecyclerView the hit is widened to the RecyclerView's direct child,
                    // the whole item, so callers can click the item or find other views in it.
                    // Elsewhere the matching TextView itself is passed up. Example: row("Beta")
                    // returns the item view that holds the title Beta.
                    return root instanceof RecyclerView ? group.getChildAt(i) : hit;
                }
            }
        }
        return null;
    }

    /** The drawable resource an ImageView shows. */
    static int icon(View root, int id) {
        // Compares by the resource the drawable was created from, read through its Robolectric
        // shadow, rather than by its pixels.
        return shadowOf(((android.widget.ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static String text(View root, int id) {
        // Throws ClassCastException if the id names a view that is not a TextView, and
        // NullPointerException if no view has that id.
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
