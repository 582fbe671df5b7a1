/*
 * Robolectric tests of the ringtone tool's Pick song screen. They build a Music folder with
 * Mp3Maker and ToolScreens.wav, start MainActivity through ToolScreens and open Pick song, then
 * check its list, search mode and Back handling. They also check that the folder button starts a
 * chooser and that each kind of uri handed back opens the Ringdroid editor on the right file.
 * assertEditorOpensOn ends with Back, so the same Pick song view serves every pick.
 */
package com.bs.musicplayer.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bs.musicplayer.media.MediaStoreProvider;
import com.bs.musicplayer.ringdroid.RingdroidFragment;
import com.bs.musicplayer.support.Mp3Maker;
import com.bs.musicplayer.support.TestPhone;
import com.bs.musicplayer.ui.activity.MainActivity;
import com.bs.musicplayer.ui.theme.PickSongFragment;
import com.bs.musicplayer.ui.theme.RingtoneFragment;
import com.bs.musicplayer.util.MediaLibrary;
import com.musica.studio.music.player.mp3.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class PickSongTest {

    /**
     * Pick song lists the library's mp3 songs only; search mode filters by title (any case),
     * shows the no-song text when nothing matches; cancel clears the text, then leaves search
     * mode; Back leaves search mode before it leaves the screen.
     */
    @Test
    public void listsMp3SongsAndSearches() throws Exception {
        File dir = TestPhone.musicDir();
        Mp3Maker.song(new File(dir, "a.mp3"), 3000, "Alpha", "Ann", "First", "Rock");
        Mp3Maker.song(new File(dir, "b.mp3"), 3000, "Beta", "Bob", "First", "Rock");
        // A WAV file sits beside the two MP3s so the list's MP3-only filter can be seen.
        ToolScreens.wav(new File(dir, "c.wav"), 3000);
        MainActivity main = ToolScreens.start(dir);
        // The library holds all three files, WAV included, so dropping the WAV is Pick song's own
        // doing.
        assertEquals(3, MediaLibrary.getAllSongs(main).size());

        View view = ToolScreens.openPickSong(main);
        // Compared as sets, so the list's order is not tested.
        assertEquals(new TreeSet<>(Arrays.asList("Alpha", "Beta")), new TreeSet<>(ToolScreens.titles(view, R.id.rvPickSong)));

        ToolScreens.click(view, R.id.imgSearchPickSong);
        assertSearchMode(view, true);
        EditText search = view.findViewById(R.id.edtSearchPickSong);
        // "BET" matching "Beta" shows the match ignores case.
        search.setText("BET");
        ToolScreens.idle();
        assertEquals(Collections.singletonList("Beta"), ToolScreens.titles(view, R.id.rvPickSong));
        search.setText("zz");
        ToolScreens.idle();
        assertEquals(View.VISIBLE, view.findViewById(R.id.tvNoSong).getVisibility());
        // The first cancel clears the text and restores both songs but stays in search mode; only
        // the second cancel leaves it.
        ToolScreens.click(view, R.id.imgCancelPickSong);
        assertEquals("", search.getText().toString());
        assertEquals(2, ToolScreens.titles(view, R.id.rvPickSong).size());
        assertSearchMode(view, true);
        ToolScreens.click(view, R.id.imgCancelPickSong);
        assertSearchMode(view, false);

        ToolScreens.click(view, R.id.imgSearchPickSong);
        search.setText("alp");
        // Back is pressed with text still in the box: it leaves search mode and restores the full
        // list while Pick song stays on top.
        main.onBackPressed();
        ToolScreens.idle();
        assertSearchMode(view, false);
        assertEquals(2, ToolScreens.titles(view, R.id.rvPickSong).size());
        assertTrue(ToolScreens.top(main) instanceof PickSongFragment);
        // The next Back leaves Pick song for the RingtoneFragment beneath it.
        main.onBackPressed();
        ToolScreens.idle();
        assertTrue(ToolScreens.top(main) instanceof RingtoneFragment);
    }

    /**
     * The folder button asks for any audio file; the file picked goes to the editor, whether the
     * picker answers with its media library row or, as the system file picker does, with a media
     * document (its Audio view) or an external storage document (its phone storage view).
     */
    @Test
    public void folderButtonPicksAFileForTheEditor() throws Exception {
        File dir = TestPhone.musicDir();
        Mp3Maker.song(new File(dir, "a.mp3"), 3000, "Alpha", "Ann", "First", "Rock");
        MainActivity main = ToolScreens.start(dir);
        View view = ToolScreens.openPickSong(main);
        ToolScreens.click(view, R.id.imgFolderPickSong);

        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent request = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        assertEquals("audio/*", request.getType());

        // clip.mp3 lives in Downloads, outside the scanned Music folder, so it is scanned on its
        // own to get a library row uri.
        File clip = Mp3Maker.song(new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS), "clip.mp3"), 3000, "Clip", "Cy", "Third", "Pop");
        Uri picked = MediaStoreProvider.scanFile(clip);
        // The first answer is the library row uri itself, replying to the chooser started above.
        assertEditorOpensOn(main, chooser, picked, "clip.mp3");

        ToolScreens.click(view, R.id.imgFolderPickSong);
        // The media document id "audio:" plus the row id points at the same row as picked, so the
        // editor must show clip.mp3 again.
        assertEditorOpensOn(main, shadowOf(main).getNextStartedActivity(), DocumentsContract.buildDocumentUri(
                "com.android.providers.media.documents", "audio:" + ContentUris.parseId(picked)), "clip.mp3");
        ToolScreens.click(view, R.id.imgFolderPickSong);
        // The external storage id "primary:Music/a.mp3" is a path below external storage, which
        // resolves to a.mp3 in the Music folder.
        assertEditorOpensOn(main, shadowOf(main).getNextStartedActivity(), DocumentsContract.buildDocumentUri(
                "com.android.externalstorage.documents", "primary:Music/a.mp3"), "a.mp3");
    }

    /** The picker answers the chooser with this uri: the editor opens on that file; Back. */
    private static void assertEditorOpensOn(MainActivity main, Intent chooser, Uri picked, String name) {
        // Delivers RESULT_OK for the given chooser intent as if the picker had returned the uri.
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        ToolScreens.idle();
        assertTrue(ToolScreens.top(main) instanceof RingdroidFragment);
        assertEquals(name, ((TextView) ToolScreens.top(main).getView().findViewById(R.id.tvTitleRingdroid)).getText().toString());
        // Back returns from the editor to Pick song for the next pick.
        main.onBackPressed();
        ToolScreens.idle();
    }

    private static void assertSearchMode(View view, boolean on) {
        // The search and normal layouts are exclusive: exactly one of them is visible.
        assertEquals(on ? View.VISIBLE : View.GONE, view.findViewById(R.id.layoutPickSongSearch).getVisibility());
        assertEquals(on ? View.GONE : View.VISIBLE, view.findViewById(R.id.layoutPickSongNormal).getVisibility());
    }
}
