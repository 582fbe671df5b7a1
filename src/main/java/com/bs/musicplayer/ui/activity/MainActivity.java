/*
 * Hosts every music player screen in one container, swapping screens through fragment transactions
 * and passing playback and library events to whichever fragments are currently added. Other code
 * posts MSG_ codes to the static handler; MessageHandler maps each code to a notify method, which
 * walks the activity's fragment list and, for some host screens, their child fragment managers,
 * calling refresh methods chosen by instanceof. onCreate builds the interstitial and native ad
 * helpers, installs HomeFragment, creates the handler and then processes the launch intent.
 * onBackPressed picks an action from the fragment on top: pop it and show an interstitial, hand
 * the press to the fragment, or show the exit dialog. onResume relaunches through the splash
 * screen when write-storage permission is missing.
 */
package com.bs.musicplayer.ui.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.util.List;

import com.bs.musicplayer.base.PermissionHelper;
import com.bs.musicplayer.prefs.PlayerPrefs;
import com.bs.musicplayer.ringdroid.RingdroidFragment;
import com.bs.musicplayer.service.SongService;
import com.bs.musicplayer.ui.theme.AddWidgetFragment;
import com.bs.musicplayer.ui.theme.AllSongsFragment;
import com.bs.musicplayer.ui.theme.AlbumsFragment;
import com.bs.musicplayer.ui.theme.ArtistsFragment;
import com.bs.musicplayer.ui.theme.EqualizerFragment;
import com.bs.musicplayer.ui.theme.FavoriteFragment;
import com.bs.musicplayer.ui.theme.FoldersFragment;
import com.bs.musicplayer.ui.theme.GenresFragment;
import com.bs.musicplayer.ui.theme.HomeFragment;
import com.bs.musicplayer.ui.theme.MiniBarFragment;
import com.bs.musicplayer.ui.theme.MultiSelectionFragment;
import com.bs.musicplayer.ui.theme.NowPlayingFragment;
import com.bs.musicplayer.ui.theme.PickSongFragment;
import com.bs.musicplayer.ui.theme.PlaylistsFragment;
import com.bs.musicplayer.ui.theme.RingtoneFragment;
import com.bs.musicplayer.ui.theme.SearchFragment;
import com.bs.musicplayer.ui.theme.SettingsFragment;
import com.bs.musicplayer.ui.theme.SongByTypeFragment;
import com.bs.musicplayer.ui.theme.ThemeEditFragment;
import com.bs.musicplayer.ui.theme.ThemeFragment;
import com.bs.musicplayer.util.AppPrefs;
import com.bs.musicplayer.util.TimeUtils;
import com.bsoft.core.InterstitialAdHelper;
import com.bsoft.core.NativeAdLoader;
import com.musica.studio.music.player.mp3.R;

