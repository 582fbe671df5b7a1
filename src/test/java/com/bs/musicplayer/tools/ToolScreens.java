/*
 * Helpers that run on Robolectric's paused main looper. Nothing posted to the main thread runs
 * until the test idles it, so every helper that clicks or starts a screen idles afterwards.
 * waitFor also sleeps the test thread, so work on background threads can finish and post back.
 * Screens are found through the fragment in the main activity's content container, and rows
 * through the children a RecyclerView has laid out.
 */
package com.bs.musicplayer.tools;

import static org.junit.Assert.fail;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bs.musicplayer.support.TestPhone;
import com.bs.musicplayer.ui.activity.MainActivity;
import com.musica.studio.music.player.mp3.R;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The steps the tools tests share: the main screen started over a library, waits, clicks. */
final class ToolScreens {

    private ToolScreens() {
    }

    /** Scans dir into the phone's library and starts the main screen. */
    static MainActivity start(File dir) {
        TestPhone.setUp(dir);
        // setup() takes the activity through create, start and resume and makes it visible; idling
        // afterwards runs what those steps posted.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    /** Runs posted work (and a little time) on the main thread. */
    static void idle() {
        // Three passes of 200 ms each, so work posted by other posted work also runs, along with
        // anything delayed by up to about 600 ms.
        for (int i = 0; i < 3; i++) {
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        }
    }

    /** Lets background tasks finish until the condition holds (fails after 10 s). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is wall-clock time, ten seconds from now.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // The sleep lets background threads progress; idling then runs whatever they posted
            // back to the main thread before the condition is tested again.
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
    }

    /** The screen on top of the main activity's fragment stack. */
    static Fragment top(MainActivity main) {
        // R.id.myLayout is the container the screens replace one another in, so the fragment found
        // there is the one showing.
        return main.getSupportFragmentManager().findFragmentById(R.id.myLayout);
    }

    /** Clicks the view with this id under root, then runs what it posted. */
    static void click(View root, int id) {
        root.findViewById(id).performClick();
        idle();
    }

    /** Drawer -> Ringtone maker -> +: the Pick song screen, once its songs are loaded. */
    static View openPickSong(MainActivity main) throws InterruptedException {
        click(top(main).getView(), R.id.layoutNavRingtoneMaker);
        click(top(main).getView(), R.id.fabRingtone);
        View view = top(main).getView();
        // The progress bar is hidden once Pick song has loaded its songs; only then are its rows
        // there to click.
        waitFor(() -> view.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        idle();
        return view;
    }

    /** Taps the row of a song list that shows this title. */
    static void clickRow(View root, int listId, String title) {
        RecyclerView list = root.findViewById(listId);
        // Only laid-out children are searched, so a row scrolled out of view is not found and the
        // test fails.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (title.equals(((TextView) row.findViewById(R.id.tvTitleSongAdapter)).getText().toString())) {
                row.performClick();
                idle();
                return;
            }
        }
        fail("no row " + title);
    }

    /** A WAV file of durationMs of silence (8 kHz, mono, 16 bit). */
    static File wav(File file, int durationMs) throws IOException {
        int rate = 8000;
        int size = rate * 2 * durationMs / 1000;
        ByteBuffer buffer = ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put("RIFF".getBytes()).putInt(36 + size).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(size);
        Files.write(file.toPath(), buffer.array());
        return file;
    }

    /** The song titles a song list shows, in order. */
    static List<String> titles(View root, int listId) {
        // Reads only the laid-out children, so a list longer than the screen yields just the
        // visible titles.
        RecyclerView list = root.findViewById(listId);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.tvTitleSongAdapter)).getText().toString());
        }
        return titles;
    }
}
