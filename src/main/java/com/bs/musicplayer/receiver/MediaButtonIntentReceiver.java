/*
 * Turns media-button broadcasts into player actions sent through PlayerPrefs. The next, previous
 * and play/pause keys act at once on key-down. Headset-hook presses are counted in two static
 * counters, and handleClicks settles them 500 ms after the first press of a burst. abortBroadcast
 * is called for every media-button intent, which stops further delivery when the broadcast is
 * ordered.
 */
package com.bs.musicplayer.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.KeyEvent;

import com.bs.musicplayer.prefs.PlayerPrefs;
import com.bs.musicplayer.util.Logger;

public class MediaButtonIntentReceiver extends BroadcastReceiver {

    /**
     * Counts hook presses not yet handled. Only the first press of a burst, when this reaches 1,
     * posts handleClicks, and handleClicks sets it back to 0.
     */
    static int pendingPresses = 0;
    /**
     * Number of hook presses in the current burst. handleClicks reads it to choose between
     * toggling playback and skipping.
     */
    static int totalPresses = 0;


    @Override
    public void onReceive(final Context context, Intent intent) {

        if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (keyEvent == null) return;
            final int action = keyEvent.getAction();
            // The Handler is bound to the Looper of the thread running onReceive, so the delayed
            // runnable runs on that same thread.
            final Handler handler = new Handler();

            switch (keyEvent.getKeyCode()) {
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    if (action == KeyEvent.ACTION_DOWN) {
                        PlayerPrefs.sendNextSongAction(context);
                    }
                    break;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    if (action == KeyEvent.ACTION_DOWN) {
                        PlayerPrefs.sendPreviousSongAction(context);
                    }
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    if (action == KeyEvent.ACTION_DOWN) {
                        PlayerPrefs.sendTogglePlayPauseAction(context);
                    }
                    break;
                case KeyEvent.KEYCODE_HEADSETHOOK:
                    if (action == KeyEvent.ACTION_DOWN) {
                        totalPresses++;
                        pendingPresses++;
                        Runnable runnable = () -> handleClicks(context);
                        // Example: three presses within 500 ms post one runnable at the first
                        // press. When it runs, totalPresses is 3, so the next song plays.
                        if (pendingPresses == 1) {
                            handler.postDelayed(runnable, 500);
                        }
                    }
                    break;
            }
            abortBroadcast();
        }
    }


    // One press toggles playback, two or more skip to the next song
    private static void handleClicks(Context context) {
        if (totalPresses == 1) {
            PlayerPrefs.sendTogglePlayPauseAction(context);
            Logger.debug("fajiofhaifha");
        }
        if (totalPresses >= 2) {
            PlayerPrefs.sendNextSongAction(context);
        }
        // Resetting both counters makes the next press start a new burst and post a new runnable.
        totalPresses = 0;
        pendingPresses = 0;
    }


}