/**
 * Single activity whose view state other code reaches through two members: the static handler, for
 * posting events, and the public nativeAdLoader.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Message codes 1 to 14 are the msg.what values MessageHandler switches on; they must stay
     * distinct, and a code with no case is ignored because the switch has no default.
     */
    public static final int MSG_SONG_CHANGED = 1;
    public static final int MSG_PAUSED = 2;
    public static final int MSG_RESUMED = 3;
    public static final int MSG_REPEAT_CHANGED = 4;
    public static final int MSG_SHUFFLE_CHANGED = 5;
    public static final int MSG_PROGRESS_RESET = 6;
    public static final int MSG_FAVORITE_CHANGED = 7;
    public static final int MSG_PLAYLIST_CHANGED = 8;
    public static final int MSG_ALARM_CHANGED = 9;
    public static final int MSG_LIST_CHANGED = 10;
    public static final int MSG_SHOW_NOW_PLAYING = 11;
    public static final int MSG_QUEUE_CHANGED = 12;
    public static final int MSG_THEME_CHANGED = 13;
    public static final int MSG_LIBRARY_CHANGED = 14;
    /**
     * Assigned in onCreate and in resetHandler, so it stays null until the first onCreate.
     * MessageHandler is an inner class, so each instance refers to the activity that created it,
     * and a later onCreate replaces it.
     */
    public static Handler handler;
    /**
     * Stays null until loadInterstitialAd runs in onCreate; showInterstitialAd checks for null, so
     * calls made earlier do nothing.
     */
    private InterstitialAdHelper interstitialAd = null;
    /**
     * Built in onCreate and used by showExitAd when back is pressed on a screen with no specific
     * handling.
     */
    public NativeAdLoader nativeAdLoader;

    /**
     * Checked in onResume; if the permission is missing, the process is restarted through the
     * splash screen.
     */
    private String[] storagePermissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Public so fragments can request an interstitial; does nothing until loadInterstitialAd has
     * created the helper.
     */
    public final void showInterstitialAd() {
        if (interstitialAd != null) {
            interstitialAd.show();
        }
    }

    /**
     * The helper must be enabled and given its ad unit id from the string resource before load()
     * runs, because load uses that id to request the ad.
     */
    private void loadInterstitialAd() {
        interstitialAd = new InterstitialAdHelper(this);
        interstitialAd.enabled = true;
        interstitialAd.ad.setAdUnitId(getString(R.string.full_admob_id));
        interstitialAd.load();
    }

    /**
     * Runs on every return to the foreground, not only at first launch, so revoking the permission
     * while the app is in the background also triggers the restart.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(!(PermissionHelper.hasPermissions(getApplicationContext(), storagePermissions))){
            // Restart through the splash screen when the storage permission is missing
            Intent mStartActivity = new Intent(this,SplashScreenActivity.class);
            // Request code for the PendingIntent; together with FLAG_CANCEL_CURRENT, any earlier
            // pending intent with the same code and intent is cancelled and replaced.
            int mPendingIntentId = 54321;
            PendingIntent mPendingIntent = PendingIntent.getActivity(MainActivity.this, mPendingIntentId,    mStartActivity,
                    PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager mgr = (AlarmManager) getSystemService(ALARM_SERVICE);
            assert mgr != null;
            // The RTC alarm fires 100 ms after the current wall-clock time and does not wake the
            // device. It must be set before System.exit(0) ends the process, because the alarm is
            // what relaunches SplashScreenActivity.
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
            System.exit(0);
        }
    }

    /**
     * Order matters: the ad helpers are created first, HomeFragment is queued as the base screen,
     * the handler is created, and then the launch intent is processed. A widget launch can
     * therefore add NowPlayingFragment on top of the home screen already queued.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_TRANSLUCENT_STATUS exists only from KitKat (API 19), so older devices skip it and
        // keep an opaque status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window win = getWindow();
            win.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        setContentView(R.layout.activity_main);

        loadInterstitialAd();
        
        // Initialize native ad loader
        NativeAdLoader.Builder builder = new NativeAdLoader.Builder(this, getString(R.string.native_admob_id), () -> finish());
        // Both builder defaults are overridden: back does not open the loader's exit dialog, and
        // adaptive height is off. The builder's exit listener finishes the activity.
        builder.showExitDialogOnBack = false;
        builder.enableAdaptiveHeight = false;
        // The loader is constructed from the builder's fields one by one, so any option set on the
        // builder after this line has no effect.
        nativeAdLoader = new NativeAdLoader(builder.activity, builder.adUnitId, builder.dialogTitle,
                builder.dialogMessage, builder.exitListener, builder.showExitDialogOnBack,
                builder.enableAdaptiveHeight, (byte) 0);

        // replaceFragment also records HomeFragment on the back stack under its class name, so it
        // is the bottom entry under every screen added later.
        HomeFragment home = new HomeFragment();
        replaceFragment(home);

        // The no-argument Handler constructor binds to the current thread's looper. Because
        // onCreate runs on the main thread, handleMessage and every notify method run there and
        // can touch views directly.
        handler = new MessageHandler();
        // Passes the launch intent through onNewIntent, so a widget start is handled the same way
        // as a widget intent delivered to an existing activity.
        onNewIntent(getIntent());
    }

    @Override
    public void onDestroy() {
        // The alarm settings are reset only when SongService.isRunning is false: the switch is
        // turned off and the time stored as 1. While the service is still playing, they are kept.
        if (!SongService.isRunning) {
            AppPrefs.setAlarmSwitch(getApplicationContext(), false);
            AppPrefs.setAlarmTime(getApplicationContext(), 1);
        }
        super.onDestroy();
    }

    /**
     * Replaces the static handler with a new MessageHandler tied to this activity. The annotation
     * silences the lint warning about a non-static Handler class.
     */
    @SuppressLint("HandlerLeak")
    private void resetHandler() {
        handler = new MessageHandler();
    }

    /**
     * Only the two widget actions are acted on; a null intent, a null action or any other action
     * is ignored. If any of the three audio effects is still null, SongService is asked to rebuild
     * them. NowPlayingFragment is added only when a current song is stored. Because showSlideUp
     * adds rather than replaces, each such intent adds a new instance on top of the stack.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("ACTION_WIDGET_BIG") ||
                        action.equals("ACTION_WIDGET_STANDARD")) {
                    if (SongService.equalizer == null ||
                            SongService.bassBoost == null ||
                            SongService.presetReverb == null)
                        startService(new Intent(this, SongService.class).setAction(
                                "ACTION_REFRESH_EQUALIZER"));

                    if (PlayerPrefs.getCurrentSong(MainActivity.this) != null) {
                        showSlideUp(new NowPlayingFragment());
                    }
                }
            }
        }
    }

    /**
     * Dispatches playback and library events to the fragments that are currently added.
     */
    private final class MessageHandler extends Handler {
        /**
         * Runs on the main looper, one message at a time, in posting order. MSG_SHOW_NOW_PLAYING
         * opens a screen directly; every other code fans out to a notify method.
         */
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SONG_CHANGED:
                    notifySongChanged();
                    break;
                case MSG_PAUSED:
                    notifyPaused();
                    break;
                case MSG_RESUMED:
                    notifyResumed();
                    break;
                case MSG_REPEAT_CHANGED:
                    notifyRepeatChanged();
                    break;
                case MSG_SHUFFLE_CHANGED:
                    notifyShuffleChanged();
                    break;
                case MSG_PROGRESS_RESET:
                    notifyProgressReset();
                    break;
                case MSG_FAVORITE_CHANGED:
                    notifyFavoriteChanged();
                    break;
                case MSG_PLAYLIST_CHANGED:
                    notifyPlaylistChanged();
                    break;
                case MSG_ALARM_CHANGED:
                    notifyAlarmChanged();
                    break;
                case MSG_LIST_CHANGED:
                    notifyListChanged();
                    break;
                case MSG_SHOW_NOW_PLAYING:
                    showSlideUp(new NowPlayingFragment());
                    break;
                case MSG_QUEUE_CHANGED:
                    notifyQueueChanged();
                    break;
                case MSG_THEME_CHANGED:
                    notifyThemeChanged();
                    break;
                case MSG_LIBRARY_CHANGED:
                    notifyLibraryChanged();
                    break;
            }
        }
    }

    // Notify fragments for updating themselves
    private void notifyThemeChanged() {
        List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragmentList) {
            if (fragment != null && fragment.isAdded()) {
                if (fragment instanceof ThemeFragment) {
                    ((ThemeFragment) fragment).refreshThemes();
                }
                if (fragment instanceof HomeFragment) {
                    ((HomeFragment) fragment).applyTheme();
                }
            }
        }
    }

    /**
     * Top-level screens are refreshed directly. For GenresFragment, MultiSelectionFragment,
     * SettingsFragment and AddWidgetFragment, the mini bar sits in the child fragment manager, so
     * that list is walked and each added MiniBarFragment refreshes its song info. For HomeFragment
     * only refreshNowPlaying is called; its children are not visited here.
     */
    private void notifySongChanged() {
        List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragmentList) {
            if (fragment != null && fragment.isAdded()) {
                if (fragment instanceof HomeFragment) {
                    ((HomeFragment) fragment).refreshNowPlaying();
                }
                // Both calls are needed: one updates the shown song details, the other the list of
                // what is playing.
                if (fragment instanceof NowPlayingFragment) {
                    ((NowPlayingFragment) fragment).updateNowPlayingInfo();
                    ((NowPlayingFragment) fragment).refreshPlayingList();
                }
                if (fragment instanceof SongByTypeFragment) {
                    ((SongByTypeFragment) fragment).onSongChanged();
                }
                if (fragment instanceof FavoriteFragment) {
                    ((FavoriteFragment) fragment).updateCurrentSong();
                }
                if (fragment instanceof GenresFragment) {
                    GenresFragment genresFragment = (GenresFragment) fragment;
                    List<Fragment> fragments = genresFragment.getChildFragmentManager().getFragments();
                    for (Fragment frag : fragments) {
                        if (frag != null && frag.isAdded()) {
                            if (frag instanceof MiniBarFragment) {
                                ((MiniBarFragment) frag).refreshSongInfo();
                            }
                        }
                    }
                }
                if (fragment instanceof SearchFragment) {
                    ((SearchFragment) fragment).onSongChanged();
                }
                if (fragment instanceof MultiSelectionFragment) {
                    MultiSelectionFragment multiFragment = (MultiSelectionFragment) fragment;
                    List<Fragment> fragments = multiFragment.getChildFragmentManager().getFragments();
                    for (Fragment frag : fragments) {
                        if (frag != null && frag.isAdded()) {
                            if (frag instanceof MiniBarFragment) {
                                ((MiniBarFragment) frag).refreshSongInfo();
                            }
                        }
                    }
                }
                if (fragment instanceof SettingsFragment) {
                    SettingsFragment settingsFragment = (SettingsFragment) fragment;
                    List<Fragment> fragments = settingsFragment.getChildFragmentManager().getFragments();
                    for (Fragment frag : fragments) {
                        if (frag != null && frag.isAdded()) {
                            if (frag instanceof MiniBarFragment) {
                                ((MiniBarFragment) frag).refreshSongInfo();
                            }
                        }
                    }
                }
                if (fragment instanceof AddWidgetFragment) {
                    AddWidgetFragment addWidgetFragment = (AddWidgetFragment) fragment;
                    List<Fragment> fragments = addWidgetFragment.getChildFragmentManager().getFragments();
                    for (Fragment frag : fragments) {
                        if (frag != null && frag.isAdded()) {
                            if (frag instanceof MiniBarFragment) {
                                ((MiniBarFragment) frag).refreshSongInfo();
                            }
                        }
                    }
                }
                if (fragment instanceof RingtoneFragment) {
                    ((RingtoneFragment) fragment).updateCurrentSong();
                }
            }
        }
    }

    /**
     * Only HomeFragment's child tabs react. Each list tab starts a fresh load task on
     * THREAD_POOL_EXECUTOR, so the tasks run in parallel rather than queued behind other
     * AsyncTasks. The albums tab only redraws its adapter with the data it already holds.
     */
    private void notifyQueueChanged() {
        List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragmentList) {
            if (fragment != null && fragment.isAdded()) {
                if (fragment instanceof HomeFragment) {
                    HomeFragment homeFragment = (HomeFragment) fragment;
                    List<Fragment> fragments = homeFragment.getChildFragmentManager().getFragments();
                    for (Fragment frag : fragments) {
                        if (frag != null && frag.isAdded()) {
                            if (frag instanceof MiniBarFragment) {
                                ((MiniBarFragment) frag).loadAlbumArt();
                            }
                            if (frag instanceof AllSongsFragment) {
                                ((AllSongsFragment) frag).new LoadSongsTask(false).executeOnExecutor(
                                        AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                            if (frag instanceof AlbumsFragment) {
                                ((AlbumsFragment) frag).adapter.notifyDataSetChanged();
                            }
                            if (frag instanceof ArtistsFragment) {
                                ((ArtistsFragment) frag).new ArtistLoadTask(false).executeOnExecutor(
                                        AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                            if (frag instanceof PlaylistsFragment) {
                                ((PlaylistsFragment) frag).new PlaylistLoadTask(false).executeOnExecutor(
                                        AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reloads every library tab under HomeFragment, including folders, plus the standalone list
     * screens. Each call creates a new task instance, because an AsyncTask can execute only once.
     */
    private void notifyListChanged() {
        List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragmentList) {
            if (fragment != null && fragment.isAdded()) {
                if (fragment instanceof HomeFragment) {
                    HomeFragment homeFragment = (HomeFragment) fragment;
                    List<Fragment> fragments = homeFragment.getChildFragmentManager().getFragments();
                    for (Fragment frag : fragments) {
                        if (frag != null && frag.isAdded()) {
                            if (frag instanceof AllSongsFragment) {
                                ((AllSongsFragment) frag).new LoadSongsTask(false).executeOnExecutor(
                                        AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                            if (frag instanceof AlbumsFragment) {
                                ((AlbumsFragment) frag).new LoadAlbumsTask(false).executeOnExecutor(
                                        AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                            if (frag instanceof ArtistsFragment) {
                                ((ArtistsFragment) frag).new ArtistLoadTask(false).executeOnExecutor(
                                        AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                            if (frag instanceof PlaylistsFragment) {
                                ((PlaylistsFragment) frag).new PlaylistLoadTask(false).executeOnExecutor(
                                        AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                            if (frag instanceof FoldersFragment) {
                                ((FoldersFragment) frag).new FolderLoadTask(false).executeOnExecutor(
                                        AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        }
                    }
                }
                // SongByTypeFragment's SongLoadTask takes no argument rather than the boolean used
                // by the other screens.
                if (fragment instanceof SongByTypeFragment) {
                    ((SongByTypeFragment) fragment).new SongLoadTask().executeOnExecutor(
                            AsyncTask.THREAD_POOL_EXECUTOR);
                }
                if (fragment instanceof FavoriteFragment) {
                    ((FavoriteFragment) fragment).new LoadSongsTask(false).executeOnExecutor(
                            AsyncTask.THREAD_POOL_EXECUTOR);
                }
                if (fragment instanceof SearchFragment) {
                    ((SearchFragment) fragment).new LoadSongsTask().executeOnExecutor(
                            AsyncTask.THREAD_POOL_EXECUTOR);
                }
                if (fragment instanceof RingtoneFragment) {
                    ((RingtoneFragment) fragment).new LoadSongsTask(false).executeOnExecutor(
                            AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }
    }

    /**
     * Every visible play control switches to the play icon, and host screens tell their mini bars
     * to show the paused state. On NowPlayingFragment, progressUpdater is posted to run once more
     * after 100 ms, but only when both the fragment's handler and the runnable are non-null, so a
     * fragment whose fields are not yet set is skipped.
     */
    private void notifyPaused() {
        List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragmentList) {
            if (fragment != null && fragment.isAdded()) {
                if (fragment instanceof NowPlayingFragment) {
                    ((NowPlayingFragment) fragment).btnPlayPause.setImageResource(R.drawable.ic_play);
                    if (((NowPlayingFragment) fragment).handler != null && ((NowPlayingFragment) fragment).progressUpdater != null) {
                        ((NowPlayingFragment) fragment).handler.postDelayed(((NowPlayingFragment) fragment).progressUpdater, 100);
                    }
                }
                if (fragment instanceof HomeFragment) {
                    ((HomeFragment) fragment).playPauseButton.setImageResource(R.drawable.ic_play);
                    HomeFragment homeFragment = (HomeFragment) fragment;
                    List<Fragment> fragments = homeFragment.getChildFragmentManager().getFragments();
                    for (Fragment frag : fragments) {
                        if (frag != null && frag.isAdded()) {
                            if (frag instanceof MiniBarFragment) {
                                ((MiniBarFragment) frag).showPaused();
                            }
                            // On pause, the songs tab scrolls to the playing song. It does not
                            // change any highlight.
                            if (frag instanceof AllSongsFragment) {
                                ((AllSongsFragment) frag).scrollToPlayingSong();
                            }
                        }
                    }
                }
                if (fragment instanceof SongByTypeFragment) {
                    ((SongByTypeFragment) fragment).onPlaybackPaused();
                }
                if (fragment instanceof FavoriteFragment) {
                    ((FavoriteFragment) fragment).highlightCurrentSong();
                }
                if (fragment instanceof GenresFragment) {
                    GenresFragment genresFragment = (GenresFragment) fragment;
                    List<Fragment> fragments = genresFragment.getChildFragmentManager().getFragments();
                    for (Fragment frag : fragments) {
                        if (frag != null && frag.isAdded()) {
                            if (frag instanceof MiniBarFragment) {
                                ((MiniBarFragment) frag).showPaused();
                            }
                        }
                    }
                }
                if (fragment instanceof SearchFragment) {
                    ((SearchFragment) fragment).onPlaybackPaused();
                }
                if (fragment instanceof MultiSelectionFragment) {
                    MultiSelectionFragment multiFragment = (MultiSelectionFragment) fragment;
                    List<Fragment> fragments = multiFragment.getChildFragmentManager().getFragments();
                    for (Fragment frag : fragments) {
                        if (frag != null && frag.isAdded()) {
                            if (frag instanceof MiniBarFragment) {
                                ((MiniBarFragment) frag).showPaused();
                            }
                        }
                    }
                }
                if (fragment instanceof SettingsFragment) {
                    SettingsFragment settingsFragment = (SettingsFragment) fragment;
                    List<Fragment> fragments = settingsFragment.getChildFragmentManager().getFragments();
                    for (Fragment frag : fragments) {
                        if (frag != null && frag.isAdded()) {
                            if (frag instanceof MiniBarFragment) {
                                ((MiniBarFragment) frag).showPaused();
                            }
                        }
                    }
                }
                if (fragment instanceof AddWidgetFragment) {
                    AddWidgetFragment addWidgetFragment = (AddWidgetFragment) fragment;
                    List<Fragment> fragments = addWidgetFragment.getChildFragmentManager().getFragments();
                    for (Fragment frag : fragments) {
                        if (frag != null && frag.isAdded()) {
                            if (frag instanceof MiniBarFragment) {
                                ((MiniBarFragment) frag).showPaused();
                            }
                        }
                    }
                }
                if (fragment instanceof RingtoneFragment) {
                    ((RingtoneFragment) fragment).highlightPlayingSong();
                }
            }
        }
    }

    /**
     * Mirrors notifyPaused with the pause icon and showPlaying, but posts nothing to
     * NowPlayingFragment's progress handler. The songs tab highlights the playing song instead of
     * scrolling to it.
     */
    private void notifyResumed() {
        List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragmentList) {
            if (fragment != null && fragment.isAdded()) {
                if (fragment instanceof NowPlayingFragment) {
                    ((NowPlayingFragment) fragment).btnPlayPause.setImageResource(R.drawable.ic_pause);
                }
                if (fragment instanceof HomeFragment) {
                    ((HomeFragment) fragment).playPauseButton.setImageResource(R.drawable.ic_pause);
                    HomeFragment homeFragment = (HomeFragment) fragment;
                    List<Fragment> fragments = homeFragment.getChildFragmentManager().getFragments();
                    for (Fragment frag : fragments) {
                        if (frag != null && frag.isAdded()) {
                            if (frag instanceof MiniBarFragment) {
                                ((MiniBarFragment) frag).showPlaying();
                            }
                            if (frag instanceof AllSongsFragment) {
                                ((AllSongsFragment) frag).highlightPlayingSong();
                            }
                        }
                    }
                }
                if (fragment instanceof SongByTypeFragment) {
                    ((SongByTypeFragment) fragment).onPlaybackResumed();
                }
                if (fragment instanceof FavoriteFragment) {
                    ((FavoriteFragment) fragment).onPlayStateChanged();
                }
                if (fragment instanceof GenresFragment) {
                    GenresFragment genresFragment = (GenresFragment) fragment;
                    List<Fragment> fragments = genresFragment.getChildFragmentManager().getFragments();
                    for (Fragment frag : fragments) {
                        if (frag != null && frag.isAdded()) {
                            if (frag instanceof MiniBarFragment) {
                                ((MiniBarFragment) frag).showPlaying();
                            }
                        }
                    }
                }
                if (fragment instanceof SearchFragment) {
                    ((SearchFragment) fragment).onPlaybackResumed();
                }
                if (fragment instanceof MultiSelectionFragment) {
                    MultiSelectionFragment multiFragment = (MultiSelectionFragment) fragment;
                    List<Fragment> fragments = multiFragment.getChildFragmentManager().getFragments();
                    for (Fragment frag : fragments) {
                        if (frag != null && frag.isAdded()) {
                            if (frag instanceof MiniBarFragment) {
                                ((MiniBarFragment) frag).showPlaying();
                            }
                        }
                    }
                }
                if (fragment instanceof SettingsFragment) {
                    SettingsFragment settingsFragment = (SettingsFragment) fragment;
                    List<Fragment> fragments = settingsFragment.getChildFragmentManager().getFragments();
                    for (Fragment frag : fragments) {
                        if (frag != null && frag.isAdded()) {
                            if (frag instanceof MiniBarFragment) {
                                ((MiniBarFragment) frag).showPlaying();
                            }
                        }
                    }
                }
                if (fragment instanceof AddWidgetFragment) {
                    AddWidgetFragment addWidgetFragment = (AddWidgetFragment) fragment;
                    List<Fragment> fragments = addWidgetFragment.getChildFragmentManager().getFragments();
                    for (Fragment frag : fragments) {
                        if (frag != null && frag.isAdded()) {
                            if (frag instanceof MiniBarFragment) {
                                ((MiniBarFragment) frag).showPlaying();
                            }
                        }
                    }
                }
                if (fragment instanceof RingtoneFragment) {
                    ((RingtoneFragment) fragment).onPlaybackResumed();
                }
            }
        }
    }

    /**
     * Only NowPlayingFragment shows the repeat state, so it is the only screen updated.
     */
    private void notifyRepeatChanged() {
        List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragmentList) {
            if (fragment != null && fragment.isAdded()) {
                if (fragment instanceof NowPlayingFragment) {
                    ((NowPlayingFragment) fragment).updateRepeatButton();
                }
            }
        }
    }

    /**
     * As with repeat, only NowPlayingFragment's shuffle button is refreshed.
     */
    private void notifyShuffleChanged() {
        List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragmentList) {
            if (fragment != null && fragment.isAdded()) {
                if (fragment instanceof NowPlayingFragment) {
                    ((NowPlayingFragment) fragment).updateShuffleButton();
                }
            }
        }
    }

    /**
     * Puts the visible player back to the start of a track: NowPlayingFragment shows the pause
     * icon, an elapsed time formatted from 0 and a seek bar at 0. HomeFragment's mini bar gets
     * showStopped and then showPlaying, so it ends in the playing state. The mini bars under the
     * other host screens get only showStopped.
     */
    private void notifyProgressReset() {
        List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragmentList) {
            if (fragment != null && fragment.isAdded()) {
                if (fragment instanceof NowPlayingFragment) {
                    ((NowPlayingFragment) fragment).btnPlayPause.setImageResource(R.drawable.ic_pause);
                    ((NowPlayingFragment) fragment).tvTimeStart.setText(TimeUtils.formatDuration(0L));
                    ((NowPlayingFragment) fragment).seekBar.setProgress(0);
                }
                if (fragment instanceof HomeFragment) {
                    ((HomeFragment) fragment).playPauseButton.setImageResource(R.drawable.ic_pause);
                    HomeFragment homeFragment = (HomeFragment) fragment;
                    List<Fragment> fragments = homeFragment.getChildFragmentManager().getFragments();
                    for (Fragment frag : fragments) {
                        if (frag != null && frag.isAdded()) {
                            // These two checks run in sequence on the same fragment, so
                            // showPlaying always follows showStopped here.
                            if (frag instanceof MiniBarFragment) {
                                ((MiniBarFragment) frag).showStopped();
                            }
                            if (frag instanceof MiniBarFragment) {
                                ((MiniBarFragment) frag).showPlaying();
                            }
                            if (frag instanceof AllSongsFragment) {
                                ((AllSongsFragment) frag).highlightPlayingSong();
                            }
                        }
                    }
                }
                if (fragment instanceof SongByTypeFragment) {
                    ((SongByTypeFragment) fragment).onPlayerStateChanged();
                }
                if (fragment instanceof FavoriteFragment) {
                    ((FavoriteFragment) fragment).onProgressReset();
                }
                if (fragment instanceof GenresFragment) {
                    GenresFragment genresFragment = (GenresFragment) fragment;
                    List<Fragment> fragments = genresFragment.getChildFragmentManager().getFragments();
                    for (Fragment frag : fragments) {
                        if (frag != null && frag.isAdded()) {
                            if (frag instanceof MiniBarFragment) {
                                ((MiniBarFragment) frag).showStopped();
                            }
                        }
                    }
                }
                if (fragment instanceof SearchFragment) {
                    ((SearchFragment) fragment).onPlayerStateChanged();
                }
                if (fragment instanceof MultiSelectionFragment) {
                    MultiSelectionFragment multiFragment = (MultiSelectionFragment) fragment;
                    List<Fragment> fragments = multiFragment.getChildFragmentManager().getFragments();
                    for (Fragment frag : fragments) {
                        if (frag != null && frag.isAdded()) {
                            if (frag instanceof MiniBarFragment) {
                                ((MiniBarFragment) frag).showStopped();
                            }
                        }
                    }
                }
                if (fragment instanceof SettingsFragment) {
                    SettingsFragment settingsFragment = (SettingsFragment) fragment;
                    List<Fragment> fragments = settingsFragment.getChildFragmentManager().getFragments();
                    for (Fragment frag : fragments) {
                        if (frag != null && frag.isAdded()) {
                            if (frag instanceof MiniBarFragment) {
                                ((MiniBarFragment) frag).showStopped();
                            }
                        }
                    }
                }
                if (fragment instanceof AddWidgetFragment) {
                    AddWidgetFragment addWidgetFragment = (AddWidgetFragment) fragment;
                    List<Fragment> fragments = addWidgetFragment.getChildFragmentManager().getFragments();
                    for (Fragment frag : fragments) {
                        if (frag != null && frag.isAdded()) {
                            if (frag instanceof MiniBarFragment) {
                                ((MiniBarFragment) frag).showStopped();
                            }
                        }
                    }
                }
                if (fragment instanceof RingtoneFragment) {
                    ((RingtoneFragment) fragment).onProgressReset();
                }
            }
        }
    }

    /**
     * Refreshes the favorite toggle on the player and reloads the favorites list, since that
     * list's contents depend on the change.
     */
    private void notifyFavoriteChanged() {
        List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragmentList) {
            if (fragment != null && fragment.isAdded()) {
                if (fragment instanceof NowPlayingFragment) {
                    ((NowPlayingFragment) fragment).updateFavoriteButton();
                }
                if (fragment instanceof FavoriteFragment) {
                    ((FavoriteFragment) fragment).new LoadSongsTask(false).executeOnExecutor(
                            AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }
    }

    /**
     * Only the playlists tab inside HomeFragment is reloaded; no other screen is touched.
     */
    private void notifyPlaylistChanged() {
        List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragmentList) {
            if (fragment != null && fragment.isAdded()) {
                if (fragment instanceof HomeFragment) {
                    HomeFragment homeFragment = (HomeFragment) fragment;
                    List<Fragment> fragments = homeFragment.getChildFragmentManager().getFragments();
                    for (Fragment frag : fragments) {
                        if (frag != null && frag.isAdded()) {
                            if (frag instanceof PlaylistsFragment) {
                                ((PlaylistsFragment) frag).new PlaylistLoadTask(false).executeOnExecutor(
                                        AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The alarm icon appears only on NowPlayingFragment, so only that screen is updated.
     */
    private void notifyAlarmChanged() {
        List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragmentList) {
            if (fragment != null && fragment.isAdded()) {
                if (fragment instanceof NowPlayingFragment) {
                    ((NowPlayingFragment) fragment).updateAlarmIcon();
                }
            }
        }
    }

    /**
     * Reloads the ringtone list and the songs, albums and artists tabs under HomeFragment. Unlike
     * notifyListChanged, it leaves the playlists and folders tabs and the other top-level screens
     * alone.
     */
    private void notifyLibraryChanged() {
        List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragmentList) {
            if (fragment != null && fragment.isAdded()) {
                if (fragment instanceof RingtoneFragment) {
                    ((RingtoneFragment) fragment).new LoadSongsTask(false).executeOnExecutor(
                            AsyncTask.THREAD_POOL_EXECUTOR);
                }
                if (fragment instanceof HomeFragment) {
                    HomeFragment homeFragment = (HomeFragment) fragment;
                    List<Fragment> fragments = homeFragment.getChildFragmentManager().getFragments();
                    for (Fragment frag : fragments) {
                        if (frag != null && frag.isAdded()) {
                            if (frag instanceof AllSongsFragment) {
                                ((AllSongsFragment) frag).new LoadSongsTask(false).executeOnExecutor(
                                        AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                            if (frag instanceof AlbumsFragment) {
                                ((AlbumsFragment) frag).new LoadAlbumsTask(false).executeOnExecutor(
                                        AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                            if (frag instanceof ArtistsFragment) {
                                ((ArtistsFragment) frag).new ArtistLoadTask(false).executeOnExecutor(
                                        AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * replace removes every fragment in myLayout before adding this one. The transaction is still
     * named after the fragment's class, so popFragment can find it later by that name.
     */
    private void replaceFragment(Fragment fragment) {
        String backStateName = fragment.getClass().getName();
        androidx.fragment.app.FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.myLayout, fragment);
        ft.addToBackStack(backStateName);
        ft.commit();
    }

    /**
     * add keeps the fragments below alive under the new one. The four animations are enter, exit,
     * popEnter and popExit: the new screen slides in with slide_left and leaves with slide_right
     * on pop, while the screen beneath does not animate.
     */
    public final void showSlideLeft(Fragment fragment) {
        String backStateName = fragment.getClass().getName();

        androidx.fragment.app.FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.slide_left, 0, 0, R.anim.slide_right);
        ft.add(R.id.myLayout, fragment);
        ft.addToBackStack(backStateName);
        ft.commit();
    }

    /**
     * Same as showSlideLeft but with vertical slide_up and slide_down; this is how
     * NowPlayingFragment is opened.
     */
    public final void showSlideUp(Fragment fragment) {
        String backStateName = fragment.getClass().getName();

        androidx.fragment.app.FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.slide_up, 0, 0, R.anim.slide_down);
        ft.add(R.id.myLayout, fragment);
        ft.addToBackStack(backStateName);
        ft.commit();
    }

    /**
     * Adds the fragment over the current one and records it on the back stack under its class
     * name, with no animation.
     */
    public final void addFragment(Fragment fragment) {
        String backStateName = fragment.getClass().getName();

        androidx.fragment.app.FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(R.id.myLayout, fragment);
        ft.addToBackStack(backStateName);
        ft.commit();
    }

    /**
     * With POP_BACK_STACK_INCLUSIVE, the most recent entry with this class name and every entry
     * above it are popped, along with any matching entries directly beneath it. For example,
     * [Home, NowPlaying, NowPlaying] becomes [Home]. If no entry has the name, nothing is popped.
     */
    private void popFragment(Fragment fragment) {
        String backStateName = fragment.getClass().getName();

        getSupportFragmentManager().popBackStack(backStateName, androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * popBackStack only queues the pop, so the interstitial request is made while the screen is
     * still being removed.
     */
    private void popFragmentAndShowAd(Fragment fragment) {
        String backStateName = fragment.getClass().getName();

        getSupportFragmentManager().popBackStack(backStateName, androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
        showInterstitialAd();
    }

    /**
     * findFragmentById returns the fragment most recently added to myLayout, so the top screen
     * decides the action. super.onBackPressed is never called, so every pop here is explicit. Any
     * exception while handling the press finishes the activity.
     */
    @Override
    public void onBackPressed() {
        try {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.myLayout);
            // Home and PickSong screens handle back themselves instead of being popped.
            if (fragment instanceof HomeFragment) {
                handleHomeBack();
            } else if (fragment instanceof SettingsFragment) {
                popFragmentAndShowAd(fragment);
            } else if (fragment instanceof FavoriteFragment) {
                popFragmentAndShowAd(fragment);
            } else if (fragment instanceof GenresFragment) {
                popFragmentAndShowAd(fragment);
            } else if (fragment instanceof SongByTypeFragment) {
                popFragmentAndShowAd(fragment);
            } else if (fragment instanceof NowPlayingFragment) {
                // Don't show ad for Now Playing screen
                popFragment(fragment);
            } else if (fragment instanceof SearchFragment) {
                popFragmentAndShowAd(fragment);
            } else if (fragment instanceof ThemeFragment) {
                popFragmentAndShowAd(fragment);
            } else if (fragment instanceof MultiSelectionFragment) {
                popFragmentAndShowAd(fragment);
            } else if (fragment instanceof EqualizerFragment) {
                popFragmentAndShowAd(fragment);
            } else if (fragment instanceof AddWidgetFragment) {
                popFragmentAndShowAd(fragment);
            } else if (fragment instanceof ThemeEditFragment) {
                popFragmentAndShowAd(fragment);
            } else if (fragment instanceof RingtoneFragment) {
                popFragmentAndShowAd(fragment);
            } else if (fragment instanceof PickSongFragment) {
                handlePickSongBack();
            } else if (fragment instanceof RingdroidFragment) {
                popFragmentAndShowAd(fragment);
            } else {
                // Root level - show exit ad
                showExitAd();
            }
        } catch (Exception e) {
            finish();
        }
    }

    /**
     * The interstitial is shown only when showExitDialog returns true.
     */
    private void showExitAd() {
        if (nativeAdLoader.showExitDialog()) {
            showInterstitialAd();
        }
    }

    private void showAdOnBack() {
        showInterstitialAd();
    }

    /**
     * Walks all added fragments rather than only the top one, so handleBackPress is called on
     * every HomeFragment found.
     */
    private void handleHomeBack() {
        List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragmentList) {
            if (fragment != null && fragment.isAdded()) {
                if (fragment instanceof HomeFragment) {
                    ((HomeFragment) fragment).handleBackPress();
                }
            }
        }
    }

    /**
     * Like handleHomeBack, calls onHidePressed on every added PickSongFragment, not only the one
     * on top.
     */
    private void handlePickSongBack() {
        List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragmentList) {
            if (fragment != null && fragment.isAdded()) {
                if (fragment instanceof PickSongFragment) {
                    ((PickSongFragment) fragment).onHidePressed();
                }
            }
        }
    }

}
