/*
 * Robolectric tests of MainActivity's screen stack. They check that the three push helpers put a
 * fragment on the support back stack under its class name, that Back pops one screen at a time,
 * and that Back on Home first closes the drawer and then asks to exit. Each test fills the media
 * library with TestPhone.setUp before Launch.main starts the activity. After every push or Back
 * the main looper is run, so fragment transactions and posted work are done before anything is
 * asserted.
 */
package com.bs.musicplayer.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.bs.musicplayer.prefs.PlayerPrefs;
import com.bs.musicplayer.support.TestPhone;
import com.bs.musicplayer.ui.activity.MainActivity;
import com.bs.musicplayer.ui.theme.FavoriteFragment;
import com.bs.musicplayer.ui.theme.HomeFragment;
import com.bs.musicplayer.ui.theme.NowPlayingFragment;
import com.bs.musicplayer.ui.theme.PickSongFragment;
import com.bs.musicplayer.ui.theme.SearchFragment;
import com.bs.musicplayer.ui.theme.SettingsFragment;
import com.bs.musicplayer.util.MediaLibrary;
import com.musica.studio.music.player.mp3.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    /**
     * Hands the screen to one of MainActivity's helpers, then settles the activity and idles the
     * main looper. Without this the commit may not have run yet when the caller reads the back
     * stack or isAdded.
     */
    private static void push(MainActivity main, Consumer<Fragment> helper, Fragment screen) {
        helper.accept(screen);
        Launch.settle(main);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the last entry, so the stack must not be empty; Home is always on it from launch.
     */
    private static String topEntry(FragmentManager fm) {
        return fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName();
    }

    @Test
    public void pushHelpersPutTheScreenOnTopNamedAfterItsClass() throws Exception {
        TestPhone.setUp(Launch.twoSongs());
        MainActivity main = Launch.main();
        FragmentManager fm = main.getSupportFragmentManager();
        // Home is already entry 0 right after launch, so the three pushed screens land at indices
        // 1 to 3.
        assertEquals(HomeFragment.class.getName(), topEntry(fm));
        Fragment[] screens = {new SearchFragment(), new SettingsFragment(), new FavoriteFragment()};
        push(main, main::showSlideLeft, screens[0]);
        push(main, main::showSlideUp, screens[1]);
        push(main, main::addFragment, screens[2]);
        // 4 is Home plus the three pushed screens.
        assertEquals(4, fm.getBackStackEntryCount());
        for (int i = 0; i < screens.length; i++) {
            assertEquals(screens[i].getClass().getName(), fm.getBackStackEntryAt(i + 1).getName());
            assertTrue(screens[i].isAdded());
        }
        // Uses reference equality: the very instance passed to addFragment must be the top
        // fragment.
        assertTrue(Launch.top(main) == screens[2]);
    }

    @Test
    public void backPopsTheScreenOnTop() throws Exception {
        TestPhone.setUp(Launch.twoSongs());
        MainActivity main = Launch.main();
        // Launch.twoSongs gives the library two songs, so get(0) exists; one of them is saved as
        // current before Now Playing is pushed.
        PlayerPrefs.saveCurrentSong(main, MediaLibrary.getAllSongs(main).get(0));
        FragmentManager fm = main.getSupportFragmentManager();
        // Settings pops with the (never loaded) interstitial, Now Playing without, Pick song through
        // its own back handling.
        push(main, main::showSlideUp, new SettingsFragment());
        push(main, main::showSlideUp, new NowPlayingFragment());
        push(main, main::addFragment, new PickSongFragment());
        // These are the expected tops after each Back, in order: popping Pick song reveals Now
        // Playing, then Settings, then Home.
        Class<?>[] below = {NowPlayingFragment.class, SettingsFragment.class, HomeFragment.class};
        for (Class<?> screen : below) {
            main.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(screen, Launch.top(main).getClass());
            assertEquals(screen.getName(), topEntry(fm));
        }
        // Three Backs only unwind the pushed screens: the activity keeps running and no exit
        // dialog appears.
        assertFalse(main.isFinishing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void backOnHomeClosesTheDrawerElseAsksToExit() {
        TestPhone.setUp(TestPhone.musicDir());
        MainActivity main = Launch.main();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // The first Back after this click must be taken without leaving the drawer open and
        // without the exit dialog.
        main.findViewById(R.id.imgNavHome).performClick();
        Launch.frames(main);
        main.onBackPressed();
        Launch.frames(main);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // With the drawer shut, a second Back shows the exit dialog; the activity finishes only
        // once its positive button is clicked.
        main.onBackPressed();
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(exit.isShowing());
        assertFalse(main.isFinishing());
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles so the click's work runs before isFinishing is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }
}
