/*
 * Shows a two-pane multi-selection screen over a list of songs. A tap in the left adapter calls
 * select, a tap in the right adapter calls deselect, and after each tap the header count is
 * refreshed from the selection manager. The song list comes from the fragment arguments in
 * onCreate, and LoadSongsTask can replace it and rebuild the panes. The action buttons read the
 * selected items when clicked and then queue, share or delete them. Deletion goes through a
 * confirmation dialog whose OK listener runs DeleteSongsTask, which removes files, database rows
 * and playing-list entries on a worker thread and then closes the screen.
 */
package com.bs.musicplayer.ui.theme;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bs.musicplayer.base.BaseFragment;
import com.bs.musicplayer.bean.Theme;
import com.bs.musicplayer.bean.Song;
import com.bs.musicplayer.database.SongDatabaseManager;
import com.bs.musicplayer.prefs.PlayerPrefs;
import com.bs.musicplayer.selection.ItemClickListener;
import com.bs.musicplayer.selection.PlaylistSelectionAdapter;
import com.bs.musicplayer.selection.SongSelectionAdapter;
import com.bs.musicplayer.selection.SpacingItemDecoration;
import com.bs.musicplayer.service.SongService;
import com.bs.musicplayer.ui.activity.MainActivity;
import com.bs.musicplayer.util.AppUtils;
import com.bs.musicplayer.util.MediaLibrary;
import com.bs.musicplayer.util.UriUtils;
import com.musica.studio.music.player.mp3.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Multiselection fragment for entire list
 */
