/*
 * Checks each entry of the Songs tab's song sheet against real files in the test music folder:
 * details, share, rename, delete and set as ringtone. The setup pins the default time zone to UTC,
 * takes the second and third seeded files, fixes bravo's modification time and starts playback of
 * alpha. Because alpha is the current song, the sheet's rename and delete rules for the playing
 * song can be tested. After each change, the tests check that the file on disk, the favourites
 * table, the saved queue and the Songs tab all agree. The ringtone test sets the write-settings
 * app-op through Robolectric's shadow to simulate the user's choice on the system settings page.
 */
package com.bs.musicplayer.library;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;

import com.bs.musicplayer.bean.Song;
import com.bs.musicplayer.database.SongDatabaseManager;
import com.bs.musicplayer.prefs.PlayerPrefs;
import com.bs.musicplayer.support.TestPhone;
import com.musica.studio.music.player.mp3.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAppOpsManager;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/** The song sheet from the Songs tab: details, share, rename, delete, set as ringtone. */
public class SongSheetTest extends LibraryScreens {

    private File bravo;
    private File charlie;
    /**
     * The default zone is captured before setup changes it, so that restoreZone can put it back
     * and later tests are not affected.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void songs() throws Exception {
        // The creation time is shown in the default zone, so UTC makes the expected date string
        // independent of the machine running the test.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        File[] files = threeSongs();
        bravo = files[1];
        charlie = files[2];
        bravo.setLastModified(1614834367000L); // 2021-03-04 05:06:07 UTC
        startApp();
        // From here on alpha is the current song, and the sheet treats it differently.
        tap(row(songList(), R.id.tvTitleSongAdapter, "alpha")); // alpha plays
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void detailsShowTheSongAndItsCreationDate() throws Exception {
        songSheet(songList(), "bravo", R.id.imgDetailDialogSong);
        assertEquals("bravo", shown(R.id.tvTitleDetail));
        assertEquals("Ann", shown(R.id.tvArtistDetail));
        assertEquals(bravo.getAbsolutePath(), shown(R.id.tvPathDetail));
        assertEquals("0:03", shown(R.id.tvDurationDetail));
        // The size is whole kibibytes from integer division; for example, a 5000-byte file shows
        // "4 KB".
        assertEquals(bravo.length() / 1024 + " KB", shown(R.id.tvSizeDetail));
        assertEquals("2021-03-04, 05:06:07", shown(R.id.tvCreateTimeDetail));
        clickInDialog(R.id.tvOkDetail);
        assertFalse(dialog().isShowing());
    }

    @Test
    public void shareSendsAFileProviderUri() throws Exception {
        songSheet(songList(), "charlie", R.id.layoutShareDialogSong);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.musica.studio.music.player.mp3.provider", uri.getAuthority());
        // Reading through the content resolver proves that the shared uri really resolves to the
        // song's bytes, not just that it has the right authority.
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(Files.readAllBytes(charlie.toPath()), in.readAllBytes());
        }
    }

    /** Favourite rows as title@file name. */
    private List<String> favourites() {
        // A fresh manager is opened and closed on every call, so each read sees what the app has
        // committed so far.
        SongDatabaseManager db = new SongDatabaseManager(activity);
        db.open();
        List<String> out = new ArrayList<>();
        for (Song s : db.getFavoriteSongs(activity)) {
            out.add(s.title + "@" + new File(s.path).getName());
        }
        db.close();
        return out;
    }

    @Test
    public void renameKeepsTheExtensionAndLibraryAndQueueFollow() throws Exception {
        // Marking bravo as a favourite first means the rename must also rewrite the favourites
        // row.
        songSheet(songList(), "bravo", R.id.layoutAddFavoriteDialogSong);
        songSheet(songList(), "bravo", R.id.layoutRenameDialogSong);
        assertEquals("bravo", shown(R.id.edtRename));
        File delta = new File(TestPhone.musicDir(), "Delta.mp3");
        assertEquals(str(R.string.toast_file_renamed), enterName("Delta"));
        assertTrue(delta.exists());
        assertFalse(bravo.exists());
        // Both the stored title and the file name must follow the new name, and the ".mp3"
        // extension must be kept.
        assertEquals(asList("Delta@Delta.mp3"), favourites());
        // The queue keeps its order; only the renamed entry's title changes.
        assertEquals(asList("alpha", "Delta", "charlie"), queue());
        waitFor("songs tab", () -> titles(songList()).contains("Delta")); // MediaStore's title
        // The order is case-insensitive: "charlie" comes before "Delta" even though 'D' sorts
        // before 'c' by raw character code.
        assertEquals(asList("alpha", "charlie", "Delta"), titles(songList()));
    }

