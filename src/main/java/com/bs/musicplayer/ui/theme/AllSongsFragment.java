/*
 * Shows the device's songs in a list, loaded off the main thread by LoadSongsTask and shown
 * through a SongListAdapter that shares the fragment's own songs list. Toolbar clicks open
 * multi-selection, shuffle-play every song, or open a sort popup whose choice is saved in AppPrefs
 * and then triggers a reload. Playback changes reach the list through onPlayingSongChanged,
 * scrollToPlayingSong and highlightPlayingSong, which rebind rows whose path matches the current
 * song. Setting a ringtone stores the song in pendingRingtone, may first send the user to the
 * write-settings screen, and finishes in applyRingtone once write access is granted.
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
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bs.musicplayer.base.BaseFragment;
import com.bs.musicplayer.bean.Song;
import com.bs.musicplayer.prefs.PlayerPrefs;
import com.bs.musicplayer.ui.activity.MainActivity;
import com.bs.musicplayer.ui.adapter.SongListAdapter;
import com.bs.musicplayer.util.AppPrefs;
import com.bs.musicplayer.util.MediaLibrary;
import com.musica.studio.music.player.mp3.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the sort popup's click listener and as the adapter's action listener, so the adapter
 * reports long clicks, data changes and ringtone requests back here.
 */
public final class AllSongsFragment extends BaseFragment implements PopupMenu.OnMenuItemClickListener, SongListAdapter.SongActionListener {
    /**
     * Request code that links the write-settings screen started in onSongRingtoneSet to the check
     * in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 479;
    /**
     * The adapter is given this same list instance, so LoadSongsTask refills it in place rather
     * than replacing it; the same list feeds shuffle and multi-selection.
     */
    List<Song> songs = new ArrayList<>();
    private View shuffleAllLayout;
    private ImageView sortImage;
    private ImageView checkAllImage;
    private ProgressBar progressBar;
    private TextView emptyText;
    private RecyclerView recyclerView;
    private SongListAdapter adapter;
    /**
     * Path of the row last marked as playing, so the next song change can also rebind the old row;
     * while empty, it matches no song.
     */
    private String playingSongPath = "";

    /**
     * Song waiting to become the ringtone, kept here so it survives the trip to the system
     * write-settings screen and back.
     */
    private Song pendingRingtone = null;

