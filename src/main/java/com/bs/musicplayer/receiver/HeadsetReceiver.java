package com.bs.musicplayer.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bs.musicplayer.prefs.PlayerPrefs;
import com.bs.musicplayer.util.AppPrefs;
import com.bs.musicplayer.service.SongService;

/**
 * Pauses playback when a wired headset is unplugged, if the headset preference is on.
 */
public class HeadsetReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null || !AppPrefs.getHeadset(context)) return;
        if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
            // state 0 means unplugged. Toggling acts as a pause only because playback is checked
            // first.
            if (intent.getIntExtra("state", -1) == 0 && SongService.playing) {
                PlayerPrefs.sendTogglePlayPauseAction(context);
            }
        }
    }
}
