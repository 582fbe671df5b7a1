/*
 * Runs app start-up under Robolectric as a manual check. It prepares the phone with a music
 * folder, creates the splash, advances the main looper past its timer and launches MainActivity
 * from the intent the splash started. It then polls until the songs list has rows, lays the window
 * out at display size and prints the tab captions and the song titles found in the view tree. Only
 * in native graphics mode does it draw the window to a PNG. Everything runs on the test thread
 * against the main looper, so every wait is an explicit idle.
 */
package com.bs.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bs.musicplayer.support.Mp3Maker;
import com.bs.musicplayer.support.TestPhone;
import com.bs.musicplayer.ui.activity.MainActivity;
import com.bs.musicplayer.ui.activity.SplashScreenActivity;
import com.google.android.material.tabs.TabLayout;
import com.musica.studio.music.player.mp3.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as a phone would: {@code mvn -q test -Dtest=StartApp -Dmusic.dir=DIR} (DIR
 * defaults to a few sample MP3s made here). The phone's part is TestPhone.setUp; then the splash
 * runs its timer into MainActivity, and the home screen's tabs and song titles are printed and
 * its picture is saved as target/start-home.png. Not a test of its own: it only checks that
 * MainActivity is reached. The picture needs Robolectric's native graphics
 * ({@code -Drobolectric.graphicsMode=NATIVE}), whose library ships for Linux x86_64 only.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        String given = System.getProperty("music.dir");
        // An unset or empty property falls back to the generated samples.
        File dir = given != null && !given.isEmpty() ? new File(given) : samples();
        TestPhone.setUp(dir);

        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // Four seconds of fake clock time are idled so the splash's delayed start runs; the shadow
        // records the started intent instead of launching it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertNotNull("the splash opened nothing", next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // MainActivity is built from the splash's own intent, so it receives whatever the splash
        // put in it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        RecyclerView songs = main.findViewById(R.id.rvAllSong);
        // Polls at most 250 times, 20 ms apart (about five seconds). The real sleep lets work on
        // other threads progress, and the idle then runs what they posted to the main looper. The
        // loop stops as soon as the adapter has a row.
        for (int i = 0; i < 250 && (songs == null || songs.getAdapter().getItemCount() == 0); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            songs = main.findViewById(R.id.rvAllSong);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        TabLayout tabs = main.findViewById(R.id.tabLayout);
        List<String> tabNames = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // Each tab's custom view is a TextView whose text is the caption.
            tabNames.add(String.valueOf(((TextView) tabs.getTabAt(i).getCustomView()).getText()));
        }
        View window = main.getWindow().getDecorView();
        int width = window.getResources().getDisplayMetrics().widthPixels;
        int height = window.getResources().getDisplayMetrics().heightPixels;
        // Measuring and laying out the decor view at display size gives the rows real bounds
        // before titles are collected and the picture is drawn.
        window.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, width, height);
        List<String> titles = new ArrayList<>();
        collectTitles(songs, titles);
        System.out.println("Home screen tabs: " + tabNames);
        System.out.println("Songs tab: " + titles);

        // Without native graphics the bitmap would get no real pixels, so the run ends after
        // printing.
        if (ConfigurationRegistry.get(GraphicsMode.Mode.class) != GraphicsMode.Mode.NATIVE) {
            System.out.println("No picture: add -Drobolectric.graphicsMode=NATIVE (Linux x86_64) for one.");
            return;
        }
        // The first draw starts the rows' slide-in. Drawing passes made here keep the window's
        // drawing time still, so it would stay at its first frame (off screen): the picture is
        // drawn again with the rows at rest.
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        for (int i = 0; i < songs.getChildCount(); i++) {
            songs.getChildAt(i).clearAnimation();
        }
        // Clearing to transparent wipes the first, animated draw before the rows are drawn at
        // rest.
        picture.eraseColor(0);
        window.draw(new Canvas(picture));
        File png = new File("target", "start-home.png");
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the window: " + png.getAbsolutePath());
    }

    /**
     * Writes three generated MP3s with distinct titles, tags and durations into the test music
     * folder and returns that folder.
     */
    private static File samples() throws Exception {
        File dir = TestPhone.musicDir();
        Mp3Maker.song(new File(dir, "morning.mp3"), 3000, "Morning Light", "Ann Lee", "Dawn", "Pop");
        Mp3Maker.song(new File(dir, "river.mp3"), 4000, "River Song", "Bob Stone", "Waters", "Folk");
        Mp3Maker.song(new File(dir, "night.mp3"), 5000, "Night Drive", "Cara Moon", "Roads", "Rock");
        return dir;
    }

    /**
     * Depth-first walk that collects the text of every song title view, in child order, so titles
     * follow the rows as laid out.
     */
    private static void collectTitles(View view, List<String> titles) {
        if (view == null) {
            return;
        }
        if (view.getId() == R.id.tvTitleSongAdapter) {
            titles.add(String.valueOf(((TextView) view).getText()));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTitles(((ViewGroup) view).getChildAt(i), titles);
            }
        }
    }
}
