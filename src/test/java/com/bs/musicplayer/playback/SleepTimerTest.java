/*
 * Tests the sleep timer dialog, opened from both the navigation drawer and Now Playing. The
 * dialog's switch and seek bar schedule or cancel one AlarmManager alarm aimed at AlarmReceiver,
 * while the minutes and switch state are kept in AppPrefs. Helpers open a dialog by clicking its
 * button, read Robolectric's record of pending alarms, and check the single alarm's trigger time
 * against the wall clock. The alarm shadow never fires by itself, so the firing test triggers it
 * explicitly and then calls rig.run() so any intent it starts reaches the service.
 */
package com.bs.musicplayer.playback;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.core.content.ContextCompat;

import com.bs.musicplayer.receiver.AlarmReceiver;
import com.bs.musicplayer.service.SongService;
import com.bs.musicplayer.ui.theme.NowPlayingFragment;
import com.bs.musicplayer.util.AppPrefs;
import com.musica.studio.music.player.mp3.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SleepTimerTest {

    /**
     * Idles after the click so a dialog shown from a posted task exists before the newest dialog
     * is fetched.
     */
    private static Dialog open(View button) {
        button.performClick();
        Rig.idle();
        return ShadowDialog.getLatestDialog();
    }

    private static List<ScheduledAlarm> alarms(Rig rig) {
        // Lists only alarms still pending; cancelling removes one, which the off-switch check
        // relies on.
        return shadowOf((AlarmManager) rig.app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    private static void assertAlarmIn(Rig rig, int minutes) {
        List<ScheduledAlarm> alarms = alarms(rig);
        assertEquals(1, alarms.size());
        // late is how far the trigger falls short of now plus the expected minutes. It must be
        // from 0 up to under 2000 ms, because the alarm was set slightly before this line reads
        // the clock. Example: set at t=1000 for 30 minutes gives a trigger of 1,801,000; read at
        // t=1500, late is 1500 + 1,800,000 - 1,801,000 = 500.
        long late = System.currentTimeMillis() + minutes * 60000L - alarms.get(0).getTriggerAtMs();
        assertTrue("off by " + late + " ms", late >= 0 && late < 2000);
        assertEquals(AlarmReceiver.class.getName(),
                shadowOf(alarms.get(0).operation).getSavedIntent().getComponent().getClassName());
    }

    private static PorterDuffColorFilter tint(Rig rig, int color) {
        // Builds the filter the app is expected to set, so that assertEquals can compare it by
        // color and mode with the icon's filter.
        return new PorterDuffColorFilter(ContextCompat.getColor(rig.app, color), PorterDuff.Mode.SRC_IN);
    }

    @Test
    public void drawerTimerSchedulesShowsTheRemainingTimeAndCancels() throws Exception {
        Rig rig = new Rig().open();
        Dialog dialog = open(rig.main.findViewById(R.id.layoutNavTimer));
        dialog.findViewById(R.id.swAlarm).performClick(); // on, with the stored 1 minute
        assertAlarmIn(rig, 1);
        SeekBar bar = dialog.findViewById(R.id.seekBarTimer);
        // setProgress alone does not reschedule. Rescheduling happens on onStopTrackingTouch,
        // which the test calls through the shadow's listener.
        bar.setProgress(30);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertAlarmIn(rig, 30);
        dialog.dismiss();

        dialog = open(rig.main.findViewById(R.id.layoutNavTimer));
        String remaining = Rig.text(dialog.getWindow().getDecorView(), R.id.tvTimeAlarm);
        // Reopening shows the time left. The pattern accepts 30:00 or 29:5x because a few seconds
        // may pass between scheduling and display.
        assertTrue(remaining, remaining.matches("30:00 '|29:5\\d '"));

        dialog.findViewById(R.id.swAlarm).performClick(); // off
        assertTrue(alarms(rig).isEmpty());
        // Switching off both cancels the alarm and clears the remaining-time text.
        assertEquals("", Rig.text(dialog.getWindow().getDecorView(), R.id.tvTimeAlarm));
        dialog.findViewById(R.id.swAlarm).performClick(); // on again: the chosen 30 minutes
        assertAlarmIn(rig, 30);
    }

    @Test
    public void firingPausesResetsTheSwitchAndNowPlayingsIconFollows() throws Exception {
        Rig rig = new Rig().open();
        rig.row("Alpha").performClick();
        rig.run();
        rig.main.findViewById(R.id.layoutPlayMiniBar).performClick();
        Rig.idle();
        ImageView icon = rig.fragment(NowPlayingFragment.class).getView().findViewById(R.id.imgAlarmNowPlaying);
        // The Now Playing icon is tinted white while no timer is set and turns to the accent color
        // once one is.
        assertEquals(tint(rig, R.color.colorWhite), icon.getColorFilter());
        Dialog dialog = open(icon);
        dialog.findViewById(R.id.swAlarm).performClick();
        assertAlarmIn(rig, 1);
        assertEquals(tint(rig, R.color.colorAccent), icon.getColorFilter());
        dialog.dismiss();

        ShadowAlarmManager alarmManager = shadowOf((AlarmManager) rig.app.getSystemService(Context.ALARM_SERVICE));
        // Fires the pending alarm at once so its broadcast reaches AlarmReceiver. run() then
        // delivers any service intent that resulted.
        alarmManager.fireAlarm(alarmManager.peekNextScheduledAlarm());
        rig.run();
        assertFalse(SongService.playing);
        assertFalse(AppPrefs.getAlarmSwitch(rig.app));
        assertEquals(1, AppPrefs.getAlarmTime(rig.app));
        // The icon returns to white without the dialog being reopened.
        assertEquals(tint(rig, R.color.colorWhite), icon.getColorFilter()); // msg 9
    }

    @Test
    public void releasingTheBarUnmovedKeepsTheShownMinutes() throws Exception {
        // Stores an active 20-minute timer before anything plays. Both the drawer dialog and the
        // Now Playing dialog must open with the bar at 20, and releasing it unmoved must keep 20
        // and schedule 20 minutes out.
        Rig rig = new Rig().open();
        AppPrefs.setAlarmSwitch(rig.app, true);
        AppPrefs.setAlarmTime(rig.app, 20);
        rig.row("Alpha").performClick();
        rig.run();
        rig.main.findViewById(R.id.layoutPlayMiniBar).performClick();
        Rig.idle();
        View[] timers = {rig.main.findViewById(R.id.layoutNavTimer),
                rig.fragment(NowPlayingFragment.class).getView().findViewById(R.id.imgAlarmNowPlaying)};
        for (View timer : timers) {
            Dialog dialog = open(timer);
            SeekBar bar = dialog.findViewById(R.id.seekBarTimer);
            assertEquals(20, bar.getProgress());
            shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
            // Each pass leaves exactly one alarm, so rescheduling replaces the earlier alarm
            // rather than adding another.
            assertAlarmIn(rig, 20);
            assertEquals(20, AppPrefs.getAlarmTime(rig.app));
            dialog.dismiss();
        }
    }
}
