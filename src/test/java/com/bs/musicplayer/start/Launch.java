/*
 * Shared helpers for the start tests. main() builds MainActivity and blocks until no progress bar
 * is shown, through settle() and waitFor(). texts() walks a view tree for shown views with an id,
 * through collect(). frames() pushes the home drawer's slide along. top() reads the container's
 * current fragment.
 */
package com.bs.musicplayer.start;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bs.musicplayer.support.Mp3Maker;
import com.bs.musicplayer.support.TestPhone;
import com.bs.musicplayer.ui.activity.MainActivity;
import com.musica.studio.music.player.mp3.R;

import org.robolectric.Robolectric;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Starts MainActivity on a small library and waits for its screens' loads. */
final class Launch {
    private Launch() {
    }

    /** Two songs: Music/Pop/alpha.mp3 (Alpha, Ann, First) and Music/Rock/beta.mp3 (Beta, Bob, Second). */
    static File twoSongs() throws Exception {
        File dir = TestPhone.musicDir();
        Mp3Maker.song(new File(dir, "Pop/alpha.mp3"), 3000, "Alpha", "Ann", "First", "Pop");
        Mp3Maker.song(new File(dir, "Rock/beta.mp3"), 4000, "Beta", "Bob", "Second", "Rock");
        return dir;
    }

    /** MainActivity after setup, with the home tabs' first loads done. */
    static MainActivity main() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle(main);
        return main;
    }

    /** Runs posted work until no progress bar shows (the screens' loads have ended). */
    static void settle(MainActivity main) {
        // A shown progress bar counts as an empty string in texts(), so the list stays non-empty
        // while any load is still running.
        waitFor(() -> texts(main.getWindow().getDecorView(), R.id.progressBar).isEmpty());
    }

    static void waitFor(BooleanSupplier condition) {
        // Idling first lets a condition that posted work already satisfied pass without any sleep.
        shadowOf(Looper.getMainLooper()).idle();
        // Up to 250 rounds of 20 ms of real time, for loads on other threads. Only work already
        // due runs, because the clock is not advanced. Running out fails the test with "timed
        // out".
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /**
     * Runs a second of the display's frames for the home drawer. Robolectric draws no frames, and
     * the drawer's slide moves on in computeScroll(), which each frame's draw calls.
     */
    static void frames(MainActivity main) {
        View drawer = main.findViewById(R.id.drawer_layout);
        // 60 frames of 16 ms each, 960 ms of clock time in all.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
        // The final idle runs work posted by the last computeScroll.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen on top in MainActivity's container. */
    static Fragment top(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.myLayout);
    }

    /** Texts of the shown views with this id under root (a shown non-text view gives ""). */
    static List<String> texts(View root, int id) {
        List<String> found = new ArrayList<>();
        collect(root, id, found);
        return found;
    }

    private static void collect(View view, int id, List<String> found) {
        // A view that is not VISIBLE hides its whole subtree, so nothing under it is collected.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view.getId() == id) {
            // A matching view that is not a TextView adds "", so its presence still counts.
            found.add(view instanceof TextView ? String.valueOf(((TextView) view).getText()) : "");
        }
        // The walk also enters the children of a matching view.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), id, found);
            }
        }
    }
}
