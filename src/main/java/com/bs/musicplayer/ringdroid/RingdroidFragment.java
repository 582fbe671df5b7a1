/*
 * Cuts a ringtone out of an mp3 file. onViewCreated first scans the file with readFrames, which
 * fills two parallel lists with each frame's byte offset and start time plus one closing entry.
 * The seek bars then range over the total time. onClick maps their two times onto frame indexes,
 * copies that byte span to a new file with writeFrames and registers the file. readFrames must
 * succeed before the views are set up, since every later step reads those lists.
 */
package com.bs.musicplayer.ringdroid;

import android.content.ContentValues;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.bs.musicplayer.base.BaseFragment;
import com.bs.musicplayer.bean.Song;
import com.bs.musicplayer.database.SongDatabaseManager;
import com.bs.musicplayer.util.MediaLibrary;
import com.musica.studio.music.player.mp3.R;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Ringtone editor: opens an mp3 file, lets the user pick a start and an end time and saves the
 * whole MPEG audio frames between them as a new mp3 file in the phone's Ringtones folder, which
 * then joins the media library and the ringtone list (TABLE_RINGTONE).
 */
public final class RingdroidFragment extends BaseFragment implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {

    private static final String KEY_PATH = "KEY_PATH";
    /** Rows shorter than this are dropped by SongDatabaseManager.getRingtoneSongs. */
    private static final int MIN_LENGTH_MS = 1000;
    /**
     * The end bar starts 30 s in, or at the end of a shorter song.
     */
    private static final int DEFAULT_LENGTH_MS = 30000;

    /** Bit rates in kbit/s by bitrate index: MPEG-1 layers I, II, III, then MPEG-2/2.5 layer I, layers II and III. */
    private static final int[][] BITRATES = {
            {0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448},
            {0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384},
            {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320},
            {0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256},
            {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}};
    /** Sample rates by version bits (0 MPEG-2.5, 1 reserved, 2 MPEG-2, 3 MPEG-1) and rate index. */
    private static final int[][] SAMPLE_RATES = {{11025, 12000, 8000}, {0, 0, 0}, {22050, 24000, 16000}, {44100, 48000, 32000}};

    private RingdroidHelper.EditorCallback callback;
    private String path;

    /** Byte offset of each audio frame, then the end of the last frame. */
    private final List<Long> frameOffsets = new ArrayList<>();
    /** Start time (ms) of each audio frame, then the end time of the last frame. */
    private final List<Double> frameTimes = new ArrayList<>();

    private TextView startText;
    private TextView endText;
    private SeekBar startSeekBar;
    private SeekBar endSeekBar;

