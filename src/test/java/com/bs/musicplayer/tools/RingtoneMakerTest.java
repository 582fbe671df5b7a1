/*
 * Checks the Ringtone maker list. Two rows are written straight into the app's ringtone table
 * through SongDatabaseManager before MainActivity starts: one over a real file and one over a path
 * that was never written. The test then opens the screen from the drawer, deletes the real file,
 * sends MainActivity's library-changed message, and presses +.
 */
package com.bs.musicplayer.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;

import com.bs.musicplayer.bean.Song;
import com.bs.musicplayer.database.SongDatabaseManager;
import com.bs.musicplayer.support.Mp3Maker;
import com.bs.musicplayer.support.TestPhone;
import com.bs.musicplayer.ui.activity.MainActivity;
import com.bs.musicplayer.ui.theme.PickSongFragment;
import com.bs.musicplayer.ui.theme.RingtoneFragment;
import com.musica.studio.music.player.mp3.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class RingtoneMakerTest {

    /**
     * Drawer -> Ringtone maker lists the TABLE_RINGTONE rows whose file is still there (a row
     * whose file is gone is left out), msg 14 reloads it, the no-song text shows when none is
     * left, and + opens Pick song.
     */
    @Test
    public void drawerListsMadeRingtonesAndPlusOpensPickSong() throws Exception {
        File dir = TestPhone.musicDir();
        File tone = Mp3Maker.song(new File(dir, "tone.mp3"), 3000, "Tone", "Ann", "First", "Rock");
        Context context = RuntimeEnvironment.getApplication();
        SongDatabaseManager database = new SongDatabaseManager(context);
        database.open();
        database.addToRingtones(context, new Song("Tone", "Unknown", "Unknown", tone.getPath(), 0, 0, 3000, 0, "", "", -1));
        // Nothing is ever written at this path, so this row has to be filtered out of the list.
        database.addToRingtones(context, new Song("Gone", "Unknown", "Unknown", dir + "/gone.mp3", 0, 0, 3000, 0, "", "", -1));
        database.close();
        MainActivity main = ToolScreens.start(dir);

        ToolScreens.click(ToolScreens.top(main).getView(), R.id.layoutNavRingtoneMaker);
        assertTrue(ToolScreens.top(main) instanceof RingtoneFragment);
        View view = ToolScreens.top(main).getView();
        // The list loads in the background, so the test waits for the first row before comparing.
        ToolScreens.waitFor(() -> !ToolScreens.titles(view, R.id.rvRingtone).isEmpty());
        assertEquals(Collections.singletonList("Tone"), ToolScreens.titles(view, R.id.rvRingtone));
        assertEquals(View.GONE, view.findViewById(R.id.tvNoSong).getVisibility());

        assertTrue(tone.delete());
        // The message goes through MainActivity's static handler. The reload it triggers drops the
        // row whose file was just deleted, leaving the list empty.
        MainActivity.handler.sendEmptyMessage(MainActivity.MSG_LIBRARY_CHANGED);
        ToolScreens.waitFor(() -> view.findViewById(R.id.tvNoSong).getVisibility() == View.VISIBLE);
        ToolScreens.idle();
        assertEquals(Collections.emptyList(), ToolScreens.titles(view, R.id.rvRingtone));

        ToolScreens.click(view, R.id.fabRingtone);
        assertTrue(ToolScreens.top(main) instanceof PickSongFragment);
    }
}
