/*
 * Lists folders found by scanning external storage, in a list tab. bindViews looks up the progress
 * bar, the empty-state text and the RecyclerView, attaches a FolderAdapter over the fragment's
 * folders list, and starts an animated FolderLoadTask. The task runs MediaLibrary.scanFolders from
 * the external storage root on a worker thread. On the main thread it then replaces the contents
 * of that same list and notifies the adapter. Views and adapter have to be bound before a task
 * starts, because the task's main-thread callbacks touch them.
 */
package com.bs.musicplayer.ui.theme;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bs.musicplayer.base.BaseFragment;
import com.bs.musicplayer.bean.Folder;
import com.bs.musicplayer.ui.adapter.FolderAdapter;
import com.bs.musicplayer.util.MediaLibrary;
import com.musica.studio.music.player.mp3.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class FoldersFragment extends BaseFragment {

    // ui components
    private ProgressBar progressBar;
    private TextView noFolderView;
    private RecyclerView folderList;

    // data
    private List<Folder> folders = new ArrayList<>();
    /**
     * Built over the folders list; each load clears and refills that list, then notifies, and
     * never swaps in a new list object.
     */
    private FolderAdapter adapter;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tab_folders, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
    }

    /** Ánh xạ Widget và tải danh sách Folder */
    private void bindViews(View view) {
        progressBar = view.findViewById(R.id.progressBar);
        noFolderView = view.findViewById(R.id.tvNoFolder);
        folderList = view.findViewById(R.id.rvFolder);

        adapter = new FolderAdapter(activity, folders);
        folderList.setLayoutManager(new LinearLayoutManager(activity));
        folderList.setAdapter(adapter);

        // This first load is animated. It runs on the thread-pool executor, so it is not queued
        // behind other AsyncTasks on the serial default.
        new FolderLoadTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** Cập nhật lại danh sách Folder */
    private void reloadFolders() {
        // Runs a load without animation, so showFolders only calls notifyDataSetChanged.
        new FolderLoadTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** Hiệu ứng trượt RecyclerView */
    private void playFolderAnimation() {
        // The animation is set before the adapter is notified and then scheduled, so the freshly
        // bound rows slide in on the next layout pass.
        LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(activity, R.anim.layout_animation_slide_right);
        folderList.setLayoutAnimation(controller);
        adapter.notifyDataSetChanged();
        folderList.scheduleLayoutAnimation();
    }

    /** Class SD để tải danh sách Folder */
    @SuppressLint("StaticFieldLeak") public final class FolderLoadTask extends AsyncTask<Void, Void, List<Folder>> {
        /**
         * True only for the load started from bindViews.
         */
        private boolean animate;

        public FolderLoadTask(boolean animate) {
            this.animate = animate;
        }

        @Override protected void onPreExecute() {
            // Runs on the main thread before the scan begins.
            if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
        }

        @Override protected List<Folder> doInBackground(Void... voids) {
            return loadFolders();
        }

        @Override protected void onPostExecute(List<Folder> result) {
            showFolders(result);
        }

        /**
         * Runs on the worker thread. scanFolders adds its results to the list passed in, and
         * that list is returned even if nothing was added.
         */
        private List<Folder> loadFolders() {
            // Quét các thư mục bắt đầu từ bộ nhớ ngoài
            FragmentActivity context = activity;
            // The scan root is the primary external storage directory reported by Environment.
            String rootPath = Environment.getExternalStorageDirectory().toString();
            File root = new File(rootPath);
            ArrayList<Folder> list = new ArrayList<>();
            MediaLibrary.scanFolders(context, root, list);
            return list;
        }

        private void showFolders(List<Folder> list) {
            // Ẩn ProgressBar và tiến hành thêm dữ liệu mới và thông báo thay đôi
            if (progressBar != null) progressBar.setVisibility(View.GONE);
            folders.clear();
            // Changed on the main thread after the scan finishes. With 4 folders shown and 7
            // found, the list ends with the 7 new entries and tvNoFolder hidden; with none found,
            // tvNoFolder is shown over an empty list.
            folders.addAll(list);
            if (folders == null || folders.size() <= 0) noFolderView.setVisibility(View.VISIBLE);
            else noFolderView.setVisibility(View.GONE);
            if (animate) {
                // Hiệu ứng trượt với Animation
                LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(activity, R.anim.layout_animation_slide_right);
                folderList.setLayoutAnimation(controller);
                // The adapter is notified before the animation is scheduled, so the animation
                // applies to the new rows.
                adapter.notifyDataSetChanged();
                folderList.scheduleLayoutAnimation();
            }
            else adapter.notifyDataSetChanged();
        }
    }
}