    /**
     * The path goes into the fragment's arguments, which the framework keeps, while the callback
     * is held only in a field.
     */
    static RingdroidFragment newInstance(String path, RingdroidHelper.EditorCallback callback) {
        RingdroidFragment fragment = new RingdroidFragment();
        Bundle args = new Bundle();
        args.putString(KEY_PATH, path);
        fragment.setArguments(args);
        fragment.callback = callback;
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ringdroid, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        path = getArguments() != null ? getArguments().getString(KEY_PATH) : null;
        // The whole file is scanned here before any view is filled in, since the bar ranges come
        // from the scan.
        if (!readFrames()) {
            if (callback != null) {
                callback.onError();
            }
            // Leaves the screen by popping back to, and including, the back-stack entry named
            // after this class.
            activity.getSupportFragmentManager().popBackStack(getClass().getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            return;
        }
        TextView titleText = view.findViewById(R.id.tvTitleRingdroid);
        startText = view.findViewById(R.id.tvStartRingdroid);
        endText = view.findViewById(R.id.tvEndRingdroid);
        startSeekBar = view.findViewById(R.id.sbStartRingdroid);
        endSeekBar = view.findViewById(R.id.sbEndRingdroid);
        Button saveButton = view.findViewById(R.id.btnSaveRingdroid);

        titleText.setText(new File(path).getName());
        // Total play time comes from the closing entry of frameTimes, rounded down to whole ms; a
        // song of 1000 frames at 26.12 ms gives 26122.
        int durationMs = (int) Math.floor(frameTimes.get(frameTimes.size() - 1));
        startSeekBar.setMax(durationMs);
        endSeekBar.setMax(durationMs);
        startSeekBar.setOnSeekBarChangeListener(this);
        endSeekBar.setOnSeekBarChangeListener(this);
        // The listeners are attached first, so these calls already refresh the labels through
        // onProgressChanged.
        startSeekBar.setProgress(0);
        endSeekBar.setProgress(Math.min(durationMs, DEFAULT_LENGTH_MS));
        // Also called directly, since a bar set to the value it already has reports no change.
        showTimes();
        saveButton.setOnClickListener(this);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        showTimes();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    private void showTimes() {
        startText.setText(getString(R.string.ringdroid_start, formatTime(startSeekBar.getProgress())));
        endText.setText(getString(R.string.ringdroid_end, formatTime(endSeekBar.getProgress())));
    }

    private static String formatTime(int ms) {
        // Prints minutes, seconds and tenths, each cut down rather than rounded: 75300 ms reads
        // 1:15.3 and 59999 ms reads 0:59.9.
        return String.format(Locale.US, "%d:%02d.%d", ms / 60000, ms / 1000 % 60, ms / 100 % 10);
    }

    /**
     * Save: the frames from the first one starting at or after the start time up to the first one
     * starting at or after the end time.
     */
    @Override
    public void onClick(View v) {
        // Each time maps to the first frame starting at or after it. The end time may map to the
        // closing entry, which takes in the last frame.
        int first = frameIndexAt(startSeekBar.getProgress());
        int last = frameIndexAt(endSeekBar.getProgress());
        // The length comes from the chosen frames' start times, not from the bar values. At 26.12
        // ms per frame, a start of 10000 maps to frame 383, which starts at 10004.9 ms.
        long lengthMs = Math.round(frameTimes.get(last) - frameTimes.get(first));
        // Also catches an end set before the start, since the length is then negative.
        if (lengthMs < MIN_LENGTH_MS) {
            Toast.makeText(activity, activity.getString(R.string.ringdroid_too_short), Toast.LENGTH_SHORT).show();
            return;
        }
        File ringtoneFile;
        try {
            ringtoneFile = writeFrames(first, last);
        } catch (IOException e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onError();
            }
            return;
        }
        // The name always ends in .mp3, as writeFrames builds it, so cutting four characters
        // leaves the base name.
        String title = ringtoneFile.getName().substring(0, ringtoneFile.getName().length() - 4);
        // Same slot layout as MediaLibrary.getSongFromPath: no album id, length (ms) in artistId,
        // date added (s) in duration, size text in albumArt.
        Song song = new Song(title, "Unknown", "Unknown", ringtoneFile.getAbsolutePath(), 0, 0, lengthMs,
                ringtoneFile.lastModified() / 1000, MediaLibrary.formatFileSize(ringtoneFile.length()), "", -1);
        SongDatabaseManager databaseManager = new SongDatabaseManager(activity);
        databaseManager.open();
        databaseManager.addToRingtones(activity, song);
        databaseManager.close();
        // Adds the file to the media library, so that it can be set as the phone's ringtone.
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, ringtoneFile.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
        values.put(MediaStore.MediaColumns.SIZE, ringtoneFile.length());
        values.put(MediaStore.Audio.Media.DURATION, lengthMs);
        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        activity.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (callback != null) {
            callback.onSuccess();
        }
    }

    private int frameIndexAt(int ms) {
        int index = 0;
        // Linear scan that stops at the last index, the closing entry, so times past the end map
        // there; 0 ms gives index 0.
        while (index < frameTimes.size() - 1 && frameTimes.get(index) < ms) {
            index++;
        }
        return index;
    }

    /**
     * Copies the bytes of frames first (inclusive) to last (exclusive) into a new file.
     */
    private File writeFrames(int first, int last) throws IOException {
        // The public Ringtones folder on shared storage, created when missing.
        File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES);
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("cannot create " + directory);
        }
        String sourceName = new File(path).getName();
        int dot = sourceName.lastIndexOf('.');
        // The name joins the source base name and the bar values in whole seconds: song.mp3 cut
        // from 10500 to 40200 ms becomes song_10-40. A name whose only dot is its first character
        // is kept whole.
        String name = (dot > 0 ? sourceName.substring(0, dot) : sourceName)
                + "_" + startSeekBar.getProgress() / 1000 + "-" + endSeekBar.getProgress() / 1000;
        File file = new File(directory, name + ".mp3");
        // Never overwrites: when song_10-40.mp3 exists, song_10-40_1.mp3 is tried, then _2, and so
        // on.
        for (int i = 1; file.exists(); i++) {
            file = new File(directory, name + "_" + i + ".mp3");
        }
        try (RandomAccessFile in = new RandomAccessFile(path, "r");
             FileOutputStream out = new FileOutputStream(file)) {
            // Only frame bytes are copied, so the new file has no ID3 tag and no VBR header frame.
            long start = frameOffsets.get(first);
            long remaining = frameOffsets.get(last) - start;
            in.seek(start);
            byte[] buffer = new byte[8192];
            while (remaining > 0) {
                int read = in.read(buffer, 0, (int) Math.min(buffer.length, remaining));
                if (read < 0) {
                    throw new EOFException();
                }
                out.write(buffer, 0, read);
                remaining -= read;
            }
        }
        return file;
    }

    /**
     * Walks the MPEG audio frames of the file (after an ID3v2 tag, if any) and records where each
     * starts and when it plays. A leading Xing/Info/VBRI frame holds no audio and is left out.
     * False when the file cannot be read or holds no frame.
     */
    private boolean readFrames() {
        frameOffsets.clear();
        frameTimes.clear();
        if (path == null) {
            return false;
        }
        File file = new File(path);
        long fileLength = file.length();
        try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
            long position = 0;
            byte[] tag = new byte[10];
            // The mark lets the ten bytes be read again when they are not an ID3 header, so an
            // untagged file is scanned from byte 0.
            in.mark(10);
            if (in.read(tag) == 10 && tag[0] == 'I' && tag[1] == 'D' && tag[2] == '3') {
                // The tag size is four 7-bit groups, top group first; bytes 0, 0, 2, 1 give 2 *
                // 128 + 1 = 257 bytes after the 10-byte header.
                long tagSize = (tag[6] & 0x7F) << 21 | (tag[7] & 0x7F) << 14 | (tag[8] & 0x7F) << 7 | (tag[9] & 0x7F);
                // A footer flag adds a 10-byte footer after the tag.
                tagSize += (tag[5] & 0x10) != 0 ? 10 : 0;
                skipFully(in, tagSize);
                // position is the absolute file offset of the next byte to be read, so that frame
                // offsets match the RandomAccessFile seeks in writeFrames.
                position = 10 + tagSize;
            } else {
                in.reset();
            }
            double time = 0;
            long end = position;
            // Sliding window of the last four bytes read. Older bytes shift out of the int, so
            // every byte position is tried as a frame start.
            int header = 0;
            int headerBytes = 0;
            boolean firstFrame = true;
            int b;
            while ((b = in.read()) != -1) {
                position++;
                header = header << 8 | b;
                // Only the first three bytes after the start, the tag or a frame lack a full
                // header; after that every new byte completes one.
                if (++headerBytes < 4) {
                    continue;
                }
                int frameLength = frameLength(header);
                long frameStart = position - 4;
                // A bad header, or a frame running past the end of the file, keeps the window and
                // moves on one byte, so sync is regained inside junk data.
                if (frameLength <= 0 || frameStart + frameLength > fileLength) {
                    // Not a frame here: slide on by one byte.
                    continue;
                }
                int consumed = 0;
                boolean infoFrame = false;
                // Only the first valid frame is checked for a VBR header. The body bytes read here
                // are counted in consumed, so the skip below does not skip them twice.
                if (firstFrame) {
                    consumed = Math.min(frameLength - 4, 40);
                    infoFrame = isInfoFrame(in, consumed);
                    firstFrame = false;
                }
                if (!infoFrame) {
                    frameOffsets.add(frameStart);
                    frameTimes.add(time);
                    // Each frame adds samples divided by rate seconds; MPEG-1 layer III at 44100
                    // Hz adds 1152 * 1000 / 44100 = 26.12 ms.
                    time += samplesPerFrame(header) * 1000.0 / sampleRate(header);
                }
                skipFully(in, frameLength - 4 - consumed);
                position = frameStart + frameLength;
                end = position;
                header = 0;
                headerBytes = 0;
            }
            if (frameOffsets.isEmpty()) {
                return false;
            }
            // The closing entry holds the end offset and the total time, so frame i spans entries
            // i to i+1 and each list is one longer than the frame count.
            frameOffsets.add(end);
            frameTimes.add(time);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Reads (consumes) count bytes after a frame header and looks for the tag of a VBR header
     * frame.
     */
    private static boolean isInfoFrame(InputStream in, int count) throws IOException {
        byte[] body = new byte[count];
        int read = 0;
        while (read < body.length) {
            int n = in.read(body, read, body.length - read);
            if (n < 0) {
                throw new EOFException();
            }
            read += n;
        }
        // ISO-8859-1 maps every byte to one character, so the ASCII tags can be found among
        // arbitrary bytes.
        String text = new String(body, "ISO-8859-1");
        return text.contains("Xing") || text.contains("Info") || text.contains("VBRI");
    }

    private static void skipFully(InputStream in, long count) throws IOException {
        while (count > 0) {
            // skip may return 0 before the end; one read then tells a real end (EOFException)
            // apart from a stall.
            long skipped = in.skip(count);
            if (skipped <= 0) {
                if (in.read() < 0) {
                    throw new EOFException();
                }
                skipped = 1;
            }
            count -= skipped;
        }
    }

    /**
     * Length in bytes of the frame whose 4-byte header this is, or 0 when it is not a valid
     * header (no 11-bit sync, reserved version/layer/rate, free or bad bitrate).
     */
    private static int frameLength(int header) {
        if ((header >>> 21) != 0x7FF) {
            return 0;
        }
        int version = (header >>> 19) & 3;
        int layer = (header >>> 17) & 3;
        int bitrateIndex = (header >>> 12) & 15;
        int sampleRate = sampleRate(header);
        // Version 1 and layer 0 are reserved. Bitrate index 0 (free format) has no fixed length,
        // and index 15 is invalid.
        if (version == 1 || layer == 0 || bitrateIndex == 0 || bitrateIndex == 15 || sampleRate == 0) {
            return 0;
        }
        // Layer bits: 3 = layer I, 2 = layer II, 1 = layer III.
        int table = version == 3 ? 3 - layer : (layer == 3 ? 3 : 4);
        int bitrate = BITRATES[table][bitrateIndex] * 1000;
        int padding = (header >>> 9) & 1;
        if (layer == 3) {
            return (12 * bitrate / sampleRate + padding) * 4;
        }
        // Bytes per frame are samples / 8 * bitrate / rate, with padding adding one byte. MPEG-1
        // layer III at 128000 and 44100 gives 144 * 128000 / 44100 = 417 by integer division, or
        // 418 with padding.
        return samplesPerFrame(header) / 8 * bitrate / sampleRate + padding;
    }

    private static int sampleRate(int header) {
        int rateIndex = (header >>> 10) & 3;
        // Rate index 3 is reserved and gives 0, which frameLength rejects; version bits 3 with
        // rate index 0 give 44100 Hz.
        return rateIndex == 3 ? 0 : SAMPLE_RATES[(header >>> 19) & 3][rateIndex];
    }

    /**
     * Samples per frame by layer: layer I 384, layer II 1152, layer III 1152 on MPEG-1 but 576 on
     * MPEG-2 and 2.5.
     */
    private static int samplesPerFrame(int header) {
        int version = (header >>> 19) & 3;
        int layer = (header >>> 17) & 3;
        if (layer == 3) {
            return 384;
        }
        return layer == 1 && version != 3 ? 576 : 1152;
    }
}
