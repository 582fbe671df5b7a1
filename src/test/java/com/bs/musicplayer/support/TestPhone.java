package com.bs.musicplayer.support;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.provider.MediaStore;

import com.bs.musicplayer.media.MediaStoreProvider;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.Artwork;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

/**
 * Does the phone's part for a test: the storage permission a user grants, the media library
 * (MediaStoreProvider) filled from a folder, and what the phone's decoders would read from each
 * file (MediaPlayer's duration, MediaMetadataRetriever's tags).
 */
public final class TestPhone {

    private TestPhone() {
    }

    /** The folder a phone keeps music in: {external storage}/Music (created). */
    public static File musicDir() {
        // The directory may already exist from an earlier call; mkdirs' result is ignored.
        File dir = new File(Environment.getExternalStorageDirectory(), "Music");
        dir.mkdirs();
        return dir;
    }

    /**
     * Grants READ/WRITE_EXTERNAL_STORAGE, registers a MediaStoreProvider for "media", scans dir
     * into it and makes every scanned file known to MediaPlayer and MediaMetadataRetriever.
     */
    public static MediaStoreProvider setUp(File dir) {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The authority "media" is MediaStore's own, so the app's queries on MediaStore URIs reach
        // this provider.
        MediaStoreProvider provider = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        MediaStoreProvider.scan(dir);
        // Only DATA is asked for, so column 0 is each row's file path; try-with-resources closes
        // the cursor.
        try (Cursor cursor = application.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.DATA}, null, null, null)) {
            while (cursor.moveToNext()) {
                // The boolean is ignored here: an unreadable file stays in the library but the
                // shadows know nothing of it.
                addMediaFile(new File(cursor.getString(0)));
            }
        }
        return provider;
    }

    /**
     * Tells MediaPlayer the file's duration and MediaMetadataRetriever its tags (duration, title,
     * artist, album, genre; artwork as the frame getFrameAtTime() returns), read with
     * jaudiotagger. Use it too for a file the app writes during a test. Returns false, adding
     * nothing, for a file jaudiotagger cannot read (a phone could not play it either).
     */
    public static boolean addMediaFile(File file) {
        String path = file.getAbsolutePath();
        DataSource source = DataSource.toDataSource(path);
        try {
            AudioFile audioFile = AudioFileIO.read(file);
            // Seconds to whole milliseconds. For example, Mp3Maker's 115 frames give 115 * 1152 /
            // 44100 = 3.00408 s, which becomes 3004 ms.
            int duration = (int) Math.round(audioFile.getAudioHeader().getPreciseTrackLength() * 1000);
            // The second argument is the preparation delay, set to 0.
            ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(duration, 0));
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION,
                    String.valueOf(duration));
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes");
            Tag tag = audioFile.getTag();
            // Untagged files, such as Mp3Maker.silent output, stop here with duration and audio
            // flag only, still counted as readable.
            if (tag == null) {
                return true;
            }
            addTag(source, MediaMetadataRetriever.METADATA_KEY_TITLE, tag.getFirst(FieldKey.TITLE));
            addTag(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, tag.getFirst(FieldKey.ARTIST));
            addTag(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, tag.getFirst(FieldKey.ALBUM));
            addTag(source, MediaMetadataRetriever.METADATA_KEY_GENRE, tag.getFirst(FieldKey.GENRE));
            Artwork artwork = tag.getFirstArtwork();
            if (artwork != null && artwork.getBinaryData() != null) {
                byte[] data = artwork.getBinaryData();
                // Bytes that BitmapFactory cannot decode leave the file without a frame rather
                // than failing.
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                if (bitmap != null) {
                    // The shadow's getFrameAtTime() looks up the frame at time 1.
                    ShadowMediaMetadataRetriever.addFrame(path, 1, bitmap);
                }
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    private static void addTag(DataSource source, int key, String value) {
        // Both null and empty values are skipped, so no key is ever registered with an empty
        // value.
        if (value != null && !value.isEmpty()) {
            ShadowMediaMetadataRetriever.addMetadata(source, key, value);
        }
    }
}