public class MultiSelectionFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Built from selectionBuilder. It holds the two recycler views and supplies the selected items
     * that every button and both click listeners read.
     */
    private com.yalantis.multiselection.lib.MultiSelect<Song> selectionManager;
    /**
     * Kept so that LoadSongsTask can run setupSelection again on the same builder and build a new
     * selection manager from it.
     */
    private com.yalantis.multiselection.lib.MultiSelectBuilder<Song> selectionBuilder;

    private ImageView blurImage;

    private ImageView hideButton;
    private ImageView deleteButton;
    private ImageView shareButton;
    private ImageView addQueueButton;

    private TextView  selectedCountText;
    /**
     * Shown while a load or delete task runs.
     */
    private View      progressLayout;

    private static final String BUNDLE_KEY = "KEY_BUNDLE";

    /**
     * The songs offered in the left pane. They are filled from the arguments in onCreate and
     * replaced in LoadSongsTask.onPostExecute.
     */
    private List<Song> songs = new ArrayList<>();

    /**
     * The list is stored in the arguments bundle, so it is restored together with the fragment.
     * putParcelableArrayList requires Song to be Parcelable.
     */
    public static MultiSelectionFragment newInstance(ArrayList<Song> songs) {
        MultiSelectionFragment fragment = new MultiSelectionFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList(BUNDLE_KEY, songs);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The stored list replaces whatever songs already holds. If the key is missing, the assert
        // fails when assertions are enabled; otherwise addAll throws on the null list.
        if (getArguments() != null) {
            ArrayList<Song> songs = getArguments().getParcelableArrayList(BUNDLE_KEY);
            this.songs.clear();
            assert songs != null;
            this.songs.addAll(songs);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_multi_selection, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Views must be bound before the click listeners are attached, because bindClickListeners
        // dereferences the button fields that bindViews assigns.
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
        bindClickListeners();
    }

    @SuppressLint("SetTextI18n")
    private void bindViews(View view) {
        // A banner ad is loaded into the admob container.
        FrameLayout adContainerView = view.findViewById(R.id.admob);
        AppUtils.loadBannerAd(activity, adContainerView);

        blurImage = view.findViewById(R.id.imgBlurMulti);

        hideButton = view.findViewById(R.id.imgHideMulti);

        deleteButton = view.findViewById(R.id.imgDeleteMulti);
        shareButton = view.findViewById(R.id.imgShareMulti);
        addQueueButton = view.findViewById(R.id.imgAddQueueMulti);

        selectedCountText = view.findViewById(R.id.tvNumSongSelectedMulti);
        progressLayout = view.findViewById(R.id.layoutProgress);


        // Before setupSelection adds the adapters and build is called, the builder needs the
        // context, the mount point that hosts the panes, and the sidebar width.
        com.yalantis.multiselection.lib.MultiSelectBuilder<Song> builder = new com.yalantis.multiselection.lib.MultiSelectBuilder<>(Song.class);

        builder.context = activity;

        builder.mountPoint = view.findViewById(R.id.mount_point);

        builder.sidebarWidth = 62f;

        selectionBuilder = builder;
        setupSelection(selectionBuilder);
        // The adapters must be attached before build, and the decoration needs the recyclers of
        // the manager that build returns, so these three steps must keep this order.
        selectionManager = selectionBuilder.build();
        setupRecyclerDecoration();
        // The label starts at the current selection size. It shows the "selected" string followed
        // by the count in parentheses, for example "(0)" for a fresh build.
        List<Song> selectedSongs = selectionManager.getSelectedItems();
        if (selectedSongs != null) {
            selectedCountText.setText(activity.getString(R.string.selected) + " (" + selectedSongs.size() + ")");
        }

        // A new MiniBarFragment replaces anything in minibarMulti each time the view is created.
        // The refresh and showMiniBar methods below reach it through the child fragment manager.
        MiniBarFragment miniBarFragment = new MiniBarFragment();
        getChildFragmentManager().beginTransaction().replace(R.id.minibarMulti, miniBarFragment).commit();

        Theme selectedTheme = PlayerPrefs.getSelectedTheme(activity);
        com.bumptech.glide.request.RequestOptions options = new com.bumptech.glide.request.RequestOptions()
                .centerCrop()
                .placeholder(R.drawable.bg_theme_1)
                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE)
                .dontAnimate()
                .priority(com.bumptech.glide.Priority.HIGH);
        // Glide loads the theme title when it is set and the theme id otherwise. Disk caching is
        // off, and bg_theme_1 is shown until the load finishes.
        Object model = selectedTheme.title != null ? selectedTheme.title : selectedTheme.id;
        com.bumptech.glide.Glide.with(activity)
                .load(model)
                .apply(options)
                .into(blurImage);
    }

    private void setupRecyclerDecoration() {
        // One decoration instance with _1sdp spacing is shared by both recyclers, so the left and
        // right panes get the same item spacing.
        SpacingItemDecoration spacingItemDecoration = new SpacingItemDecoration(getResources().getDimensionPixelSize(R.dimen._1sdp));
        selectionManager.getRecyclerLeft().addItemDecoration(spacingItemDecoration);
        selectionManager.getRecyclerRight().addItemDecoration(spacingItemDecoration);
    }

    private void setupSelection(com.yalantis.multiselection.lib.MultiSelectBuilder<Song> builder) {
        // The position is the tapped position in the left adapter. After select, the label is
        // rebuilt from getSelectedItems instead of being counted locally.
        ItemClickListener songClickListener = new ItemClickListener() {
            @SuppressLint("SetTextI18n")
            @Override
            public final void onItemClick(int position) {
                selectionManager.select(position);
                List<Song> selectedSongs = selectionManager.getSelectedItems();
                if (selectedSongs != null)
                    selectedCountText.setText(activity.getString(R.string.selected) + " (" + selectedSongs.size() + ")");
            }
        };
        SongSelectionAdapter songSelectionAdapter = new SongSelectionAdapter(songClickListener, activity);

        // Works like the song listener, but for the right adapter: it deselects by position and
        // then refreshes the count.
        ItemClickListener playlistClickListener = new ItemClickListener() {
            @SuppressLint("SetTextI18n")
            @Override
            public final void onItemClick(int position) {
                selectionManager.deselect(position);

                List<Song>selectedSongs = selectionManager.getSelectedItems();

                if (selectedSongs != null)
                    selectedCountText.setText(activity.getString(R.string.selected) + " (" + selectedSongs.size() + ")");
            }
        };
        PlaylistSelectionAdapter playlistSelectionAdapter = new PlaylistSelectionAdapter(playlistClickListener, activity);


        // songs must already be filled when this runs, which is why onCreate copies the arguments
        // before onViewCreated reaches setupSelection.
        songSelectionAdapter.addAll(songs);
        builder.withLeftAdapter(songSelectionAdapter).withRightAdapter(playlistSelectionAdapter);
    }

    private void bindClickListeners() {
        // All four buttons route to onClick, which chooses the action by view id.
        hideButton.setOnClickListener(this);

        deleteButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        addQueueButton.setOnClickListener(this);
    }

    @Override
    public void onDestroy() {
        if (blurImage != null) {
            // The ImageView's bitmap reference is cleared before the fragment is destroyed.
            blurImage.setImageBitmap(null);
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        // The selection is read once per click, so each action uses exactly the items selected at
        // that moment. For queue, delete and share, a null or empty selection only shows the
        // no_song_selected toast.
        List<Song> selectedSongs = selectionManager.getSelectedItems();
        switch (view.getId()) {
            case R.id.imgAddQueueMulti:
                if (selectedSongs != null && selectedSongs.size() > 0) {
                    // After the songs are queued, the screen is closed through onBackPressed.
                    MediaLibrary.addListToQueue(activity, selectedSongs);
                    activity.onBackPressed();
                } else {
                    Toast.makeText(activity, activity.getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.imgDeleteMulti:
                if (selectedSongs != null && selectedSongs.size() > 0) {
                    // Confirm to delete songs
                    final Dialog dialog = new Dialog(activity);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.dialog_delete_question);
                    TextView dialogTitle = dialog.findViewById(R.id.tvDeleteQuestion);
                    dialogTitle.setText(activity.getString(R.string.delete_list_file_question));
                    TextView btCancel = dialog.findViewById(R.id.deleteCancel);
                    TextView btOK = dialog.findViewById(R.id.deleteOK);
                    btCancel.setOnClickListener(new DeleteCancelListener(this, dialog));
                    btOK.setOnClickListener(new DeleteConfirmListener(this, selectedSongs, dialog));
                    Window window = dialog.getWindow();
                    if (window != null) {
                        // The animation style is written into the window's attributes object
                        // before show is called.
                        WindowManager.LayoutParams wlp = window.getAttributes();
                        wlp.windowAnimations = R.style.PauseDialogAnimation;
                    }
                    dialog.show();
                } else {
                    Toast.makeText(activity, activity.getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.imgShareMulti:
                if (selectedSongs != null && selectedSongs.size() > 0) {
                    shareSongs(selectedSongs);
                } else {
                    Toast.makeText(activity, activity.getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.imgHideMulti:
                // Hide closes the screen without acting on the selection.
                activity.onBackPressed();
                break;
            default:
                break;
        }
    }

    private void shareSongs(List<Song> songs) {
        // Each selected path is turned into a URI by UriUtils. One URI uses the single-file share
        // and two or more use the multi-file share; for example, three selected songs give three
        // URIs and shareAudioFiles.
        ArrayList<Uri> shareUris = new ArrayList<>();
        for (int i = 0; i < songs.size(); i++) {
            shareUris.add(UriUtils.getUriForFile(activity, new File(songs.get(i).path)));
        }
        if (shareUris.size() == 1) {
            AppUtils.shareAudioFile(activity, shareUris.get(0));
        } else {
            AppUtils.shareAudioFiles(activity, shareUris);
        }
        // The screen closes right after the share is started.
        activity.onBackPressed();
    }

    /**
     * Builds the same confirmation dialog as the delete branch of onClick, but for an explicit
     * list of songs.
     */
    private void confirmDelete(List<Song> songsToDelete) {
        // Confirm to delete song
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_delete_question);
        TextView dialogTitle = dialog.findViewById(R.id.tvDeleteQuestion);
        dialogTitle.setText(activity.getString(R.string.delete_list_file_question));
        TextView btCancel = dialog.findViewById(R.id.deleteCancel);
        TextView btOK = dialog.findViewById(R.id.deleteOK);
        btCancel.setOnClickListener(new DeleteCancelListener(this, dialog));
        btOK.setOnClickListener(new DeleteConfirmListener(this, songsToDelete, dialog));
        Window window = dialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams wlp = window.getAttributes();
            wlp.windowAnimations = R.style.PauseDialogAnimation;
        }
        dialog.show();

    }

    /**
     * Reloads the themed background with the same Glide options and title-or-id model that
     * bindViews uses.
     */
    private void refreshBackground() {
        // Set background blur
        Theme selectedTheme = PlayerPrefs.getSelectedTheme(activity);
        com.bumptech.glide.request.RequestOptions options = new com.bumptech.glide.request.RequestOptions()
                .centerCrop()
                .placeholder(R.drawable.bg_theme_1)
                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE)
                .dontAnimate()
                .priority(com.bumptech.glide.Priority.HIGH);
        Object model = selectedTheme.title != null ? selectedTheme.title : selectedTheme.id;
        com.bumptech.glide.Glide.with(activity)
                .load(model)
                .apply(options)
                .into(blurImage);
    }

    private void refreshChildren() {
        // Only child fragments that are added and are MiniBarFragment instances are asked to
        // refresh their song info; all other children are skipped.
        for (Fragment childFragment : getChildFragmentManager().getFragments()) {
            if (childFragment != null && childFragment.isAdded() && childFragment instanceof MiniBarFragment) {
                ((MiniBarFragment) childFragment).refreshSongInfo();
            }
        }
    }

    /**
     * Uses the same filter as refreshChildren and tells the mini bar to show the paused state.
     */
    private void showMiniBarPaused() {
        for (Fragment childFragment :
                getChildFragmentManager().getFragments()) {
            if (childFragment != null && childFragment.isAdded() && childFragment instanceof MiniBarFragment) {
                ((MiniBarFragment) childFragment).showPaused();
            }
        }
    }

    /**
     * Uses the same filter as refreshChildren and tells the mini bar to show the playing state.
     */
    private void showMiniBarPlaying() {
        for (Fragment childFragment : getChildFragmentManager().getFragments()) {
            if (childFragment != null && childFragment.isAdded() && childFragment instanceof MiniBarFragment) {
                ((MiniBarFragment) childFragment).showPlaying();
            }
        }
    }

    /**
     * Uses the same filter as refreshChildren and tells the mini bar to show the stopped state.
     */
    private void showMiniBarStopped() {
        for (Fragment childFragment : getChildFragmentManager().getFragments()) {
            if (childFragment != null && childFragment.isAdded() && childFragment instanceof MiniBarFragment) {
                ((MiniBarFragment) childFragment).showStopped();
            }
        }
    }

    /**
     * Reloads every song from MediaLibrary on a worker thread and rebuilds the selection panes
     * with the result. As an inner class, it reads and writes the fragment's views and fields
     * directly.
     */
    @SuppressLint("StaticFieldLeak")
    final class LoadSongsTask extends AsyncTask {

        private LoadSongsTask() {
        }

        @Override
        protected final void onPreExecute() {
            // The action buttons stay hidden until onPostExecute shows them again.
            progressLayout.setVisibility(View.VISIBLE);
            deleteButton.setVisibility(View.GONE);
            shareButton.setVisibility(View.GONE);
            addQueueButton.setVisibility(View.GONE);
        }

        /**
         * Returns the same list that doInBackground fetches.
         */
        private List<Song> loadSongs() {
            return MediaLibrary.getAllSongs(activity);
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Runs on a worker thread. The returned list reaches onPostExecute as the raw Object
            // result.
            return MediaLibrary.getAllSongs(activity);
        }

        @SuppressLint("SetTextI18n")
        private void onSongsLoaded(List<Song> songs) {
            progressLayout.setVisibility(View.GONE);
            deleteButton.setVisibility(View.VISIBLE);
            shareButton.setVisibility(View.VISIBLE);
            addQueueButton.setVisibility(View.VISIBLE);
            MultiSelectionFragment.this.songs.clear();
            MultiSelectionFragment.this.songs.addAll(songs);
            setupSelection(selectionBuilder);
            selectionManager = selectionBuilder.build();
            setupRecyclerDecoration();
            List<Song> selectedSongs = selectionManager.getSelectedItems();
            if (selectedSongs != null) {
                selectedCountText.setText(activity.getString(R.string.selected) + " (" + selectedSongs.size() + ")");
            }
        }

        @SuppressLint("SetTextI18n")
        @Override
        protected final void onPostExecute(Object result) {
            // The cast is unchecked because the task is a raw AsyncTask; doInBackground returns
            // only the getAllSongs list.
            @SuppressWarnings("unchecked")
            List<Song> songs = (List<Song>) result;
            progressLayout.setVisibility(View.GONE);
            deleteButton.setVisibility(View.VISIBLE);
            shareButton.setVisibility(View.VISIBLE);
            addQueueButton.setVisibility(View.VISIBLE);
            MultiSelectionFragment.this.songs.clear();
            MultiSelectionFragment.this.songs.addAll(songs);
            // setupSelection runs again on the same builder with the new list, and the freshly
            // built manager replaces the field. The click listeners read that field, so from here
            // on they act on the new manager.
            setupSelection(selectionBuilder);
            selectionManager = selectionBuilder.build();
            setupRecyclerDecoration();
            List<Song> selectedSongs = selectionManager.getSelectedItems();
            if (selectedSongs != null) {
                selectedCountText.setText(activity.getString(R.string.selected) + " (" + selectedSongs.size() + ")");
            }
        }
    }

    /**
     * Deletes the given songs' files and database rows on a worker thread, skipping the song
     * currently playing, and removes them from the saved playing list. It then notifies the main
     * activity and closes the screen. dbManager is opened in onPreExecute and closed in
     * onPostExecute, so doInBackground runs while the database is open.
     */
    @SuppressLint("StaticFieldLeak")
    final class DeleteSongsTask extends AsyncTask {

        private List<Song>       songsToDelete;
        private SongDatabaseManager dbManager;

        DeleteSongsTask(List<Song> songs) {
            this.songsToDelete = songs;
        }

        @Override
        protected final void onPreExecute() {
            progressLayout.setVisibility(View.VISIBLE);
            // The database is opened on the main thread before the background work starts.
            dbManager = new SongDatabaseManager(activity);
            dbManager.open();
        }

        private Void deleteSongs() {
            // Performs the same steps as doInBackground.
            Song currentSong = PlayerPrefs.getCurrentSong(activity);
            List<Song> playingList = PlayerPrefs.getPlayingList(activity);
            for (int i = 0; i < songsToDelete.size(); i++) {
                Song songToDelete = songsToDelete.get(i);
                if (currentSong == null || !songToDelete.path.equals(currentSong.path)) {
                    File fileToDelete = new File(songToDelete.path);
                    if (fileToDelete.delete()) {
                        dbManager.removeSong(songToDelete);
                    }
                    // Remove from current playing list (if in)
                    if (playingList != null && playingList.size() > 0) {
                        for (int k = 0; k < playingList.size(); k++) {
                            if (playingList.get(k).path.equals(songToDelete.path)) {
                                playingList.remove(k);
                                break;
                            }
                        }
                    }
                }
            }
            PlayerPrefs.savePlayingList(activity, playingList);
            // Update service playing list if shuffle is set
            if (PlayerPrefs.isShuffleEnabled(activity)) {
                activity.startService(new Intent(activity, SongService.class).setAction("ACTION_REFRESH_LIST_SHUFFLE"));
            }
            return null;
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // The current song and the playing list are read once before the loop, so every
            // comparison uses the same snapshot.
            Song currentSong = PlayerPrefs.getCurrentSong(activity);
            List<Song> playingList = PlayerPrefs.getPlayingList(activity);
            for (int i = 0; i < songsToDelete.size(); i++) {
                Song songToDelete = songsToDelete.get(i);
                // A song whose path equals the current song's path is skipped entirely, so its
                // file, database row and playing-list entry all stay. When no song is current,
                // every listed song is processed.
                if (currentSong == null || !songToDelete.path.equals(currentSong.path)) {
                    File fileToDelete = new File(songToDelete.path);
                    // The database row is removed only when File.delete returns true. The
                    // playing-list entry below is removed either way.
                    if (fileToDelete.delete()) {
                        dbManager.removeSong(songToDelete);
                    }
                    // Remove from current playing list (if in)
                    if (playingList != null && playingList.size() > 0) {
                        // Only the first playing-list entry with the same path is removed. For
                        // example, if that path is at indices 1 and 3, index 1 is removed and the
                        // entry that was at index 3 stays, now at index 2.
                        for (int k = 0; k < playingList.size(); k++) {
                            if (playingList.get(k).path.equals(songToDelete.path)) {
                                playingList.remove(k);
                                break;
                            }
                        }
                    }
                }
            }
            // The pruned list is saved after the loop, so all removals are written at once. Then,
            // if shuffle is enabled, SongService is started with ACTION_REFRESH_LIST_SHUFFLE.
            PlayerPrefs.savePlayingList(activity, playingList);
            // Update service playing list if shuffle is set
            if (PlayerPrefs.isShuffleEnabled(activity)) {
                // Update playing list with shuffle on
                activity.startService(new Intent(activity, SongService.class).setAction("ACTION_REFRESH_LIST_SHUFFLE"));
            }
            return null;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Back on the main thread, the progress view is hidden and the database opened in
            // onPreExecute is closed.
            progressLayout.setVisibility(View.GONE);
            dbManager.close();
            // Update service playing list if shuffle is set
            if (PlayerPrefs.isShuffleEnabled(activity)) {
                // Update playing list with shuffle on
                activity.startService(new Intent(activity, SongService.class).setAction("ACTION_REFRESH_LIST_SHUFFLE"));
            }
            // MainActivity.handler is static and may be null. When it is set, it is sent an empty
            // MSG_LIST_CHANGED message.
            if (MainActivity.handler != null) {
                MainActivity.handler.sendEmptyMessage(MainActivity.MSG_LIST_CHANGED);
            }
            Toast.makeText(activity, activity.getString(R.string.delete_successfully), Toast.LENGTH_SHORT).show();
            // The screen closes once the deletion has finished.
            activity.onBackPressed();
        }

        /**
         * Repeats the steps of onPostExecute.
         */
        private void onDeleteFinished() {
            progressLayout.setVisibility(View.GONE);
            dbManager.close();
            if (PlayerPrefs.isShuffleEnabled(activity)) {
                // Update playing list with shuffle on
                activity.startService(new Intent(activity, SongService.class).setAction("ACTION_REFRESH_LIST_SHUFFLE"));
            }
            if (MainActivity.handler != null) {
                MainActivity.handler.sendEmptyMessage(MainActivity.MSG_LIST_CHANGED);
            }
            Toast.makeText(activity, activity.getString(R.string.delete_successfully), Toast.LENGTH_SHORT).show();
            activity.onBackPressed();
        }
    }

}
