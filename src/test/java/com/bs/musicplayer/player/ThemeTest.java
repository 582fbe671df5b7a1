/*
 * Robolectric tests of the theme screen, reached from the drawer. The first test picks one of the
 * eight built-in themes. It checks the row check marks, the saved select flags and the home screen
 * colours. The second picks a gallery picture, edits it in ThemeEditFragment and accepts it. It
 * checks the cached photo, the new theme saved first and selected, and the default colour on home.
 * Home is captured before the theme screen opens because it stays underneath and its views are
 * checked later.
 */
package com.bs.musicplayer.player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bs.musicplayer.bean.Theme;
import com.bs.musicplayer.prefs.PlayerPrefs;
import com.bs.musicplayer.support.Mp3Maker;
import com.bs.musicplayer.support.TestPhone;
import com.bs.musicplayer.ui.theme.HomeFragment;
import com.bs.musicplayer.ui.theme.ThemeEditFragment;
import com.bs.musicplayer.ui.theme.ThemeFragment;
import com.musica.studio.music.player.mp3.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ThemeTest {

    /** Drawer -> Theme. */
    private static View openThemes(PlayerApp p) {
        // Taps the drawer row inside the current top screen's view, so home must be on top when
        // this is called.
        p.click(p.top().getView(), R.id.layoutNavTheme);
        assertTrue(p.top() instanceof ThemeFragment);
        return p.top().getView();
    }

    private static View checkOf(RecyclerView list, int position) {
        // The row must be laid out; a position with no view holder gives null and fails here.
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.imgCheckTheme);
    }

    private static void assertHomeColour(PlayerApp p, Fragment home, int colour) {
        // Both the tab bar and the banner area must carry the theme colour as a plain
        // ColorDrawable background.
        int expected = ContextCompat.getColor(p.app, colour);
        assertEquals(expected, ((ColorDrawable) home.getView().findViewById(R.id.tabLayout).getBackground()).getColor());
        assertEquals(expected, ((ColorDrawable) home.getView().findViewById(R.id.admobHome).getBackground()).getColor());
    }

    @Test
    public void choosingABuiltInThemeSelectsSavesAndAppliesIt() throws Exception {
        File dir = TestPhone.musicDir();
        Mp3Maker.song(new File(dir, "a.mp3"), 3000, "Alpha", "Ann", "First", "Rock");
        PlayerApp p = new PlayerApp(dir);
        Fragment home = p.top();
        View screen = openThemes(p);
        RecyclerView list = screen.findViewById(R.id.rvTheme);
        // Eight built-in themes, with the first one selected at start.
        assertEquals(8, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, checkOf(list, 0).getVisibility());

        // Position 2 is the third theme, so it maps to bg_theme_3 and color_theme_3.
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        p.settle();
        assertEquals(View.GONE, checkOf(list, 0).getVisibility());
        assertEquals(View.VISIBLE, checkOf(list, 2).getVisibility());
        List<Theme> saved = PlayerPrefs.loadThemes(p.app);
        for (int i = 0; i < saved.size(); i++) {
            // Exactly one saved theme is selected: the one at index 2.
            assertEquals(i == 2, saved.get(i).select);
        }
        assertEquals(R.drawable.bg_theme_3, PlayerPrefs.getSelectedTheme(p.app).id);
        assertHomeColour(p, home, R.color.color_theme_3);
    }

    @Test
    public void addedThemeIsEditedAndSavedFirstAndSelected() throws Exception {
        File dir = TestPhone.musicDir();
        Mp3Maker.song(new File(dir, "a.mp3"), 3000, "Alpha", "Ann", "First", "Rock");
        PlayerApp p = new PlayerApp(dir);
        Fragment home = p.top();
        // The picture is written into a Pictures folder beside the music folder, and its file URI
        // is handed back as the gallery's answer.
        File picture = new File(dir.getParentFile(), "Pictures/photo.png");
        picture.getParentFile().mkdirs();
        Files.write(picture.toPath(), Mp3Maker.png(64, 0x3366CC));

        // Add theme -> the gallery -> the picked picture opens in the editor.
        p.click(openThemes(p), R.id.layoutAddTheme);
        ShadowActivity shadow = shadowOf(p.activity);
        // Add theme starts an ACTION_PICK for a result; receiveResult answers it as if the user
        // had picked the file.
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        p.settle();
        assertTrue(p.top() instanceof ThemeEditFragment);
        View editor = p.top().getView();
        ImageView image = editor.findViewById(R.id.imgEditTheme);
        // The image loads off the main thread, so waitFor lets time pass until the view shows a
        // drawable.
        assertTrue(p.waitFor(() -> image.getVisibility() == View.VISIBLE && image.getDrawable() != null));
        // Scaled to the screen's width (pixels can't be read on every host, so not the blur itself).
        Drawable blurred = image.getDrawable();
        assertEquals(p.app.getResources().getDisplayMetrics().widthPixels,
                ((BitmapDrawable) blurred).getBitmap().getWidth());

        // The transparency bar sets the overlay's alpha; the blur bar re-blurs on release.
        SeekBar transparency = editor.findViewById(R.id.seekbarTransparency);
        // Dragging from the middle to 50 px past the right end sets full transparency, which shows
        // as overlay alpha 255.
        EqualizerTest.touch(transparency, transparency.getWidth() / 2f, 5, transparency.getWidth() + 50, 5);
        assertEquals(255, editor.findViewById(R.id.viewAlphaEditTheme).getBackground().getAlpha());
        SeekBar blur = editor.findViewById(R.id.seekbarBlur);
        // Dragging 50 px before the left end drops blur to 0. Blurring runs again on release and
        // yields a drawable other than the first.
        EqualizerTest.touch(blur, blur.getWidth() / 2f, 5, -50, 5);
        assertEquals(0, blur.getProgress());
        assertTrue(p.waitFor(() -> image.getDrawable() != null && image.getDrawable() != blurred));

        // Accept writes the edited photo into the cache folder, adds it as a ninth theme, returns
        // to the theme list and shows the success toast.
        p.click(editor, R.id.imgAcceptEditTheme);
        assertEquals(p.app.getString(R.string.change_theme_sucsess), ShadowToast.getTextOfLatestToast());
        File photo = new File(p.app.getCacheDir(), "FILE_NAME_THEME_PHOTO.jpg");
        assertTrue(photo.length() > 0);
        List<Theme> saved = PlayerPrefs.loadThemes(p.app);
        assertEquals(9, saved.size());
        // The new theme is saved first, and its title holds the cached photo's absolute path.
        assertEquals(photo.getAbsolutePath(), saved.get(0).title);
        for (int i = 0; i < saved.size(); i++) {
            assertEquals(i == 0, saved.get(i).select);
        }
        assertTrue(p.top() instanceof ThemeFragment);
        RecyclerView list = p.top().getView().findViewById(R.id.rvTheme);
        assertEquals(9, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, checkOf(list, 0).getVisibility());
        // The added theme shows color_theme_0 on home.
        assertHomeColour(p, home, R.color.color_theme_0);
    }
}
