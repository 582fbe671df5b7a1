/*
 * Shows the device's albums in a two-column staggered grid and lets the user replace an album's
 * cover with an image picked from the gallery. When the view is created, initViews gives the
 * adapter the fragment's own albums list and starts LoadAlbumsTask. That task queries MediaLibrary
 * on a pool thread, then on the main thread refills the same list in place and notifies the
 * adapter. Tapping an album stores its id and opens the image picker. onActivityResult then turns
 * the picked image into a file path, scales it to the screen width and saves it as that album's
 * art, after which it notifies the main activity's handler and SongService.
 */
package com.bs.musicplayer.ui.theme;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.bs.musicplayer.base.BaseFragment;
import com.bs.musicplayer.bean.Album;
import com.bs.musicplayer.ui.activity.MainActivity;
import com.bs.musicplayer.ui.adapter.AlbumAdapter;
import com.bs.musicplayer.service.SongService;
import com.bs.musicplayer.util.AlbumArtUtils;
import com.bs.musicplayer.util.BitmapLoader;
import com.bs.musicplayer.util.MediaLibrary;
import com.bs.musicplayer.util.UriUtils;
import com.musica.studio.music.player.mp3.R;

import java.util.ArrayList;
import java.util.List;

public final class AlbumsFragment extends BaseFragment implements AlbumAdapter.AlbumClickListener {
    /**
     * Request code that ties the picker result in onActivityResult back to the launch in
     * onAlbumSelected.
     */
    private static final int REQUEST_PICK_IMAGE = 743;
    public AlbumAdapter adapter;
    /**
     * The adapter holds this very list object, so LoadAlbumsTask refills it with clear and addAll;
     * assigning a new list to the field would leave the adapter showing the old one.
     */
    private List<Album> albums = new ArrayList<>();
    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private TextView emptyText;
    /**
     * Id of the album whose art is being changed; -1 until an album is tapped, and it keeps the
     * last tapped id after a result is handled.
     */
    private long selectedAlbumId = -1;

    @Override
    public final View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tab_albums, container, false);
    }

    @SuppressLint("StaticFieldLeak")
    public final class LoadAlbumsTask extends AsyncTask<Object, Object, List<Album>> {
        private boolean animateOnLoad;

        public LoadAlbumsTask(boolean animateOnLoad) {
            this.animateOnLoad = animateOnLoad;
        }

        @Override
        protected final void onPreExecute() {

            if (progressBar != null) {
                // The spinner stays visible while the query runs; onPostExecute hides it again.
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected final List<Album> doInBackground(Object... params) {
            // Runs on a pool thread; activity is the host reference inherited from BaseFragment.
            return MediaLibrary.getAllAlbums(activity);
        }

        @Override
        protected final void onPostExecute(List<Album> albums) {

            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }

            // Replaces the contents of the shared list rather than the list itself, which keeps
            // the adapter's reference valid.
            AlbumsFragment.this.albums.clear();
            AlbumsFragment.this.albums.addAll(albums);

            // The empty label shows only when the query returned nothing; for example, 0 albums
            // leaves the grid blank with tvNoAlbum visible.
            if (AlbumsFragment.this.albums != null && AlbumsFragment.this.albums.size() > 0) {
                emptyText.setVisibility(View.GONE);
            } else {
                emptyText.setVisibility(View.VISIBLE);
            }

            if (animateOnLoad) {
                // The controller is set before notifyDataSetChanged and scheduled after it, so the
                // new rows animate on the next layout pass.
                LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(activity, R.anim.layout_animation_slide_right);
                recyclerView.setLayoutAnimation(controller);
                adapter.notifyDataSetChanged();
                recyclerView.scheduleLayoutAnimation();
            } else {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public final void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
    }

    private void initViews(View view) {
        progressBar = view.findViewById(R.id.progressBar);
        emptyText = view.findViewById(R.id.tvNoAlbum);
        recyclerView = view.findViewById(R.id.rvAlbum);
        this.adapter = new AlbumAdapter(activity, albums);
        // Registers this fragment so album taps reach onAlbumSelected.
        adapter.albumClickListener = this;
        // Set up recycler view
        final StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // Load albums in the background
        new LoadAlbumsTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public final void onAlbumSelected(Album album) {
        // The id is kept in a field because the picker's returned Intent carries only the image
        // and not the album.
        selectedAlbumId = album.id;
        final Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, REQUEST_PICK_IMAGE);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // An album id of -1 means no album was chosen
        if (selectedAlbumId != -1 && data != null) {

            if (requestCode == REQUEST_PICK_IMAGE) {

                // The picked image may come without a URI
                Uri inUri = data.getData();
                if (inUri == null) {
                    Toast.makeText(activity, activity.getString(R.string.error), Toast.LENGTH_SHORT).show();
                    return;
                }

                // Resolve the file path of the picked image
                String path = UriUtils.getPathFromUri(activity, inUri);
                if (path == null) {
                    Toast.makeText(activity, activity.getString(R.string.error), Toast.LENGTH_SHORT).show();
                    return;
                }
                // The screen width in pixels is the target size, so a large photo is decoded at
                // roughly display width before it is saved.
                DisplayMetrics displayMetrics = new DisplayMetrics();
                activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                BitmapLoader bitmapLoader = new BitmapLoader(activity);
                Bitmap bitmap = bitmapLoader.loadScaledBitmap(path, displayMetrics.widthPixels);

                //Change Album Art
                boolean isSaved = AlbumArtUtils.saveAlbumArt(activity, bitmap, selectedAlbumId);
                // Only a successful save triggers the refresh. The static handler is checked
                // because it may not be set, SongService gets ACTION_UPDATE_CHANGE_ALBUM_ART, and
                // a toast confirms; if the save fails, nothing is shown.
                if (isSaved) {
                    if (MainActivity.handler != null) {
                        MainActivity.handler.sendEmptyMessage(MainActivity.MSG_QUEUE_CHANGED);
                    }
                    activity.startService(new Intent(activity, SongService.class).setAction("ACTION_UPDATE_CHANGE_ALBUM_ART"));
                    Toast.makeText(activity, activity.getString(R.string.change_allbum_art_sucsess), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    private void reloadAdapter() {
        this.adapter.notifyDataSetChanged();
    }

    /**
     * Re-queries the albums without the animation, replacing the list contents when the task
     * finishes.
     */
    private void reloadAlbumsInBackground() {
        // Load albums in the background
        new LoadAlbumsTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    private void reloadAlbumsSilently() {
        // Load albums in the background
        new LoadAlbumsTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Uses the same animation steps as LoadAlbumsTask with animateOnLoad set, applied to the
     * current list without querying again.
     */
    private void animateAlbumList() {
        LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(activity, R.anim.layout_animation_slide_right);
        recyclerView.setLayoutAnimation(controller);
        adapter.notifyDataSetChanged();
        recyclerView.scheduleLayoutAnimation();
    }
}
