/*
 * Shows the device's artists in a list tab. After the view is created, bindViews finds the
 * progress bar, the empty-state text and the RecyclerView, attaches an ArtistAdapter built over
 * the fragment's artists list, and starts an ArtistLoadTask. The task fetches artists from
 * MediaLibrary on a worker thread. On the main thread it then refills that same list and notifies
 * the adapter, with a slide-in layout animation on the first load. Views and adapter must be set
 * before any task starts, because the task's main-thread callbacks use them.
 */
package com.bs.musicplayer.ui.theme;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bs.musicplayer.base.BaseFragment;
import com.bs.musicplayer.bean.Artist;
import com.bs.musicplayer.ui.adapter.ArtistAdapter;
import com.bs.musicplayer.util.MediaLibrary;
import com.musica.studio.music.player.mp3.R;

import java.util.ArrayList;
import java.util.List;

public final class ArtistsFragment extends BaseFragment {

    // ui components
    private ProgressBar progressBar;
    private TextView noArtistView;
    private RecyclerView artistList;

    // data
    private List<Artist> artists = new ArrayList<>();
    /**
     * Built over the artists list; loads change that list's contents and then call
     * notifyDataSetChanged, and never assign a new list object.
     */
    private ArtistAdapter adapter;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tab_artists, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
    }

    /** Ánh xạ Widget và tải danh sách Artist */
    private void bindViews(View view) {
        progressBar = view.findViewById(R.id.progressBar);
        noArtistView = view.findViewById(R.id.tvNoArtist);
        artistList = view.findViewById(R.id.rvArtist);

        adapter = new ArtistAdapter(activity, artists);
        artistList.setLayoutManager(new LinearLayoutManager(activity));
        artistList.setAdapter(adapter);

        // Only this first load animates. THREAD_POOL_EXECUTOR lets the task run alongside other
        // AsyncTasks instead of queuing on the default serial executor.
        new ArtistLoadTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** Cập nhật lại danh sách Artist */
    private void reloadArtists() {
        // Starts a load without the slide animation; reloadArtists, refreshArtists and
        // restartArtistLoad each do exactly this.
        new ArtistLoadTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** Cập nhật lại danh sách Artist */
    private void refreshArtists() {
        new ArtistLoadTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** Khởi đông lại việc lấy danh sách Artist */
    private void restartArtistLoad() {
        new ArtistLoadTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** Hiệu ứng trượt RecyclerView */
    private void playArtistAnimation() {
        // The animation is assigned, then the adapter is notified, then the animation is
        // scheduled, so the rebound rows slide in on the next layout.
        LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(activity, R.anim.layout_animation_slide_right);
        artistList.setLayoutAnimation(controller);
        adapter.notifyDataSetChanged();
        artistList.scheduleLayoutAnimation();
    }

    /** Class SD để tải danh sách Artist */
    @SuppressLint("StaticFieldLeak") public final class ArtistLoadTask extends AsyncTask<Void, Void, List<Artist>> {
        /**
         * Set when the task is built: true for the load from bindViews and false for the reload
         * methods.
         */
        private boolean animate;

        public ArtistLoadTask(boolean animate) {
            this.animate = animate;
        }

        @Override protected void onPreExecute() {
            if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
        }

        @Override protected List<Artist> doInBackground(Void... voids) {
            // Runs on a worker thread; the returned list reaches showArtists through onPostExecute
            // on the main thread.
            return loadArtists();
        }

        @Override protected void onPostExecute(List<Artist> result) {
            showArtists(result);
        }

        private List<Artist> loadArtists() {
            return MediaLibrary.getAllArtists(activity);
        }

        private void showArtists(List<Artist> list) {
            // Ẩn ProgressBar và tiến hành thêm dữ liệu mới và thông báo thay đôi
            if (progressBar != null) progressBar.setVisibility(View.GONE);
            // The list changes here on the main thread, and the adapter is notified afterwards.
            // For example, 5 shown artists and a 3-item result leave 3 rows with tvNoArtist
            // hidden; an empty result shows tvNoArtist.
            artists.clear();
            artists.addAll(list);
            if (artists == null || artists.size() <= 0) noArtistView.setVisibility(View.VISIBLE);
            else noArtistView.setVisibility(View.GONE);
            if (animate) {
                // Hiệu ứng trượt với Animation
                LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(activity, R.anim.layout_animation_slide_right);
                artistList.setLayoutAnimation(controller);
                adapter.notifyDataSetChanged();
                artistList.scheduleLayoutAnimation();
            }
            else adapter.notifyDataSetChanged();
        }
    }
}
