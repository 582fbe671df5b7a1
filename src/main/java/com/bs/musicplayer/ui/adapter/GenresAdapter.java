/*
 * Shows each genre as a RecyclerView tile whose cover comes from the genre's first song, loaded
 * through Glide. Each tile's background is one of six genre colors, picked at random on every
 * bind, and its title is the genre name. A tap hands the genre to MainActivity as a
 * SongByTypeFragment. A long press opens a bottom sheet built from the album dialog layout,
 * showing the genre's art, name and song count and offering shuffle, play next and add to queue
 * over all its songs. The same context serves inflation, Glide and both click paths, and the tap
 * path casts it to MainActivity, so the adapter must be built with that activity.
 */
package com.bs.musicplayer.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bs.musicplayer.bean.Genres;
import com.bs.musicplayer.bean.Song;
import com.bs.musicplayer.ui.activity.MainActivity;
import com.bs.musicplayer.ui.theme.SongByTypeFragment;
import com.bs.musicplayer.util.MediaLibrary;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.musica.studio.music.player.mp3.R;

import java.util.List;
import java.util.Random;

/**
 * Holds the caller's list by reference, and both binding and the click handlers index into it, so
 * the caller must notify the adapter after changing that list.
 */
public class GenresAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private List<Genres> genres;

    public GenresAdapter(final Context context, List<Genres> genres) {
        this.context = context;
        this.genres = genres;
    }

    @Override
    public final int getItemCount() {
        return genres.size();
    }

    @Override
    @NonNull
    public final RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createHolder(parent);
    }

    @NonNull
    private GenresViewHolder createHolder(@NonNull ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflating against the parent without attaching gives the row RecyclerView layout params,
        // and RecyclerView attaches the row itself.
        return new GenresViewHolder(inflater.inflate(R.layout.adapter_genres, parent, false));
    }

    @Override
    @SuppressLint("SetTextI18n")
    public final void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever builds GenresViewHolder, as there is
        // a single view type.
        bindGenresHolder(((GenresViewHolder) holder), position);
    }

    @SuppressLint("SetTextI18n")
    private void bindGenresHolder(@NonNull GenresViewHolder holder, int position) {
        Genres g = this.genres.get(position);

        // The placeholder shows while art loads, and with no disk cache each bind decodes the
        // artwork again. Without animation, a recycled tile swaps straight to the new image.
        RequestOptions options = new RequestOptions()
                .centerCrop()
                .placeholder(R.drawable.ic_songs_default)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .dontAnimate()
                .priority(Priority.HIGH);

        // The cover of a genre is the artwork of its first song
        if (g.songs != null && g.songs.size() > 0) {
            Song firstSong = g.songs.get(0);
            // A null first song gets the default drawable, loaded without these options.
            if (firstSong == null)
                Glide.with(this.context).load(R.drawable.ic_songs_default).into(holder.cover);
            else {
                // A song with id 0 takes its artwork from its file path; any other id goes through
                // getAlbumArtUri.
                if (firstSong.id == 0) {
                    Glide.with(this.context)
                            .load(MediaLibrary.getEmbeddedArtwork(firstSong.path)).apply(options).into(holder.cover);
                } else Glide.with(this.context).load(MediaLibrary.getAlbumArtUri(firstSong.id)).apply(options).into(holder.cover);
            }
        } else {
            // A recycled tile would otherwise keep the previous genre's cover.
            Glide.with(this.context).load(R.drawable.ic_songs_default).into(holder.cover);
        }

        int[] genresColor = {
                R.color.colorGenres1,
                R.color.colorGenres2,
                R.color.colorGenres3,
                R.color.colorGenres4,
                R.color.colorGenres5,
                R.color.colorGenres6
        };
        // With six colors, length + 1 - 1 is 6, so nextInt(6) yields 0 to 5 and any of the six can
        // be chosen. A new Random on every bind means a tile can change color when it is scrolled
        // away and rebound.
        int index = new Random().nextInt(genresColor.length + 1 - 1);
        if (index >= genresColor.length) index = 0;
        int colorId = genresColor[index];
        // ContextCompat resolves the color resource to its ARGB value for the current context.
        holder.container.setBackgroundColor(ContextCompat.getColor(context, colorId));

        holder.title.setText(g.name);
    }

    /**
     * Caches the cover, title and background views once per row. It listens for taps and long
     * presses on the whole row rather than on a child view.
     */
    final class GenresViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener {
        ImageView cover;
        TextView title;
        View container;

        GenresViewHolder(@NonNull View itemView) {
            super(itemView);
            cover = itemView.findViewById(R.id.imgGenresAdapter);
            title = itemView.findViewById(R.id.tvTitleGenresAdapter);
            container = itemView.findViewById(R.id.viewGenresAdapter);

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public final void onClick(View v) {
            int index = getAdapterPosition();
            // Negative while a data change is not yet laid out.
            if (index < 0) return;
            // The position must still index the same list the RecyclerView laid out, or a
            // different genre is opened.
            Genres g = genres.get(index);
            ((MainActivity) context).addFragment(SongByTypeFragment.newInstance(g));
        }

        @Override
        public final boolean onLongClick(View v) {
            int index = getAdapterPosition();
            // Returning true consumes the long press even when nothing is shown, so no tap fires
            // after it.
            if (index < 0) return true;
            Genres g = genres.get(index);
            // A null list entry is ignored rather than opening an empty sheet.
            if (g == null) return true;
            showGenresDialog(g);
            return true;
        }
    }

    /**
     * Builds a new sheet on every long press. The album layout is reused, so the album-only
     * actions are hidden below.
     */
    @SuppressLint("SetTextI18n")
    private void showGenresDialog(Genres g) {
        if (g == null) return;
        View dialogView = LayoutInflater.from(context)
                .inflate(R.layout.dialog_bottom_sheet_album, null);
        com.google.android.material.bottomsheet.BottomSheetDialog mBottomSheetDialog =
                new com.google.android.material.bottomsheet
                        .BottomSheetDialog(context, R.style.dialogBottomSheet);
        mBottomSheetDialog.setContentView(dialogView);

        // The lookups go through the dialog, so they only find these views after setContentView
        // has run above.
        ImageView imgAlbum = mBottomSheetDialog.findViewById(R.id.imgSongDialogAlbum);
        TextView tvTitle = mBottomSheetDialog.findViewById(R.id.tvTitleDialogAlbum);
        TextView tvArtist = mBottomSheetDialog.findViewById(R.id.tvArtistDialogAlbum);

        View layoutSuffle = mBottomSheetDialog.findViewById(R.id.layoutShuffleDialogAlbum);
        View layoutPlayNext = mBottomSheetDialog.findViewById(R.id.layoutPlayNextDialogAlbum);
        View layoutQueue = mBottomSheetDialog.findViewById(R.id.layoutQueueDialogAlbum);

        View layoutRename = mBottomSheetDialog.findViewById(R.id.layoutRenameDialogAlbum);
        View layoutDelete = mBottomSheetDialog.findViewById(R.id.layoutDeleteDialogAlbum);
        View layoutChangeAlbumArt = mBottomSheetDialog.findViewById(R.id.layoutChangeAlbumArt);
        RequestOptions options = new RequestOptions()
                .centerCrop()
                .placeholder(R.drawable.ic_albums_default)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .dontAnimate()
                .priority(Priority.HIGH);

        assert imgAlbum != null;
        // The sheet loads the album art of the genre's first song, as the list tile does.
        Glide.with(this.context)
                .load(MediaLibrary.getAlbumArtUri(g.songs.get(0).id))
                .apply(options)
                .into(imgAlbum);
        assert tvTitle != null;
        tvTitle.setText(g.name);

        // For a genre of 12 songs the subtitle reads "12 " followed by the localized songs string.
        String s = g.songs.size() + " " + context.getString(R.string.songs);
        assert tvArtist != null;
        tvArtist.setText(s);

        // Genres cannot be renamed, deleted or given an artwork
        assert layoutRename != null;
        layoutRename.setVisibility(View.GONE);
        assert layoutDelete != null;
        layoutDelete.setVisibility(View.GONE);
        assert layoutChangeAlbumArt != null;
        layoutChangeAlbumArt.setVisibility(View.GONE);

        assert layoutSuffle != null;
        layoutSuffle.setOnClickListener(view -> {
            // Each action dismisses the sheet first, then passes the genre's whole song list to
            // MediaLibrary, in the list's own order.
            mBottomSheetDialog.dismiss();
            List<Song> songs = g.songs;
            MediaLibrary.shuffleAndPlay(context, songs);
        });

        assert layoutPlayNext != null;
        layoutPlayNext.setOnClickListener(view -> {
            mBottomSheetDialog.dismiss();
            List<Song> songs = g.songs;
            MediaLibrary.addListToPlayNext(context, songs);
        });

        assert layoutQueue != null;
        layoutQueue.setOnClickListener(view -> {
            mBottomSheetDialog.dismiss();
            List<Song> songs = g.songs;
            MediaLibrary.addListToQueue(context, songs);
        });

        mBottomSheetDialog.show();
    }
}
