/*
 * Builds MP3 files for tests in two stages. silent writes raw frames byte by byte, and song then
 * reopens that file with jaudiotagger to add text tags and artwork and commit them into it. png
 * makes the artwork bytes song expects. TestPhone later reads these same files back with
 * jaudiotagger to tell the media shadows their duration and tags.
 */
package com.bs.musicplayer.support;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.Artwork;
import org.jaudiotagger.tag.images.ArtworkFactory;

import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

/**
 * Makes small valid MP3 files for tests: silent MPEG-1 Layer III frames (128 kbps, 44.1 kHz,
 * mono, 1152 samples a frame), tagged with jaudiotagger.
 */
public final class Mp3Maker {

    /**
     * Together with BITRATE these fix the frame length and the number of frames per second of
     * audio.
     */
    private static final int SAMPLE_RATE = 44100;
    private static final int SAMPLES_PER_FRAME = 1152;
    private static final int BITRATE = 128000;
    /** Held so the level sticks: jaudiotagger logs every read at INFO. */
    private static final Logger TAGGER_LOG = Logger.getLogger("org.jaudiotagger");

    static {
        TAGGER_LOG.setLevel(Level.SEVERE);
    }

    private Mp3Maker() {
    }

    /** Writes durationMs of silence (rounded to whole frames, at least two) without tags. */
    public static File silent(File file, int durationMs) throws IOException {
        // For example, 3000 ms gives 3.0 * 44100 / 1152 = 114.84, rounded to 115 frames; 0 ms or
        // any tiny duration still gives 2 frames.
        long frames = Math.max(2, Math.round(durationMs / 1000.0 * SAMPLE_RATE / SAMPLES_PER_FRAME));
        // A bare relative file name has no parent, so there is nothing to create.
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
            long written = 0;
            for (long i = 0; i < frames; i++) {
                // A frame is 144 * bitrate / sample rate = 417.96 bytes: the padding slot is used
                // whenever the running total carries, so the average bitrate is exact.
                long end = (i + 1) * 144L * BITRATE / SAMPLE_RATE;
                // end is truncated, so lengths alternate between 417 and 418 bytes. Frame 0 ends
                // at 18432000 / 44100 = 417 (417 bytes), and frame 1 ends at 835, so it is 418
                // bytes and padded.
                byte[] frame = new byte[(int) (end - written)];
                frame[0] = (byte) 0xFF;
                frame[1] = (byte) 0xFB;                              // MPEG-1, Layer III, no CRC
                // 0x92 and 0x90 differ only in the padding bit, which must match the 418-byte
                // length for a decoder to find the next frame header.
                frame[2] = (byte) (frame.length == 418 ? 0x92 : 0x90); // 128 kbps, 44.1 kHz, padding
                frame[3] = (byte) 0xC4;                              // mono, original
                // Zero side information and main data decode to silence.
                out.write(frame);
                // Carries the truncated offset forward, so rounding never accumulates across
                // frames.
                written = end;
            }
        }
        return file;
    }

    /** A silent MP3 tagged with title, artist, album and genre (null leaves a tag out). */
    public static File song(File file, int durationMs, String title, String artist, String album,
                            String genre) throws Exception {
        return song(file, durationMs, title, artist, album, genre, null, null);
    }

    /** As above, plus unsynchronised lyrics and front-cover artwork (image bytes, e.g. png()). */
    public static File song(File file, int durationMs, String title, String artist, String album,
                            String genre, String lyrics, byte[] artwork) throws Exception {
        silent(file, durationMs);
        AudioFile audioFile = AudioFileIO.read(file);
        // A freshly written file has no tag, so one is created here.
        Tag tag = audioFile.getTagOrCreateAndSetDefault();
        set(tag, FieldKey.TITLE, title);
        set(tag, FieldKey.ARTIST, artist);
        set(tag, FieldKey.ALBUM, album);
        set(tag, FieldKey.GENRE, genre);
        set(tag, FieldKey.LYRICS, lyrics);
        if (artwork != null) {
            Artwork art = ArtworkFactory.getNew();
            art.setBinaryData(artwork);
            // The second byte of a PNG signature is 'P'; any other bytes are labelled JPEG without
            // further checking.
            art.setMimeType(artwork.length > 1 && artwork[1] == 'P' ? "image/png" : "image/jpeg");
            // ID3 picture type 3 is the front cover.
            art.setPictureType(3);
            tag.setField(art);
        }
        // Writes the tag into the file in place; the returned File is the same one passed in.
        audioFile.commit();
        return file;
    }

    /** PNG bytes of a square of one colour, for artwork. */
    public static byte[] png(int size, int rgb) throws IOException {
        // size must be positive, since BufferedImage rejects zero; the image has no alpha channel.
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < size; x++) {
            for (int y = 0; y < size; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static void set(Tag tag, FieldKey key, String value) throws Exception {
        // Only null is skipped; an empty string is passed on to jaudiotagger as a value.
        if (value != null) {
            tag.setField(key, value);
        }
    }
}
