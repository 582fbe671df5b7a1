/*
 * Sends debug messages to logcat, all under one fixed tag so they can be filtered together.
 */
package com.bs.musicplayer.util;

import android.util.Log;

/** Writes debug lines to logcat under one tag. */
public final class Logger {
    private static final String TAG = "MusicPlayer";

    public static void debug(String message) {
        Log.d(TAG, message);
    }
}
