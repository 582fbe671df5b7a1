/*
 * Shows the device's music genres in a two-column grid, with a banner ad, a child mini player bar
 * and a background image taken from the selected theme. onViewCreated finds the views, builds the
 * adapter over the shared genres list, commits the mini bar and then starts GenresLoadTask. The
 * task fetches the genres on a worker thread and, back on the main thread, refills that same list
 * and redraws the grid. The more button collects the songs of whatever genres are loaded at tap
 * time into a bottom sheet. The mini bar helpers walk the child fragments to pass playback state
 * on to the mini bar.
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bs.musicplayer.base.BaseFragment;
import com.bs.musicplayer.bean.Genres;
import com.bs.musicplayer.bean.Theme;
import com.bs.musicplayer.bean.Song;
import com.bs.musicplayer.prefs.PlayerPrefs;
import com.bs.musicplayer.ui.adapter.GenresAdapter;
import com.bs.musicplayer.util.AppUtils;
import com.bs.musicplayer.util.MediaLibrary;
import com.musica.studio.music.player.mp3.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Relies on the activity field from BaseFragment for every context-dependent call, so the views
 * are wired only after super.onViewCreated has run.
 */
public final class GenresFragment extends BaseFragment {
    private GenresAdapter adapter;
    /**
     * This one instance is handed to GenresAdapter and read by onMoreClick; applyGenres refills it
     * with clear and addAll instead of assigning a new list.
     */
    private List<Genres> genres = new ArrayList<>();
    private ImageView blurImage, hideButton, moreButton;
    private ProgressBar progressBar;
    private TextView noGenresText;
    private RecyclerView recyclerView;

    @Override
    public final View onCreateView(@NonNull LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        return layoutInflater.inflate(R.layout.fragment_genres, viewGroup, false);
    }

