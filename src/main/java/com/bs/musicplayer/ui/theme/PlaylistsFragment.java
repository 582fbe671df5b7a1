/*
 * Shows the saved playlists and lets the user create new ones. bindViews looks up the views,
 * attaches a PlaylistAdapter over the fragment's playlists list, starts an animated
 * PlaylistLoadTask, and wires the create row to a name dialog. The task reads playlists through
 * MediaLibrary on a worker thread. On the main thread it then refills the shared list, updates the
 * empty text and the count label, and notifies the adapter. Creating a playlist goes through
 * MediaLibrary.createPlaylist; on success the fragment sends MSG_PLAYLIST_CHANGED to
 * MainActivity's handler and does not reload its own list.
 */
package com.bs.musicplayer.ui.theme;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bs.musicplayer.base.BaseFragment;
import com.bs.musicplayer.bean.Playlist;
import com.bs.musicplayer.ui.activity.MainActivity;
import com.bs.musicplayer.ui.adapter.PlaylistAdapter;
import com.bs.musicplayer.util.AppUtils;
import com.bs.musicplayer.util.KeyboardUtils;
import com.bs.musicplayer.util.MediaLibrary;
import com.musica.studio.music.player.mp3.R;

import java.util.ArrayList;
import java.util.List;

public final class PlaylistsFragment extends BaseFragment {

    // ui components
    private ProgressBar progressBar;
    private TextView noPlaylistView;
    private TextView playlistCountView;
    /**
     * Tapping this row opens the create-playlist dialog built in bindViews.
     */
    private View createPlaylistView;
    private RecyclerView playlistList;

