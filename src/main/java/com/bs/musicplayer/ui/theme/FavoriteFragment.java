/*
 * Shows the user's favorite songs over the selected theme background, with a mini player hosted as
 * a child fragment. A LoadSongsTask reads the favorites from SongDatabaseManager off the main
 * thread and refills the shared songs list, which backs the RecyclerView adapter. Playback
 * callbacks from outside update the child MiniBarFragment and repaint only the rows whose file
 * path matches the current song. The more button opens a bottom sheet that shuffles, plays next or
 * queues the whole list. Setting a ringtone may first send the user to the system write-settings
 * screen, and onActivityResult then resumes the work.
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
import com.musica.studio.music.player.mp3.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Also acts as the adapter's SongActionListener, so row actions such as long click, data change
 * and ringtone requests call back into this fragment.
 */
public class FavoriteFragment extends BaseFragment implements SongListAdapter.SongActionListener {

    /**
     * Request code that onActivityResult uses to recognize the return from the write-settings
     * screen. It only has to differ from this fragment's other request codes.
     */
    private static final int REQUEST_WRITE_SETTINGS = 123;

    private ImageView blurImage;
    private ImageView hideButton;
    private ImageView moreButton;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private SongListAdapter adapter;
    /**
     * Passed to the adapter at construction and afterwards only refilled in place with clear and
     * addAll, never reassigned. The object the adapter received therefore stays the one being
     * updated.
     */
    private List<Song> songs = new ArrayList<>();
    private TextView emptyText;
    /**
     * Path of the song last seen as current. updateCurrentSong uses it to repaint the row that was
     * highlighted before, then advances it to the new song.
     */
    private String currentPath = "";
    /**
     * Keeps the requested song across the round trip to the write-settings screen so that
     * applyRingtone can still find it when onActivityResult runs.
     */
    private Song ringtoneSong = null;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_favorite, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initViews(view);
        setupClickListeners();
    }

    /**
     * Views must be looked up and the adapter attached before the load task starts, because
     * onSongsLoaded writes to progressBar, emptyText and adapter when it finishes. The task runs
     * on THREAD_POOL_EXECUTOR instead of the serial default, so it is not queued behind other
     * AsyncTasks, and it animates the first fill of the list.
     */
    private void initViews(View view) {
        // Initialize ads
        FrameLayout adContainer = view.findViewById(R.id.admob);
        AppUtils.loadBannerAd(activity, adContainer);

        // The stored current song seeds currentPath, so the first updateCurrentSong can clear the
        // highlight on that row. If nothing is stored, currentPath keeps its initial value.
        Song currentSong = PlayerPrefs.getCurrentSong(activity);
        if (currentSong != null) {
            currentPath = currentSong.path;
        }

        blurImage = view.findViewById(R.id.imgBlurFavorite);
        hideButton = view.findViewById(R.id.imgHideFavorite);
        moreButton = view.findViewById(R.id.imgMoreFavorite);
        progressBar = view.findViewById(R.id.progressBar);
        emptyText = view.findViewById(R.id.tvNoSong);
        recyclerView = view.findViewById(R.id.rvFavorite);
        adapter = new SongListAdapter(activity, songs, 6);
        adapter.actionListener = this;
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(adapter);

        // The mini bar is added through the child fragment manager. The playback callbacks find it
        // again by walking getChildFragmentManager().getFragments().
        MiniBarFragment miniBarFragment = new MiniBarFragment();
        getChildFragmentManager().beginTransaction().replace(R.id.minibarFavorite, miniBarFragment).commit();

        // The theme image source is theme.title when it is non-null, otherwise theme.id.
        // bg_theme_1 shows while it loads, and disk caching is disabled, so the image is fetched
        // again on each load.
        Theme theme = PlayerPrefs.getSelectedTheme(activity);
        com.bumptech.glide.request.RequestOptions cropOption = new com.bumptech.glide.request.RequestOptions();
        cropOption = cropOption.centerCrop().placeholder(R.drawable.bg_theme_1)
                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE).dontAnimate().priority(com.bumptech.glide.Priority.HIGH);

        com.bumptech.glide.Glide.with(activity)
                .load(theme.title != null ? theme.title : theme.id)
                .apply(cropOption).into(blurImage);

        // Load favorite songs
        new LoadSongsTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Closing the screen is left to the host activity's back handling rather than removing the
     * fragment here.
     */
    private void onBackClick(View view) {
        activity.onBackPressed();
    }

    private void setupClickListeners() {
        hideButton.setOnClickListener(this::onBackClick);
        moreButton.setOnClickListener(this::onMoreClick);
    }

    /**
     * Fills the shared album bottom-sheet layout with a summary of the favorites, in the same way
     * as onMoreClick.
     */
    @SuppressLint("SetTextI18n")
    private void showAlbumSheet() {
        View v = LayoutInflater.from(activity).inflate(R.layout.dialog_bottom_sheet_album, null, false);

        com.google.android.material.bottomsheet.BottomSheetDialog dialog = new com.google.android.material.bottomsheet.BottomSheetDialog(activity, R.style.dialogBottomSheet);
        dialog.setContentView(v);
        ImageView imgArt = dialog.findViewById(R.id.imgSongDialogAlbum);
        TextView tvTitle = dialog.findViewById(R.id.tvTitleDialogAlbum);
        TextView tvArtist = dialog.findViewById(R.id.tvArtistDialogAlbum);
        View layoutShuffle = dialog.findViewById(R.id.layoutShuffleDialogAlbum);
        View layoutPlayNext = dialog.findViewById(R.id.layoutPlayNextDialogAlbum);
        View layoutQueue = dialog.findViewById(R.id.layoutQueueDialogAlbum);
        View layoutRename = dialog.findViewById(R.id.layoutRenameDialogAlbum);
        View layoutDelete = dialog.findViewById(R.id.layoutDeleteDialogAlbum);
        View layoutChangeArt = dialog.findViewById(R.id.layoutChangeAlbumArt);
        com.bumptech.glide.request.RequestOptions cropOption = new com.bumptech.glide.request.RequestOptions();
        cropOption = cropOption.centerCrop().placeholder(R.drawable.ic_album_art)
                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE).dontAnimate().priority(com.bumptech.glide.Priority.HIGH);

        // Only the first favorite supplies the artwork. When the list is empty, song stays null
        // and the default playlist image is used instead.
        Song song = songs != null && songs.size() > 0 ? songs.get(0) : null;

        assert imgArt != null;
        if (songs == null || songs.size() == 0) {
            com.bumptech.glide.Glide.with(activity)
                    .load(R.drawable.ic_playlist_default).into(imgArt);
        } else {
            // A song whose id is 0 gets its art read from the file at its path. Any other id is
            // turned into an album-art URI.
            if (song.id == 0) {
                com.bumptech.glide.Glide.with(activity)
                        .load(MediaLibrary.getEmbeddedArtwork(song.path))
                        .apply(cropOption).into(imgArt);
            } else
                com.bumptech.glide.Glide.with(activity)
                        .load(MediaLibrary.getAlbumArtUri(song.id))
                        .apply(cropOption).into(imgArt);
        }
        assert tvTitle != null;
        tvTitle.setText(activity.getString(R.string.favorite));
        assert tvArtist != null;
        // Shows the count followed by the localized word, for example "12 songs" for twelve
        // favorites.
        tvArtist.setText(songs.size() + " " + activity.getString(R.string.songs));
        assert layoutRename != null;
        // The layout also carries rename, delete and change-art rows. Hiding them leaves only
        // shuffle, play next and queue for the favorites.
        layoutRename.setVisibility(View.GONE);
        assert layoutDelete != null;
        layoutDelete.setVisibility(View.GONE);
        assert layoutChangeArt != null;
        layoutChangeArt.setVisibility(View.GONE);

        assert layoutShuffle != null;
        layoutShuffle.setOnClickListener(row -> onShuffleClick(dialog, row));
        assert layoutPlayNext != null;
        layoutPlayNext.setOnClickListener(row -> onPlayNextClick(dialog, row));
        assert layoutQueue != null;
        layoutQueue.setOnClickListener(row -> onQueueClick(dialog, row));

        dialog.show();
    }

    /**
     * Passes a new ArrayList with the current favorites to MediaLibrary. A later reload that
     * clears this.songs therefore cannot change the list already handed to playback.
     */
    private void onShuffleClick(com.google.android.material.bottomsheet.BottomSheetDialog dialog, View view) {
        List<Song> songs = new ArrayList<>();
        songs.clear();
        songs.addAll(this.songs);
        MediaLibrary.shuffleAndPlay(activity, songs);
        dialog.dismiss();
    }

    /**
     * Dismisses the sheet first, then appends a copy of all favorites to play after the current
     * song.
     */
    private void onPlayNextClick(com.google.android.material.bottomsheet.BottomSheetDialog dialog, View view) {
        dialog.dismiss();
        List<Song> songs = new ArrayList<>();
        songs.clear();
        songs.addAll(this.songs);
        MediaLibrary.addListToPlayNext(activity, songs);
    }

    /**
     * Adds a copy of all favorites to the end of the play queue, so the queue is unaffected by
     * later reloads of this list.
     */
    private void onQueueClick(com.google.android.material.bottomsheet.BottomSheetDialog dialog, View view) {
        dialog.dismiss();
        List<Song> songs = new ArrayList<>();
        songs.clear();
        songs.addAll(this.songs);
        MediaLibrary.addListToQueue(activity, songs);
    }

    /**
     * Drops the background bitmap before the fragment is destroyed so the ImageView no longer
     * holds the loaded image.
     */
    @Override
    public void onDestroy() {
        if (blurImage != null) {
            blurImage.setImageBitmap(null);
        }

        super.onDestroy();
    }

    /**
     * Called when the current song changes. It refreshes the mini bar's song info, then repaints
     * both the old row (currentPath) and the new row. Example: paths [a, b, c], currentPath b, new
     * song c gives repaints of rows 1 and 2, a scroll to row 2, and currentPath becomes c. Rows
     * with duplicate paths are all repainted.
     */
    public final void updateCurrentSong() {
        for (Fragment fragment : getChildFragmentManager().getFragments()) {
            if (fragment != null && fragment.isAdded() && fragment instanceof MiniBarFragment) {
                ((MiniBarFragment) fragment).refreshSongInfo();
            }
        }

        Song song = PlayerPrefs.getCurrentSong(activity);
        if (songs.size() > 0) {
            for (int i = 0; i < songs.size(); i++) {
                String songPath = songs.get(i).path;
                if (songPath.equals(currentPath)) {
                    adapter.notifyItemChanged(i);
                }
                if (songPath.equals(song.path)) {
                    adapter.notifyItemChanged(i);
                    recyclerView.scrollToPosition(i);
                }
            }
        }
        currentPath = song.path;
    }

    /**
     * Switches the mini bar to its paused look and repaints the row of the current song so the
     * adapter can redraw its state.
     */
    public final void highlightCurrentSong() {
        for (Fragment fragment : getChildFragmentManager().getFragments()) {
            if (fragment != null && fragment.isAdded() && fragment instanceof MiniBarFragment) {
                ((MiniBarFragment) fragment).showPaused();
            }
        }

        Song song = PlayerPrefs.getCurrentSong(activity);
        if (song != null && songs.size() > 0) {
            for (int i = 0; i < songs.size(); i++) {
                // The break stops at the first matching path, so only the first of any duplicate
                // entries is refreshed.
                if (songs.get(i).path.equals(song.path)) {
                    adapter.notifyItemChanged(i);
                    break;
                }
            }
        }
    }

    /**
     * Mirror of highlightCurrentSong for playback starting: the mini bar shows playing, and the
     * first row with the current path is repainted.
     */
    public final void onPlayStateChanged() {
        for (Fragment fragment : getChildFragmentManager().getFragments()) {
            if (fragment != null && fragment.isAdded() && fragment instanceof MiniBarFragment) {
                ((MiniBarFragment) fragment).showPlaying();
            }
        }

        Song song = PlayerPrefs.getCurrentSong(activity);
        if (song != null && songs.size() > 0) {
            for (int i = 0; i < songs.size(); i++) {
                if (songs.get(i).path.equals(song.path)) {
                    adapter.notifyItemChanged(i);
                    break;
                }
            }
        }
    }

    @Override
    public final void onSongPlay(Song song) {
    }

    /**
     * Reloads favorites with animateOnLoad false, so the list is refreshed with
     * notifyDataSetChanged instead of the slide animation.
     */
    private void reloadSongs() {
        new LoadSongsTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Puts the mini bar into its stopped state and repaints the current song's row, using the same
     * first-match search as the other playback callbacks.
     */
    public final void onProgressReset() {
        for (Fragment fragment : getChildFragmentManager().getFragments()) {
            if (fragment != null && fragment.isAdded() && fragment instanceof MiniBarFragment) {
                ((MiniBarFragment) fragment).showStopped();
            }
        }

        Song song = PlayerPrefs.getCurrentSong(activity);
        if (song != null && songs.size() > 0) {
            for (int i = 0; i < songs.size(); i++) {
                if (songs.get(i).path.equals(song.path)) {
                    adapter.notifyItemChanged(i);
                    break;
                }
            }
        }
    }

    private void reloadSongsAsync() {
        new LoadSongsTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public final void onSongRemovedFromPlaylist(Song song, int position) {
    }

    /**
     * Opens multi-selection over the favorites only when there is at least one. The cast holds
     * because songs is created as an ArrayList and only ever refilled in place.
     */
    @Override
    public final void onListLongClick() {
        if (songs != null && songs.size() > 0) {
            ((MainActivity) activity).addFragment(
                    MultiSelectionFragment.newInstance((ArrayList<Song>) songs));
        }
    }

    /**
     * Shows an interstitial only when the current millisecond count is even, which happens on
     * roughly half of the calls.
     */
    @Override
    public final void onDataChanged() {
        if (System.currentTimeMillis() % 2 == 0) {
            ((MainActivity) activity).showInterstitialAd();
        }
    }

    /**
     * From Android M on, writing the default ringtone needs the write-settings permission. Without
     * it, the system screen for this package opens and the method returns early; onActivityResult
     * later calls applyRingtone. The interstitial shows only when the ringtone is applied
     * directly.
     */
    @Override
    public final void onSongRingtoneSet(Song song) {
        if (song == null) {
            Toast.makeText(activity, activity.getString(R.string.msg_cannot_set_ringtone),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        ringtoneSong = song;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(activity)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" + activity.getPackageName()));
                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                return;
            }
        }

        applyRingtone();
        ((MainActivity) activity).showInterstitialAd();
    }

    /**
     * Resolves the song's media id from its path and flags that media row as a ringtone. It then
     * makes its content URI the default phone ringtone. Any failure along the way, including a
     * throwable from the resolver, ends in the failure toast.
     */
    private void applyRingtone() {
        if (ringtoneSong == null) {
            Toast.makeText(activity, activity.getString(R.string.msg_cannot_set_ringtone),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            long songId = MediaLibrary.getSongIdByPath(activity, ringtoneSong.path);
            ContentValues values = new ContentValues();
            // The id is written into the values and also used in the selection, so the update
            // touches only that media row.
            values.put(MediaStore.MediaColumns._ID, songId);
            values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
            activity.getContentResolver().update(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    values,
                    MediaStore.MediaColumns._ID + "=" + songId,
                    null
            );
            Uri uri = ContentUris.withAppendedId(
                    Uri.parse("content://media/external/audio/media"),
                    songId);
            RingtoneManager.setActualDefaultRingtoneUri(activity,
                    RingtoneManager.TYPE_RINGTONE, uri);

            Toast.makeText(activity, activity.getString(R.string.msg_set_as_ring_tone_success),
                    Toast.LENGTH_SHORT).show();
        } catch (Throwable e) {
            Toast.makeText(activity, activity.getString(R.string.msg_cannot_set_ringtone),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Rechecks canWrite instead of trusting resultCode, so the ringtone is applied only if the
     * permission is actually granted now.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.System.canWrite(activity)) {
                    Toast.makeText(activity,
                            activity.getString(R.string.need_enable_premission),
                            Toast.LENGTH_SHORT).show();
                } else {
                    applyRingtone();
                }
            }
        }
    }

    /**
     * Reloads the theme background with the same source choice and options as initViews, so a
     * changed theme is picked up without rebuilding the view.
     */
    private void updateBackground() {
        Theme theme = PlayerPrefs.getSelectedTheme(activity);
        com.bumptech.glide.request.RequestOptions cropOption = new com.bumptech.glide.request.RequestOptions();
        cropOption = cropOption.centerCrop().placeholder(R.drawable.bg_theme_1)
                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE).dontAnimate().priority(com.bumptech.glide.Priority.HIGH);

        com.bumptech.glide.Glide.with(activity)
                .load(theme.title != null ? theme.title : theme.id)
                .apply(cropOption).into(blurImage);
    }

    /**
     * The controller must be set and the data change posted before scheduleLayoutAnimation, so the
     * slide-right animation runs on the next layout pass over the refilled rows.
     */
    private void runLayoutAnimation() {
        LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(activity,
                R.anim.layout_animation_slide_right);
        recyclerView.setLayoutAnimation(controller);
        adapter.notifyDataSetChanged();
        recyclerView.scheduleLayoutAnimation();
    }

    /**
     * Handler for the more button. It builds the favorites bottom sheet with the first song's art,
     * the song count, and the shuffle, play next and queue rows.
     */
    private void onMoreClick(View view) {
        View v = LayoutInflater.from(activity).inflate(
                R.layout.dialog_bottom_sheet_album, null, false);

        com.google.android.material.bottomsheet.BottomSheetDialog dialog = new com.google.android.material.bottomsheet.BottomSheetDialog(activity, R.style.dialogBottomSheet);
        dialog.setContentView(v);
        ImageView imgArt = dialog.findViewById(R.id.imgSongDialogAlbum);
        TextView tvTitle = dialog.findViewById(R.id.tvTitleDialogAlbum);
        TextView tvArtist = dialog.findViewById(R.id.tvArtistDialogAlbum);
        View layoutShuffle = dialog.findViewById(R.id.layoutShuffleDialogAlbum);
        View layoutPlayNext = dialog.findViewById(R.id.layoutPlayNextDialogAlbum);
        View layoutQueue = dialog.findViewById(R.id.layoutQueueDialogAlbum);
        View layoutRename = dialog.findViewById(R.id.layoutRenameDialogAlbum);
        View layoutDelete = dialog.findViewById(R.id.layoutDeleteDialogAlbum);
        View layoutChangeArt = dialog.findViewById(R.id.layoutChangeAlbumArt);
        com.bumptech.glide.request.RequestOptions cropOption = new com.bumptech.glide.request.RequestOptions();
        cropOption = cropOption.centerCrop().placeholder(R.drawable.ic_album_art)
                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE).dontAnimate().priority(com.bumptech.glide.Priority.HIGH);
        // Artwork comes from the first favorite, or from the default playlist image when the list
        // is empty. The art lookup then branches on id 0 as in showAlbumSheet.
        Song song = songs != null && songs.size() > 0 ? songs.get(0) : null;

        assert imgArt != null;
        if (songs == null || songs.size() == 0) {
            com.bumptech.glide.Glide.with(activity)
                    .load(R.drawable.ic_playlist_default).into(imgArt);
        } else {
            if (song.id == 0) {
                com.bumptech.glide.Glide.with(activity)
                        .load(MediaLibrary.getEmbeddedArtwork(song.path))
                        .apply(cropOption).into(imgArt);
            } else
                com.bumptech.glide.Glide.with(activity)
                        .load(MediaLibrary.getAlbumArtUri(song.id))
                        .apply(cropOption).into(imgArt);
        }
        assert tvTitle != null;
        tvTitle.setText(activity.getString(R.string.favorite));
        assert tvArtist != null;
        tvArtist.setText(songs.size() + " " + activity.getString(R.string.songs));
        assert layoutRename != null;
        layoutRename.setVisibility(View.GONE);
        assert layoutDelete != null;
        layoutDelete.setVisibility(View.GONE);
        assert layoutChangeArt != null;
        layoutChangeArt.setVisibility(View.GONE);

        assert layoutShuffle != null;
        layoutShuffle.setOnClickListener(row -> onShuffleClick(dialog, row));
        assert layoutPlayNext != null;
        layoutPlayNext.setOnClickListener(row -> onPlayNextClick(dialog, row));
        assert layoutQueue != null;
        layoutQueue.setOnClickListener(row -> onQueueClick(dialog, row));

        dialog.show();
    }

    /**
     * Inner task that keeps a reference to the fragment's fields. Opening the database happens on
     * the main thread, the query runs on a worker thread, and closing plus the UI update happen
     * back on the main thread.
     */
    @SuppressLint("StaticFieldLeak")
    public final class LoadSongsTask extends AsyncTask<Object, Void, List<Song>> {

        private SongDatabaseManager loader;
        /**
         * True for the initial load, which plays the layout animation. Reloads pass false and only
         * notify the adapter.
         */
        private boolean animateOnLoad;

        public LoadSongsTask(boolean animateOnLoad) {
            this.animateOnLoad = animateOnLoad;
        }

        @Override
        protected final void onPreExecute() {
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
            // A new database manager is created and opened for each task and closed in
            // onSongsLoaded, so every run pairs one open with one close.
            loader = new SongDatabaseManager(activity);
            loader.open();
        }

        @Override
        protected final List<Song> doInBackground(Object[] params) {
            return loadSongs();
        }

        @Override
        protected final void onPostExecute(List<Song> result) {
            onSongsLoaded(result);
        }

        private List<Song> loadSongs() {
            return loader.getFavoriteSongs(activity);
        }

        private void onSongsLoaded(List<Song> result) {
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            // Closes the database before touching the list, so the manager opened in onPreExecute
            // is released once results arrive.
            loader.close();
            // The list is refilled in place on the main thread, so the adapter never sees a list
            // being changed from the worker thread.
            songs.clear();
            songs.addAll(result);
            // An empty result shows the no-song text and a non-empty one hides it, so the message
            // always matches the latest load.
            if (songs == null || songs.size() <= 0) {
                emptyText.setVisibility(View.VISIBLE);
            } else {
                emptyText.setVisibility(View.GONE);
            }
            if (animateOnLoad) {
                runLayoutAnimation();
            } else {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