    @Test
    public void renameRefusesBadNamesAndTheCurrentSong() throws Exception {
        // Entry 0 opens the sheet without tapping anything in it.
        songSheet(songList(), "alpha", 0);
        // alpha is playing, so rename and delete are hidden for it.
        assertEquals(View.GONE, inDialog(R.id.layoutRenameDialogSong).getVisibility());
        assertEquals(View.GONE, inDialog(R.id.layoutDeleteDialogSong).getVisibility());
        dialog().dismiss();
        songSheet(songList(), "bravo", R.id.layoutRenameDialogSong);
        // Each bad name is refused in turn, and the same dialog stays open for the next attempt.
        assertEquals(str(R.string.name_cannot_blank), enterName(" "));
        assertEquals(str(R.string.file_name_too_long), enterName(LONG_NAME));
        // "charlie" is refused because a file with that name already exists in the folder.
        assertEquals(str(R.string.file_name_exits), enterName("charlie"));
        assertTrue(dialog().isShowing());
        assertTrue(bravo.exists() && charlie.exists());
    }

    @Test
    public void deleteAsksAndLibraryAndQueueFollow() throws Exception {
        // Making charlie a favourite first checks that deleting the file also removes its
        // favourites row.
        songSheet(songList(), "charlie", R.id.layoutAddFavoriteDialogSong);
        songSheet(songList(), "charlie", R.id.layoutDeleteDialogSong);
        // Cancel must leave the file on disk untouched.
        clickInDialog(R.id.deleteCancel);
        assertTrue(charlie.exists());
        songSheet(songList(), "charlie", R.id.layoutDeleteDialogSong);
        clickInDialog(R.id.deleteOK);
        assertEquals(str(R.string.delete_successfully), toast());
        assertFalse(charlie.exists());
        assertEquals(asList(), favourites());
        assertEquals(asList("alpha", "bravo"), queue());
        waitFor("songs tab", () -> titles(songList()).size() == 2);
        assertEquals(asList("alpha", "bravo"), titles(songList()));
    }

    @Test
    public void deletingASongBeforeTheCurrentOneKeepsItsPosition() throws Exception {
        // Tapping bravo makes it the current song at queue index 1.
        tap(row(songList(), R.id.tvTitleSongAdapter, "bravo")); // bravo plays, at 1
        songSheet(songList(), "alpha", R.id.layoutDeleteDialogSong);
        clickInDialog(R.id.deleteOK);
        assertEquals(asList("bravo", "charlie"), queue());
        // Removing an entry before the current song shifts bravo from index 1 to 0, and the saved
        // position has to follow, or the wrong song would count as current.
        assertEquals(0, PlayerPrefs.getSongPosition(activity));
    }

    /** What the user's switch on the "modify system settings" page does. */
    private void allowWriteSettings(boolean allowed) {
        ((ShadowAppOpsManager) Shadow.extract(activity.getSystemService(AppOpsManager.class))).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The song's MediaStore uri if it is flagged as a ringtone, else null. */
    private Uri ringtone(File file) {
        // Matches the MediaStore row by absolute path, and returns a row only if it is also
        // flagged as a ringtone.
        try (Cursor c = activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media._ID}, MediaStore.Audio.Media.DATA + "=? AND "
                        + MediaStore.Audio.Media.IS_RINGTONE + "=1", new String[]{file.getAbsolutePath()}, null)) {
            // The uri is built from the row's _ID so it can be compared with the system's default
            // ringtone uri.
            return c.moveToFirst() ? Uri.parse("content://media/external/audio/media/" + c.getLong(0)) : null;
        }
    }

    private void assertDefaultRingtone(File file) {
        assertNotNull(ringtone(file));
        // Passes only if the song is both flagged in MediaStore and set as the system default
        // ringtone.
        assertEquals(ringtone(file), RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void setRingtoneAsksForWriteSettingsThenSetsIt() throws Exception {
        // With the permission denied, the sheet must send the user to the system settings page
        // instead of setting the ringtone.
        allowWriteSettings(false);
        songSheet(songList(), "bravo", R.id.layoutSetRingtoneDialogSong);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
        // A cancelled result with the permission still off must end in the need-permission toast
        // and no ringtone.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null); // back, not allowed
        settle();
        assertEquals(str(R.string.need_enable_premission), toast());
        assertNull(ringtone(bravo));

        songSheet(songList(), "bravo", R.id.layoutSetRingtoneDialogSong);
        settings = shadowOf(activity).getNextStartedActivity();
        // The permission is granted before the result comes back, so the app finds it on when it
        // handles the result.
        allowWriteSettings(true);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        settle();
        assertEquals(str(R.string.msg_set_as_ring_tone_success), toast());
        assertDefaultRingtone(bravo);

        // The permission is already on, so no settings page is opened and the ringtone is set
        // straight away.
        songSheet(songList(), "charlie", R.id.layoutSetRingtoneDialogSong); // allowed: set at once
        assertDefaultRingtone(charlie);
    }
}
