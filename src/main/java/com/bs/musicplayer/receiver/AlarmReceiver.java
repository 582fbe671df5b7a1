/*
 * Pauses playback when an alarm broadcast arrives, but only if a song is playing and the alarm
 * switch is on. It then disarms the alarm, resets its time and notifies MainActivity through its
 * handler when that handler exists.
 */
package com.bs.musicplayer.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bs.musicplayer.prefs.PlayerPrefs;
import com.bs.musicplayer.util.AppPrefs;
import com.bs.musicplayer.service.SongService;
import com.bs.musicplayer.ui.activity.MainActivity;

public class AlarmReceiver extends BroadcastReceiver {
    private static final String TAG = "AlarmReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {

        if (context == null) return;

        try {
            if (SongService.playing && AppPrefs.getAlarmSwitch(context)) {
                PlayerPrefs.sendTogglePlayPauseAction(context);
            }
            // The switch and time are reset even when nothing was paused, so a fired alarm never
            // stays armed. The value 1 matches the getter's default.
            AppPrefs.setAlarmSwitch(context, false);
            AppPrefs.setAlarmTime(context, 1);
            if (MainActivity.handler != null) MainActivity.handler.sendEmptyMessage(MainActivity.MSG_ALARM_CHANGED);
        } catch (IllegalStateException exception) {
            exception.printStackTrace();
        }
    }
}