    // data
    private List<Playlist> playlists = new ArrayList<>();
    /**
     * Built over the playlists list; loads clear and refill that list and then notify, and never
     * assign a new list object.
     */
    private PlaylistAdapter adapter;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tab_playlists, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
    }

    /** Ánh xạ Widget và tải danh sách Playlist */
    private void bindViews(View view) {
        progressBar = view.findViewById(R.id.progressBar);
        noPlaylistView = view.findViewById(R.id.tvNoPlaylist);
        playlistCountView = view.findViewById(R.id.tvNumOfPlaylist);
        createPlaylistView = view.findViewById(R.id.layoutCreatePlaylist);
        playlistList = view.findViewById(R.id.rvPlaylist);

        adapter = new PlaylistAdapter(activity, playlists);
        playlistList.setLayoutManager(new LinearLayoutManager(activity));
        playlistList.setAdapter(adapter);

        // Only this first load animates. Running on the thread-pool executor keeps it from waiting
        // on other AsyncTasks.
        new PlaylistLoadTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // A fresh dialog is built on every tap, so no typed text carries over from an earlier
        // attempt. The steps match showRenameDialog.
        createPlaylistView.setOnClickListener(v -> {
            Dialog renameDialog = new Dialog(activity);
            renameDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            renameDialog.setContentView(R.layout.dialog_rename);
            // Tapping outside leaves the dialog open. The cancel button, a creation error or a
            // successful create closes it.
            renameDialog.setCanceledOnTouchOutside(false);
            EditText renameInput = renameDialog.findViewById(R.id.edtRename);
            // Typed text passes through AppUtils.pathFilter before it reaches the field.
            renameInput.setFilters(new InputFilter[]{AppUtils.pathFilter});
            TextView titleView = renameDialog.findViewById(R.id.tvRename);
            // The rename layout is reused, so its title is switched to the create-new text.
            titleView.setText(activity.getString(R.string.create_new));
            TextView yesButton = renameDialog.findViewById(R.id.tvRenameOk);
            TextView noButton = renameDialog.findViewById(R.id.tvRenameCancel);
            noButton.setOnClickListener(cancelView -> renameDialog.dismiss());
            yesButton.setOnClickListener(okView -> {
                // Leading and trailing spaces are trimmed first. "  Rock " becomes "Rock". "   "
                // becomes empty, which shows the blank-name toast and keeps the dialog open.
                String playlistName = renameInput.getText().toString().trim();
                if (renameInput.getText() == null || playlistName.isEmpty()) {
                    Toast.makeText(activity, activity.getString(R.string.name_cannot_blank), Toast.LENGTH_SHORT).show();
                    return;
                }
                // The limit applies to the trimmed name: 100 characters pass, while 101 are
                // rejected and the dialog stays open.
                if (playlistName.length() > 100) {
                    Toast.makeText(activity, activity.getString(R.string.file_name_too_long), Toast.LENGTH_SHORT).show();
                    return;
                }
                // createPlaylist reports its outcome as a string. The two sentinel values below
                // are failures, and any other value counts as success.
                String result = MediaLibrary.createPlaylist(activity, playlistName);
                switch (result) {
                    case "PLAYLIST_CREATE_ERROR":
                        renameDialog.dismiss();
                        Toast.makeText(activity, activity.getString(R.string.error), Toast.LENGTH_SHORT).show();
                        break;
                    // The dialog stays open so a different name can be entered.
                    case "PLAYLIST_EXISTS":
                        Toast.makeText(activity, activity.getString(R.string.playlist_exits), Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        // Closes the dialog and hides the soft keyboard tied to the input field
                        // before the change message is sent.
                        renameDialog.dismiss();
                        KeyboardUtils.hideKeyboard(activity, renameInput);
                        // MSG_PLAYLIST_CHANGED is sent only when MainActivity has set its handler. Otherwise
                        // nothing is sent.
                        if (MainActivity.handler != null) MainActivity.handler.sendEmptyMessage(MainActivity.MSG_PLAYLIST_CHANGED);
                        Toast.makeText(activity, activity.getString(R.string.create_playlist_succses), Toast.LENGTH_SHORT).show();
                        break;
                }
            });
            Window dialogWindow = renameDialog.getWindow();
            // Set before show, so the custom window animation applies when the dialog opens.
            if (dialogWindow != null) dialogWindow.getAttributes().windowAnimations = R.style.PauseDialogAnimation;
            renameDialog.show();
        });
    }

    /** Hiển thị Dialog để tạo Playlist mới */
    private void showRenameDialog() {
        // Builds the same create dialog as the click handler in bindViews: the name is trimmed,
        // checked for blank and for more than 100 characters, passed to createPlaylist, and then
        // the result switch runs.
        Dialog renameDialog = new Dialog(activity);
        renameDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        renameDialog.setContentView(R.layout.dialog_rename);
        renameDialog.setCanceledOnTouchOutside(false);
        EditText renameInput = renameDialog.findViewById(R.id.edtRename);
        renameInput.setFilters(new InputFilter[]{AppUtils.pathFilter});
        TextView titleView = renameDialog.findViewById(R.id.tvRename);
        titleView.setText(activity.getString(R.string.create_new));
        TextView yesButton = renameDialog.findViewById(R.id.tvRenameOk);
        TextView noButton = renameDialog.findViewById(R.id.tvRenameCancel);
        noButton.setOnClickListener(cancelView -> renameDialog.dismiss());
        yesButton.setOnClickListener(okView -> {
            String playlistName = renameInput.getText().toString().trim();
            if (renameInput.getText() == null || playlistName.isEmpty()) {
                Toast.makeText(activity, activity.getString(R.string.name_cannot_blank), Toast.LENGTH_SHORT).show();
                return;
            }
            if (playlistName.length() > 100) {
                Toast.makeText(activity, activity.getString(R.string.file_name_too_long), Toast.LENGTH_SHORT).show();
                return;
            }
            String result = MediaLibrary.createPlaylist(activity, playlistName);
            switch (result) {
                case "PLAYLIST_CREATE_ERROR":
                    renameDialog.dismiss();
                    Toast.makeText(activity, activity.getString(R.string.error), Toast.LENGTH_SHORT).show();
                    break;
                case "PLAYLIST_EXISTS":
                    Toast.makeText(activity, activity.getString(R.string.playlist_exits), Toast.LENGTH_SHORT).show();
                    break;
                default:
                    renameDialog.dismiss();
                    KeyboardUtils.hideKeyboard(activity, renameInput);
                    if (MainActivity.handler != null) MainActivity.handler.sendEmptyMessage(MainActivity.MSG_PLAYLIST_CHANGED);
                    Toast.makeText(activity, activity.getString(R.string.create_playlist_succses), Toast.LENGTH_SHORT).show();
                    break;
            }
        });
        Window dialogWindow = renameDialog.getWindow();
        if (dialogWindow != null) dialogWindow.getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        renameDialog.show();
    }

    /** Cập nhật lại danh sách Playlist */
    private void reloadPlaylists() {
        // Reloads without animation; refreshPlaylists and restartPlaylistLoad start the same task
        // in the same way.
        new PlaylistLoadTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** Cập nhật lại danh sách Playlist */
    private void refreshPlaylists() {
        new PlaylistLoadTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** Khởi đông lại việc lấy danh sách Playlist */
    private void restartPlaylistLoad() {
        new PlaylistLoadTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** Hiệu ứng trượt RecyclerView */
    private void playPlaylistAnimation() {
        // The animation is set, the adapter is notified, and then the animation is scheduled, so
        // the new rows slide in.
        LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(activity, R.anim.layout_animation_slide_right);
        playlistList.setLayoutAnimation(controller);
        adapter.notifyDataSetChanged();
        playlistList.scheduleLayoutAnimation();
    }

    /** Class SD để tải danh sách Playlist */
    @SuppressLint("StaticFieldLeak") public final class PlaylistLoadTask extends AsyncTask<Void, Void, List<Playlist>> {
        /**
         * True only for the task started from bindViews; it decides whether showPlaylists plays
         * the slide animation.
         */
        private boolean animate;

        public PlaylistLoadTask(boolean animate) {
            this.animate = animate;
        }

        @Override protected void onPreExecute() {
            if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
        }

        /**
         * Runs on a worker thread; the result reaches showPlaylists through onPostExecute on the
         * main thread.
         */
        @Override protected List<Playlist> doInBackground(Void... voids) {
            return loadPlaylists();
        }

        @Override protected void onPostExecute(List<Playlist> result) {
            showPlaylists(result);
        }

        private List<Playlist> loadPlaylists() {
            return MediaLibrary.getAllPlaylists(activity);
        }

        @SuppressLint("SetTextI18n") private void showPlaylists(List<Playlist> list) {
            // Ẩn ProgressBar và tiến hành thêm dữ liệu mới và thông báo thay đôi
            if (progressBar != null) progressBar.setVisibility(View.GONE);
            playlists.clear();
            // The list is replaced on the main thread. An empty result shows tvNoPlaylist, and any
            // other size hides it.
            playlists.addAll(list);
            if (playlists == null || playlists.size() <= 0) noPlaylistView.setVisibility(View.VISIBLE);
            else noPlaylistView.setVisibility(View.GONE);
            if (playlistCountView != null) {
                // The label is the count, two spaces, then the playlists string. For example, 3
                // playlists give "3  " followed by that text, and an empty result starts with 0.
                playlistCountView.setText(playlists.size() + "  " + activity.getString(R.string.playlists));
                // Turns off all-caps so the label appears exactly as built.
                playlistCountView.setAllCaps(false);
            }
            if (animate) {
                // Hiệu ứng trượt với Animation
                LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(activity, R.anim.layout_animation_slide_right);
                playlistList.setLayoutAnimation(controller);
                // The adapter is notified first and the animation is scheduled after, so the
                // animation runs on the new rows.
                adapter.notifyDataSetChanged();
                playlistList.scheduleLayoutAnimation();
            }
            else adapter.notifyDataSetChanged();
        }
    }
}