    @Override
    public final void onViewCreated(@NonNull View view, @Nullable Bundle bundle) {

        super.onViewCreated(view, bundle);

        FrameLayout adContainer = view.findViewById(R.id.admob);

        // The banner ad goes into the admob frame before the grid is set up.
        AppUtils.loadBannerAd(activity, adContainer);

        blurImage = view.findViewById(R.id.imgBlurGenres);
        hideButton = view.findViewById(R.id.imgHideGenres);
        moreButton = view.findViewById(R.id.imgMoreGenres);

        progressBar = view.findViewById(R.id.progressBar);
        noGenresText = view.findViewById(R.id.tvNoGenres);

        recyclerView = view.findViewById(R.id.rvGenres);

        // The list is still empty here, so the grid shows nothing until the load task's
        // onPostExecute fills it.
        adapter = new GenresAdapter(activity, genres);

        // The grid has two spans, scrolls vertically and is not laid out in reverse.
        recyclerView.setLayoutManager(new GridLayoutManager(activity, 2, GridLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);

        MiniBarFragment miniBarFragment = new MiniBarFragment();
        // replace removes any fragment already in minibarGenres before adding the new one. commit
        // is asynchronous, so the mini bar helpers only find this fragment once the transaction
        // has run.
        getChildFragmentManager().beginTransaction().replace(R.id.minibarGenres, miniBarFragment).commit();

        Theme theme = PlayerPrefs.getSelectedTheme(activity);
        // The options center-crop the image and show bg_theme_1 until the load completes. They
        // skip the disk cache, disable the transition animation and ask for high priority.
        com.bumptech.glide.request.RequestOptions requestOptions = new com.bumptech.glide.request.RequestOptions().centerCrop().placeholder(R.drawable.bg_theme_1)
                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE).dontAnimate().priority(com.bumptech.glide.Priority.HIGH);
        com.bumptech.glide.Glide.with(activity)
                .load(theme.title != null ? theme.title : theme.id)
                .apply(requestOptions).into(blurImage);

        // THREAD_POOL_EXECUTOR lets this load run in parallel instead of waiting behind other
        // AsyncTasks on the default serial executor.
        new GenresLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        hideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // The hide button behaves exactly like the system back key.
                activity.onBackPressed();
            }
        });
        moreButton.setOnClickListener(this::onMoreClick);
    }

    /**
     * Opens the album sheet for the songs of all listed genres, as FavoriteFragment's more button
     * does for its list: shuffle, play next or queue them.
     */
    private void onMoreClick(View view) {
        // The songs are gathered at tap time from the genres loaded so far, and genres with null
        // songs are skipped. If the load has not finished, the list is empty and the count reads
        // 0. With genres of 3 and 5 songs, the subtitle becomes "8 " followed by the songs string.
        List<Song> songs = new ArrayList<>();
        for (Genres g : genres) if (g.songs != null) songs.addAll(g.songs);
        com.google.android.material.bottomsheet.BottomSheetDialog dialog = new com.google.android.material.bottomsheet.BottomSheetDialog(activity, R.style.dialogBottomSheet);
        dialog.setContentView(R.layout.dialog_bottom_sheet_album);
        ((ImageView) dialog.findViewById(R.id.imgSongDialogAlbum)).setImageResource(R.drawable.ic_playlist_default);
        ((TextView) dialog.findViewById(R.id.tvTitleDialogAlbum)).setText(R.string.library_genres);
        ((TextView) dialog.findViewById(R.id.tvArtistDialogAlbum)).setText(songs.size() + " " + activity.getString(R.string.songs));
        // The rename, delete and change-art rows are hidden, which leaves only the shuffle, play
        // next and queue actions for this combined list.
        dialog.findViewById(R.id.layoutRenameDialogAlbum).setVisibility(View.GONE);
        dialog.findViewById(R.id.layoutDeleteDialogAlbum).setVisibility(View.GONE);
        dialog.findViewById(R.id.layoutChangeAlbumArt).setVisibility(View.GONE);
        // Each action dismisses the sheet first and then passes the same collected list to
        // MediaLibrary.
        dialog.findViewById(R.id.layoutShuffleDialogAlbum).setOnClickListener(v -> { dialog.dismiss(); MediaLibrary.shuffleAndPlay(activity, songs); });
        dialog.findViewById(R.id.layoutPlayNextDialogAlbum).setOnClickListener(v -> { dialog.dismiss(); MediaLibrary.addListToPlayNext(activity, songs); });
        dialog.findViewById(R.id.layoutQueueDialogAlbum).setOnClickListener(v -> { dialog.dismiss(); MediaLibrary.addListToQueue(activity, songs); });
        dialog.show();
    }

    /**
     * Repeats the setup done in onViewCreated, including the ad, the adapter, a new mini bar
     * commit, the background load and another GenresLoadTask. It sets no click listeners.
     */
    private void initViews(View rootView) {

        FrameLayout adContainer = rootView.findViewById(R.id.admob);

        AppUtils.loadBannerAd(activity, adContainer);

        blurImage = rootView.findViewById(R.id.imgBlurGenres);
        hideButton = rootView.findViewById(R.id.imgHideGenres);
        moreButton = rootView.findViewById(R.id.imgMoreGenres);

        progressBar = rootView.findViewById(R.id.progressBar);
        noGenresText = rootView.findViewById(R.id.tvNoGenres);

        recyclerView = rootView.findViewById(R.id.rvGenres);

        adapter = new GenresAdapter(activity, genres);

        recyclerView.setLayoutManager(new GridLayoutManager(activity, 2, GridLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);

        MiniBarFragment miniBarFragment = new MiniBarFragment();
        getChildFragmentManager().beginTransaction().replace(R.id.minibarGenres, miniBarFragment).commit();

        Theme theme = PlayerPrefs.getSelectedTheme(activity);
        com.bumptech.glide.request.RequestOptions requestOptions = new com.bumptech.glide.request.RequestOptions().centerCrop().placeholder(R.drawable.bg_theme_1)
                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE).dontAnimate().priority(com.bumptech.glide.Priority.HIGH);
        com.bumptech.glide.Glide.with(activity)
                .load(theme.title != null ? theme.title : theme.id)
                .apply(requestOptions).into(blurImage);

        new GenresLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Sets only the hide button's listener; the more button is not wired here.
     */
    private void setupClickListener() {
        hideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                activity.onBackPressed();
            }
        });
    }

    @Override
    public final void onDestroy() {
        // Clearing the bitmap makes the ImageView drop the image it holds. The null check covers a
        // fragment destroyed before onViewCreated assigned the view.
        if (blurImage != null) {
            blurImage.setImageBitmap(null);
        }
        super.onDestroy();
    }

    /**
     * Uses the same Glide options and model choice as onViewCreated: the title, otherwise the id.
     */
    private void loadBlurBackground() {
        Theme theme = PlayerPrefs.getSelectedTheme(activity);
        com.bumptech.glide.request.RequestOptions requestOptions = new com.bumptech.glide.request.RequestOptions().centerCrop().placeholder(R.drawable.bg_theme_1)
                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE).dontAnimate().priority(com.bumptech.glide.Priority.HIGH);
        com.bumptech.glide.Glide.with(activity)
                .load(theme.title != null ? theme.title : theme.id)
                .apply(requestOptions).into(blurImage);
    }

    /**
     * The nested do-while loops skip null children, children that are not added, and anything that
     * is not a MiniBarFragment. Every match gets refresh, and the method returns once the iterator
     * runs out.
     */
    private void refreshMiniBar() {
        Iterator<Fragment> iterator = getChildFragmentManager().getFragments().iterator();

        while (true) {
            Fragment fragment;
            do {
                do {
                    do {
                        if (!iterator.hasNext()) {
                            return;
                        }

                        fragment = iterator.next();
                    } while (fragment == null);
                } while (!fragment.isAdded());
            } while (!(fragment instanceof MiniBarFragment));

            ((MiniBarFragment) fragment).refresh();
        }
    }

    /**
     * Uses the same child walk as refreshMiniBar, but calls showPaused on each added
     * MiniBarFragment.
     */
    private void showMiniBarPaused() {
        Iterator<Fragment> iterator = getChildFragmentManager().getFragments().iterator();

        while (true) {
            Fragment fragment;
            do {
                do {
                    do {
                        if (!iterator.hasNext()) {
                            return;
                        }

                        fragment = iterator.next();
                    } while (fragment == null);
                } while (!fragment.isAdded());
            } while (!(fragment instanceof MiniBarFragment));

            ((MiniBarFragment) fragment).showPaused();
        }
    }

    /**
     * Uses the same child walk as refreshMiniBar, but calls showPlaying on each added
     * MiniBarFragment.
     */
    private void showMiniBarPlaying() {
        Iterator<Fragment> iterator = getChildFragmentManager().getFragments().iterator();

        while (true) {
            Fragment fragment;
            do {
                do {
                    do {
                        if (!iterator.hasNext()) {
                            return;
                        }

                        fragment = iterator.next();
                    } while (fragment == null);
                } while (!fragment.isAdded());
            } while (!(fragment instanceof MiniBarFragment));

            ((MiniBarFragment) fragment).showPlaying();
        }
    }

    /**
     * Uses the same child walk as refreshMiniBar, but calls showStopped on each added
     * MiniBarFragment.
     */
    private void showMiniBarStopped() {
        Iterator<Fragment> iterator = getChildFragmentManager().getFragments().iterator();

        while (true) {
            Fragment fragment;
            do {
                do {
                    do {
                        if (!iterator.hasNext()) {
                            return;
                        }

                        fragment = iterator.next();
                    } while (fragment == null);
                } while (!fragment.isAdded());
            } while (!(fragment instanceof MiniBarFragment));

            ((MiniBarFragment) fragment).showStopped();
        }
    }

    // Loads the genres off the main thread and shows them in the list.
    @SuppressLint("StaticFieldLeak")
    final class GenresLoadTask extends AsyncTask<Void, Void, List<Genres>> {

        /**
         * Starts true; applyGenres uses it to choose between the slide-in layout animation and a
         * plain notifyDataSetChanged.
         */
        private boolean playAnimation = true;

        @Override
        protected final List<Genres> doInBackground(Void... voidArr) {
            // Runs on the pool thread, so MediaLibrary.getAllGenres is called with the activity
            // off the main thread.
            return loadGenres();
        }

        @Override
        protected final void onPreExecute() {
            // Runs on the main thread before the background work starts. The null check covers a
            // task started before the view was found.
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected final void onPostExecute(List<Genres> list) {
            // onPostExecute runs on the main thread, so applyGenres may update views directly.
            applyGenres(list);
        }

        private List<Genres> loadGenres() {
            return MediaLibrary.getAllGenres(activity);
        }

        private void applyGenres(final List<Genres> genresList) {
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }

            // The list is refilled in place, so the adapter and onMoreClick keep seeing the same
            // instance, now holding the new genres.
            genres.clear();
            genres.addAll(genresList);

            // An empty result shows the "no genres" text; one or more genres hide it.
            if (genres != null && genres.size() > 0) {
                noGenresText.setVisibility(View.GONE);
            } else {
                noGenresText.setVisibility(View.VISIBLE);
            }

            // Both branches notify the adapter; the animation branch also sets up and schedules
            // the layout animation around that notify.
            if (playAnimation) {
                playLayoutAnimation();
            } else {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void playLayoutAnimation() {
        // The layout animation is set before notifyDataSetChanged and scheduled after it. The
        // grid's next layout then plays the slide-right animation on the newly bound items.
        LayoutAnimationController controller = AnimationUtils
                .loadLayoutAnimation(activity, R.anim.layout_animation_slide_right);
        recyclerView.setLayoutAnimation(controller);
        adapter.notifyDataSetChanged();
        recyclerView.scheduleLayoutAnimation();
    }
}
