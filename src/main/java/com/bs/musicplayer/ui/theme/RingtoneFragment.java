/*
 * Lists the songs a database manager reports as ringtones over a blurred theme background, with a
 * mini player bar hosted as a child fragment, and lets the user set one of them as the device
 * ringtone. onViewCreated wires the views and starts a LoadSongsTask, which opens the database on
 * the main thread, reads on a worker thread, and refills the shared songs list on the main thread
 * before refreshing the adapter. The public playback methods update the mini bar, then re-bind
 * only the rows whose path matches the current song stored in PlayerPrefs. Setting a ringtone
 * stores the song in pendingSong and may first send the user to the system write-settings screen.
 * It then finishes in applyRingtone.
 */
package com.bs.musicplayer.ui.theme;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bs.musicplayer.base.BaseFragment;
import com.bs.musicplayer.bean.Theme;
import com.bs.musicplayer.bean.Song;
import com.bs.musicplayer.database.SongDatabaseManager;
import com.bs.musicplayer.prefs.PlayerPrefs;
import com.bs.musicplayer.ui.activity.MainActivity;
import com.bs.musicplayer.ui.adapter.SongListAdapter;
import com.bs.musicplayer.util.AppUtils;
import com.bs.musicplayer.util.MediaLibrary;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.musica.studio.music.player.mp3.R;

import java.util.ArrayList;
import java.util.List;

public final class RingtoneFragment extends BaseFragment implements SongListAdapter.SongActionListener {
    /**
     * Request code sent with the write-settings intent; onActivityResult acts only when the
     * returned code equals it.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 842;
    /**
     * LoadSongsTask clears and refills this same instance instead of assigning a new list, and it
     * is also handed to the adapter and, cast to ArrayList, to the multi-selection screen.
     */
    private List<Song> songs = new ArrayList<>();
    private SongListAdapter adapter;
    /**
     * Path of the song last known as current; updateCurrentSong re-binds that row before
     * overwriting the path. Empty until a current song is found.
     */
    private String currentSongPath = "";
    /**
     * Song chosen for the ringtone, kept across the trip to the write-settings screen so
     * applyRingtone can still use it when the result comes back.
     */
    private Song pendingSong = null;

    private ImageView hideImage;
    private ImageView blurImage;

    private ProgressBar progressBar;
    private TextView noSongText;

