/*
 * Checks the ringtone editor end to end under Robolectric. Each test writes generated MP3s into
 * the test phone's music folder, starts MainActivity over them through ToolScreens, and reaches
 * Pick song from the Ringtone maker. It then taps a song or feeds one through the file picker,
 * sets the editor's start and end seek bars and presses Save. Saved files are read back with
 * jaudiotagger and compared byte for byte with the matching slice of the source, found with
 * offset(). Refusals and read errors are checked through the latest toast, the fragment on top and
 * the Ringtones folder.
 */
package com.bs.musicplayer.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentUris;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bs.musicplayer.ringdroid.RingdroidFragment;
import com.bs.musicplayer.service.SongService;
import com.bs.musicplayer.support.Mp3Maker;
import com.bs.musicplayer.support.TestPhone;
import com.bs.musicplayer.ui.activity.MainActivity;
import com.bs.musicplayer.ui.theme.PickSongFragment;
import com.bs.musicplayer.ui.theme.RingtoneFragment;
import com.bs.musicplayer.util.MediaLibrary;
import com.musica.studio.music.player.mp3.R;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.mp3.MP3AudioHeader;
import org.jaudiotagger.audio.mp3.MP3File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class RingtoneEditorTest {

    /**
     * Tapping a song stops playback and opens the editor; the start and end chosen, Save writes
     * the whole frames from the first starting at or after the start to the first starting at or
     * after the end (frames 49..114 of Mp3Maker's 26.12 ms frames for 1.27 s - 3 s) as a valid
     * MP3 in the phone's Ringtones folder, the Ringtone maker lists it, the editor closes, and
     * "Set as ringtone" on its row makes it the phone's ringtone.
     */
    @Test
    public void savesTheFramesBetweenStartAndEndAsARingtone() throws Exception {
        File dir = TestPhone.musicDir();
        File song = Mp3Maker.song(new File(dir, "a.mp3"), 5000, "Alpha", "Ann", "First", "Rock");
        MainActivity main = ToolScreens.start(dir);
        View pick = ToolScreens.openPickSong(main);
        ShadowApplication phone = shadowOf(main.getApplication());
        // Drops the services started while the screen came up, so the next started service read
        // below is the one the tap started.
        phone.clearStartedServices();
        // SongService.playing is static and shared by every test in the run. It is set so the tap
        // finds playback running and has to stop it, and it is reset in finally so a failed
        // assertion cannot leave it on for later tests.
        SongService.playing = true;
        try {
            ToolScreens.clickRow(pick, R.id.rvPickSong, "Alpha");
            assertEquals("ACTION_STOP_NOTIFICATION", phone.getNextStartedService().getAction());
        } finally {
            SongService.playing = false;
        }
        assertTrue(ToolScreens.top(main) instanceof RingdroidFragment);
        View editor = ToolScreens.top(main).getView();
        assertEquals("a.mp3", text(editor, R.id.tvTitleRingdroid));
        ((SeekBar) editor.findViewById(R.id.sbStartRingdroid)).setProgress(1270);
        ((SeekBar) editor.findViewById(R.id.sbEndRingdroid)).setProgress(3000);
        // Seek bar progress is in milliseconds, and the labels cut to tenths rather than rounding:
        // 1270 ms shows as 0:01.2, not 0:01.3.
        assertEquals("Start 0:01.2", text(editor, R.id.tvStartRingdroid));
        assertEquals("End 0:03.0", text(editor, R.id.tvEndRingdroid));

        ToolScreens.click(editor, R.id.btnSaveRingdroid);
        assertTrue(ToolScreens.top(main) instanceof PickSongFragment);
        View ringtones = ringtoneList(main);
        // The list fills in the background, so the test polls until the new row appears instead of
        // asserting at once.
        ToolScreens.waitFor(() -> ToolScreens.titles(ringtones, R.id.rvRingtone).contains("a_1-3"));
        // The name is the source's base name plus start and end in whole seconds, cut down: 1.27 s
        // gives 1 and 3.0 s gives 3.
        File tone = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "a_1-3.mp3");
        MP3AudioHeader header = ((MP3File) AudioFileIO.read(tone)).getMP3AudioHeader();
        // One frame lasts 1152 / 44100 s, about 26.12 ms. Start 1270 ms falls at 48.6 frames, so
        // the cut begins at frame 49 (1280 ms). End 3000 ms falls at 114.8, so the cut stops
        // before frame 115 (3004 ms). Frames 49 to 114 make 66.
        assertEquals(66, header.getNumberOfFrames());
        // 66 frames of 1152 samples at 44.1 kHz last about 1.724 s.
        assertEquals(66 * 1152 / 44100.0, header.getPreciseTrackLength(), 0.001);
        // The byte where the source's audio frames begin, after any tag at its head; offset()
        // counts from there.
        int audio = (int) new MP3AudioHeader(song).getMp3StartByte();
        // offset(115) is exclusive, so the slice is exactly frames 49 to 114, and the saved file
        // must hold those bytes and nothing else, no tag either.
        assertArrayEquals(Arrays.copyOfRange(Files.readAllBytes(song.toPath()), audio + offset(49), audio + offset(115)),
                Files.readAllBytes(tone.toPath()));

        // Its row's sheet -> "Set as ringtone", modifying system settings allowed: the default
        // ringtone becomes the new file's own media library row.
        ((ShadowAppOpsManager) Shadow.extract(main.getSystemService(AppOpsManager.class))).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), main.getPackageName(), AppOpsManager.MODE_ALLOWED);
        RecyclerView list = ringtones.findViewById(R.id.rvRingtone);
        // getChildAt takes a position among the laid-out rows, which matches the index from
        // titles() because both walk the same children in the same order.
        list.getChildAt(ToolScreens.titles(ringtones, R.id.rvRingtone).indexOf("a_1-3")).findViewById(R.id.imgMoreSongAdapter).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.layoutSetRingtoneDialogSong).performClick();
        ToolScreens.idle();
        // The saved file must have gained its own media library row; its id builds the URI the
        // default ringtone is compared against.
        long id = MediaLibrary.getSongIdByPath(main, tone.getAbsolutePath());
        assertTrue(id > 0);
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id),
                RingtoneManager.getActualDefaultRingtoneUri(main, RingtoneManager.TYPE_RINGTONE));
    }

    /**
     * Less than a second is refused with a toast and nothing saved; a leading Info (VBR header)
     * frame is no audio and stays out of the times and the cut; a file with no MP3 frames calls
     * onError: the error toast, and the editor closes.
     */
    @Test
    public void refusesShortPartsSkipsInfoFrameAndReportsUnreadableFiles() throws Exception {
        File dir = TestPhone.musicDir();
        Mp3Maker.song(new File(dir, "a.mp3"), 3000, "Alpha", "Ann", "First", "Rock");
        MainActivity main = ToolScreens.start(dir);
        View pick = ToolScreens.openPickSong(main);
        File ringtoneDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES);

        ToolScreens.clickRow(pick, R.id.rvPickSong, "Alpha");
        View editor = ToolScreens.top(main).getView();
        ((SeekBar) editor.findViewById(R.id.sbStartRingdroid)).setProgress(1000);
        ((SeekBar) editor.findViewById(R.id.sbEndRingdroid)).setProgress(1900);
        // The bars are 0.9 s apart (1000 to 1900 ms), under the one-second minimum.
        ToolScreens.click(editor, R.id.btnSaveRingdroid);
        assertEquals("Choose at least one second", ShadowToast.getTextOfLatestToast());
        assertTrue(ToolScreens.top(main) instanceof RingdroidFragment);
        // Passes whether the Ringtones folder was never made or exists but is empty.
        assertFalse(ringtoneDir.exists() && ringtoneDir.list().length > 0);
        // Goes back to Pick song, whose folder button pickFile presses.
        main.onBackPressed();
        ToolScreens.idle();

        // The offsets used for this file count from byte 0, so the test relies on Mp3Maker.silent
        // writing frames with no leading tag.
        File info = Mp3Maker.silent(new File(dir, "info.mp3"), 3000);
        try (RandomAccessFile file = new RandomAccessFile(info, "rw")) {
            // Writes an Info tag just after frame 0's 4-byte header and 17 bytes of side
            // information, which turns that frame into a VBR header frame.
            file.seek(4 + 17);
            file.write("Info".getBytes(StandardCharsets.ISO_8859_1));
            // Flags value 1 means only the frame-count field follows, and that field says 115
            // frames.
            file.writeInt(1);
            file.writeInt(115);
        }
        pickFile(main, pick, info);
        editor = ToolScreens.top(main).getView();
        ((SeekBar) editor.findViewById(R.id.sbStartRingdroid)).setProgress(600);
        // The end bar defaults to the last audio frame. 3000 ms makes 115 frames; leaving out the
        // Info frame gives 114, and 114 x 26.12 ms = 2978 ms, shown as 0:02.9. The start at 600 ms
        // is 22.97 frames into the audio, so it moves up to audio frame 23, which is frame 24 of
        // the file.
        assertEquals("End 0:02.9", text(editor, R.id.tvEndRingdroid));
        ToolScreens.click(editor, R.id.btnSaveRingdroid);
        // 0.6 s and 2.98 s, cut to whole seconds, give the name info_0-2.
        File tone = new File(ringtoneDir, "info_0-2.mp3");
        // Frames 24 to 114 of the file: 115 - 24 = 91, with the Info frame left out.
        assertEquals(91, ((MP3File) AudioFileIO.read(tone)).getMP3AudioHeader().getNumberOfFrames());
        assertArrayEquals(Arrays.copyOfRange(Files.readAllBytes(info.toPath()), offset(24), offset(115)),
                Files.readAllBytes(tone.toPath()));

        File notes = new File(dir, "notes.mp3");
        // An .mp3 name over plain text, so there are no frames to find.
        Files.write(notes.toPath(), "not a song".getBytes(StandardCharsets.US_ASCII));
        pickFile(main, pick, notes);
        assertEquals(main.getString(R.string.error), ShadowToast.getTextOfLatestToast());
        assertTrue(ToolScreens.top(main) instanceof PickSongFragment);
    }

    /** Where Mp3Maker's frame n starts in its audio (128 kbps, 44.1 kHz, padded as needed). */
    private static int offset(int frame) {
        // An MPEG-1 Layer III frame holds 144 x bitrate / sample rate bytes, 417.96 here. Padding
        // bytes make frame n start at the floor of n x 417.96, for example offset(49) = 903168000
        // / 44100 = 20480. The long keeps the product from overflowing int; frame 115 alone
        // reaches about 2.12 billion.
        return (int) (frame * 144L * 128000 / 44100);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static View ringtoneList(MainActivity main) {
        // Pick song sits on top of the Ringtone maker, so the maker is looked up among all
        // attached fragments rather than through ToolScreens.top.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof RingtoneFragment) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no Ringtone maker");
    }

    /** The folder button, and the file picker answering with this file. */
    private static void pickFile(MainActivity main, View pick, File file) {
        ToolScreens.click(pick, R.id.imgFolderPickSong);
        // The folder button starts an activity for a result. Answering it with RESULT_OK and a
        // file URI plays the part of the user picking that file.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        ToolScreens.idle();
    }
}
