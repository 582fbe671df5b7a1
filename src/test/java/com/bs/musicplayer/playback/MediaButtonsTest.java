/*
 * Checks media keys from both delivery paths that SongService handles. broadcast() sends
 * ACTION_MEDIA_BUTTON intents to the app. press() uses reflection to reach the framework
 * MediaSession behind the service's private mediaSession field, and invokes onMediaButton on its
 * binder callback stub. Both send a key-down and key-up pair per key code, then call settle(),
 * which advances the clock past the headset-hook window and runs the service, so that one or two
 * hook presses can be told apart. A last test covers pausing on ACTION_AUDIO_BECOMING_NOISY and
 * the setting that turns this off.
 */
package com.bs.musicplayer.playback;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.ResultReceiver;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;

import com.bs.musicplayer.prefs.PlayerPrefs;
import com.bs.musicplayer.service.SongService;
import com.musica.studio.music.player.mp3.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MediaButtonsTest {

    private static Intent key(int action, int keyCode) {
        // The intent carries only a KeyEvent, with no package target, just like a plain
        // media-button intent.
        return new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode));
    }

    /** A key as the system delivers it without an active session: the MEDIA_BUTTON broadcast. */
    private static void broadcast(Rig rig, int... keyCodes) {
        for (int keyCode : keyCodes) {
            rig.app.sendBroadcast(key(KeyEvent.ACTION_DOWN, keyCode));
            rig.app.sendBroadcast(key(KeyEvent.ACTION_UP, keyCode));
            // Idling after each down/up pair lets the receiver handle that press before the next
            // one is sent.
            Rig.idle();
        }
        settle(rig);
    }

    /**
     * A key as the system's media session service delivers it to the service's active session:
     * ISessionCallback.onMediaButton on the session's binder.
     */
    private static void press(Rig rig, int... keyCodes) throws Exception {
        // mediaSession is private in SongService, so reflection is the only way to reach the
        // session the service registered.
        Field field = SongService.class.getDeclaredField("mediaSession");
        field.setAccessible(true);
        Object session = ((MediaSessionCompat) field.get(rig.service.get())).getMediaSession();
        // mCbStub is the framework session's callback binder stub, the object the system's media
        // session service calls into.
        Field stub = session.getClass().getDeclaredField("mCbStub");
        stub.setAccessible(true);
        Object callback = stub.get(session);
        // The method is looked up by its full parameter list, which must match the stub's
        // onMediaButton signature.
        Method onMediaButton = callback.getClass().getMethod("onMediaButton", String.class, int.class, int.class,
                Intent.class, int.class, ResultReceiver.class);
        for (int keyCode : keyCodes) {
            for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
                onMediaButton.invoke(callback, "com.android.systemui", 1, 1000, key(action, keyCode), 0, null);
            }
            Rig.idle();
        }
        settle(rig);
    }

    /** Past the 500 ms headset-hook window, the service having run what was sent. */
    private static void settle(Rig rig) {
        // Eight 100 ms steps make 800 ms, past the 500 ms window; running the service at each step
        // handles anything it posted on the way.
        for (int i = 0; i < 8; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            rig.run();
        }
    }

    private static String playing(Rig rig) {
        return PlayerPrefs.getCurrentSong(rig.app).title;
    }

    @Test
    public void mediaButtonBroadcastsDriveTheService() throws Exception {
        Rig rig = new Rig().open();
        rig.row("Alpha").performClick();
        rig.run();
        broadcast(rig, KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals("Beta", playing(rig));
        broadcast(rig, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertEquals("Alpha", playing(rig));
        broadcast(rig, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertFalse(SongService.playing);
        broadcast(rig, KeyEvent.KEYCODE_HEADSETHOOK); // one press toggles
        assertTrue(SongService.playing);
        assertEquals("Alpha", playing(rig));
        // Both presses land within one window, so they count as a double press and skip to the
        // next song instead of toggling twice.
        broadcast(rig, KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.KEYCODE_HEADSETHOOK); // two: next
        assertTrue(SongService.playing);
        assertEquals("Beta", playing(rig));
    }

    @Test
    public void mediaSessionKeysDriveTheService() throws Exception {
        Rig rig = new Rig().open();
        rig.row("Alpha").performClick();
        rig.run();
        press(rig, KeyEvent.KEYCODE_HEADSETHOOK); // one press toggles
        assertFalse(SongService.playing);
        press(rig, KeyEvent.KEYCODE_HEADSETHOOK);
        assertTrue(SongService.playing);
        // A double press over the session path does the same as over the broadcast path: it moves
        // to the next song and keeps playing.
        press(rig, KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.KEYCODE_HEADSETHOOK); // two: the next song
        assertEquals("Beta", playing(rig));
        assertTrue(SongService.playing);
        press(rig, KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertFalse(SongService.playing);
        press(rig, KeyEvent.KEYCODE_MEDIA_PLAY);
        assertTrue(SongService.playing);
        press(rig, KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals("Gamma", playing(rig));
        press(rig, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertEquals("Beta", playing(rig));
    }

    @Test
    public void unpluggingTheHeadsetPausesOnlyWhenTheSettingIsOn() throws Exception {
        Rig rig = new Rig().open();
        rig.row("Alpha").performClick();
        rig.run();
        // With the setting on by default, unplugging the headset pauses playback.
        rig.app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        settle(rig);
        assertFalse(SongService.playing);

        rig.main.findViewById(R.id.layoutNavSeting).performClick();
        Rig.idle();
        rig.main.findViewById(R.id.layoutHeadsetSetting).performClick(); // setting off
        // Playback is resumed from the mini bar, so the second noisy broadcast can show that
        // nothing pauses it now.
        rig.main.findViewById(R.id.imgPlayMinibar).performClick();
        rig.run();
        assertTrue(SongService.playing);
        rig.app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        settle(rig);
        assertTrue(SongService.playing);
    }
}
