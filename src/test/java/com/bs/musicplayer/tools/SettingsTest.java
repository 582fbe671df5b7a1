/*
 * Drives the Settings screen, reached from the drawer of a MainActivity started by ToolScreens.
 * The headset switch is checked against what NoisyAudioStreamReceiver does, and the language
 * dialog against the SHARE_LANGUAGE entry of the SHARE_PREFERENCES store. The share, feedback,
 * other-apps and add-widget rows are checked against the intents, dialog or screen they open. The
 * last test writes German into that store before the splash screen starts, so it sees the stored
 * choice translate tab and row labels.
 */
package com.bs.musicplayer.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bs.musicplayer.receiver.NoisyAudioStreamReceiver;
import com.bs.musicplayer.service.SongService;
import com.bs.musicplayer.support.TestPhone;
import com.bs.musicplayer.ui.activity.MainActivity;
import com.bs.musicplayer.ui.activity.SplashScreenActivity;
import com.bs.musicplayer.ui.theme.AddWidgetFragment;
import com.bs.musicplayer.ui.theme.SettingsFragment;
import com.bsoft.core.CrsDialogFragment;
import com.google.android.material.tabs.TabLayout;
import com.musica.studio.music.player.mp3.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** The headset row flips the switch and the setting that decides whether unplugging pauses. */
    @Test
    public void headsetRowFlipsWhatUnpluggingDoes() throws Exception {
        MainActivity main = ToolScreens.start(TestPhone.musicDir());
        View settings = openSettings(main);
        SwitchCompat headset = settings.findViewById(R.id.swHeadsetSetting);
        // The headset option starts switched on.
        assertTrue(headset.isChecked());
        ShadowApplication phone = shadowOf(main.getApplication());
        // SongService.playing is static and shared across tests. It is set so the receiver has
        // playback to act on, and it is reset in finally so a failed assertion cannot leave it on.
        SongService.playing = true;
        try {
            ToolScreens.click(settings, R.id.layoutHeadsetSetting);
            assertFalse(headset.isChecked());
            // Clears earlier starts, so a null below means the noisy broadcast started nothing.
            phone.clearStartedServices();
            // Calling onReceive directly plays the part of the system broadcast sent when
            // headphones are unplugged.
            new NoisyAudioStreamReceiver().onReceive(main, new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
            assertNull(phone.getNextStartedService());

            ToolScreens.click(settings, R.id.layoutHeadsetSetting);
            assertTrue(headset.isChecked());
            new NoisyAudioStreamReceiver().onReceive(main, new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
            // With the option back on, the same broadcast makes the receiver start the service
            // with the toggle action.
            assertEquals("ACTION_TOGGLE_PLAY_PAUSE", phone.getNextStartedService().getAction());
        } finally {
            SongService.playing = false;
        }
    }

    /**
     * The language list holds the codes of entries_list_language with the stored one checked;
     * choosing one stores its code, shows its name, closes the list and toasts that a restart
     * applies it.
     */
    @Test
    public void languageListStoresTheChoice() throws Exception {
        MainActivity main = ToolScreens.start(TestPhone.musicDir());
        // Committed before Settings opens, so the language row and dialog read "de".
        main.getSharedPreferences("SHARE_PREFERENCES", 0).edit().putString("SHARE_LANGUAGE", "de").commit();
        View settings = openSettings(main);
        String[] codes = main.getResources().getStringArray(R.array.entries_list_language);

        RecyclerView list = openLanguages(settings);
        assertEquals(codes.length, list.getAdapter().getItemCount());
        // The rows follow entries_list_language, so this check holds only while "de" is second in
        // that array.
        assertTrue(((RadioButton) list.getChildAt(1).findViewById(R.id.rbLanguage)).isChecked());
        assertFalse(((RadioButton) list.getChildAt(0).findViewById(R.id.rbLanguage)).isChecked());
        // Row 3 has to be laid out. The assertion on codes[3] further down ties this row to the
        // code "fr".
        View french = list.getChildAt(3);
        String name = ((TextView) french.findViewById(R.id.tvLanguage)).getText().toString();
        french.performClick();
        ToolScreens.idle();
        assertEquals("fr", codes[3]);
        assertEquals("fr", main.getSharedPreferences("SHARE_PREFERENCES", 0).getString("SHARE_LANGUAGE", null));
        assertEquals(main.getString(R.string.you_need_restart_app_change_language), ShadowToast.getTextOfLatestToast());
        // The Settings row shows the chosen language by the same name the dialog row showed.
        assertEquals(name, ((TextView) settings.findViewById(R.id.tvLanguage)).getText().toString());
        // The latest dialog is still the language list, which closes once a language is chosen.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Reopening rebuilds the list from the stored code, so the check mark has moved to row 3.
        list = openLanguages(settings);
        assertTrue(((RadioButton) list.getChildAt(3).findViewById(R.id.rbLanguage)).isChecked());
        assertFalse(((RadioButton) list.getChildAt(1).findViewById(R.id.rbLanguage)).isChecked());
    }

    /** Share and feedback send their intents; other apps shows the cross-promotion dialog; add widget opens its screen. */
    @Test
    public void shareFeedbackOtherAppsAndAddWidget() throws Exception {
        MainActivity main = ToolScreens.start(TestPhone.musicDir());
        View settings = openSettings(main);

        ToolScreens.click(settings, R.id.layoutShareSetting);
        // The started activity wraps the real intent in EXTRA_INTENT, the way a chooser does.
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("id=" + main.getPackageName()));

        ToolScreens.click(settings, R.id.layoutFeedbackSetting);
        Intent feedback = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, feedback.getAction());
        assertEquals("mailto", feedback.getData().getScheme());

        ToolScreens.click(settings, R.id.layoutOtherAppSetting);
        SettingsFragment fragment = (SettingsFragment) ToolScreens.top(main);
        // The other-apps dialog is added to the Settings fragment's child fragment manager under
        // this tag.
        DialogFragment otherApps = (DialogFragment) fragment.getChildFragmentManager().findFragmentByTag("CrsDialogFragment");
        assertTrue(otherApps instanceof CrsDialogFragment);
        assertTrue(otherApps.getDialog().isShowing());
        // The dialog is dismissed and the looper idled before the next click, so the click reaches
        // the Settings rows.
        otherApps.dismiss();
        ToolScreens.idle();

        ToolScreens.click(settings, R.id.layoutAddWidgetSetting);
        assertTrue(ToolScreens.top(main) instanceof AddWidgetFragment);
    }

    /**
     * With German stored as the language, the start (splash, then MainActivity) shows the home
     * tabs and Settings' rows in German.
     */
    @Test
    public void storedLanguageTranslatesTheApp() throws Exception {
        TestPhone.setUp(TestPhone.musicDir());
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("SHARE_PREFERENCES", 0).edit().putString("SHARE_LANGUAGE", "de").commit();
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // Advances the main looper three seconds so whatever the splash schedules runs, including
        // its start of MainActivity. That start's intent is then used to build the activity
        // itself.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        ToolScreens.idle();

        TabLayout tabs = main.findViewById(R.id.tabLayout);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            names.add(((TextView) tabs.getTabAt(i).getCustomView()).getText().toString());
        }
        // "Songs" and "Playlists" are expected unchanged in German.
        assertEquals(Arrays.asList("Songs", "Alben", "Künstler", "Playlists", "Ordner"), names);
        View settings = openSettings(main);
        List<String> rows = new ArrayList<>();
        for (int id : new int[]{R.id.layoutAddWidgetSetting, R.id.layoutHeadsetSetting, R.id.layoutLanguageSetting,
                R.id.layoutShareSetting, R.id.layoutOtherAppSetting, R.id.layoutFeedbackSetting}) {
            // Each settings row's first child is taken as its label.
            rows.add(((TextView) ((ViewGroup) settings.findViewById(id)).getChildAt(0)).getText().toString());
        }
        assertEquals(Arrays.asList("Widget hinzufügen", "Pausieren, wenn Kopfhörer getrennt werden", "Sprache",
                "App teilen", "Weitere Apps", "Feedback"), rows);
        // The language row shows the stored language's own name.
        assertEquals("Deutsch", ((TextView) settings.findViewById(R.id.tvLanguage)).getText().toString());
    }

    /** Drawer -> Settings. */
    static View openSettings(MainActivity main) {
        // The drawer row id is used as spelled in the layout.
        ToolScreens.click(ToolScreens.top(main).getView(), R.id.layoutNavSeting);
        assertTrue(ToolScreens.top(main) instanceof SettingsFragment);
        return ToolScreens.top(main).getView();
    }

    private static RecyclerView openLanguages(View settings) {
        // The list is read from the latest dialog, so it must be the one this click opened.
        ToolScreens.click(settings, R.id.layoutLanguageSetting);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog.findViewById(R.id.rvLanguage);
    }
}
