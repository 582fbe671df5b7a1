/*
 * Each call to load starts a new plain Thread that runs the blocking LyricsFetcher.fetch. It then
 * posts the outcome through a Handler bound to the main looper, so the callbacks may touch views.
 * onLoaded and onFailed never both run for one call.
 */
package com.bs.musicplayer.ui.theme;

import android.os.Handler;
import android.os.Looper;

import com.bs.musicplayer.lyrics.LyricsFetcher;

/**
 * Fetches a song's lyrics on a background thread and hands the text (or the failure) to the
 * callback on the main thread.
 */
public final class LyricsLoader {

    public interface Callback {
        void onFailed();

        void onLoaded(Object lyrics);
    }

    public static void load(final String artist, final String title, final Callback callback) {
        // Created on the calling thread but tied to the main looper, so load may be called from
        // any thread.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Any Exception from fetch, checked or unchecked, becomes onFailed, and the
                    // exception itself is not passed on.
                    final String lyrics = LyricsFetcher.fetch(artist, title);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onLoaded(lyrics);
                        }
                    });
                } catch (Exception e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailed();
                        }
                    });
                }
            }
        }).start();
    }
}
