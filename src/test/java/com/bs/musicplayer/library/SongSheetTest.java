package com.bs.musicplayer.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.os.Process;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bs.musicplayer.database.SongDatabaseManager;
import com.bs.musicplayer.support.TestPhone;
import com.bs.musicplayer.ui.theme.AllSongsFragment;
import com.musica.studio.music.player.mp3.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.TimeZone;

/** The song sheet's details, share, rename, delete and ringtone, from the Songs tab. */
public class SongSheetTest extends LibraryScreens {

    private File alpha;
    private File bravo;
    private File charlie;
    private TimeZone zone;

    @Before
    public void songs() throws Exception {
        zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        alpha = song("alpha.mp3", "alpha", "Ann", "First", "Rock", 3);
        bravo = song("bravo.mp3", "bravo", "Ann", "First", "Rock", 2);
        charlie = song("charlie.mp3", "charlie", "Bob", "Second", "Jazz", 1);
        bravo.setLastModified(1614834367000L); // 2021-03-04 05:06:07 UTC
        startApp();
        row(list(), R.id.tvTitleSongAdapter, "alpha").performClick(); // alpha plays
        settle();
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    private RecyclerView list() {
        return tab(AllSongsFragment.class).getView().findViewById(R.id.rvAllSong);
    }

    private String text(int id) {
        return ((TextView) dialog().findViewById(id)).getText().toString();
    }

    @Test
    public void detailsShowTheSongAndItsCreationDate() throws Exception {
        openSongSheet(list(), "bravo");
        clickInDialog(R.id.imgDetailDialogSong);
        assertEquals("bravo", text(R.id.tvTitleDetail));
        assertEquals("Ann", text(R.id.tvArtistDetail));
        assertEquals(bravo.getAbsolutePath(), text(R.id.tvPathDetail));
        assertEquals("0:03", text(R.id.tvDurationDetail));
        assertEquals(bravo.length() / 1024 + " KB", text(R.id.tvSizeDetail));
        assertEquals("2021-03-04, 05:06:07", text(R.id.tvCreateTimeDetail));
        clickInDialog(R.id.tvOkDetail);
        assertFalse(dialog().isShowing());
    }

    @Test
    public void shareSendsAFileProviderUri() throws Exception {
        openSongSheet(list(), "charlie");
        clickInDialog(R.id.layoutShareDialogSong);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.musica.studio.music.player.mp3.provider", uri.getAuthority());
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(Files.readAllBytes(charlie.toPath()), in.readAllBytes());
        }
    }

    private String rename(String name) {
        ((EditText) dialog().findViewById(R.id.edtRename)).setText(name);
        ShadowToast.reset();
        clickInDialog(R.id.tvRenameOk);
        return ShadowToast.getTextOfLatestToast();
    }

