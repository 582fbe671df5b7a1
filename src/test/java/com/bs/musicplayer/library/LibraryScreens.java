/*
 * Base for the library UI tests: it writes silent MP3s into the phone's music folder, starts
 * MainActivity under Robolectric, and drives the screens by finding views and clicking them. Every
 * action goes through tap(), which clicks and then calls settle() to run the paused main looper
 * while background loads run on real threads. waitFor() polls in the same way until a condition
 * holds. Screens are found among the added fragments of the activity or of home, dialogs through
 * the latest one shown, and results through toasts and the queue saved in PlayerPrefs. Subclasses
 * call threeSongs() and then startApp() in their @Before.
 */
package com.bs.musicplayer.library;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bs.musicplayer.bean.Song;
import com.bs.musicplayer.database.SongDatabaseManager;
import com.bs.musicplayer.prefs.PlayerPrefs;
import com.bs.musicplayer.support.Mp3Maker;
import com.bs.musicplayer.support.TestPhone;
import com.bs.musicplayer.ui.activity.MainActivity;
import com.bs.musicplayer.ui.theme.*;
import com.bs.musicplayer.util.MediaLibrary;
import com.musica.studio.music.player.mp3.R;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Starts the app on a few songs and works its screens as a user does: taps, sheets, dialogs. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public abstract class LibraryScreens {

    /**
     * Set by startApp(); activity is the MainActivity it created and resumed.
     */
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    /** A silent song in the phone's music folder, added (DATE_ADDED) minutesAgo. */
    protected static File song(String file, String title, String artist, String album, String genre,
                               int minutesAgo) throws Exception {
        File f = Mp3Maker.song(new File(TestPhone.musicDir(), file), 3000, title, artist, album, genre);
        // Backdates the file by minutesAgo minutes at 60000 ms each, and the long literal keeps
        // the product in long arithmetic; for example, 3 moves it back 180000 ms, so alpha is the
        // oldest song and charlie the newest.
        f.setLastModified(System.currentTimeMillis() - minutesAgo * 60000L);
        return f;
    }

    /** alpha and bravo by Ann (album First, Rock), charlie by Bob (Second, Jazz). */
    protected static File[] threeSongs() throws Exception {
        return new File[]{song("alpha.mp3", "alpha", "Ann", "First", "Rock", 3),
                song("bravo.mp3", "bravo", "Ann", "First", "Rock", 2),
                song("charlie.mp3", "charlie", "Bob", "Second", "Jazz", 1)};
    }

    /** Scans the music folder into the MediaStore stand-in and opens the main screen. */
    protected void startApp() {
        // The music folder is scanned before the activity is built, so the activity's first loads
        // already see the songs.
        TestPhone.setUp(TestPhone.musicDir());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Songs, Albums, Artists and Folders load in the background, so this waits until each tab
        // has at least one row laid out.
        waitFor("the library's tabs", () -> songList().getChildCount() > 0 && rows(AlbumsFragment.class, R.id.rvAlbum) > 0
                && rows(ArtistsFragment.class, R.id.rvArtist) > 0 && rows(FoldersFragment.class, R.id.rvFolder) > 0);
    }

    private int rows(Class<? extends Fragment> tab, int list) {
        // Counts rows that are laid out as children, not the adapter's items.
        return ((RecyclerView) view(tab(tab).getView(), list)).getChildCount();
    }

    /** Runs posted work and background loads for a while. */
    protected static void settle() {
        // The condition is never true, so all 8 rounds run, and because the name is null the wait
        // ends without failing.
        waitFor(null, () -> false);
    }

    /** Runs posted work and background loads until the condition holds (what == null: 8 rounds). */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // Each round sleeps 20 ms of real time and then advances the main looper by 200 ms; a
        // named wait gives up after 300 rounds, and settle() stops after 8.
        for (int i = 0; i < (what == null ? 8 : 300); i++) {
            try {
                Thread.sleep(20); // background loads run on real threads
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            if (condition.getAsBoolean()) {
                // Once the condition holds, a further settle() lets work triggered by the change
                // finish before the caller goes on.
                settle();
                return;
            }
        }
        // Reached only when time runs out: it fails and names the wait, or passes silently when
        // the name is null.
        assertNull("timed out waiting for " + what, what);
    }

    protected <T extends Fragment> T tab(Class<T> type) {
        return find(home().getChildFragmentManager(), type);
    }

    protected HomeFragment home() {
        return screen(HomeFragment.class);
    }

    protected <T extends Fragment> T screen(Class<T> type) {
        return find(activity.getSupportFragmentManager(), type);
    }

    /**
     * Keeps the last added match, so the most recently added instance wins; it returns null when
     * none is added, which the tests use to check that a screen has closed.
     */
    protected static <T extends Fragment> T find(FragmentManager fm, Class<T> type) {
        T found = null;
        for (Fragment f : fm.getFragments()) {
            if (type.isInstance(f) && f.isAdded()) {
                found = type.cast(f);
            }
        }
        return found;
    }

    protected static <T extends View> T view(View root, int id) {
        T v = root.findViewById(id);
        // Fails and names the id instead of returning null, so callers can cast and use the view
        // directly.
        assertNotNull("no view " + id, v);
        return v;
    }

    protected RecyclerView songList() {
        return view(tab(AllSongsFragment.class).getView(), R.id.rvAllSong);
    }

    protected static String text(View root, int id) {
        return ((TextView) view(root, id)).getText().toString();
    }

    /** What a list shows in text view textId, row by row. */
    protected static List<String> texts(RecyclerView list, int textId) {
        List<String> out = new ArrayList<>();
        // Reads only the children that are currently attached, so rows not laid out are missing
        // from the result.
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(text(list.getChildAt(i), textId));
        }
        return out;
    }

    protected static List<String> titles(RecyclerView list) {
        return texts(list, R.id.tvTitleSongAdapter);
    }

    /** The row of a list whose text view textId shows text. */
    protected static View row(RecyclerView list, int textId, String text) {
        List<String> shown = texts(list, textId);
        assertTrue("no row " + text + " in " + shown, shown.contains(text));
        // indexOf gives the first row showing the text; the assertion above lists every shown text
        // when the row is missing.
        return list.getChildAt(shown.indexOf(text));
    }

    protected static void click(View root, int id) {
        tap(view(root, id));
    }

    protected static void tap(View v) {
        // Each click is followed by settle(), so its posted work has run before the next step.
        v.performClick();
        settle();
    }

    protected static Dialog dialog() {
        // The dialog shown last, which may already have been dismissed; callers check isShowing()
        // themselves.
        return ShadowDialog.getLatestDialog();
    }

    /** A view of the dialog (or sheet) shown last. */
    protected static <T extends View> T inDialog(int id) {
        return view(dialog().getWindow().getDecorView(), id);
    }

    protected static String shown(int id) {
        return ((TextView) inDialog(id)).getText().toString();
    }

    protected static void clickInDialog(int id) {
        tap(inDialog(id));
    }

    /**
     * 101 'x' characters: the new char array is all '\0', and each one is replaced.
     */
    protected static final String LONG_NAME = new String(new char[101]).replace('\0', 'x');

    /** Types a name into the name dialog shown last and taps OK; returns the toast. */
    protected static String enterName(String name) {
        ((EditText) inDialog(R.id.edtRename)).setText(name);
        // Clearing earlier toasts makes toast() return null if OK shows none, rather than an older
        // message.
        ShadowToast.reset();
        clickInDialog(R.id.tvRenameOk);
        return toast();
    }

    protected String str(int id) {
        return activity.getString(id);
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Taps a row's more button (more buttons ignore taps within 500 ms), then a sheet item. */
    protected static void sheet(View row, int more, int item) throws InterruptedException {
        // Sleeping 510 ms keeps this tap outside the 500 ms window after the previous one, so it
        // is not ignored.
        Thread.sleep(510);
        click(row, more);
        // An item id of 0 only opens the sheet and leaves it for the caller.
        if (item != 0) {
            clickInDialog(item);
        }
    }

    /** Opens a song's sheet and taps an item (0: none). */
    protected static void songSheet(RecyclerView list, String title, int item) throws InterruptedException {
        sheet(row(list, R.id.tvTitleSongAdapter, title), R.id.imgMoreSongAdapter, item);
    }

    /** The library's songs with these titles, in this order. */
    protected List<Song> songs(String... titles) {
        List<Song> out = new ArrayList<>();
        // Follows the order of the titles, adds every song sharing a title, and skips titles that
        // are not found; the library is read once per title.
        for (String t : titles) {
            for (Song s : MediaLibrary.getAllSongs(activity)) {
                if (s.title.equals(t)) {
                    out.add(s);
                }
            }
        }
        return out;
    }

    /** Makes a playlist of these songs, as the song sheet does, and tells the screens (msg 8). */
    protected void makePlaylist(String name, String... titles) {
        // Creates the empty playlist first, then adds each song through the database, which is
        // opened before and closed after the adds.
        MediaLibrary.createPlaylist(activity, name);
        SongDatabaseManager db = new SongDatabaseManager(activity);
        db.open();
        for (Song s : songs(titles)) {
            db.addSongToPlaylist(activity, s, name);
        }
        db.close();
        MainActivity.handler.sendEmptyMessage(8);
        settle();
    }

    protected static List<String> titlesOf(List<Song> songs) {
        List<String> out = new ArrayList<>();
        for (Song s : songs) {
            out.add(s.title);
        }
        return out;
    }

    /** Makes these songs the queue, the first one current. */
    protected void resetQueue(String... titles) {
        List<Song> all = songs(titles);
        PlayerPrefs.savePlayingList(activity, all);
        // No titles gives an empty queue and no current song; the position is always reset to 0.
        PlayerPrefs.saveCurrentSong(activity, all.isEmpty() ? null : all.get(0));
        PlayerPrefs.saveSongPosition(activity, 0);
    }

    protected List<String> queue() {
        return titlesOf(PlayerPrefs.getPlayingList(activity));
    }

    /** Whether the picture's centre is near this colour (saved art is a JPEG). */
    protected static boolean near(Bitmap b, int rgb) {
        // Samples only the centre pixel and counts it as near when the channel differences add up
        // to less than 90; for example, red 200 against 255 differs by 55 and passes.
        int c = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
        return Math.abs(Color.red(c) - Color.red(rgb)) + Math.abs(Color.green(c) - Color.green(rgb))
                + Math.abs(Color.blue(c) - Color.blue(rgb)) < 90;
    }

    /** Waits until Glide has put a picture of this colour into the view. */
    protected static void waitForPicture(ImageView view, int rgb) {
        waitFor("picture " + Integer.toHexString(rgb), () -> view.getDrawable() instanceof BitmapDrawable
                && near(((BitmapDrawable) view.getDrawable()).getBitmap(), rgb));
    }
}
