/*
 * Pauses playback when the audio output is about to become noisy, for example on headphone unplug.
 * This happens only if the headset preference is on (default true) and a song is playing.
 */
package com.bs.musicplayer.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.bs.musicplayer.prefs.PlayerPrefs;
import com.bs.musicplayer.util.AppPrefs;
import com.bs.musicplayer.util.Logger;
import com.bs.musicplayer.service.SongService;

public class NoisyAudioStreamReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null || !AppPrefs.getHeadset(context)) return;
        String action = intent.getAction();
        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
            Logger.debug("faihfahfa");
            // The playing check matters because the action is a toggle: without it, a noisy event
            // would start playback that was paused.
            if (SongService.playing) {
                PlayerPrefs.sendTogglePlayPauseAction(context);
            }
        }
    }
}
