/*
 * Turns media-session callbacks and wired headset-hook presses into calls on the owning
 * SongService, which holds all the state these methods read and change. Play and pause toggle only
 * when the static playing flag differs from the request, so a repeated play or pause command
 * changes nothing. Each hook press increments two counters on the service. The first press of a
 * burst schedules one delayed tally, and later presses in that window only add to the count.
 */
package com.bs.musicplayer.service;

import android.content.Intent;
import android.os.Handler;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;

import com.bs.musicplayer.util.Logger;

final class MediaSessionCallback extends MediaSessionCompat.Callback {

    final SongService service;

    @Override
    public void onPlay() {
        Logger.debug("fahfiafagfuioafoafha==222");
        if (service.ignoreNextToggle) {
            service.ignoreNextToggle = false;
        } else {
            if (!SongService.playing) {
                service.togglePlayPause();
            }
        }
    }

    @Override
    public void onPause() {
        Logger.debug("fahfiafagfuioafoafha==333");
        if (service.ignoreNextToggle) {
            service.ignoreNextToggle = false;
        } else {
            if (SongService.playing) {
                service.togglePlayPause();
            }
        }
    }

    @Override
    public void onSkipToNext() {
        service.playNext();
    }

    @Override
    public void onSkipToPrevious() {
        service.playPrevious();
    }

    @Override
    public void onStop() {
        Logger.debug("fahfiafagfuioafoafha==444");
        if (SongService.playing) {
            service.togglePlayPause();
        }
    }

    @Override
    public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
        KeyEvent event = (KeyEvent) mediaButtonEvent.getExtras().get(Intent.EXTRA_KEY_EVENT);
        if (event == null) {
            return false;
        }
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        // A Handler made this way binds to the calling thread's Looper, so handleMediaClicks runs
        // on that thread 500 ms later.
        Handler handler = new Handler();
        if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK && action == KeyEvent.ACTION_DOWN) {
            service.pendingPressCount++;
            service.pressCount++;
            Logger.debug("fahfiafagfuioafoafha==1111");
            Runnable r = () -> handleMediaClicks();
            // Presses within 500 ms are counted together
            if (service.pendingPressCount == 1) {
                // Example: three quick presses set pendingPressCount to 1, 2 and 3. Only the first
                // posts the runnable, and when it runs pressCount is 3, so playNext fires once.
                handler.postDelayed(r, 500);
            }
            return true;
        }
        return false;
    }

    // One press toggles playback, two or more skip to the next song
    private void handleMediaClicks() {
        if (service.pressCount == 1) {
            service.togglePlayPause();
        }
        if (service.pressCount >= 2) {
            service.playNext();
        }
        // Both counters go back to zero so the next press starts a new burst and posts a fresh
        // timer.
        service.pendingPressCount = 0;
        service.pressCount = 0;
    }

    MediaSessionCallback(SongService service) {
        super();
        this.service = service;
    }

}