    private String mediaStoreTitle(File file) {
        try (Cursor c = activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.TITLE}, MediaStore.Audio.Media.DATA + "=?",
                new String[]{file.getAbsolutePath()}, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private java.util.List<String> favourites() {
        SongDatabaseManager db = new SongDatabaseManager(activity);
        db.open();
        java.util.List<String> out = new java.util.ArrayList<>();
        for (com.bs.musicplayer.bean.Song s : db.getFavoriteSongs(activity)) {
            out.add(s.title + "@" + new File(s.path).getName());
        }
        db.close();
        return out;
    }

    @Test
    public void renameKeepsTheExtensionAndLibraryAndQueueFollow() throws Exception {
        openSongSheet(list(), "bravo");
        clickInDialog(R.id.layoutAddFavoriteDialogSong);
        openSongSheet(list(), "bravo");
        clickInDialog(R.id.layoutRenameDialogSong);
        assertEquals("bravo", ((EditText) dialog().findViewById(R.id.edtRename)).getText().toString());
        File delta = new File(TestPhone.musicDir(), "Delta.mp3");
        assertEquals(activity.getString(R.string.toast_file_renamed), rename("Delta"));
        assertTrue(delta.exists());
        assertFalse(bravo.exists());
        assertEquals("Delta", mediaStoreTitle(delta));
        assertEquals(Collections.singletonList("Delta@Delta.mp3"), favourites());
        assertEquals(Arrays.asList("alpha", "Delta", "charlie"), queue());
        waitFor("songs tab", () -> titles(list()).contains("Delta"));
        assertEquals(Arrays.asList("alpha", "charlie", "Delta"), titles(list()));
    }

    @Test
    public void renameRefusesBadNamesAndTheCurrentSong() throws Exception {
        openSongSheet(list(), "alpha");
        assertEquals(View.GONE, dialog().findViewById(R.id.layoutRenameDialogSong).getVisibility());
        assertEquals(View.GONE, dialog().findViewById(R.id.layoutDeleteDialogSong).getVisibility());
        dialog().dismiss();
        openSongSheet(list(), "bravo");
        clickInDialog(R.id.layoutRenameDialogSong);
        assertEquals(activity.getString(R.string.name_cannot_blank), rename(" "));
        char[] longName = new char[101];
        Arrays.fill(longName, 'x');
        assertEquals(activity.getString(R.string.file_name_too_long), rename(new String(longName)));
        assertEquals(activity.getString(R.string.file_name_exits), rename("charlie"));
        assertTrue(dialog().isShowing());
        assertTrue(bravo.exists());
        assertTrue(charlie.exists());
    }

    @Test
    public void deleteAsksAndLibraryAndQueueFollow() throws Exception {
        openSongSheet(list(), "charlie");
        clickInDialog(R.id.layoutAddFavoriteDialogSong);
        openSongSheet(list(), "charlie");
        clickInDialog(R.id.layoutDeleteDialogSong);
        clickInDialog(R.id.deleteCancel);
        assertTrue(charlie.exists());
        openSongSheet(list(), "charlie");
        clickInDialog(R.id.layoutDeleteDialogSong);
        clickInDialog(R.id.deleteOK);
        assertEquals(activity.getString(R.string.delete_successfully), ShadowToast.getTextOfLatestToast());
        assertFalse(charlie.exists());
        assertEquals(Collections.emptyList(), favourites());
        assertEquals(Arrays.asList("alpha", "bravo"), queue());
        waitFor("songs tab", () -> titles(list()).size() == 2);
        assertEquals(Arrays.asList("alpha", "bravo"), titles(list()));
    }

    @Test
    public void playNextAndQueueRefuseThePlayingOrQueuedSong() throws Exception {
        resetQueue("alpha", "bravo");
        openSongSheet(list(), "charlie");
        clickInDialog(R.id.layoutPlayNextDialogSong);
        assertEquals(Arrays.asList("alpha", "charlie", "bravo"), queue());
        openSongSheet(list(), "alpha");
        clickInDialog(R.id.layoutPlayNextDialogSong);
        assertEquals(activity.getString(R.string.song_is_playing), ShadowToast.getTextOfLatestToast());
        openSongSheet(list(), "bravo");
        clickInDialog(R.id.layoutQueueDialogSong);
        assertEquals(activity.getString(R.string.song_was_in_queue), ShadowToast.getTextOfLatestToast());
        resetQueue("alpha");
        openSongSheet(list(), "bravo");
        clickInDialog(R.id.layoutQueueDialogSong);
        assertEquals(activity.getString(R.string.add_song_to_queue_sucsess), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("alpha", "bravo"), queue());
    }

    private long mediaId(File file) {
        try (Cursor c = activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media._ID}, MediaStore.Audio.Media.DATA + "=? AND "
                        + MediaStore.Audio.Media.IS_RINGTONE + "=1", new String[]{file.getAbsolutePath()}, null)) {
            return c.moveToFirst() ? c.getLong(0) : -1;
        }
    }

    /** What the user's switch on the "modify system settings" page does. */
    private void allowWriteSettings(boolean allowed) {
        AppOpsManager ops = activity.getSystemService(AppOpsManager.class);
        ((ShadowAppOpsManager) Shadow.extract(ops)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), activity.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void setRingtoneAsksForWriteSettingsThenSetsIt() throws Exception {
        allowWriteSettings(false);
        openSongSheet(list(), "bravo");
        clickInDialog(R.id.layoutSetRingtoneDialogSong);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
        // The user comes back without allowing it.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        settle();
        assertEquals(activity.getString(R.string.need_enable_premission), ShadowToast.getTextOfLatestToast());
        assertEquals(-1, mediaId(bravo));

        // Allowed on the settings page.
        openSongSheet(list(), "bravo");
        clickInDialog(R.id.layoutSetRingtoneDialogSong);
        settings = shadowOf(activity).getNextStartedActivity();
        allowWriteSettings(true);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        settle();
        assertEquals(activity.getString(R.string.msg_set_as_ring_tone_success), ShadowToast.getTextOfLatestToast());
        long id = mediaId(bravo);
        assertEquals(Uri.parse("content://media/external/audio/media/" + id),
                RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));

        // Already allowed: set at once.
        openSongSheet(list(), "charlie");
        clickInDialog(R.id.layoutSetRingtoneDialogSong);
        assertEquals(Uri.parse("content://media/external/audio/media/" + mediaId(charlie)),
                RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
    }
}
