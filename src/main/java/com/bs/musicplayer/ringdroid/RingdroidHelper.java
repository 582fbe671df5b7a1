/*
 * Builds the ringtone editor as a Fragment from RingdroidFragment.newInstance, passing it the file
 * path and the callback. The caller adds the fragment and later learns the outcome through the
 * callback.
 */
package com.bs.musicplayer.ringdroid;

import androidx.fragment.app.Fragment;

/**
 * Entry point of the ringtone editor.
 */
public final class RingdroidHelper {

    /**
     * Told how the editing ended: a part of the song saved as a ringtone, or a file that could not
     * be read or written.
     */
    public interface EditorCallback {
        void onSuccess();

        void onError();
    }

    /**
     * Returns the editor screen for the audio file at path; the caller shows it.
     */
    public static Fragment edit(String path, EditorCallback callback) {
        return RingdroidFragment.newInstance(path, callback);
    }
}