    /**
     * Hidden while the list scrolls down and shown otherwise; tapping it opens the song picker.
     */
    FloatingActionButton fabRingtone;
    private RecyclerView recyclerView;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflates without attaching to the container; all view lookup and setup happen in
        // onViewCreated.
        return inflater.inflate(R.layout.fragment_ringtone_maker, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FrameLayout adContainer = view.findViewById(R.id.admob);
        AppUtils.loadBannerAd(activity, adContainer);
        // Seeds currentSongPath so the first updateCurrentSong call can re-bind the row that was
        // playing when this screen opened.
        Song current = PlayerPrefs.getCurrentSong(activity);
        if (current != null) {
            currentSongPath = current.path;
        }
        hideImage = view.findViewById(R.id.imgHideRingtone);
        blurImage = view.findViewById(R.id.imgBlurRingtone);
        progressBar = view.findViewById(R.id.progressBar);
        noSongText = view.findViewById(R.id.tvNoSong);
        fabRingtone = view.findViewById(R.id.fabRingtone);
        recyclerView = view.findViewById(R.id.rvRingtone);
        // The adapter is built over the still-empty songs list; rows appear once LoadSongsTask
        // fills that list and notifies the adapter.
        adapter = new SongListAdapter(activity, songs, 9);
        adapter.actionListener = this;
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(adapter);
        MiniBarFragment miniBar = new MiniBarFragment();
        // replace keeps a single MiniBarFragment in the container; the playback methods below find
        // it by scanning the child fragments.
        getChildFragmentManager().beginTransaction().replace(R.id.minibarRingtone, miniBar).commit();
        Theme selectedTheme = PlayerPrefs.getSelectedTheme(activity);
        com.bumptech.glide.request.RequestOptions options = new com.bumptech.glide.request.RequestOptions().centerCrop().placeholder(R.drawable.bg_theme_1).diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE).dontAnimate().priority(com.bumptech.glide.Priority.HIGH);
        // Loads the theme's title when it is set, otherwise its id, into the background view;
        // nothing is cached on disk, and the placeholder shows until the load completes.
        com.bumptech.glide.Glide.with(activity)
                .load(selectedTheme.title != null ? selectedTheme.title : selectedTheme.id)
                .apply(options)
                .into(blurImage);
        // Runs on the thread pool rather than the default serial executor, so it does not queue
        // behind other AsyncTasks; true requests the slide-in animation for this first load.
        new LoadSongsTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        hideImage.setOnClickListener(v -> onHideClicked(v));
        fabRingtone.setOnClickListener(v -> onFabClicked(v));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @SuppressLint("RestrictedApi")
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Hide the button while scrolling down, show it otherwise
                if (dy <= 0) {
                    fabRingtone.setVisibility(View.VISIBLE);

                } else {
                    fabRingtone.setVisibility(View.GONE);

                }
            }
        });
    }

    private void initViews(View rootView) {
        FrameLayout adContainer = rootView.findViewById(R.id.admob);
        AppUtils.loadBannerAd(activity, adContainer);
        Song current = PlayerPrefs.getCurrentSong(activity);
        if (current != null) {
            currentSongPath = current.path;
        }
        hideImage = rootView.findViewById(R.id.imgHideRingtone);
        blurImage = rootView.findViewById(R.id.imgBlurRingtone);
        progressBar = rootView.findViewById(R.id.progressBar);
        noSongText = rootView.findViewById(R.id.tvNoSong);
        fabRingtone = rootView.findViewById(R.id.fabRingtone);
        recyclerView = rootView.findViewById(R.id.rvRingtone);
        adapter = new SongListAdapter(activity, songs, 9);
        adapter.actionListener = this;
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(adapter);
        MiniBarFragment miniBar = new MiniBarFragment();
        getChildFragmentManager().beginTransaction().replace(R.id.minibarRingtone, miniBar).commit();
        Theme selectedTheme = PlayerPrefs.getSelectedTheme(activity);
        com.bumptech.glide.request.RequestOptions options = new com.bumptech.glide.request.RequestOptions().centerCrop().placeholder(R.drawable.bg_theme_1).diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE).dontAnimate().priority(com.bumptech.glide.Priority.HIGH);
        com.bumptech.glide.Glide.with(activity)
                .load(selectedTheme.title != null ? selectedTheme.title : selectedTheme.id)
                .apply(options)
                .into(blurImage);
        new LoadSongsTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Treats the hide icon as a back press, so this screen closes through the activity's normal
     * back handling.
     */
    private void onHideClicked(View view) {
        activity.onBackPressed();
    }

    private void bindListeners() {
        hideImage.setOnClickListener(v -> onHideClicked(v));
        fabRingtone.setOnClickListener(v -> onFabClicked(v));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @SuppressLint("RestrictedApi")
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Hide the button while scrolling down, show it otherwise
                if (dy <= 0) {
                    fabRingtone.setVisibility(View.VISIBLE);

                } else {
                    fabRingtone.setVisibility(View.GONE);

                }
            }
        });
    }

    /**
     * Casts the host to MainActivity, so this screen can only open the picker when hosted by that
     * activity.
     */
    private void onFabClicked(View view) {
        ((MainActivity) activity).addFragment(new PickSongFragment());
    }


    @Override
    public void onDestroy() {
        // Drops the bitmap Glide placed in the background view so the view no longer holds it once
        // the fragment is destroyed.
        if (blurImage != null) {
            blurImage.setImageBitmap(null);
        }
        super.onDestroy();
    }

    /**
     * Refreshes the mini bar, then re-binds both the previous song's row and the new current
     * song's row and scrolls to the new one. For example, moving from row 2 to row 5 notifies rows
     * 2 and 5 and scrolls to 5. currentSongPath is overwritten only after the loop, so the old
     * path is still available while matching.
     */
    public void updateCurrentSong() {
        List<Fragment> fragments = getChildFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            if (fragment != null && fragment.isAdded()) {
                if (fragment instanceof MiniBarFragment) {
                    MiniBarFragment miniBar = (MiniBarFragment) fragment;
                    miniBar.refreshSongInfo();
                }
            }
        }
        Song current = PlayerPrefs.getCurrentSong(activity);
        if (songs.size() > 0) {
            for (int i = 0; i < songs.size(); i++) {
                Song song = songs.get(i);
                String songPath = song.path;
                if (songPath.equals(currentSongPath)) {
                    adapter.notifyItemChanged(i);
                }
                if (songPath.equals(current.path)) {
                    adapter.notifyItemChanged(i);
                    // Brings the new current song's row into view.
                    recyclerView.scrollToPosition(i);
                }
            }
        }
        currentSongPath = current.path;
    }

    /**
     * Puts the mini bar into its paused display, then re-binds the current song's row so it
     * redraws. Returns early when no current song is stored, and stops at the first matching path,
     * so if a path appears twice only the earlier row is refreshed.
     */
    public void highlightPlayingSong() {
        List<Fragment> fragments = getChildFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            if (fragment != null && fragment.isAdded()) {
                if (fragment instanceof MiniBarFragment) {
                    MiniBarFragment miniBar = (MiniBarFragment) fragment;
                    miniBar.showPaused();
                }
            }
        }
        Song current = PlayerPrefs.getCurrentSong(activity);
        if (current == null) {
            return;
        }
        if (songs.size() > 0) {
            for (int i = 0; i < songs.size(); i++) {
                Song song = songs.get(i);
                String songPath = song.path;

                if (songPath.equals(current.path)) {
                    adapter.notifyItemChanged(i);
                    return;
                }
            }
        }
    }

    /**
     * Same scan as highlightPlayingSong, but the mini bar is switched to its playing display
     * before the current song's row is re-bound.
     */
    public void onPlaybackResumed() {
        List<Fragment> fragments = getChildFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            if (fragment != null && fragment.isAdded()) {
                if (fragment instanceof MiniBarFragment) {
                    MiniBarFragment miniBar = (MiniBarFragment) fragment;
                    miniBar.showPlaying();
                }
            }
        }
        Song current = PlayerPrefs.getCurrentSong(activity);
        if (current == null) {
            return;
        }
        if (songs.size() > 0) {
            for (int i = 0; i < songs.size(); i++) {
                Song song = songs.get(i);
                String songPath = song.path;
                if (songPath.equals(current.path)) {
                    adapter.notifyItemChanged(i);
                    return;
                }
            }
        }
    }

    /**
     * Same scan as highlightPlayingSong, but the mini bar is switched to its stopped display
     * before the current song's row is re-bound.
     */
    public void onProgressReset() {
        List<Fragment> fragments = getChildFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            if (fragment != null && fragment.isAdded()) {
                if (fragment instanceof MiniBarFragment) {
                    MiniBarFragment miniBar = (MiniBarFragment) fragment;
                    miniBar.showStopped();
                }
            }
        }
        Song current = PlayerPrefs.getCurrentSong(activity);
        if (current == null) {
            return;
        }
        if (songs.size() > 0) {
            for (int i = 0; i < songs.size(); i++) {
                Song song = songs.get(i);
                String songPath = song.path;

                if (songPath.equals(current.path)) {
                    adapter.notifyItemChanged(i);
                    return;
                }
            }
        }
    }

    private void reloadSongs() {
        new LoadSongsTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void updateBackground() {
        Theme selectedTheme = PlayerPrefs.getSelectedTheme(activity);
        com.bumptech.glide.request.RequestOptions options = new com.bumptech.glide.request.RequestOptions()
                .centerCrop()
                .placeholder(R.drawable.bg_theme_1)
                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE)
                .dontAnimate()
                .priority(com.bumptech.glide.Priority.HIGH);
        com.bumptech.glide.Glide.with(activity)
                .load(selectedTheme.title != null ? selectedTheme.title : selectedTheme.id)
                .apply(options)
                .into(blurImage);
    }

    private void refreshSongList() {
        new LoadSongsTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Opens the multi-selection screen with the loaded songs and does nothing while the list is
     * empty. The cast holds because songs is created as an ArrayList and never reassigned.
     */
    @Override
    public void onListLongClick() {
        if (songs != null && songs.size() > 0) {
            ((MainActivity) activity).addFragment(MultiSelectionFragment.newInstance((ArrayList<Song>) songs));
        }
    }

    /**
     * Shows the interstitial only when the current millisecond count is even: a call at a time
     * ending in 000 shows it, one ending in 001 does not.
     */
    @Override
    public void onDataChanged() {
        // Only on about every second call
        if (System.currentTimeMillis()%2==0){
            ((MainActivity) activity).showInterstitialAd();
        }
    }

    @Override
    public void onSongPlay(Song song) {

    }

    @Override
    public void onSongRemovedFromPlaylist(Song song, int position) {

    }

    /**
     * A null song only shows the failure toast. From API 23, writing the default ringtone needs
     * the write-settings grant, so the method either applies it at once and shows an interstitial,
     * or opens the system settings screen and finishes in onActivityResult, where no interstitial
     * is shown. Below API 23 it applies directly.
     */
    @Override
    public void onSongRingtoneSet(Song song) {
        if (song == null) {
            Toast.makeText(activity, activity.getString(R.string.msg_cannot_set_ringtone), Toast.LENGTH_SHORT).show();
        } else {
            // Stored before any branch, so applyRingtone sees the same song whether it runs now or
            // after the settings screen returns.
            pendingSong = song;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                boolean settingsCanWrite = Settings.System.canWrite(activity);
                if (settingsCanWrite) {
                    applyRingtone();
                    ((MainActivity) activity).showInterstitialAd();

                } else {
                    // Ask for permission to modify system settings; the ringtone is set in onActivityResult
                    Intent i = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The package URI opens this app's own write-settings page instead of the list
                    // of all apps.
                    i.setData(Uri.parse("package:" + activity.getPackageName()));
                    startActivityForResult(i, REQUEST_CODE_WRITE_SETTINGS);
                }
            } else {
                applyRingtone();
                ((MainActivity) activity).showInterstitialAd();
            }
        }

    }

    /**
     * Looks up the MediaStore id for the pending song's path, marks that row as a ringtone, then
     * points the system default ringtone at a media URI built from the same id. Any Throwable
     * along the way ends in the failure toast instead of propagating to the caller.
     */
    private void applyRingtone() {
        if (pendingSong == null) {
            Toast.makeText(activity, activity.getString(R.string.msg_cannot_set_ringtone), Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            long songId = MediaLibrary.getSongIdByPath(activity, pendingSong.path);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns._ID, songId);
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, true);
            activity
                    .getContentResolver()
                    .update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values, MediaStore.MediaColumns._ID + "=" + songId, null);
            // Appends songId as the last path segment of the external audio media URI, so an id of
            // 42 yields that URI ending in /42.
            Uri ringUri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/media"), songId);
            RingtoneManager.setActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE, ringUri);
            Toast.makeText(activity, activity.getString(R.string.msg_set_as_ring_tone_success), Toast.LENGTH_SHORT).show();
        } catch (Throwable th) {
            Toast.makeText(activity, activity.getString(R.string.msg_cannot_set_ringtone), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Decides from Settings.System.canWrite, not from resultCode, whether to apply; without the
     * grant only a toast asking to enable it is shown. pendingSong still holds the song chosen
     * before the detour.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            // Repeated version check because Settings.System.canWrite exists only from API 23.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                boolean settingsCanWrite = Settings.System.canWrite(activity);
                if (settingsCanWrite) {
                    applyRingtone();
                } else {
                    Toast.makeText(activity, activity.getString(R.string.need_enable_premission), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }


    /**
     * Non-static so it can reach the fragment's views and song list. It keeps the fragment
     * reachable until it finishes. With animateList set to true, the list animation plays
     * instead of a plain refresh.
     */
    @SuppressLint("StaticFieldLeak")
    public class LoadSongsTask extends AsyncTask<Object, Object, List<Song>> {
        /**
         * Opened in onPreExecute and closed in updateSongs, so it stays open for the whole
         * background read.
         */
        private SongDatabaseManager songLoader;
        private boolean animateList;

        public LoadSongsTask(boolean animateList) {
            this.animateList = animateList;
        }

        @Override
        protected void onPreExecute() {
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
            // Opened on the main thread before doInBackground starts, which relies on it already
            // being open.
            songLoader = new SongDatabaseManager(activity);
            songLoader.open();
        }

        @Override
        protected List<Song> doInBackground(Object[] objs) {
            // Runs on a worker thread; the returned list is passed to onPostExecute on the main
            // thread.
            return loadSongs();
        }

        @Override
        protected void onPostExecute(List<Song> result) {
            updateSongs(result);
        }

        private List<Song> loadSongs() {

            List<Song> list = songLoader.getRingtoneSongs(activity);
            return list;
        }

        /**
         * Runs on the main thread, where the adapter also reads songs, so the list is changed and
         * the adapter notified on the same thread. It clears and refills rather than reassigning
         * so every holder of the list sees the new rows.
         */
        private void updateSongs(List<Song> list) {
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            // Closed before the list is touched, since the database is not needed after the read.
            songLoader.close();
            songs.clear();
            songs.addAll(list);
            if (songs != null && songs.size() > 0) {
                // An empty result shows the no-songs text instead of an empty list.
                noSongText.setVisibility(View.GONE);
            } else {
                noSongText.setVisibility(View.VISIBLE);
            }
            // Animate the list on the first load, otherwise just refresh it
            if (animateList) {
                playListAnimation();
            } else {
                adapter.notifyDataSetChanged();
            }

        }
    }

    /**
     * Loads the slide-in layout animation and attaches it to the list, notifies the adapter of the
     * new rows, then schedules the animation for the next layout pass so the rows animate in as
     * they are laid out.
     */
    private void playListAnimation() {
        LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(activity, R.anim.layout_animation_slide_right);
        recyclerView.setLayoutAnimation(controller);
        adapter.notifyDataSetChanged();
        recyclerView.scheduleLayoutAnimation();
    }
}