    @Override
    public final View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tab_songs, container, false);
    }

    @Override
    public final void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        bindClickListeners();
    }

    private void initViews(View view) {
        // Seeds playingSongPath before the first load, so the first onPlayingSongChanged can
        // rebind the row that was playing at start.
        Song currentSong = PlayerPrefs.getCurrentSong(activity);
        if (currentSong != null) {
            playingSongPath = currentSong.path;
        }

        shuffleAllLayout = view.findViewById(R.id.layoutShuffleAllSong);
        sortImage = view.findViewById(R.id.imgSortAllSong);
        checkAllImage = view.findViewById(R.id.imgCheckAllSong);
        progressBar = view.findViewById(R.id.progressBar);
        emptyText = view.findViewById(R.id.tvNoSong);
        recyclerView = view.findViewById(R.id.rvAllSong);

        // The adapter keeps a reference to songs, so later changes to that list show up only after
        // a notify call.
        adapter = new SongListAdapter(activity, songs, 0);
        adapter.actionListener = this;

        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(adapter);

        // Only this first load runs with animation; every later reload passes false.
        new LoadSongsTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void bindClickListeners() {
        checkAllImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // Opens multi-selection only when there is at least one song, so the screen never
                // opens on an empty list.
                if (songs != null && songs.size() > 0) {
                    ((MainActivity) activity).addFragment(MultiSelectionFragment.newInstance((ArrayList<Song>) songs));
                }
            }
        });

        sortImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                showSortMenu(v);
            }
        });

        shuffleAllLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // MediaLibrary.shuffleAndPlay gets a copy, so anything it does to its list leaves
                // songs, and the order the adapter shows, unchanged.
                List<Song> shuffleList = new ArrayList<>();
                shuffleList.clear();
                shuffleList.addAll(songs);
                MediaLibrary.shuffleAndPlay(activity, shuffleList);
            }
        });
    }

    /**
     * Wraps text in an HTML font tag without escaping it; for example ("Title", "#ffad00") gives
     * "<font color=#ffad00>Title</font>", which Html.fromHtml then turns into colored text.
     */
    private static String formatColoredText(String text, String color) {
        return "<font color=" + color + ">" + text + "</font>";
    }

    private void showSortMenu(View anchorView) {
        PopupMenu menu = new PopupMenu(activity, anchorView);
        menu.getMenuInflater().inflate(R.menu.menu_sort_by, menu.getMenu());

        // Force the popup's internal helper to show menu item icons
        try {
            // Searches the PopupMenu's declared fields for one named mPopup and calls its
            // setForceShowIcon(true) through reflection. If no such field exists the loop ends
            // with no change, and any failure is printed while the menu still opens without icons.
            for (Field field : menu.getClass().getDeclaredFields()) {
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(menu);
                    Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
                    Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", Boolean.TYPE);
                    setForceIcons.invoke(menuPopupHelper, true);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Recolors the menu item that matches the saved sort. Key 1 is title, 2 is artist and 3 is
        // created time, and order 1 picks the AZ item; for example key 2 with order 2 recolors
        // sort_artist_ZA. Any other key leaves every item plain.
        int sortBy = AppPrefs.getSortSongBy(activity);
        boolean az = AppPrefs.getSortSongOrder(activity) == 1;
        if (sortBy == 1) {
            String title = formatColoredText(activity.getString(R.string.title), "#ffad00");
            if (az) {
                menu.getMenu().findItem(R.id.sort_title_AZ).setTitle(Html.fromHtml(title));
            } else {
                menu.getMenu().findItem(R.id.sort_title_ZA).setTitle(Html.fromHtml(title));
            }
        } else if (sortBy == 2) {
            String artist = formatColoredText(activity.getString(R.string.artists), "#ffad00");
            if (az) {
                menu.getMenu().findItem(R.id.sort_artist_AZ).setTitle(Html.fromHtml(artist));
            } else {
                menu.getMenu().findItem(R.id.sort_artist_ZA).setTitle(Html.fromHtml(artist));
            }
        } else if (sortBy == 3) {
            String time = formatColoredText(activity.getString(R.string.created_time), "#ffad00");
            if (az) {
                menu.getMenu().findItem(R.id.sort_time_AZ).setTitle(Html.fromHtml(time));
            } else {
                menu.getMenu().findItem(R.id.sort_time_ZA).setTitle(Html.fromHtml(time));
            }
        }

        menu.setOnMenuItemClickListener(this);
        menu.show();
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        // Each case saves the sort key and order that showSortMenu reads back, then reloads
        // without animation. Unknown ids fall to default, which still returns true and so consumes
        // the click.
        switch (item.getItemId()) {
            case R.id.sort_artist_AZ:
                AppPrefs.setSortSongBy(activity, 2);
                AppPrefs.setSortSongOrder(activity, 1);
                new LoadSongsTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                return true;
            case R.id.sort_artist_ZA:
                AppPrefs.setSortSongBy(activity, 2);
                AppPrefs.setSortSongOrder(activity, 2);
                new LoadSongsTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                return true;
            case R.id.sort_time_AZ:
                AppPrefs.setSortSongBy(activity, 3);
                AppPrefs.setSortSongOrder(activity, 1);
                new LoadSongsTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                return true;
            case R.id.sort_time_ZA:
                AppPrefs.setSortSongBy(activity, 3);
                AppPrefs.setSortSongOrder(activity, 2);
                new LoadSongsTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                return true;
            case R.id.sort_title_AZ:
                AppPrefs.setSortSongBy(activity, 1);
                AppPrefs.setSortSongOrder(activity, 1);
                new LoadSongsTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                return true;
            case R.id.sort_title_ZA:
                AppPrefs.setSortSongBy(activity, 1);
                AppPrefs.setSortSongOrder(activity, 2);
                new LoadSongsTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                return true;
            default:
                return true;
        }
    }

    /**
     * Rebinds both the previous and the new playing row and scrolls to the new one. For example,
     * with the old song at index 3 and the new one at 7, rows 3 and 7 are notified and the list
     * scrolls to 7; if both paths are the same, that row is notified twice.
     */
    public final void onPlayingSongChanged() {
        Song currentSong = PlayerPrefs.getCurrentSong(activity);
        // With no current song, the method returns early and leaves playingSongPath unchanged.
        if (currentSong == null) return;
        if (songs.size() > 0) {
            for (int i = 0; i < songs.size(); i++) {
                String songPath = songs.get(i).path;
                if (songPath.equals(playingSongPath)) {
                    adapter.notifyItemChanged(i);
                }
                if (songPath.equals(currentSong.path)) {
                    adapter.notifyItemChanged(i);
                    recyclerView.scrollToPosition(i);
                }
            }
        }

        // Updated only after the loop, because the loop needs the old path to find the row that
        // stops being marked.
        playingSongPath = currentSong.path;
    }

    /**
     * Stops at the first row whose path matches, so if a path appears twice, only the earlier row
     * is rebound and scrolled to.
     */
    public final void scrollToPlayingSong() {
        Song currentSong = PlayerPrefs.getCurrentSong(activity);
        if (currentSong != null && songs.size() > 0) {
            for (int i = 0; i < songs.size(); i++) {
                if (songs.get(i).path.equals(currentSong.path)) {
                    adapter.notifyItemChanged(i);
                    recyclerView.scrollToPosition(i);
                    return;
                }
            }
        }
    }

    /**
     * Same search as scrollToPlayingSong but only rebinds the row, leaving the scroll position
     * where it is.
     */
    public final void highlightPlayingSong() {
        Song currentSong = PlayerPrefs.getCurrentSong(activity);
        if (currentSong != null && songs.size() > 0) {
            for (int i = 0; i < songs.size(); i++) {
                if (songs.get(i).path.equals(currentSong.path)) {
                    adapter.notifyItemChanged(i);
                    return;
                }
            }
        }
    }

    /**
     * The three reload helpers below are identical: each starts a fresh non-animated load.
     */
    private void reloadSongsOnStart() {
        new LoadSongsTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void reloadSongsOnResume() {
        new LoadSongsTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void reloadSongsOnRefresh() {
        new LoadSongsTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public final void onListLongClick() {
        // Same action as the check-all button: a long press on the list opens multi-selection when
        // songs is not empty.
        if (songs != null && songs.size() > 0) {
            ((MainActivity) activity).addFragment(MultiSelectionFragment.newInstance((ArrayList<Song>) songs));
        }
    }

    @Override
    public final void onSongPlay(Song song) {
    }

    @Override
    public final void onDataChanged() {
        // Tests whether the current clock milliseconds are even, so the interstitial shows on
        // roughly half of the data-change callbacks.
        if (System.currentTimeMillis() % 2 == 0) {
            ((MainActivity) activity).showInterstitialAd();
        }
    }

    @Override
    public final void onSongRingtoneSet(Song song) {
        if (song == null) {
            Toast.makeText(activity, activity.getString(R.string.msg_cannot_set_ringtone), Toast.LENGTH_SHORT).show();
        } else {
            // Stored before the permission check, so applyRingtone can find the song after
            // onActivityResult even when the settings screen is shown first.
            pendingRingtone = song;
            // From API 23, writing the default ringtone needs the write-settings grant, which the
            // app can only ask for by opening the system screen for its own package.
            if (Build.VERSION.SDK_INT >= 23) {
                if (!Settings.System.canWrite(activity)) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:" + activity.getPackageName()));
                    startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                } else {
                    applyRingtone();
                    ((MainActivity) activity).showInterstitialAd();
                }
            } else {
                applyRingtone();
                ((MainActivity) activity).showInterstitialAd();
            }
        }
    }

    private void applyRingtone() {
        if (pendingRingtone == null) {
            Toast.makeText(activity, activity.getString(R.string.msg_cannot_set_ringtone), Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            // The ringtone is set by media-store row id, so the song's path is first turned into
            // that id.
            long songId = MediaLibrary.getSongIdByPath(activity, pendingRingtone.path);
            ContentValues values = new ContentValues();
            // Sets the IS_RINGTONE flag on the audio row whose _ID equals songId, using a
            // selection string built from the numeric id.
            values.put(MediaStore.MediaColumns._ID, songId);
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, true);
            activity.getContentResolver().update(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    values,
                    MediaStore.MediaColumns._ID + "=" + songId,
                    null
            );
            // Builds the content URI of that same row and makes it the default phone ringtone.
            Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId);
            RingtoneManager.setActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE, uri);
            Toast.makeText(activity, activity.getString(R.string.msg_set_as_ring_tone_success), Toast.LENGTH_SHORT).show();
        } catch (Throwable ignored) {
            Toast.makeText(activity, activity.getString(R.string.msg_cannot_set_ringtone), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles only this fragment's request code and checks canWrite again, because returning
        // from the settings screen does not show whether access was granted; when granted, it
        // calls applyRingtone without the interstitial.
        if (requestCode == REQUEST_WRITE_SETTINGS && Build.VERSION.SDK_INT >= 23) {
            if (!Settings.System.canWrite(activity)) {
                Toast.makeText(activity, activity.getString(R.string.need_enable_premission), Toast.LENGTH_SHORT).show();
            } else {
                applyRingtone();
            }
        }
    }

    @Override
    public final void onSongRemovedFromPlaylist(Song song, int position) {
    }

    /**
     * The layout animation must be set before notifyDataSetChanged and started with
     * scheduleLayoutAnimation, so the new rows slide in as the list is rebound.
     */
    private void animateSongList() {
        LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(activity, R.anim.layout_animation_slide_right);
        recyclerView.setLayoutAnimation(controller);
        adapter.notifyDataSetChanged();
        recyclerView.scheduleLayoutAnimation();
    }

    @SuppressLint("StaticFieldLeak")
    public final class LoadSongsTask extends AsyncTask<Object, Object, List<Song>> {
        private boolean shouldAnimate;

        public LoadSongsTask(boolean animate) {
            shouldAnimate = animate;
        }

        @Override
        protected final void onPreExecute() {
            // Checks progressBar for null before showing it.
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected final List<Song> doInBackground(Object[] params) {
            // Runs off the main thread, so the media query does not block the UI; the result goes
            // to onPostExecute.
            return MediaLibrary.getAllSongs(activity);
        }

        @Override
        protected final void onPostExecute(List<Song> result) {
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            // Clears and refills the same list instance instead of assigning a new one, because
            // the adapter keeps a reference to this list.
            songs.clear();
            songs.addAll(result);

            // Shows the empty-state text only when the refreshed list has no songs.
            if (songs != null && songs.size() > 0) {
                emptyText.setVisibility(View.GONE);
            } else {
                emptyText.setVisibility(View.VISIBLE);
            }

            // Animation is used only when the task was built with true, which here is the first
            // load from initViews.
            if (shouldAnimate) {
                animateSongList();
            } else {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
