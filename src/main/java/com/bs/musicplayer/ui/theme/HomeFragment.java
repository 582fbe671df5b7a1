/*
 * Builds the library home screen: a five-tab pager of library fragments, a navigation drawer whose
 * header shows the stored current song, a hosted mini player bar and a sleep-timer dialog.
 * onViewCreated hands the inflated view to bindViews. That method binds the views, wires the pager
 * and tabs, applies the theme, adds the mini bar, fills the drawer header and only then registers
 * click listeners. Clicks open screens through MainActivity, toggle playback through PlayerPrefs,
 * or open the timer dialog, which schedules a broadcast to AlarmReceiver and keeps its switch,
 * minutes and deadline in AppPrefs. The refresh and theme methods walk this fragment's child
 * fragment manager to reach the mini bar and the pager's pages, and the ones that touch views need
 * bindViews to have run first.
 */
package com.bs.musicplayer.ui.theme;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.core.view.GravityCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.bs.musicplayer.base.BaseFragment;
import com.bs.musicplayer.bean.Theme;
import com.bs.musicplayer.bean.Song;
import com.bs.musicplayer.prefs.PlayerPrefs;
import com.bs.musicplayer.receiver.AlarmReceiver;
import com.bs.musicplayer.service.SongService;
import com.bs.musicplayer.ui.activity.MainActivity;
import com.bs.musicplayer.ui.adapter.LibraryPagerAdapter;
import com.bs.musicplayer.util.AppPrefs;
import com.bs.musicplayer.util.AppUtils;
import com.bs.musicplayer.util.MediaLibrary;
import com.bs.musicplayer.util.TimeUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.tabs.TabLayout;
import com.musica.studio.music.player.mp3.R;

/**
 * activity, used throughout, is not declared here and so comes from BaseFragment. This single
 * OnClickListener serves nine views and tells them apart by id in onClick.
 */
public final class HomeFragment extends BaseFragment implements View.OnClickListener {

