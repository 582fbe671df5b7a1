package com.bs.musicplayer.library;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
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
import com.bs.musicplayer.ui.theme.HomeFragment;
import com.bs.musicplayer.util.MediaLibrary;
import com.musica.studio.music.player.mp3.R;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Starts the app on a few songs and works its screens as a user would: taps, dialogs, lists. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public abstract class LibraryScreens {

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    /** A silent song in the phone's music folder, dated minutesAgo before now (DATE_ADDED). */
    protected static File song(String file, String title, String artist, String album, String genre,
                               int minutesAgo) throws Exception {
        File f = Mp3Maker.song(new File(TestPhone.musicDir(), file), 3000, title, artist, album, genre);
        f.setLastModified(System.currentTimeMillis() - minutesAgo * 60000L);
        return f;
    }

    /** Scans the music folder into the MediaStore stand-in and opens the main screen. */
    protected MainActivity startApp() {
        TestPhone.setUp(TestPhone.musicDir());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        settle();
        return activity;
    }

    /** Runs posted work and background loads for a while. */
    protected static void settle() {
        for (int i = 0; i < 8; i++) {
            idle();
        }
    }

    protected static void idle() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    protected static void waitFor(String what, BooleanSupplier condition) {
        for (int i = 0; i < 300; i++) {
            idle();
            if (condition.getAsBoolean()) {
                settle();
                return;
            }
        }
        fail("timed out waiting for " + what);
    }

    protected <T extends Fragment> T tab(Class<T> type) {
        return find(home().getChildFragmentManager(), type);
    }

    protected HomeFragment home() {
        return find(activity.getSupportFragmentManager(), HomeFragment.class);
    }

    /** The fragment of this type added last to the activity. */
    protected <T extends Fragment> T screen(Class<T> type) {
        return find(activity.getSupportFragmentManager(), type);
    }

    protected static <T extends Fragment> T find(FragmentManager fm, Class<T> type) {
        T found = null;
        for (Fragment f : fm.getFragments()) {
            if (type.isInstance(f) && f.isAdded()) {
                found = type.cast(f);
            }
        }
        return found;
    }

    /** The titles a list shows, top to bottom, read from the view id of each row. */
    protected static List<String> texts(RecyclerView list, int textId) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(textId);
            out.add(t.getText().toString());
        }
        return out;
    }

    protected static List<String> titles(RecyclerView list) {
        return texts(list, R.id.tvTitleSongAdapter);
    }

    /** The row of a list whose text view textId shows text. */
    protected static View row(RecyclerView list, int textId, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(textId);
            if (text.contentEquals(t.getText())) {
                return list.getChildAt(i);
            }
        }
        fail("no row " + text + " in " + texts(list, textId));
        return null;
    }

    protected static void click(View root, int id) {
        View v = root.findViewById(id);
        assertNotNull("no view " + id, v);
        v.performClick();
        settle();
    }

    /** Clicks a view of the dialog shown last. */
    protected static void clickInDialog(int id) {
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", d);
        View v = d.findViewById(id);
        assertNotNull("no view " + id + " in dialog", v);
        v.performClick();
        settle();
    }

    protected static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Opens the song sheet of a song row (its more button). */
    protected static void openSongSheet(RecyclerView list, String title) throws InterruptedException {
        Thread.sleep(510); // the more button ignores taps within 500 ms of the last one
        click(row(list, R.id.tvTitleSongAdapter, title), R.id.imgMoreSongAdapter);
    }

    /** The library's songs with these titles, in this order. */
    protected List<Song> songs(String... titles) {
        List<Song> out = new ArrayList<>();
        for (String t : titles) {
            for (Song s : MediaLibrary.getAllSongs(activity)) {
                if (s.title.equals(t)) {
                    out.add(s);
                }
            }
        }
        return out;
    }

    /** Makes a playlist holding these songs, as the song sheet would, and tells the screens. */
    protected void makePlaylist(String name, String... titles) {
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

    /** The number of rows in a table of the app's song database. */
    protected int rowCount(String table) {
        SongDatabaseManager db = new SongDatabaseManager(activity);
        db.open();
        int n = (int) android.database.DatabaseUtils.queryNumEntries(db.database, table);
        db.close();
        return n;
    }

    /** The titles stored in a playlist. */
    protected List<String> playlistSongs(String name) {
        List<String> out = new ArrayList<>();
        for (Song s : MediaLibrary.getPlaylist(activity, name).songs) {
            out.add(s.title);
        }
        return out;
    }

    /** Makes these songs the queue, the first one current. */
    protected void resetQueue(String... titles) {
        List<Song> all = songs(titles);
        PlayerPrefs.savePlayingList(activity, all);
        PlayerPrefs.saveCurrentSong(activity, all.isEmpty() ? null : all.get(0));
        PlayerPrefs.saveSongPosition(activity, 0);
    }

    protected List<String> queue() {
        List<String> out = new ArrayList<>();
        for (Song s : PlayerPrefs.getPlayingList(activity)) {
            out.add(s.title);
        }
        return out;
    }

    /** Whether the picture's centre is near this colour (saved art is a JPEG, so not exact). */
    protected static boolean near(Bitmap b, int rgb) {
        int c = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
        return Math.abs(Color.red(c) - Color.red(rgb)) < 40 && Math.abs(Color.green(c) - Color.green(rgb)) < 40
                && Math.abs(Color.blue(c) - Color.blue(rgb)) < 40;
    }

    /** Waits until the image view shows a picture of this colour (Glide loads in the background). */
    protected static void waitForPicture(ImageView view, int rgb) {
        waitFor("picture " + Integer.toHexString(rgb), () -> view.getDrawable() instanceof BitmapDrawable
                && near(((BitmapDrawable) view.getDrawable()).getBitmap(), rgb));
    }
}
