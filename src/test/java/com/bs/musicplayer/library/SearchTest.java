package com.bs.musicplayer.library;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.bs.musicplayer.prefs.PlayerPrefs;
import com.bs.musicplayer.ui.theme.SearchFragment;
import com.musica.studio.music.player.mp3.R;

import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

/** The search screen opened from the home screen's search icon. */
public class SearchTest extends LibraryScreens {

    private View screen;
    private RecyclerView list;
    private EditText box;

    @Before
    public void songs() throws Exception {
        song("alpha.mp3", "alpha", "Ann", "First", "Rock", 3);
        song("bravo.mp3", "Bravo", "Ann", "First", "Rock", 2);
        song("charlie.mp3", "charlie", "Bob", "Second", "Jazz", 1);
        startApp();
        click(home().getView(), R.id.imgSearchHome);
        screen = screen(SearchFragment.class).getView();
        list = screen.findViewById(R.id.rvSearch);
        box = screen.findViewById(R.id.edtSearch);
        waitFor("songs", () -> list.getChildCount() == 3);
    }

    private void type(String text) {
        box.setText(text);
        settle();
    }

    @Test
    public void typingFiltersClearingRestoresAndARowPlays() {
        type("BR");
        assertEquals(Collections.singletonList("Bravo"), titles(list));
        type("l");
        assertEquals(Arrays.asList("alpha", "charlie"), titles(list));
        click(screen, R.id.imgCancelSearch);
        assertEquals("", box.getText().toString());
        assertEquals(Arrays.asList("alpha", "Bravo", "charlie"), titles(list));

        type("CHAR");
        shadowOf(activity.getApplication()).clearStartedServices();
        row(list, R.id.tvTitleSongAdapter, "charlie").performClick();
        assertEquals("charlie", PlayerPrefs.getCurrentSong(activity).title);
        assertEquals(Collections.singletonList("charlie"), queue());
        Intent play = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals("ACTION_NOW_PLAY", play.getAction());
    }

    @Test
    public void noMatchShowsTheNoSongText() {
        type("zzz");
        assertEquals(0, list.getChildCount());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tvNoSong).getVisibility());
        click(screen, R.id.imgCancelSearch);
        assertEquals(View.GONE, screen.findViewById(R.id.tvNoSong).getVisibility());
        assertEquals(3, list.getChildCount());
    }
}
