/*
 * Returns the first lyrics field of an audio file's tag, read through the jaudiotagger library, or
 * null.
 */
package com.bs.musicplayer.lyrics;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

import java.io.File;

/**
 * Reads the lyrics stored in an audio file's own tags.
 */
public final class LyricsReader {

    /**
     * Returns the file's embedded lyrics, or null when the file has none or can't be read.
     */
    public static String readLyrics(File file) {
        try {
            Tag tag = AudioFileIO.read(file).getTag();
            if (tag == null) {
                return null;
            }
            String lyrics = tag.getFirst(FieldKey.LYRICS);
            // An empty lyrics field is also reported as null, so callers only need to test for
            // null.
            return lyrics == null || lyrics.isEmpty() ? null : lyrics;
        } catch (Exception e) {
            // Any read failure, such as an unsupported format or an unreadable file, also yields
            // null.
            return null;
        }
    }
}
