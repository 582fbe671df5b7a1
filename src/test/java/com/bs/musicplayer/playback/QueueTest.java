/*
 * Checks editing of the saved queue from the song sheet and from the queue sheet in Now Playing.
 * queue() encodes the saved titles and the current position as one string, such as "[Alpha, Beta,
 * Gamma]@1", so one assertion covers both. sheet() taps a sheet entry, openQueue() opens the queue
 * list, and touch()/swipe() feed synthetic MotionEvents to that list to swipe rows away and drag
 * them by the handle. Throughout, the current song can't be removed, and the saved position must
 * follow it whenever entries before it move.
 */
package com.bs.musicplayer.playback;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.bs.musicplayer.bean.Song;
import com.bs.musicplayer.prefs.PlayerPrefs;
import com.musica.studio.music.player.mp3.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class QueueTest {

    private static String queue(Rig rig) {
        List<String> titles = new ArrayList<>();
        for (Song s : PlayerPrefs.getPlayingList(rig.app)) {
            titles.add(s.title);
        }
        // Position is the index of the current song in the saved list.
        return titles + "@" + PlayerPrefs.getSongPosition(rig.app);
    }

    /** Opens the song sheet of a Songs-tab row and taps one of its entries. */
    private static void sheet(Rig rig, String title, int entry) throws InterruptedException {
        Thread.sleep(600); // the more button ignores taps within 500 ms of wall time
        rig.row(title).findViewById(R.id.imgMoreSongAdapter).performClick();
        // The sheet is a dialog, so its entry is found on Robolectric's latest dialog.
        ShadowDialog.getLatestDialog().findViewById(entry).performClick();
        rig.run();
    }

    /** Now Playing from the mini bar, then its queue sheet. */
    private static RecyclerView openQueue(Rig rig) {
        rig.main.findViewById(R.id.layoutPlayMiniBar).performClick();
        Rig.idle();
        rig.main.findViewById(R.id.imgListPlaying).performClick();
        Rig.idle();
        // The queue list lives in the sheet dialog opened by the list icon.
        return ShadowDialog.getLatestDialog().findViewById(R.id.rvListPlaying);
    }

    private static void touch(RecyclerView list, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down and event time are both the current uptime; the event is recycled after dispatch
        // because obtain takes it from a pool.
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        list.dispatchTouchEvent(e);
        e.recycle();
        // Idling after each event lets any animation or callback the list posted run before the
        // next event.
        Rig.idle();
    }

    /** Swipes a queue row away to the right. */
    private static void swipe(RecyclerView list, String title) {
        View row = Rig.findText(list, title);
        // The swipe starts a quarter of the way across the row, halfway down.
        float x = row.getLeft() + row.getWidth() / 4f;
        float y = row.getTop() + row.getHeight() / 2f;
        touch(list, MotionEvent.ACTION_DOWN, x, y);
        // Six moves of 12% each take the finger 72% of a row width to the right, and the up event
        // ends at that same point.
        for (int i = 1; i <= 6; i++) {
            touch(list, MotionEvent.ACTION_MOVE, x + row.getWidth() * 0.12f * i, y);
        }
        touch(list, MotionEvent.ACTION_UP, x + row.getWidth() * 0.72f, y);
    }

    @Test
    public void swipingAQueueRowAwayKeepsThePlayingSongAndItsIndex() throws Exception {
        Rig rig = new Rig().open();
        rig.row("Beta").performClick();
        rig.run();
        RecyclerView list = openQueue(rig);
        swipe(list, "Beta");
        // The current song can't be swiped away: a toast says so and the saved queue stays as it
        // was.
        assertEquals(rig.app.getString(R.string.cannot_remove_curent_playing_song), ShadowToast.getTextOfLatestToast());
        assertEquals("[Alpha, Beta, Gamma]@1", queue(rig));
        assertEquals(0f, Rig.findText(list, "Beta").getTranslationX(), 0f); // its row is back
        swipe(list, "Alpha");
        // Removing Alpha, which was before the current song, moves Beta from index 1 to 0.
        assertEquals("[Beta, Gamma]@0", queue(rig));
    }

    @Test
    public void songSheetAndQueueSheetEditTheSavedQueue() throws Exception {
        Rig rig = new Rig().open();
        rig.row("Beta").performClick();
        rig.run();
        sheet(rig, "Alpha", R.id.layoutPlayNextDialogSong);
        // Play next moves Alpha right after the current Beta rather than adding a second copy, and
        // Beta's index is now 0.
        assertEquals("[Beta, Alpha, Gamma]@0", queue(rig));
        assertEquals(rig.app.getString(R.string.add_song_to_playnext_sucsess), ShadowToast.getTextOfLatestToast());

        RecyclerView list = openQueue(rig);
        // The remove button refuses the current song in the same way as the swipe does.
        Rig.findText(list, "Beta").findViewById(R.id.imgRemoveListPlaying).performClick();
        assertEquals(rig.app.getString(R.string.cannot_remove_curent_playing_song), ShadowToast.getTextOfLatestToast());
        Rig.findText(list, "Alpha").findViewById(R.id.imgRemoveListPlaying).performClick();
        Rig.idle();
        assertEquals("[Beta, Gamma]@0", queue(rig));
        ShadowDialog.getLatestDialog().dismiss();
        rig.main.onBackPressed(); // back to the Songs tab
        Rig.idle();

        sheet(rig, "Alpha", R.id.layoutQueueDialogSong);
        // Add to queue appends Alpha at the end; the current index stays 0.
        assertEquals("[Beta, Gamma, Alpha]@0", queue(rig));
        // A second add of the same song is refused with a toast.
        sheet(rig, "Alpha", R.id.layoutQueueDialogSong);
        assertEquals(rig.app.getString(R.string.song_was_in_queue), ShadowToast.getTextOfLatestToast());

        list = openQueue(rig);
        // Tapping a queue row plays it, so the saved position becomes Gamma's index, 1.
        Rig.findText(list, "Gamma").performClick();
        rig.run();
        assertEquals("Gamma", PlayerPrefs.getCurrentSong(rig.app).title);
        assertEquals("[Beta, Gamma, Alpha]@1", queue(rig));

        // Drag Beta by its handle below Gamma.
        View row = Rig.findText(list, "Beta");
        View handle = row.findViewById(R.id.imgSortListPlaying);
        // Handle coordinates are relative to its row, so the row's offset is added to get list
        // coordinates at the handle's centre.
        float x = row.getLeft() + handle.getLeft() + handle.getWidth() / 2f;
        float y = row.getTop() + handle.getTop() + handle.getHeight() / 2f;
        touch(list, MotionEvent.ACTION_DOWN, x, y);
        // Six moves of a quarter row each go 1.5 rows down, and the up event ends there, just past
        // Gamma's row.
        for (int i = 1; i <= 6; i++) {
            touch(list, MotionEvent.ACTION_MOVE, x, y + row.getHeight() * 0.25f * i);
        }
        touch(list, MotionEvent.ACTION_UP, x, y + row.getHeight() * 1.5f);
        // Beta now comes after Gamma, so the current song Gamma's index drops from 1 to 0.
        assertEquals("[Gamma, Beta, Alpha]@0", queue(rig));
    }
}