    private ImageView searchImage, navHomeImage;
    private ImageView blurHomeImage, blurNavImage, navHeaderImage;
    /**
     * Public, unlike the other views, so code outside this class can reach the header's play/pause
     * icon. Inside the class its image is set by bindViews, refreshNowPlaying and the playback
     * helpers.
     */
    public ImageView playPauseButton;
    private DrawerLayout drawerLayout;
    private View settingsLayout, themeLayout, favoritesLayout, genresLayout, timerLayout, ringtoneLayout,
            navHeaderLayout;
    private TextView navHeaderText, navTitleText, navArtistText;
    private TabLayout tab;
    private ViewPager viewPager;
    private LibraryPagerAdapter adapter;
    private FrameLayout adContainer;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to
        // container itself.
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // All lookups and setup run here, once the whole hierarchy from onCreateView has been
        // inflated.
        bindViews(view);
    }

    private void bindViews(View v) {
        adContainer = v.findViewById(R.id.admobHome);
        // The banner request starts before the other views are bound. adContainer is later reused
        // by applyTheme for its background.
        AppUtils.loadBannerAd(activity, adContainer);
        drawerLayout = v.findViewById(R.id.drawer_layout);
        navHeaderText = v.findViewById(R.id.tvNavHeader);
        navTitleText = v.findViewById(R.id.tvTitleNavHeader);
        navArtistText = v.findViewById(R.id.tvArtistNavHeader);
        navHeaderLayout = v.findViewById(R.id.layoutNavHeader);
        blurNavImage = v.findViewById(R.id.imgBlurNav);
        blurHomeImage = v.findViewById(R.id.imgBlurHome);
        navHeaderImage = v.findViewById(R.id.imgNavHeader);
        navHomeImage = v.findViewById(R.id.imgNavHome);
        searchImage = v.findViewById(R.id.imgSearchHome);
        settingsLayout = v.findViewById(R.id.layoutNavSeting);
        themeLayout = v.findViewById(R.id.layoutNavTheme);
        favoritesLayout = v.findViewById(R.id.layoutNavFavorite);
        genresLayout = v.findViewById(R.id.layoutNavGenres);
        timerLayout = v.findViewById(R.id.layoutNavTimer);
        ringtoneLayout = v.findViewById(R.id.layoutNavRingtoneMaker);
        playPauseButton = v.findViewById(R.id.imgPlayNavHeader);
        tab = v.findViewById(R.id.tabLayout);
        viewPager = v.findViewById(R.id.viewPager);

        // Set up ViewPager with adapter
        adapter = new LibraryPagerAdapter(getChildFragmentManager(), activity);
        // The adapter was given the child fragment manager, so its pages become child fragments of
        // this fragment. That is what lets the refresh loops find them through
        // getChildFragmentManager().
        viewPager.setAdapter(adapter);
        // setupWithViewPager creates one tab per adapter page and keeps the selection in sync. It
        // must run before the getTabAt calls below: getTabAt returns null for a missing index, and
        // setCustomView on that null would throw.
        tab.setupWithViewPager(viewPager);
        // With the five tabs set up here, a limit of 5 keeps every page alive instead of
        // destroying far ones. This lets the refresh loops reach each tab's fragment.
        viewPager.setOffscreenPageLimit(5);
        // Tạo custom tab cho Songs
        TextView songTab = (TextView) LayoutInflater.from(activity).inflate(R.layout.custom_tab, null);
        // Inflating with a null parent drops any layout params on custom_tab's root. The icon sits
        // above the label because it is passed as the top compound drawable.
        songTab.setText(activity.getString(R.string.songs));
        songTab.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.btn_tab_song, 0, 0);
        // Indices 0 to 4 must follow the adapter's page order; if LibraryPagerAdapter reorders its
        // pages, these labels and icons no longer match their pages.
        tab.getTabAt(0).setCustomView(songTab);

        // Tạo custom tab cho Albums
        TextView alTab = (TextView) LayoutInflater.from(activity).inflate(R.layout.custom_tab, null);
        alTab.setText(activity.getString(R.string.albums));
        alTab.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.btn_tab_album, 0, 0);
        tab.getTabAt(1).setCustomView(alTab);

        // Tạo custom tab cho Artists
        TextView arTab = (TextView) LayoutInflater.from(activity).inflate(R.layout.custom_tab, null);
        arTab.setText(activity.getString(R.string.artists));
        arTab.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.btn_tab_artist, 0, 0);
        tab.getTabAt(2).setCustomView(arTab);

        // Tạo custom tab cho Playlists
        TextView paTab = (TextView) LayoutInflater.from(activity).inflate(R.layout.custom_tab, null);
        paTab.setText(activity.getString(R.string.playlists));
        paTab.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.btn_tab_playlist, 0, 0);
        tab.getTabAt(3).setCustomView(paTab);

        // Tạo custom tab cho Folders
        TextView fTab = (TextView) LayoutInflater.from(activity).inflate(R.layout.custom_tab, null);
        fTab.setText(activity.getString(R.string.folders));
        fTab.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.btn_tab_folder, 0, 0);
        tab.getTabAt(4).setCustomView(fTab);
        // Apply theme colors
        applyTheme();

        // Initialize MiniBarFragment in home layout
        MiniBarFragment miniBar = new MiniBarFragment();
        // commit runs asynchronously, so the mini bar shows up in
        // getChildFragmentManager().getFragments() only after the transaction executes. replace
        // also removes any fragment already in minibarHome.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.minibarHome, miniBar)
                .commit();

        // Load current song info into nav header
        Song currentSong = PlayerPrefs.getCurrentSong(activity);
        // DiskCacheStrategy.NONE keeps artwork out of Glide's disk cache, so each load decodes its
        // source again. The placeholder shows while loading and is also loaded directly when no
        // song is stored.
        RequestOptions navOpts = new RequestOptions()
                .centerCrop()
                .placeholder(R.drawable.bg_nav_header)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .dontAnimate()
                .priority(Priority.HIGH);

        if (currentSong != null) {
            // An id of 0 takes artwork embedded in the file at path. Any other id loads the album
            // art URI for that id; for example, id 42 loads getAlbumArtUri(42).
            if (currentSong.id == 0) {
                Glide.with(activity)
                        .load(MediaLibrary.getEmbeddedArtwork(currentSong.path))
                        .apply(navOpts)
                        .into(navHeaderImage);
            } else {
                Glide.with(activity)
                        .load(MediaLibrary.getAlbumArtUri(currentSong.id))
                        .apply(navOpts)
                        .into(navHeaderImage);
            }
            // With a stored song, the title and artist block replaces the header text; with none,
            // the reverse holds. Exactly one of the two is visible.
            navHeaderLayout.setVisibility(View.VISIBLE);
            navHeaderText.setVisibility(View.GONE);
            navTitleText.setText(currentSong.title);
            navArtistText.setText(currentSong.artist);

            // This mapping, ic_play while SongService.playing is true and ic_pause otherwise, is
            // repeated in refreshNowPlaying. Both places must change together.
            if (SongService.playing) {
                playPauseButton.setImageResource(R.drawable.ic_play);
            } else {
                playPauseButton.setImageResource(R.drawable.ic_pause);
            }
        } else {
            navHeaderLayout.setVisibility(View.GONE);
            navHeaderText.setVisibility(View.VISIBLE);
            Glide.with(activity)
                    .load(R.drawable.bg_nav_header)
                    .apply(navOpts)
                    .into(navHeaderImage);
            playPauseButton.setImageResource(R.drawable.ic_pause);
        }

        // Listeners are registered last, after every view that onClick touches has been bound.
        setClickListeners();
    }

    /** Thêm tab với icon và text vào TabLayout */
    private void addTabs() {

        // Tạo custom tab cho Songs
        TextView songTab = (TextView) LayoutInflater.from(activity).inflate(R.layout.custom_tab, null);
        // Builds the same five custom tabs that bindViews builds inline. Like that code, it needs
        // setupWithViewPager to have created the tabs first, or getTabAt returns null.
        songTab.setText(activity.getString(R.string.songs));
        songTab.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.btn_tab_song, 0, 0);
        tab.getTabAt(0).setCustomView(songTab);

        // Tạo custom tab cho Albums
        TextView alTab = (TextView) LayoutInflater.from(activity).inflate(R.layout.custom_tab, null);
        alTab.setText(activity.getString(R.string.albums));
        alTab.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.btn_tab_album, 0, 0);
        tab.getTabAt(1).setCustomView(alTab);

        // Tạo custom tab cho Artists
        TextView arTab = (TextView) LayoutInflater.from(activity).inflate(R.layout.custom_tab, null);
        arTab.setText(activity.getString(R.string.artists));
        arTab.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.btn_tab_artist, 0, 0);
        tab.getTabAt(2).setCustomView(arTab);

        // Tạo custom tab cho Playlists
        TextView paTab = (TextView) LayoutInflater.from(activity).inflate(R.layout.custom_tab, null);
        paTab.setText(activity.getString(R.string.playlists));
        paTab.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.btn_tab_playlist, 0, 0);
        tab.getTabAt(3).setCustomView(paTab);

        // Tạo custom tab cho Folders
        TextView fTab = (TextView) LayoutInflater.from(activity).inflate(R.layout.custom_tab, null);
        fTab.setText(activity.getString(R.string.folders));
        fTab.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.btn_tab_folder, 0, 0);
        tab.getTabAt(4).setCustomView(fTab);

    }

    private void setClickListeners() {
        // A view added here needs a matching case in onClick, or it falls into default and nothing
        // happens.
        navHomeImage.setOnClickListener(this);
        searchImage.setOnClickListener(this);
        settingsLayout.setOnClickListener(this);
        themeLayout.setOnClickListener(this);
        favoritesLayout.setOnClickListener(this);
        genresLayout.setOnClickListener(this);
        timerLayout.setOnClickListener(this);
        ringtoneLayout.setOnClickListener(this);
        playPauseButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Most cases open a screen through MainActivity and then close the drawer. The casts to
        // MainActivity throw ClassCastException if the host activity is of another type.
        switch (view.getId()) {
            case R.id.imgNavHome:
                // openDrawer is called only when isDrawerOpen returns false.
                if (drawerLayout != null && !drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    drawerLayout.openDrawer(GravityCompat.START);
                }
                break;
            case R.id.imgSearchHome:
                ((MainActivity) activity).showSlideLeft(new SearchFragment());
                // Search is the only screen opened with showSlideLeft; the other screens use
                // showSlideUp. closeDrawer does nothing when the drawer is already shut.
                closeDrawer();
                break;
            case R.id.layoutNavSeting:
                ((MainActivity) activity).showSlideUp(new SettingsFragment());
                closeDrawer();
                break;
            case R.id.layoutNavTheme:
                ((MainActivity) activity).showSlideUp(new ThemeFragment());
                closeDrawer();
                break;
            case R.id.layoutNavFavorite:
                ((MainActivity) activity).showSlideUp(new FavoriteFragment());
                closeDrawer();
                break;
            case R.id.layoutNavGenres:
                ((MainActivity) activity).showSlideUp(new GenresFragment());
                closeDrawer();
                break;
            case R.id.layoutNavTimer:
                // The timer dialog opens over the drawer without closing it.
                showTimerDialog();
                break;
            case R.id.layoutNavRingtoneMaker:
                ((MainActivity) activity).showSlideUp(new RingtoneFragment());
                closeDrawer();
                break;
            case R.id.imgPlayNavHeader:
                Song currentSong = PlayerPrefs.getCurrentSong(activity);
                // The toggle is sent only when a current song is stored. With none, the tap does
                // nothing and the icon stays as it is.
                if (currentSong != null) {
                    PlayerPrefs.sendTogglePlayPauseAction(activity);
                }
                break;
            default:
                break;
        }
    }

    /**
     * This field outlives each dialog, since it belongs to the fragment. Each dialog starts it at
     * the stored minutes that its bar shows, and onProgressChanged sets it as the bar moves;
     * setProgress below runs before the listener is attached.
     */
    int timerMinutes = 0;

    // Hiển thị dialog hẹn giờ tắt nhạc
    @SuppressLint("SetTextI18n")
    private void showTimerDialog() {
        // A new Dialog is built on each call, and its views, PendingIntent and listeners last only
        // as long as it does. timerMinutes and the AppPrefs values carry over to the next dialog.
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_alarm);

        final TextView timeTV = dialog.findViewById(R.id.tvTimeAlarm);
        final TextView minuteTV = dialog.findViewById(R.id.tvMinutesTimer);
        final SwitchCompat swAlarm = dialog.findViewById(R.id.swAlarm);
        final SeekBar alarmSeeker = dialog.findViewById(R.id.seekBarTimer);

        timeTV.setTextColor(Color.WHITE);
        final boolean isAlarmOpen = AppPrefs.getAlarmSwitch(activity);
        long oldTimer = AppPrefs.getOldTimer(activity);
        // stopTime is the time left until the deadline stored at the last scheduling. For example,
        // a deadline 90,000 ms ahead gives 90,000, which TimeUtils.formatDuration formats. Zero or
        // less means the deadline has passed.
        long stopTime = oldTimer - System.currentTimeMillis();
        if ((stopTime > 0)) {
            String sRemainingTime = TimeUtils.formatDuration(stopTime) + " '";
            // Whatever the time left, the label stays empty while the switch pref is off.
            if (isAlarmOpen) {
                timeTV.setText(sRemainingTime);
            } else {
                timeTV.setText("");
            }
        } else {
            if (isAlarmOpen) {
                timeTV.setText("0 '");
            } else {
                timeTV.setText("");
            }
        }

        // With a maximum of 150, the int product minute * 1000 * 60 used for deadlines peaks at
        // 9,000,000 ms, well within int range.
        alarmSeeker.setMax(150);
        // The stored minutes seed both the bar and timerMinutes. Because the listener is not yet
        // attached, a stored 0 is not raised to 1 here.
        int seekerValue = AppPrefs.getAlarmTime(activity);
        timerMinutes = seekerValue;
        alarmSeeker.setProgress(seekerValue);
        minuteTV.setText(seekerValue + " " + getString(R.string.minutes));
        // The bar can be dragged only while the switch is on, so onStopTrackingTouch reschedules
        // only in that state.
        alarmSeeker.setEnabled(isAlarmOpen);
        swAlarm.setChecked(isAlarmOpen);

        Intent intent = new Intent(activity, AlarmReceiver.class);
        // Request code 1021 with the same AlarmReceiver intent gives the same PendingIntent each
        // time, even from another dialog. A later set therefore replaces the earlier alarm, and
        // cancel removes it. FLAG_UPDATE_CURRENT refreshes its extras.
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, 1021, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // getSystemService can return null, which the handlers check. In that case the switch
        // still updates the prefs and labels but schedules nothing.
        final AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);

        swAlarm.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            // The switch state is saved first, so the next dialog opens in the same state even
            // when no alarm was scheduled.
            AppPrefs.setAlarmSwitch(activity, isChecked);
            alarmSeeker.setEnabled(isChecked);
            int minute = AppPrefs.getAlarmTime(activity);
            // The deadline uses the stored minutes from AppPrefs, not timerMinutes. For example,
            // 30 stored minutes gives now + 1,800,000 ms.
            long deadline = minute * 1000 * 60 + System.currentTimeMillis();
            if (isChecked) {
                if (alarmManager != null) {
                    // From M on, setExactAndAllowWhileIdle fires on time even in Doze. KitKat to L
                    // use setExact, and older versions use set, which was exact before KitKat.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, deadline, pendingIntent);
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        alarmManager.setExact(AlarmManager.RTC_WAKEUP, deadline, pendingIntent);
                    } else {
                        alarmManager.set(AlarmManager.RTC_WAKEUP, deadline, pendingIntent);
                    }
                    // The deadline is stored only when an alarm was actually set. The next dialog
                    // computes its remaining time from it.
                    AppPrefs.setOldTimer(activity, deadline);
                }
                timeTV.setText(minute + "'");
            } else {
                timeTV.setText("");
                // Turning the switch off cancels the alarm but leaves the stored deadline in
                // place. The next dialog hides the time because the switch pref is off.
                if (alarmManager != null) {
                    alarmManager.cancel(pendingIntent);
                }
            }
        });

        alarmSeeker.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Progress 0 is shown and stored as 1 minute, so releasing the bar at 0 schedules
                // now + 60,000 ms.
                timerMinutes = i <= 0 ? 1 : i;
                minuteTV.setText(timerMinutes + " " + getString(R.string.minutes));
                timeTV.setText(timerMinutes + " '");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (alarmManager != null) {
                    // Runs only on release, so a drag reschedules once rather than at every step.
                    // Unlike the switch handler, this uses set, which from KitKat on may be
                    // delivered inexactly. It also reads timerMinutes rather than the stored
                    // minutes.
                    long deadline = timerMinutes * 1000 * 60 + System.currentTimeMillis();
                    alarmManager.set(AlarmManager.RTC_WAKEUP, deadline, pendingIntent);
                    AppPrefs.setOldTimer(activity, deadline);

                }
                // Stored after scheduling, so the switch handler and the next dialog pick up the
                // released value.
                AppPrefs.setAlarmTime(activity, timerMinutes);
            }
        });

        if (dialog.getWindow() != null) {
            // getWindow can be null, hence the check. The animation style is set before show, so
            // it applies when the dialog enters.
            dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        }
        dialog.show();

    }

    /**
     * closeDrawer runs only when isDrawerOpen returns true, so calling this repeatedly is harmless.
     */
    private void closeDrawer() {
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        }
    }

    private void openDrawer() {
        // This is the same guarded open as the imgNavHome case in onClick.
        if (drawerLayout != null && !drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.openDrawer(GravityCompat.START);
        }
    }

    /** Refresh Now Playing info in active fragments and in the nav header */
    public void refreshNowPlaying() {
        // Notify all active fragments to refresh Now Playing info
        for (Fragment f : getChildFragmentManager().getFragments()) {
            // Only attached fragments are touched. getFragments can hold null entries after
            // removals, hence the null check.
            if (f != null && f.isAdded()) {
                // Child fragments include the mini bar added in bindViews and the pager's pages,
                // so both are reached here. Other page types are skipped.
                if (f instanceof MiniBarFragment) {
                    ((MiniBarFragment) f).refreshSongInfo();
                }
                if (f instanceof AllSongsFragment) {
                    ((AllSongsFragment) f).onPlayingSongChanged();
                }

            }
        }
        // Also refresh nav header with current song
        Song currentSong = PlayerPrefs.getCurrentSong(activity);
        // Unlike bindViews, these options cap the decoded size at 300 by 150 pixels and set no
        // priority. Otherwise the header logic below matches bindViews, so a change to one belongs
        // in both.
        RequestOptions navOpts = new RequestOptions()
                .centerCrop()
                .placeholder(R.drawable.bg_nav_header)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .dontAnimate()
                .override(300, 150);
        if (currentSong != null) {
            if (currentSong.id == 0) {
                Glide.with(activity)
                        .load(MediaLibrary.getEmbeddedArtwork(currentSong.path))
                        .apply(navOpts)
                        .into(navHeaderImage);
            } else {
                Glide.with(activity)
                        .load(MediaLibrary.getAlbumArtUri(currentSong.id))
                        .apply(navOpts)
                        .into(navHeaderImage);
            }
            navHeaderLayout.setVisibility(View.VISIBLE);
            navHeaderText.setVisibility(View.GONE);
            navTitleText.setText(currentSong.title);
            navArtistText.setText(currentSong.artist);
            if (SongService.playing) {
                playPauseButton.setImageResource(R.drawable.ic_play);
            } else {
                playPauseButton.setImageResource(R.drawable.ic_pause);
            }
        } else {
            navHeaderLayout.setVisibility(View.GONE);
            navHeaderText.setVisibility(View.VISIBLE);
            Glide.with(activity)
                    .load(R.drawable.bg_nav_header)
                    .apply(navOpts)
                    .into(navHeaderImage);
            playPauseButton.setImageResource(R.drawable.ic_pause);
        }
    }

    /** Cập nhật giao diện sang trạng thái tạm dừng */
    private void pausePlayback() {
        // In the paused state the header shows ic_play. Each attached mini bar and song list is
        // told to match, with the same null and isAdded checks as refreshNowPlaying.
        playPauseButton.setImageResource(R.drawable.ic_play);
        for (Fragment f : getChildFragmentManager().getFragments()) {
            if (f != null && f.isAdded()) {
                if (f instanceof MiniBarFragment) {
                    ((MiniBarFragment) f).showPaused();
                }
                if (f instanceof AllSongsFragment) {
                    ((AllSongsFragment) f).scrollToPlayingSong();
                }
            }
        }
    }

    /** Cập nhật giao diện sang trạng thái đang phát */
    private void resumePlayback() {
        // The reverse of pausePlayback: ic_pause on the header, showPlaying on the mini bar and
        // highlightPlayingSong on the song list.
        playPauseButton.setImageResource(R.drawable.ic_pause);
        for (Fragment f : getChildFragmentManager().getFragments()) {
            if (f != null && f.isAdded()) {
                if (f instanceof MiniBarFragment) {
                    ((MiniBarFragment) f).showPlaying();
                }
                if (f instanceof AllSongsFragment) {
                    ((AllSongsFragment) f).highlightPlayingSong();
                }
            }
        }
    }

    /** Reload dữ liệu trong tab Playlists */
    private void reloadPlaylists() {
        for (Fragment f : getChildFragmentManager().getFragments()) {
            if (f != null && f.isAdded()) {
                // PlaylistLoadTask is an inner class, so it is created through the fragment
                // instance. THREAD_POOL_EXECUTOR lets it run alongside other tasks instead of
                // queueing behind them on AsyncTask's serial executor.
                if (f instanceof PlaylistsFragment) {
                    ((PlaylistsFragment) f).new PlaylistLoadTask(false)
                            .executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }
    }

    private void refreshPlaybackState() {
        playPauseButton.setImageResource(R.drawable.ic_pause);
        for (Fragment f : getChildFragmentManager().getFragments()) {
            if (f != null && f.isAdded()) {
                // The mini bar gets showStopped and then showPlaying, in that order, so the state
                // that showPlaying sets is the one left. The header icon and song list are set as
                // in resumePlayback.
                if (f instanceof MiniBarFragment) {
                    ((MiniBarFragment) f).showStopped();
                }
                if (f instanceof MiniBarFragment) {
                    ((MiniBarFragment) f).showPlaying();
                }
                if (f instanceof AllSongsFragment) {
                    ((AllSongsFragment) f).highlightPlayingSong();
                }
            }
        }
    }

    /** Reload dữ liệu trong mini bar và các tab fragment */
    private void refreshAll() {
        // Albums only get notifyDataSetChanged here. Songs, artists and playlists start a
        // background load task with false.
        for (Fragment f : getChildFragmentManager().getFragments()) {
            if (f != null && f.isAdded()) {
                // The mini bar only reloads its album art here, and folders are not reloaded by
                // this method.
                if (f instanceof MiniBarFragment) {
                    ((MiniBarFragment) f).loadAlbumArt();
                }
                if (f instanceof AllSongsFragment) {
                    ((AllSongsFragment) f).new LoadSongsTask(false)
                            .executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
                }
                if (f instanceof AlbumsFragment) {
                    ((AlbumsFragment) f).adapter.notifyDataSetChanged();
                }
                if (f instanceof ArtistsFragment) {
                    ((ArtistsFragment) f).new ArtistLoadTask(false)
                            .executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
                }
                if (f instanceof PlaylistsFragment) {
                    ((PlaylistsFragment) f).new PlaylistLoadTask(false)
                            .executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }
    }

    /** Reload dữ liệu trong tất cả tab fragment */
    private void refreshTabs() {
        // Unlike refreshAll, every tab type reloads through its own load task with false, albums
        // and folders included.
        for (Fragment f : getChildFragmentManager().getFragments()) {
            if (f != null && f.isAdded()) {
                if (f instanceof AllSongsFragment) {
                    ((AllSongsFragment) f).new LoadSongsTask(false)
                            .executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
                }
                if (f instanceof AlbumsFragment) {
                    ((AlbumsFragment) f).new LoadAlbumsTask(false)
                            .executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
                }
                if (f instanceof ArtistsFragment) {
                    ((ArtistsFragment) f).new ArtistLoadTask(false)
                            .executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
                }
                if (f instanceof PlaylistsFragment) {
                    ((PlaylistsFragment) f).new PlaylistLoadTask(false)
                            .executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
                }
                if (f instanceof FoldersFragment) {
                    ((FoldersFragment) f).new FolderLoadTask(false)
                            .executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }
    }

    /** Reload dữ liệu Songs, Albums và Artists */
    private void refreshAlbums() {
        // Only songs, albums and artists reload; playlists and folders keep their current data.
        for (Fragment f : getChildFragmentManager().getFragments()) {
            if (f != null && f.isAdded()) {
                if (f instanceof AllSongsFragment) {
                    ((AllSongsFragment) f).new LoadSongsTask(false)
                            .executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
                }
                if (f instanceof AlbumsFragment) {
                    ((AlbumsFragment) f).new LoadAlbumsTask(false)
                            .executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
                }
                if (f instanceof ArtistsFragment) {
                    ((ArtistsFragment) f).new ArtistLoadTask(false)
                            .executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }
    }

    /**
     * Apply the currently selected theme to the background images, the tab bar
     * and the ad container.
     */
    public void applyTheme() {
        // bindViews calls this after tab, adContainer and both blurred images are bound. Any other
        // caller must wait until onViewCreated has run, or those fields are still null.
        Theme theme = PlayerPrefs.getSelectedTheme(activity);
        RequestOptions options = new RequestOptions()
                .centerCrop()
                .placeholder(R.drawable.bg_theme_1)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .dontAnimate()
                .priority(Priority.HIGH);
        // Glide loads theme.title when it is non-null and falls back to theme.id. Both blurred
        // images get the same source and options.
        Glide.with(activity)
                .load(theme.title != null ? theme.title : theme.id)
                .apply(options)
                .into(blurHomeImage);
        Glide.with(activity)
                .load(theme.title != null ? theme.title : theme.id)
                .apply(options)
                .into(blurNavImage);
        // theme.trackNumber is used as a background resource id for both the tab bar and the ad
        // container.
        tab.setBackgroundResource(theme.trackNumber);
        adContainer.setBackgroundResource(theme.trackNumber);
    }

    /**
     * If the drawer is open, it is closed and the press is consumed. Otherwise it is passed to
     * MainActivity only when its helper agrees, and falls through with nothing done if not.
     */
    public void handleBackPress() {
        // Nếu DrawerLayout đang mở → đóng trước
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            // The return makes closing the drawer consume the press, so the exit path below is not
            // reached.
            drawerLayout.closeDrawer(GravityCompat.START);
            return;
        }
        // Cho MainActivity xử lý nút back
        MainActivity activity = (MainActivity) this.activity;
        if (activity.nativeAdLoader.showExitDialog()) {
            activity.showInterstitialAd();
            return;
        }

    }
}
